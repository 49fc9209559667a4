/*
 * Runs an operator SMS payment. start takes the SMS items from the plan given to setPayInfo and,
 * on a pool thread, sends each item through its own SmsSender. The combined outcome goes to the
 * ConfigCallback as 0 for paid, 1 for failed, or 2 with a bundle of port/command pairs for manual
 * sending. Under delivery method "2", a success is reported at once and passed to CpNotifier by
 * submitOrder, and a 12000 ms timer falls back to an order query. Under other methods, each
 * success leads to queryStatus, and the OrderQuerier answer decides 0 or 1. The sender list, the
 * reported flag and the timeout handler are shared by these threads.
 */
package cn.uc.paysdk.core.operator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import cn.uc.paysdk.common.util.DateFormatUtil;
import cn.uc.paysdk.stat.PayStat;
import cn.uc.paysdk.core.plan.PayPlan;
import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.core.pay.PayService.ConfigCallback;
import cn.uc.paysdk.core.model.OrderQueryResult;
import cn.uc.paysdk.core.query.realtime.OrderQuerier;
import cn.uc.paysdk.core.sync.notify.CpNotifier;
import cn.uc.paysdk.core.sync.notify.config.DeliveryConfig;
import cn.uc.paysdk.lib.callback.Callback;
import cn.uc.paysdk.lib.thread.ThreadPool;
import cn.uc.paysdk.lib.logger.Logs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OperatorPayTransaction extends BasePayTransaction {
    private static final String TAG = "OperatorPayTransaction";
    /**
     * Holds one sender per SMS item, filled by sendSms in item order, so entry i matches item i
     * and entry 0 is the timed sender; cancel walks this list to unregister receivers.
     */
    private List<SmsSender> smsSenders = new ArrayList<SmsSender>();

    /**
     * Set by start; receives 0, 1 or 2 from the success path, the query callback, the query error
     * path or notifySmsList.
     */
    private ConfigCallback resultCallback;
    /**
     * Must be set through setPayInfo before start, which reads its SMS items at once; if it is
     * still null, start throws.
     */
    private PayPlan.PayPlanInfo payInfo;

    /**
     * Bound to its own HandlerThread looper; quitting that looper after a success, a failure or
     * the timeout ends the thread.
     */
    private Handler timeoutHandler;
    /**
     * Runs on the timeout thread when no success or failure removed it within DELIVER_TIMEOUT_MS:
     * it asks for the order state instead of waiting longer, then ends its own thread.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            queryStatus();
            timeoutHandler.getLooper().quit();
        }
    };

    /**
     * Set by submitOrder and cleared by start before sending; in delivery method "2" queryStatus
     * does nothing while it is true, so an order already reported locally is not queried again.
     */
    private boolean reported = false;

    /**
     * 基于给定的上下文和支付请求构建一个通讯支付事务
     *
     * @param context context
     * @param request user payment request
     */
    public OperatorPayTransaction(Context context, PayRequest request) {
        super(context, request);
    }

    /**
     * Creates one SmsSender per SMS item and passes its index; only index 0 times its
     * delivery report. The shared callback is synchronized because senders report from receiver,
     * pool and handler threads.
     */
    private void sendSms(Context context, final Callback<Boolean> callback, String orderId) {
        int smsListSize = payInfo.getSmsItems().size();
        //short message callback;
        Callback<Boolean> smsCallback = new Callback<Boolean>() {
            // Normally counts successes one by one; it jumps straight to the item count when
            // sender 0 was delivered in time, which is treated as success of the whole batch.
            private int successCount = 0;
            // Once false, every later result is ignored, so the outer callback hears at most one
            // failure.
            private boolean noFailure = true; //没有短信发送失败

            @Override
            public synchronized void onResult(Boolean sent) {
                if (!noFailure) {
                    Logs.d("PaySequence", "OperatorPayTransaction已经有短信发送失败，忽略其他短信结果");
                } else if (!sent) {

                    Logs.d("PaySequence", "OperatorPayTransaction出现短信发送失败，支付失败");
                    // The handler exists only in delivery method "2", where start creates it before
                    // any SMS is sent.
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacks(timeoutTask);
                        timeoutHandler.getLooper().quit();
                    }
                    noFailure = false;
                    callback.onResult(false);
                } else {
                    if (smsSenders.get(0).isDeliveredInTime()) {//12秒内达到

                        successCount = smsSenders.size();
                    } else {
                        successCount++;
                        Logs.d("PaySequence", "OperatorPayTransaction短信发送成功，总成功数目" + successCount);
                    }
                    // For example, with 3 items and no timely delivery, the third success brings
                    // the count to 3 and reports true; if sender 0 was on time, its success sets 3
                    // at once.
                    if (successCount == smsSenders.size()) {
                        callback.onResult(true);
                        Logs.d("PaySequence", "OperatorPayTransaction" + successCount + "条短信全部发送成功，发送短信成功！");
                    }


                }
            }
        };


        // All senders are created before any is started, so smsSenders.size() already equals the
        // item count when an early result, which can arrive inside the next loop, compares against
        // it.
        for (int k = 0; k < smsListSize; k++) {
            SmsSender smsSender = new SmsSender();
            smsSenders.add(smsSender);
        }

        for (int i = 0; i < smsSenders.size(); i++) {
            SmsSender smsSender = smsSenders.get(i);
            PayPlan.SmsItem smsItem = payInfo.getSmsItems().get(i);
            // Under delivery methods other than "2" a sender reports success synchronously, so the
            // callback above can run inside this loop.
            smsSender.start(context, orderId, smsItem.getPort(), smsItem.getCommand(),
                    smsCallback, i);
        }

    }

    /**
     * Builds a local record with status "00", the current time in yyyyMMddHHmmss form and the
     * request's ids, subject and notify URL, and hands it to CpNotifier without a server query;
     * reported is set first so queryStatus skips this order.
     */
    private void submitOrder(PayRequest req) {
        reported = true;
        final OrderQueryResult result = new OrderQueryResult(null);
        OrderQueryResult.OrderRecord record = new OrderQueryResult.OrderRecord();
        record.setOrderStatus("00");
        record.setFinishTime(DateFormatUtil.format(new Date(), "yyyyMMddHHmmss"));
        record.setTradeId(req.getTradeId());
        record.setOrderId(req.getOrderId());
        record.setSubject(req.getProductName());
        record.setCpOrderId(req.getCpOrderId());
        record.setCpUserId(req.getCpUserId());
        record.setNotifyUrl(req.getNotifyUrl());
        result.setRecord(record);
        CpNotifier.notifyOrderResult(context, result, false);

    }

    /**
     * Starts a realtime query keyed by the trade id, whose callback gives the final result; it
     * runs unless the delivery method is "2" and submitOrder already reported.
     */
    private void queryStatus() {

        if (!DeliveryConfig.getDeliveryMethod().equals("2") || !reported) {

            try {
                HashMap<String, JSONObject> orders = new HashMap<String, JSONObject>();

                JSONObject orderInfo = new JSONObject();
                orderInfo.put("isQuery", false);
                orderInfo.put("orderId", this.payInfo.getTradeId());
                orderInfo.put("order_time", this.payInfo.getOrderTime());
                orderInfo.put("callback", new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean paid) {

                        // paid true gives 0 and false gives 1, the same codes start uses for
                        // success and failure.
                        int status = paid ? 0 : 1;
                        Logs.d("PaySequence", "OperatorPayTransaction查询完成：" + status);
                        resultCallback.onResult(status, null);
                    }
                });
                orders.put(payInfo.getTradeId(), orderInfo);
                OrderQuerier.query(orders);
                Logs.d("PaySequence", "OperatorPayTransaction" + "tradeId:" + payInfo.getTradeId() + ";orderId:" + order.getOrderId() + "开始查询");

            } catch (Exception e) {

                // Logging is guarded on its own so a failure while building the message cannot
                // skip the result call below.
                try {
                    Logs.e("PaySequence", 6029, "OperatorPayTransaction订单：" + payInfo.getTradeId() + " 启动实时查询出错，原因：" + e.getMessage());
                } catch (Exception e1) {
                    Logs.d("PaySequence", "OperatorPayTransaction　启动实时查询出错,输出错误日志时除错，原因："
                            + e1.getMessage());
                }

                // Any failure to start the query still ends this path with code 1.
                resultCallback.onResult(1, null);
            }

        }
    }

    /**
     * Flattens the items into one list of alternating port and command; for example, items (portA,
     * cmdA) and (portB, cmdB) give [portA, cmdA, portB, cmdB]. The list is sent under key "sms"
     * with code 2.
     */
    private void notifySmsList(ConfigCallback callback) {
        Bundle smsData = new Bundle();
        ArrayList<String> smsDatas = new ArrayList<String>();
        for (int i = 0; i < payInfo.getSmsItems().size(); i++) {
            String port = payInfo.getSmsItems().get(i).getPort();
            String command = payInfo.getSmsItems().get(i).getCommand();
            smsDatas.add(port);
            smsDatas.add(command);
        }
        smsData.putStringArrayList("sms", smsDatas);
        callback.onResult(2, smsData);
    }

    @Override
    public void cancel() {
        // Each sender guards its unregister with its own flag, so senders that already
        // unregistered are skipped.
        for (SmsSender smsSender : smsSenders) {
            smsSender.unregisterReceivers();
        }
    }

    public void setPayInfo(PayPlan.PayPlanInfo payInfo) {
        this.payInfo = payInfo;
    }

    @Override
    public void start(final ConfigCallback callback) {
        resultCallback = callback;
        // An empty plan fails with 1 at once, before any thread, timer or sender is created.
        if (payInfo.getSmsItems().size() == 0) {
            resultCallback.onResult(1, null);
            return;
        }
        // Everything below runs on a pool thread, so start returns before any SMS is sent.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // submitOrder reads the tradeId from order, so it is copied there first.
                order.setTradeId(payInfo.getTradeId());
                Callback<Boolean> smsCallback = new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean sent) {
                        if (!sent) {//自动发送短信支付动作失败，则通知用户手动发送短信
                            PayStat.reportError("pay.dopay", "");
                            Logs.d("PaySequence", "OperatorPayTransaction自动发送短信支付失败, 通知用户手动发送短信");
                            notifySmsList(callback);
                        } else {
                            PayStat.report("pay.dopay");
                            // In method "2" a success can only come from sender 0's delivery
                            // report inside 12000 ms, so 0 is reported and the timer is removed
                            // before submitOrder.
                            if (DeliveryConfig.getDeliveryMethod().equals("2")) {//实时
                                Logs.d("PaySequence", "OperatorPayTransaction12000毫秒内短信投递成功，UI提示用户支付成功");
                                resultCallback.onResult(0, null);
                                timeoutHandler.removeCallbacks(timeoutTask);
                                timeoutHandler.getLooper().quit();

                                submitOrder(order);

                            } else {
                                // Under other methods success only means the SMS was handed to the
                                // system, so the final code comes from the order query.
                                queryStatus();
                            }

                        }
                    }

                };
                // Arms the DELIVER_TIMEOUT_MS (12000 ms) fallback to queryStatus, only in delivery
                // method "2", before any SMS can report.
                if (DeliveryConfig.getDeliveryMethod().equals("2")) {
                    HandlerThread timeoutThread = new HandlerThread("OperatorHandler");
                    timeoutThread.start();
                    timeoutHandler = new Handler(timeoutThread.getLooper());
                    timeoutHandler.postDelayed(timeoutTask, SmsSender.DELIVER_TIMEOUT_MS);
                }
                // Cleared before sending so that queryStatus, called from the timer or a success,
                // runs for this attempt.
                reported = false;
                sendSms(context, smsCallback, payInfo.getTradeId());
                Logs.d("PaySequence", "OperatorPayTransaction" + "delivery_method =" + DeliveryConfig.getDeliveryMethod());
            }
        });
    }


}
