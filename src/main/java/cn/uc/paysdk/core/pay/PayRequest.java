/*
 * The game's request, kept unchanged, plus two ids: orderId, a fresh SDK id for each instance, and
 * tradeId, filled in from the server's reply. OrderRequest sends its fields, and PaySession holds
 * the current one.
 */
package cn.uc.paysdk.core.pay;

import java.util.UUID;

/**
 * The game's payment request, with the SDK's own order id and the server's trade id.
 */
public class PayRequest {
    /**
     * 32 hex characters, a UUID without dashes. Each instance gets a new one, even when two
     * requests share a cpOrderId.
     */
    private final String orderId = UUID.randomUUID().toString().replace("-", "");
    private final String cpOrderId;
    private final String productName;
    private final String amount;
    private final String gameName;
    private final String cpUserId;
    private final String notifyUrl;
    private final String extraParam;
    /**
     * Null until PayService.createOrder sets it from the reply on a pool thread; volatile so that
     * other threads see it.
     */
    private volatile String tradeId;

    /**
     * @param amount the price in yuan, for example "6.00"
     */
    public PayRequest(String cpOrderId, String productName, String amount, String gameName,
                      String cpUserId, String notifyUrl, String extraParam) {
        this.cpOrderId = cpOrderId;
        this.productName = productName;
        this.amount = amount;
        this.gameName = gameName;
        this.cpUserId = cpUserId;
        this.notifyUrl = notifyUrl;
        this.extraParam = extraParam;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public String getProductName() {
        return productName;
    }

    public String getAmount() {
        return amount;
    }

    public String getGameName() {
        return gameName;
    }

    public String getCpUserId() {
        return cpUserId;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public String getTradeId() {
        return tradeId;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }
}
