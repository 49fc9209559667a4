/*
 * Connects a payment channel to a billing SDK that is reached by reflection through its
 * GameInterface class. checkModule resolves GameInterface, BillingResult and the IPayCallback
 * interface into static fields, and init posts GameInterface.initializeApp to ConfigStore.handler.
 * doPay builds a new callback proxy for each order and starts doBilling. Each proxy carries its
 * own trade id and PayOrder, so PayResultHandler maps the result code, updates the order status
 * and notifies through CpNotifier for that order alone.
 */
package cn.uc.paysdk.core.channel.chinamobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.stat.PayStat;
import cn.uc.paysdk.core.channel.PayChannel;
import cn.uc.paysdk.core.operator.order.OrderDetailRepo;
import cn.uc.paysdk.core.operator.order.PayOrder;
import cn.uc.paysdk.core.sync.notify.CpNotifier;
import cn.uc.paysdk.core.utils.EventReporter;
import cn.uc.paysdk.core.utils.ReflectUtils;
import cn.uc.paysdk.lib.config.ConfigStore;
import cn.uc.paysdk.lib.logger.Logs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ChinaMobileNjReflect extends PayChannel {

    private static final String TAG = "ChinaMobileBaseV20130702Reflect";
    /**
     * These are set by checkModule, and init, doPay and result handling read members from them, so
     * checkModule has to succeed first.
     */
    private static Class<?> gameInterfaceClass = null;
    private static Class<?> billingResultClass = null;
    private static Class<?> payCallbackClass = null;

    @Override
    public boolean checkModule(Context context, Bundle args) {
        try {
            gameInterfaceClass = Class.forName("cn.cmgame.billing.api.GameInterface");
            billingResultClass = Class.forName("cn.cmgame.billing.api.BillingResult");
            payCallbackClass = Class.forName("cn.cmgame.billing.api.GameInterface$IPayCallback");

            Logs.a(TAG, "checkModule", "module=chinaMobileNJ&rs=Succ");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            Logs.a(TAG, "checkModule", "module=chinaMobileNJ&rs=Fail&desc=" + e.getMessage());
            Logs.w(TAG, 6035, "中国移动南京基地V20130702 SDK未接入或不存在");
            return false;
        }
    }

    @Override
    public int getPayType() {
        return 2;
    }

    @Override
    public void onSetup(Context context, Bundle args) {
    }

    @Override
    public void init(final Context context, Bundle args) {
        ConfigStore.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cast requires the Context given to init to be an Activity; a
                    // ClassCastException is caught and only printed, and initializeApp is then not
                    // called.
                    ReflectUtils.invoke(gameInterfaceClass, "initializeApp", new Class[]{Activity.class}, new Object[]{(Activity) context});
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void doPay(Context context, PayOrder payOrder) {
        // A new proxy for each call binds this order's tradeId and PayOrder, so payments started
        // one after another do not overwrite each other's state.
        Object payCallback = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{payCallbackClass},
                new PayResultHandler(context, tradeId, payOrder));
        // Passes the context, two true flags, the CP order id, a null String and the callback,
        // matching the six parameter types listed.
        ReflectUtils.invoke(gameInterfaceClass, "doBilling",
                new Class[]{Context.class, boolean.class, boolean.class, String.class, String.class, payCallbackClass},
                new Object[]{context, true, true, payOrder.getCpOrderId(), null, payCallback});
    }

    private static class PayResultHandler implements InvocationHandler {
        private final Context context;
        private final String orderId;
        private final PayOrder payOrder;

        public PayResultHandler(Context context, String orderId, PayOrder payOrder) {
            this.context = context;
            this.orderId = orderId;
            this.payOrder = payOrder;
        }

        /**
         * Success, failure and the SMS-timeout marker are read from BillingResult's static fields
         * on every call. A SUCCESS code whose extra carries the timeout marker is still handled as
         * a failure, and any code other than SUCCESS or FAILED is handled as a cancel. Every path
         * records status 1 or 0 with an empty SDK order id and notifies with the CP order id.
         */
        public void onResult(int resultCode, String billingIndex, Object obj) {
            Logs.d(TAG, "移动NJ支付结果回调开始");
            String result;
            int RESULT_OK = (Integer) ReflectUtils.getStaticField(billingResultClass, new String[]{"SUCCESS"});
            int RESULT_FAIL = (Integer) ReflectUtils.getStaticField(billingResultClass, new String[]{"FAILED"});
            int EXTRA_SENDSMS_TIMEOUT = (Integer) ReflectUtils.getStaticField(billingResultClass, new String[]{"EXTRA_SENDSMS_TIMEOUT"});

            EventReporter.report(TAG, (resultCode == RESULT_OK) ? "pay_success" : "pay_failure",
                    "order=" + orderId + "&payment=8");

            if (resultCode == RESULT_OK) {
                // The comparison uses string form, so an Integer extra equal to the constant
                // matches, since both sides turn into the same decimal text; obj must be non-null
                // on the SUCCESS path.
                if (("" + EXTRA_SENDSMS_TIMEOUT).equals(obj.toString())) {
                    result = "短信计费超时";
                    CpNotifier.notifyFailureWithReason(context, orderId, payOrder.getCpOrderId(), "短信计费超时");
                    OrderDetailRepo.updateOrderStatus(orderId, "", getPayChannelId(), 0);
                } else {
                    result = "购买道具：" + billingIndex + " 成功！";
                    OrderDetailRepo.updateOrderStatus(orderId, "", getPayChannelId(), 1);
                    CpNotifier.notifyCPAsync(context, "", orderId, payOrder.getCpOrderId());
                }
            } else if (resultCode == RESULT_FAIL) {
                result = "购买道具：" + billingIndex + " 失败！";
                CpNotifier.notifyFailureWithReason(context, orderId, payOrder.getCpOrderId(), result);
                OrderDetailRepo.updateOrderStatus(orderId, "", getPayChannelId(), 0);
            } else {
                result = "购买道具：" + billingIndex + " 取消！";
                CpNotifier.notifyFailureWithReason(context, orderId, payOrder.getCpOrderId(), result);
                OrderDetailRepo.updateOrderStatus(orderId, "", getPayChannelId(), 0);
            }

            // Stats follow the raw result code, so only SUCCESS reports pay.dopay as succeeded.
            if (resultCode == RESULT_OK) {
                PayStat.report("pay.dopay");
            } else {
                PayStat.reportError("pay.dopay", "");
            }

            Logs.d(TAG, "移动NJ支付结果回调结束：result= " + result);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // The name is checked before args.length, so no-argument methods with null args are
            // skipped; args[0] must be an Integer, or the cast's exception propagates to the SDK's
            // call.
            if ("onResult".equals(method.getName()) && args.length == 3) {
                onResult(((Integer) args[0]).intValue(), (String) args[1], args[2]);
            }
            return null;
        }
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public String getChannelName() {
        // This name, together with "v20130702", sets this channel apart from the other channel in
        // the same package.
        return "CM_NJ";
    }

    @Override
    public String getSdkVersion() {
        return "v20130702";
    }
}
