/*
 * Queries the server's "plan" endpoint for how a phone number pays by SMS and packs the reply into
 * a PayPlanInfo. query builds the order body from the request and the SIM operator, adds the
 * phone, posts it, and copies success, pay type, trade id, order time and the SMS port and command
 * pairs into the result. It then writes the returned trade id back into the request and, only on
 * success, stores the order in OrderDb, which reads that trade id from the request. An exception
 * in any of these steps yields a result with success false.
 */
package cn.uc.paysdk.core.plan;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.order.OrderRequest;
import cn.uc.paysdk.core.order.OrderService;
import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.core.sync.db.OrderDb;
import cn.uc.paysdk.lib.logger.Logs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server how a phone number pays by SMS: the SMS to send ("SMS"), or a code to enter
 * ("YZM"). The request keeps the plan's trade id, and OrderDb the plan's order.
 */
public class PayPlan {
    private static final String TAG = "PayPlan";

    /**
     * Never returns null; the caller gets a PayPlanInfo whose success flag says whether the plan
     * can be used.
     */
    public static PayPlanInfo query(PayRequest request, String phone) {
        PayPlanInfo info = new PayPlanInfo();
        try {
            JSONObject body = new OrderRequest(request, PayConfig.simOperator).toJson();
            body.put("phone", phone);
            JSONObject reply = OrderService.post("plan", body);
            info.success = reply.optBoolean("success");
            info.payType = reply.optString("pay_type");
            info.tradeId = reply.optString("trade_id");
            info.orderTime = reply.optString("order_time");
            JSONArray items = reply.optJSONArray("sms_items");
            // A missing sms_items array leaves the list empty instead of failing, and optString
            // gives empty strings for absent keys.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                info.smsItems.add(new SmsItem(item.optString("port"), item.optString("command")));
            }
            // Must come before addOrder, which takes the trade id from the request; it also runs
            // when success is false, so the request then carries whatever trade id the reply held,
            // possibly an empty string.
            request.setTradeId(info.tradeId);
            if (info.success) {
                OrderDb.addOrder(request);
            }
        } catch (Exception e) {
            Logs.e(TAG, 6026, "plan query failed: " + e);
            // Fields copied before the failure keep their values, so only success tells the caller
            // what happened.
            info.success = false;
        }
        return info;
    }

    /**
     * Filled only by PayPlan.query; it has getters and no setters.
     */
    public static class PayPlanInfo {
        private boolean success;
        private String payType;
        private String tradeId;
        private String orderTime;
        /**
         * getSmsItems returns this list itself, so callers share it and can change it.
         */
        private final List<SmsItem> smsItems = new ArrayList<SmsItem>();

        public boolean isSuccess() {
            return success;
        }

        public String getPayType() {
            return payType;
        }

        public String getTradeId() {
            return tradeId;
        }

        public String getOrderTime() {
            return orderTime;
        }

        public List<SmsItem> getSmsItems() {
            return smsItems;
        }
    }

    public static class SmsItem {
        private final String port;
        private final String command;

        public SmsItem(String port, String command) {
            this.port = port;
            this.command = command;
        }

        public String getPort() {
            return port;
        }

        public String getCommand() {
            return command;
        }
    }
}
