/*
 * Holds one order record, filled from a server query reply. When built with null JSON it stays
 * null until setRecord supplies one. OrderRecord is also the detail that PayService.startSmsPay
 * builds with its setters and stores in OrderDetailRepo under its trade id.
 * OrderDetailRepo.updateOrderStatus later writes status, channel ids and finish time into it, and
 * OrderValidator.validateDetail reads the status.
 */
package cn.uc.paysdk.core.model;

import org.json.JSONObject;

/**
 * An order as the server's query answers it, or as the SDK records it itself (null JSON).
 */
public class OrderQueryResult {
    /**
     * Null when the constructor got null JSON.
     */
    private OrderRecord record;

    public OrderQueryResult(JSONObject json) {
        if (json != null) {
            record = new OrderRecord();
            // optString gives "" for a missing key, so these fields are not null after this
            // constructor.
            record.tradeId = json.optString("trade_id");
            record.orderId = json.optString("order_id");
            record.cpOrderId = json.optString("cp_order_id");
            record.payType = json.optString("pay_type");
            record.payMoney = json.optString("pay_money");
            record.orderMoney = json.optString("order_money");
            record.orderStatus = json.optString("order_status");
            record.finishTime = json.optString("finish_time");
            // These two fall back to null instead of "", so callers must tell a missing value from
            // an empty one.
            record.extraInfo = json.optString("extra_info", null);
            record.attachInfo = json.optString("attach_info", null);
        }
    }

    public OrderRecord getRecord() {
        return record;
    }

    public void setRecord(OrderRecord record) {
        this.record = record;
    }

    /**
     * One order: the server's record, or the detail of a channel payment in OrderDetailRepo.
     */
    public static class OrderRecord {
        /**
         * The key under which OrderDetailRepo.save stores the record; changing it after save does
         * not move the entry.
         */
        private String tradeId;
        private String orderId;
        private String cpOrderId;
        private String cpUserId;
        private String subject;
        private String notifyUrl;
        /**
         * Defaults to "" so that getPayType does not give null for a record built with setters.
         */
        private String payType = "";
        private String payMoney;
        private String orderMoney;
        /**
         * For channel details, updateOrderStatus writes "1" for paid and "0" for not paid;
         * validateDetail accepts only "1".
         */
        private String orderStatus;
        /**
         * Written by updateOrderStatus as 14 digits, year down to second (yyyyMMddHHmmss).
         */
        private String finishTime;
        private String extraInfo;
        private String attachInfo;
        private String channelOrderId;
        private String channelId;

        public String getTradeId() {
            return tradeId;
        }

        public void setTradeId(String tradeId) {
            this.tradeId = tradeId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getCpOrderId() {
            return cpOrderId;
        }

        public void setCpOrderId(String cpOrderId) {
            this.cpOrderId = cpOrderId;
        }

        public void setCpUserId(String cpUserId) {
            this.cpUserId = cpUserId;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }

        public String getPayType() {
            return payType;
        }

        public void setPayType(String payType) {
            this.payType = payType;
        }

        public String getPayMoney() {
            return payMoney;
        }

        public void setPayMoney(String payMoney) {
            this.payMoney = payMoney;
        }

        public String getOrderMoney() {
            return orderMoney;
        }

        public void setOrderMoney(String orderMoney) {
            this.orderMoney = orderMoney;
        }

        public String getOrderStatus() {
            return orderStatus;
        }

        public void setOrderStatus(String orderStatus) {
            this.orderStatus = orderStatus;
        }

        public String getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(String finishTime) {
            this.finishTime = finishTime;
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public String getAttachInfo() {
            return attachInfo;
        }

        public void setAttachInfo(String attachInfo) {
            this.attachInfo = attachInfo;
        }

        public void setChannelOrderId(String channelOrderId) {
            this.channelOrderId = channelOrderId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }
    }
}
