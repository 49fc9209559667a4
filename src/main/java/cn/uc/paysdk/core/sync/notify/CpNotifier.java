/*
 * Delivers payment outcomes to the CP's registered SDKCallbackListener and then updates local
 * order records. Each entry point uses the pay listener if one is set, falls back to the init
 * listener, and only logs when neither exists. Success paths put a JSON payload into a Response
 * with status 1 and type 101, call onSuccessful, then read back the message the listener set on
 * that Response. A "00" or "01" reply is the CP's answer, and for queried orders it sets the
 * OrderDb status and syncs validated orders. Failure paths call onErrorResponse with SDKError code
 * 4104, and notifyListener also marks the order "02" and syncs it.
 */
package cn.uc.paysdk.core.sync.notify;

import android.content.Context;

import cn.uc.paysdk.stat.PayStat;
import cn.uc.paysdk.core.order.OrderValidator;
import cn.uc.paysdk.core.commons.UCCallbackListenersSets;
import cn.uc.paysdk.core.model.OrderQueryResult;
import cn.uc.paysdk.core.model.OrderQueryResult.OrderRecord;
import cn.uc.paysdk.core.model.OrderState;
import cn.uc.paysdk.core.sync.db.OrderDb;
import cn.uc.paysdk.core.operator.order.OrderDetailRepo;
import cn.uc.paysdk.core.utils.EventReporter;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.thread.ThreadPool;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.utils.PhoneValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class CpNotifier {
    private static String TAG = "CPNotifyUtil";
    /**
     * Compared case-insensitively both with a record's order status and with the message the CP
     * writes back on the Response.
     */
    public static final String STATUS_SUCCESS = "00";
    public static final String STATUS_FAILURE = "01";
    public static final int STATUS_OK = 1;
    public static final int STATUS_FAIL = 2;
    public static final String EMPTY = "";

    /**
     * Prefers the pay listener over the init listener and returns null when neither is registered,
     * so every caller checks for null.
     */
    private static SDKCallbackListener currentListener() {
        SDKCallbackListener listener = null;
        if (null != UCCallbackListenersSets.getPayListener()) {
            listener = UCCallbackListenersSets.getPayListener();
        } else if (null != UCCallbackListenersSets.getInitListener()) {
            listener = UCCallbackListenersSets.getInitListener();
        }
        return listener;
    }

    /**
     * ATTACH_INFO falls back to "" when null, so the key is always present in the payload sent to
     * the CP.
     */
    private static JSONObject buildOrderParams(OrderRecord info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("CP_ORDER_ID", info.getCpOrderId());
        json.put("TRADE_ID", info.getTradeId());
        json.put("PAY_TYPE", info.getPayType());
        json.put("PAY_MONEY", info.getPayMoney());
        json.put("ORDER_STATUS", info.getOrderStatus());
        json.put("ORDER_FINISH_TIME", info.getFinishTime());
        json.put(EMPTY, info.getOrderMoney());

        if (null != info.getExtraInfo()) {
            json.put(EMPTY, info.getExtraInfo());
        } else {
            json.put(EMPTY, "");
        }

        if (null != info.getAttachInfo()) {
            json.put("ATTACH_INFO", info.getAttachInfo());
        } else {
            json.put("ATTACH_INFO", "");
        }
        return json;
    }

    /**
     * Returns null when OrderDetailRepo has no record for the trade id; notifyCPResponse then
     * still sends a Response, but without data.
     */
    private static JSONObject buildParamsFromTradeId(String tradeId) throws JSONException {
        OrderRecord orderDetail = OrderDetailRepo.find(tradeId);
        JSONObject data = null;
        if (null != orderDetail) {
            data = new JSONObject();
            data.put("CP_ORDER_ID", orderDetail.getCpOrderId());
            data.put("TRADE_ID", tradeId);
            String payType = mapPayType(orderDetail.getPayType());
            data.put("PAY_TYPE", payType);
            data.put("PAY_MONEY", orderDetail.getPayMoney());
            // Status is fixed at success here, matching the pay_rs=Succ that notifyCPResponse logs
            // for this path.
            data.put("ORDER_STATUS", "00");
            data.put("ORDER_FINISH_TIME", orderDetail.getFinishTime());
            data.put(EMPTY, orderDetail.getOrderMoney());
            data.put(EMPTY, "");
            if (null != orderDetail.getAttachInfo()) {
                data.put("ATTACH_INFO", orderDetail.getAttachInfo());
            } else {
                data.put("ATTACH_INFO", "");
            }
        }
        return data;
    }

    /**
     * Code and message are joined with no separator; for example, code 10 with "timeout" gives
     * "Pay Unsuccess:10timeout".
     */
    public static void notifyPayFailure(int errorCode, String errorMsg) {
        SDKCallbackListener listener = currentListener();
        if (null == listener) {
            Logs.a(TAG, EMPTY, "&rs=Fail&desc=Notify Fail For No Available Listeners");
            return;
        }
        SDKError err = new SDKError("Pay Unsuccess:" + errorCode + errorMsg, 4104);
        listener.onErrorResponse(err);
        Logs.a(TAG, EMPTY, "&errorCod=" + errorCode + "&errorMsg=" + errorMsg);
    }

    /**
     * 通知CP支付失败
     */
    private static void notifyListener(Context context,String orderId, String orderMoney, SDKCallbackListener listener) {
        // The activity check only changes the log text; the listener is notified and the order
        // updated in both branches.
        if (PhoneValidator.isInSdkActivity(context) || PhoneValidator.isInPayActivity(context)) {
            Logs.a(TAG, "NotifyCP", "" + orderId + "&rs=Fail&desc=Order occur failure.");
        } else {
            // 非法调用SDKActivity 通知cp
            Logs.a(TAG, "NotifyCP", "" + orderId + "&rs=Fail&desc=Notify Fail For Is Not SDKActivity.");
        }

        // 支付失败，回调错误告知CP
        SDKError err = new SDKError("Pay Unsuccess", 4104);
        // The listener must be non-null; notifyCP and notifyOrderResult both check before calling
        // here.
        listener.onErrorResponse(err);
        // The status is written before syncOrder so the sync picks up "02".
        OrderDb.updateStatus(orderId, "02");
        OrderDb.syncOrder(orderId);
    }

    /**
     * Unlike notifyListener, this only calls the listener and logs, leaving OrderDb untouched.
     */
    public static void notifyFailureWithReason(Context context ,String orderId, String orderMoney, String errorMsg) {
        SDKCallbackListener listener = currentListener();
        if (null == listener) {
            Logs.a(TAG, "NotifyCP", "&rs=Fail&desc=Notify Fail For No Available Listeners");
        } else {
            SDKError err = new SDKError("Pay Unsuccess:" + errorMsg, 4104);
            listener.onErrorResponse(err);
            Logs.a(TAG, "OrderPayResult", "" + orderId + "&pay_rs=Fail&cp_notify_rs=Succ&reason=" + errorMsg);
        }
    }

    /**
     * Returns true when the CP answered "00" or "01" for a successful order, or when a "01" or
     * "99" status led to a failure notice. It returns false for a null result, no listener, a
     * missing or invalid CP reply, any other status, or any exception. isReload only adds an event
     * report after the callback.
     */
    public static boolean notifyOrderResult(Context context,OrderQueryResult orderQueryResult, boolean isReload) {
        if (null != orderQueryResult) {
            Logs.d(TAG, "order query success , begin notify CP");
            OrderRecord orderRecord = orderQueryResult.getRecord();
            try {
                JSONObject data = CpNotifier.buildOrderParams(orderRecord);
                Logs.d(TAG, "GenerateCPNotifyParams:" + data.toString());
                // Same selection as currentListener: pay listener first, then init listener.
                SDKCallbackListener listener = null;
                if (null != UCCallbackListenersSets.getPayListener()) {
                    listener = UCCallbackListenersSets.getPayListener();
                } else if (null != UCCallbackListenersSets.getInitListener()) {
                    listener = UCCallbackListenersSets.getInitListener();
                }
                if (null == listener) {
                    Logs.a(TAG, "NotifyCP", "" + orderRecord.getTradeId() + "&rs=Fail&desc=Notify Fail For No Available Listeners");
                } else {
                    if (CpNotifier.STATUS_SUCCESS.equalsIgnoreCase(orderRecord.getOrderStatus())) {
                        PayStat.report("query.order.proc");
                        Response r = new Response();
                        r.setStatus(1);
                        r.setType(101);
                        r.setData(data.toString());
                        r.setTradeId(orderRecord.getTradeId());
                        Logs.d(TAG, "" + orderRecord.getTradeId() + "&rs=Start&msg=Notify Start");
                        try {
                            // The CP answers by setting the message on this Response inside
                            // onSuccessful, so the message is only read after the call returns.
                            listener.onSuccessful(1, r);
                            if (isReload) {
                                EventReporter.report(TAG, "call_add", "order=" + orderRecord.getTradeId() + "&money=" + orderRecord.getPayMoney());
                            }
                        } catch (Exception e) {
                            Logs.e(TAG, 6013, "CP APP Cause An Err:" + e.getMessage() + " ,On Order:" + orderRecord.getTradeId());
                        }
                        // For "00", the local status becomes SUCCESSFUL first, then finishOrder
                        // syncs it if validation passes.
                        if (null != r.getMessage()
                                && r.getMessage().equalsIgnoreCase(CpNotifier.STATUS_SUCCESS)) {
                            PayStat.report("");
                            Logs.a(TAG, "NotifyCP", "" + orderRecord.getTradeId() + "&rs=Succ&desc=CP Resp 'Success',Start Sync To Server");
                            OrderDb.updateStatus(orderRecord.getTradeId(), OrderState.SUCCESSFUL.getCode());
                            CpNotifier.finishOrder(context, orderRecord.getTradeId(), OrderState.SUCCESSFUL);
                            return true;
                        } else if (null != r.getMessage()
                                && r.getMessage().equalsIgnoreCase(CpNotifier.STATUS_FAILURE)) {
                            PayStat.reportError("", "");
                            Logs.a(TAG, "NotifyCP", "" + orderRecord.getTradeId() + "&rs=Succ&desc=CP Resp 'UnSuccess',Start Sync To Server");
                            OrderDb.updateStatus(orderRecord.getTradeId(), OrderState.FAILURE.getCode());
                            CpNotifier.finishOrder(context, orderRecord.getTradeId(), OrderState.FAILURE);
                            return true;
                        } else {
                            // With no valid reply the DB is left unchanged and false is returned,
                            // so the order keeps its current state.
                            PayStat.reportError("", "");
                            // cp不返回任何信息处理
                            if (null != r.getMessage()) {
                                Logs.a(TAG, "NotifyCP", "" + orderRecord.getTradeId() + "&rs=Fail&desc=CP Resp Invalid Value " + r.getMessage());
                            } else {
                                Logs.a(TAG, "NotifyCP", "" + orderRecord.getTradeId() + "&rs=Fail&desc=CP Do No Resp");
                            }
                        }
                    } else if (CpNotifier.STATUS_FAILURE.equalsIgnoreCase(orderRecord.getOrderStatus())
                            || "99".equalsIgnoreCase(orderRecord.getOrderStatus())) {
                        CpNotifier.notifyListener(context, orderRecord.getTradeId(), orderRecord.getOrderMoney(), listener);
                        return true;
                    }
                }
            } catch (Exception e) {
                // JSON building errors and DB errors are swallowed here, and the method returns
                // false.
                e.printStackTrace();
            }
        }
        return false;
    }

    private static String mapPayType(String payType) {
        String type = "";
        if (payType.equals("")
                || payType.equals("")) {
            type = "";
        } else if (payType.equals("")) {
            type = "";
        } else if (payType.equals("")) {
            type = "";
        }
        return type;
    }

    /**
     * Syncs only when OrderValidator accepts the id and state; otherwise the local status update
     * stays unsynced.
     */
    private static void finishOrder(Context context, String orderId, OrderState state) {
        if (OrderValidator.validate(orderId, state)) {
            PayStat.report("");
            OrderDb.syncOrder(orderId);
        }
    }

    /**
     * Does the same as currentListener followed by notifyListener. orderId may be null, as when
     * AlipayTransaction fails to create an order.
     */
    public static void notifyCP(Context context, String orderId, String orderMoney){
        SDKCallbackListener listener = null;
        if (null != UCCallbackListenersSets.getPayListener()) {
            listener = UCCallbackListenersSets.getPayListener();
        } else if (null != UCCallbackListenersSets.getInitListener()) {
            listener = UCCallbackListenersSets.getInitListener();
        }
        if (null == listener) {
            Logs.a(TAG, "NotifyCP", "" + orderId + "&rs=Fail&desc=Notify Fail For No Available Listeners");
        } else {
            notifyListener(context, orderId, orderMoney, listener);
        }
    }

    /**
     * Runs on the thread pool so the caller is not blocked by the CP's callback or the DB work
     * that follows.
     */
    public static void notifyCPAsync(final Context context,final String orderId,final String tradeId, final String payCode){
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                notifyCPResponse(context, orderId, tradeId, payCode);
            }
        });
    }

    /**
     * 通知cp支付
     * @param context 上下文实例
     * @param orderId 支付的订单id
     * @param tradeId SDK订单id
     * @param payCode 支付码
     */
    private static void notifyCPResponse(Context context,String orderId,String tradeId, String payCode){
        // Each call builds a fresh notify context, and it is only logged for the no-listener,
        // missing-detail and CP-reply cases.
        String notifyContext = "";
        SDKCallbackListener listener = currentListener();
        if (null == listener) {
            notifyContext="&rs=Fail&desc=Notify Fail For No Available Listeners";
            Logs.a(TAG, "NotifyCP", notifyContext);
            return;
        }
        Response r = new Response();
        r.setStatus(1);
        r.setType(101);
        r.setTradeId(tradeId);
        // A JSON failure is only printed; the CP is still called with a Response that carries no
        // data.
        try {
            JSONObject resp = CpNotifier.buildParamsFromTradeId(tradeId);
            if (resp != null) {
                r.setData(resp.toString());
            }else{
                notifyContext="resp = null";
                notifyContext+=",tradeId =" + tradeId;
                Logs.a(TAG, "NotifyCP", notifyContext);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Logs.d(TAG, "" + tradeId + "&rs=Start&msg=Notify Start");
        try {
            listener.onSuccessful(1, r);
        } catch (Exception e) {
            Logs.e(TAG, 6013,
                    "CP APP Cause An Err:" + e.getMessage() + " ,On Order:" + tradeId);
        }
        // Only a "00" reply turns the logged result into Succ; a "01" reply is logged but the
        // OrderPayResult line still says Fail.
        String notifyResult = "Fail";
        if (null!=r.getMessage()
                &&r.getMessage().equalsIgnoreCase(CpNotifier.STATUS_SUCCESS)) {
            PayStat.report("");
            notifyContext= "" + tradeId + "paycode=" + payCode + "&rs=Succ&desc=CP Resp 'Success',Start Sync To Server";
            Logs.a(TAG, "NotifyCP", notifyContext);
            notifyResult = "Succ";
        }else if(null!=r.getMessage()
                &&r.getMessage().equalsIgnoreCase(CpNotifier.STATUS_FAILURE)){
            PayStat.reportError("","");
            notifyContext= "" + tradeId + "paycode=" + payCode + "&rs=Succ&desc=CP Resp 'UnSuccess',Start Sync To Server";
            Logs.a(TAG, "NotifyCP", notifyContext);
        } 
        Logs.a(TAG, "OrderPayResult", "" + tradeId + "&pay_rs=Succ&cp_notify_rs=" + notifyResult);
        // This runs whatever the CP replied. A valid detail record is removed from the repo;
        // otherwise the trade id is saved as pending in OrderDb, and a failed save is reported as
        // db_insert_error.
        OrderRecord detail = OrderDetailRepo.find(tradeId);
        if (OrderValidator.validateDetail(detail)) {
            PayStat.report("sync.order.proc");
            OrderDetailRepo.remove(tradeId);
        } else if (!OrderDb.savePending(tradeId)) {
            PayStat.reportError("sync.order.proc", "db_insert_error");
        }
    }
}
