/*
 * Sends one SMS and reports a single Boolean to its callback. start registers a send receiver and
 * a delivery receiver on actions unique to the instance. doSend then hands the message to SMSUtils
 * with pending intents that broadcast those actions. Under delivery method "2" the result waits
 * for the delivery report, and only the sender with index 0 can report success, within
 * DELIVER_TIMEOUT_MS of sending; under other methods success is reported as soon as the message is
 * handed off. Failed send or delivery results are retried after 5 to 9 seconds, and finish lets
 * the callback fire only once.
 */
package cn.uc.paysdk.core.operator;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.SmsManager;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.sync.notify.config.DeliveryConfig;
import cn.uc.paysdk.lib.callback.Callback;
import cn.uc.paysdk.lib.thread.ThreadPool;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.utils.SMSUtils;

import java.util.Random;

/**
 * 短信发送实现类
 */
public class SmsSender {
    /**
     * Window for sender 0's delivery report; OperatorPayTransaction uses the same value for its
     * fallback timer.
     */
    public static final int DELIVER_TIMEOUT_MS = 12000;
    /**
     * toString() is not overridden here, so the default adds the instance's identity and the
     * receivers of two senders do not pick up each other's broadcasts.
     */
    protected String sendAction = "SMSSendAction" + toString();
    protected String deliverAction = "SMSDeliverAction" + toString();
    Intent sendIntent = new Intent(sendAction);
    Intent deliverIntent = new Intent(deliverAction);
    protected boolean sent = false;
    protected SendReceiver sendReceiver;
    protected DeliverReceiver deliverReceiver;
    PendingIntent sentIntent;
    PendingIntent deliveredIntent;
    /**
     * Retries done so far, from 0 to 3; it appears in each log line and caps the resends.
     */
    private int retryCount;
    private Context context;
    private String orderId;
    private String smsPort;
    private String smsCommand;
    private boolean receiversRegistered; //接收器是否已经注册
    private Callback<Boolean> callback;
    /**
     * Set by the first finish call; later calls skip the callback.
     */
    private boolean finished;
    private int index;
    /**
     * Time of the latest doSend under method "2"; under other methods it stays 0, so the elapsed
     * time always exceeds the window.
     */
    private long sendStartTime = 0;
    private boolean deliveredInTime = false;
    /**
     * Created for each timely report on its own HandlerThread, which deliveredInTimeTask quits
     * after running.
     */
    private Handler deliverHandler;


    /**
     * True once this sender (index 0) got its delivery report inside the window.
     */
    public boolean isDeliveredInTime() {
        return deliveredInTime;
    }

    //投递及时到达后触发成功回调
    private Runnable deliveredInTimeTask = new Runnable() {
        @Override
        public void run() {

            // Does not unregister, because the receiver that posted this task unregisters right
            // after posting.
            finish(true, false);
            deliverHandler.getLooper().quit();
        }
    };

    //完成后调用完成回调，标记短信发送完成，防止多次触发回调
    private void finish(boolean success, boolean unregister) {
        // Unregistering happens before the finished check, so it still takes place when the
        // callback already fired.
        if (unregister) {
            unregisterReceivers();
        }
        if (!finished) {
            callback.onResult(success);
            finished = true;
        }
    }


    /**
     * Called by start and by each retry, and each call under method "2" restarts the delivery
     * window.
     */
    private void doSend() {
        String logInfo;

        try {
            //记录发送日志
            logInfo = "oid=" + this.orderId + "&operator=" + PayConfig.simOperator + "&retries=" + retryCount + "&sms_cmd=" + smsCommand +
                    "&sms_port=" + smsPort;
            Logs.a("PaySequence", "StartSendMsg", logInfo);
            Logs.d("PaySequence", "开始发送短信port:" + smsPort + ";" + "cmd:" + smsCommand);
            SMSUtils.sendMessage(smsPort, smsCommand,
                    sentIntent, deliveredIntent);

            // Under method "2" the callback waits for sender 0's delivery report; any other method
            // reports success once SMSUtils returns without throwing.
            if (DeliveryConfig.getDeliveryMethod().equals("2")) { //实时投递等待
                deliveredInTime = false;
                sendStartTime = System.currentTimeMillis();

            } else {
                //finish，触发返回结果
                finish(true, false);
            }

        } catch (Exception e) {
            //记录发送日志
            logInfo = "oid=" + this.orderId + "&operator=" + PayConfig.simOperator + "&retries=" + retryCount + "&rs=Fail&sms_cmd=" + smsCommand +
                    "&sms_port=" + smsPort + "&desc=SMS Fail for API Crash:" + (e.getMessage() == null ? "" : e.getMessage());
            Logs.a("PaySequence", "SendMsgResult", logInfo);
            Logs.d("PaySequence", "短信port:" + smsPort + ";" + "cmd:" + smsCommand + "发送异常：" + e.toString());

            //finish, 触发返回结果
            finish(false, true);
        }

    }

    /**
     * A second call does nothing because of receiversRegistered; callers are cancel, finish with
     * unregister, and a successful result.
     */
    public void unregisterReceivers() {
        try {
            if (this.receiversRegistered) {
                this.context.unregisterReceiver(sendReceiver);
                this.context.unregisterReceiver(deliverReceiver);
                this.receiversRegistered = false;
                Logs.d("PaySequence", "Unregister boardcast成功 ");
            }
        } catch (Exception e) {
            Logs.e("PaySequence", 6023, "Unregister boardcast失败 " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 发送短信
     *
     * @param context
     * @param orderId
     * @param smsPort
     * @param smsCommand
     * @param callback   callback
     */
    public void start(Context context, String orderId, String smsPort, String smsCommand, Callback<Boolean> callback, int index) {
        // Only index 0 has its delivery timed against DELIVER_TIMEOUT_MS.
        this.index = index;
        this.sendReceiver = new SendReceiver();
        this.deliverReceiver = new DeliverReceiver();

        //记录上下文环境
        this.context = context;

        this.orderId = orderId;

        this.smsPort = smsPort;

        this.smsCommand = smsCommand;

        this.callback = callback;

        try {
            this.sendIntent.setAction(sendAction);

            this.deliverIntent.setAction(deliverAction);

            sendIntent.setPackage(this.context.getPackageName());

            deliverIntent.setPackage(this.context.getPackageName());

            // Request code 0 and flags 0 still give two separate PendingIntents, because their
            // intents carry different actions.
            sentIntent = PendingIntent.getBroadcast(context, 0, sendIntent, 0);
            deliveredIntent = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);

            this.context.registerReceiver(sendReceiver, new IntentFilter(sendAction));
            this.context.registerReceiver(deliverReceiver, new IntentFilter(deliverAction));

            // Set only after both registrations succeed.
            this.receiversRegistered = true;

            //发送短信
            this.doSend();

        } catch (Exception e) {
            Logs.e("PaySequence", 6032, "register SmS boardcast失败 ->" + e.toString());
            e.printStackTrace();
            // A setup failure ends the sender with false at once, with no retries.
            finish(false, true);
        }

    }


    /**
     * 短信结果接收
     */
    class SendReceiver extends SmsResultReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A successful send is ignored because the outcome comes from the delivery report; any
            // send error falls through to the shared handling and its retries.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    break;
                default:
                    super.onReceive(context, intent);
            }
        }
    }

    /**
     * 短信投递结果接收
     */
    class DeliverReceiver extends SmsResultReceiver {
    }

    /**
     * 短信结果接收
     */
    class SmsResultReceiver extends BroadcastReceiver {

        /**
         * Handles both send errors and delivery reports: RESULT_OK is a success and may count as a
         * timely delivery for index 0, and any other code is logged and leads to a retry or final
         * failure.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean rs = false;
            String logInfo;
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    rs = true;
                    try {
                        logInfo = "oid=" + orderId + "&operator=" + PayConfig.simOperator + "&retries=" + retryCount + "&rs=Succ&sms_cmd=" + smsCommand +
                                "&sms_port=" + smsPort;
                        Logs.a("PaySequence", "SendMsgResult", logInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the first SMS (index 0) is timed. For example, a report 8000 ms after
                    // sending is under 12000, so success is reported through the handler thread.
                    if (index == 0) { //只对第一条短信判定投递时间
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - sendStartTime < DELIVER_TIMEOUT_MS) {
                            deliveredInTime = true;
                            // The success is posted to a new thread rather than run here, so
                            // finish and the transaction callback run off the receiver's thread.
                            HandlerThread timeoutThread = new HandlerThread("deliverHandler");
                            timeoutThread.start();
                            deliverHandler = new Handler(timeoutThread.getLooper());
                            deliverHandler.post(deliveredInTimeTask);
                        } else {
                            Logs.d("PaySequence", "deliver sms > " + DELIVER_TIMEOUT_MS + "毫秒");
                            rs = true;
                        }
                    }
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    String errorData = "Unknown error. No 'errorCode' field.";
                    try {
                        // -10 is the default when the extra is missing; a present value other than
                        // -10 replaces the generic text in the log.
                        if (intent.hasExtra("errorCode") && (-10 != intent.getIntExtra("errorCode", -10))) {
                            errorData = "" + intent.getIntExtra("errorCode", -10);
                        }
                        logInfo = "oid=" + orderId + "&retries=" + retryCount + "&rs=Fail&desc=can not send SMS:Generic failure actions(" + errorData + ")";
                        Logs.a("PaySequence", "Send SMS", logInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    try {
                        logInfo = "oid=" + orderId + "&retries=" + retryCount + "&rs=Fail&desc=can not send SMS(Radio off failure actions)";
                        Logs.a("PaySequence", "Send SMS", logInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    try {
                        logInfo = "oid=" + orderId + "&retries=" + retryCount + "&rs=Fail&desc=can not send SMS(Null PDU failure actions)";
                        Logs.a("PaySequence", "Send SMS", logInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    try {
                        logInfo = "oid=" + orderId + "&retries=" + retryCount + "&rs=Fail&desc=can not send SMS(Unknow)";
                        Logs.a("PaySequence", "Send SMS", logInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // A success only unregisters here: index 0 in time has already posted its finish,
            // while other indexes and late reports make no callback.
            if (rs) {
                Logs.d("PaySequence", "短信port:" + smsPort + ";" + "cmd:" + smsCommand + "发送成功!");
                unregisterReceivers();
            } else {
                //记录异常结果
                logInfo = "oid=" + orderId + "&operator=" + PayConfig.simOperator + "&retries=" + retryCount + "&rs=Fail&sms_cmd=" + smsCommand
                        + "&sms_port=" + smsPort;
                Logs.a("PaySequence", "SendMsgResult", logInfo);
                // retryCount runs from 0 to 3, which allows at most 4 attempts in all. After the
                // last one the receivers are unregistered and the callback gets the failure.
                if (retryCount < 3) {
                    ++retryCount;

                    // Gives a delay of 5 to 9 whole seconds; for example, nextInt returning 2
                    // gives 7, scheduled as 7000 ms.
                    int sendDelay = 5 + new Random().nextInt(5);

                    Logs.d("PaySequence", "短信port:" + smsPort + ";" + "cmd:" + smsCommand + "重发总次数：3" + ";当前次数：" + retryCount + ";延时时间:" + sendDelay + "秒");
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The resend reuses the same receivers and pending intents, which stay
                            // registered between attempts.
                            doSend();
                        }
                    }, sendDelay * 1000);
                } else {
                    Logs.d("PaySequence", "短信port:" + smsPort + ";" + "cmd:" + smsCommand + "发送失败!");
                    finish(false, true);
                }
            }
        }
    }

}
