/*
 * Runs one Alipay payment for a PayRequest. start hands the work to the thread pool, where an
 * order is created on the server and timed, then stored locally under its trade id. The returned
 * pay_info is then passed to Alipay's PayTask, and the result either sends the CP a failure notice
 * or queues the trade for a real-time status query. If order creation returns no data, the CP is
 * notified with a null trade id, and the optional callback gets status 1 with the server's error
 * code and message. The inherited order and the static PayConfig.context are shared state, and
 * that context must be an Activity for the payment step.
 */
package cn.uc.paysdk.core.operator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.common.util.DateFormatUtil;
import cn.uc.paysdk.stat.PayStat;
import cn.uc.paysdk.core.order.OrderRequest;
import cn.uc.paysdk.core.order.OrderResponse;
import cn.uc.paysdk.core.order.OrderService;
import cn.uc.paysdk.core.config.ConfigManager;
import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.core.pay.PayService.ConfigCallback;
import cn.uc.paysdk.core.query.realtime.OrderQuerier;
import cn.uc.paysdk.core.sync.db.OrderDb;
import cn.uc.paysdk.core.pay.PayResult;
import cn.uc.paysdk.core.sync.notify.CpNotifier;
import cn.uc.paysdk.core.utils.TradeStat;
import cn.uc.paysdk.lib.config.ConfigStore;
import cn.uc.paysdk.lib.thread.ThreadPool;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.stat.sdk.core.event.track.Tracker;

import com.alipay.sdk.app.PayTask;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AlipayTransaction extends BasePayTransaction {
    private final static String TAG = "AlipayTransaction";
    /**
     * Passed into every OrderRequest so the server knows which payment method this order uses.
     */
    private final String payType; // 支付方式

    public AlipayTransaction(Context context, PayRequest payRequest, String payType) {
        super(context, payRequest);
        this.payType = payType;
    }

    /**
     * PayTask.pay blocks until Alipay returns, so this is only called from the pool runnable in
     * start. PayConfig.context must be an Activity or the cast fails. Returns the status code that
     * PayResult parses from the raw result string.
     */
    private String payWithAlipay(String orderInfo) {
        Logs.d(TAG, "开始调用支付宝支付 : " + orderInfo);
        PayTask alipay = new PayTask((Activity) PayConfig.context);
        String result = alipay.pay(orderInfo);
        PayResult payResult = new PayResult(result);
        Logs.d(TAG, "支付宝支付完成 statusCode:" + payResult.statusCode + ";version:" + alipay.getVersion());
        return payResult.statusCode;
    }

    /**
     * Does nothing, so once start is called the flow runs to its end.
     */
    @Override
    public void cancel() {

    }

    @Override
    public void start(final ConfigCallback callback) {
        // The whole flow runs off the caller's thread because both the order request and the
        // Alipay call block.
        Runnable run = new Runnable() {

            @Override
            public void run() {
                Logs.d(TAG, "开始创建订单 orderId:" + order.getOrderId());
                // Only the order request is timed; the elapsed value goes to TradeStat for every
                // outcome and to PayStat only on success.
                long time = System.currentTimeMillis();
                OrderResponse orderResponse = OrderService.request(PayConfig.context, new OrderRequest(order, payType));
                time = System.currentTimeMillis() - time;
                TradeStat.record("pay.order.proc", orderResponse, time);
                JSONObject response = orderResponse.getData();

                Tracker.track(3);

                // Non-null data means the order was created; its trade_id then keys the local DB
                // row, the CP notice and the status query.
                if (null != response) {
                    ConfigManager.getInstance().refresh();

                    PayStat.reportTime("pay.order.proc", time);

                    Logs.d(TAG, "创建订单成功 orderId:" + order.getOrderId());
                    String tid = response.optString("trade_id");
                    String orderTime = response.optString("order_time");
                    String payInfo = response.optString("pay_info");
                    order.setTradeId(tid);
                    // 记录到db
                    String localOrderTime = DateFormatUtil.format(new Date(), "");
                    Logs.a(TAG, "OrderResult", "" + order.getOrderId() + "" + tid + "&reduceAmount="
                            + ConfigStore.reduceAmount);
                    Logs.d(TAG, "" + order.getOrderId() + ";orderTime:" + orderTime + ";localOrderTime:" + localOrderTime);
                    // A null or empty extra param is stored as "", so the DB row never receives
                    // null.
                    OrderDb.addOrder(tid, localOrderTime, TextUtils.isEmpty(order.getExtraParam()) ? "" : order.getExtraParam());

                    String statusCode = payWithAlipay(payInfo);
                    // Only "6001" and "4000" count as failures here, and only 6001 gets the error
                    // label "cancelled" while 4000 reports an empty label. Every other code goes
                    // to the query path, so the final outcome comes from the server query, not
                    // from Alipay's code.
                    if ("6001".equals(statusCode) || "4000".equals(statusCode)) {
                        String errorCode = "";
                        if ("6001".equals(statusCode)) {
                            errorCode = "cancelled";
                        }
                        PayStat.reportError("pay.dopay", errorCode);
                        Logs.e(TAG, 6031, "" + statusCode + ";orderId:" + order.getOrderId());
                        // notifyCP marks this trade id "02" in OrderDb and syncs it after calling
                        // the listener's error callback.
                        CpNotifier.notifyCP(PayConfig.context, tid, order.getAmount());
                    } else {
                        PayStat.report("pay.dopay");
                        try {
                            // 添加到查询队列
                            HashMap<String, JSONObject> orders = new HashMap<String, JSONObject>();
                            JSONObject orderInfo = new JSONObject();
                            orderInfo.put("isQuery", false);
                            orderInfo.put("orderId", tid);
                            orderInfo.put("order_time", orderTime);
                            orders.put(tid, orderInfo);
                            Logs.d(TAG, "tradeId:" + tid + ";ordreId:" + order.getOrderId() + "");
                            OrderQuerier.query(orders);
                        } catch (Exception e) {
                            try {
                                Logs.e(TAG, 6022, "" + tid + " 启动实时查询出错，原因："
                                        + e.getMessage());
                            } catch (Exception e2) {
                                Logs.d(TAG, "启动实时查询出错,输出错误日志时除错，原因：" + e2.getMessage());
                            }
                        }
                    }

                } else {
                    // 记录日志
                    Logs.a(TAG, "OrderResult", "" + order.getOrderId() + "&tid=&reduceAmount="
                            + ConfigStore.reduceAmount);
                    Logs.d(TAG, "" + order.getOrderId());
                    // No trade id exists yet, so null is passed and the CP still gets the failure
                    // callback.
                    CpNotifier.notifyCP(PayConfig.context, null, order.getAmount());
                    // The callback is optional; status 1 tells it that order creation failed.
                    if (null != callback) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("error_code", orderResponse.getErrorCode());
                        bundle.putString("error_msg", orderResponse.getErrorMessage());
                        callback.onResult(1, bundle);
                    }
                }
            }
        };
        ThreadPool.execute(run);
    }

}
