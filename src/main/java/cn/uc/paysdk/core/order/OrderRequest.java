/*
 * Builds the JSON body of the "order" action from the game's PayRequest, the chosen pay type, and
 * the SDK's static channel and SIM operator.
 */
package cn.uc.paysdk.core.order;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.config.PaySdkConfig;
import cn.uc.paysdk.core.pay.PayRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a request to the server for the game's payment by one pay type.
 */
public class OrderRequest {
    private final PayRequest request;
    private final String payType;

    public OrderRequest(PayRequest request, String payType) {
        this.request = request;
        this.payType = payType;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("order_id", request.getOrderId());
        json.put("cp_order_id", request.getCpOrderId());
        json.put("product_name", request.getProductName());
        json.put("amount", request.getAmount());
        json.put("game_name", request.getGameName());
        json.put("cp_user_id", request.getCpUserId());
        json.put("notify_url", request.getNotifyUrl());
        json.put("extra_param", request.getExtraParam());
        // The pay way, such as "207" for Alipay or the SIM operator code passed by startSmsPay.
        json.put("pay_type", payType);
        // Read when toJson runs, so PayService.init must have set these first. org.json drops any
        // key whose value is null.
        json.put("channel", PaySdkConfig.channel);
        json.put("sim_operator", PayConfig.simOperator);
        return json;
    }
}
