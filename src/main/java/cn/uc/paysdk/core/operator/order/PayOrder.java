/*
 * Read-only view of the server's order reply for an operator payment. Each getter reads one key
 * with optString, so a missing key gives "". PayChannel.pay takes its trade id from here.
 */
package cn.uc.paysdk.core.operator.order;

import org.json.JSONObject;

/**
 * The server's order for a payment through an operator's SDK.
 */
public class PayOrder {
    private final JSONObject reply;

    public PayOrder(JSONObject reply) {
        this.reply = reply;
    }

    public String getTradeId() {
        return reply.optString("trade_id");
    }

    public String getCpOrderId() {
        return reply.optString("cp_order_id");
    }

    public String getOutTradeNo() {
        return reply.optString("out_trade_no");
    }

    public String getPayCode() {
        return reply.optString("pay_code");
    }
}
