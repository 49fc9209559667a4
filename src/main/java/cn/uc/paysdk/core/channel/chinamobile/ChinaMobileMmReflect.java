/*
 * Connects a payment channel to a purchase SDK that is reached only by reflection. checkModule
 * looks up the listener, Purchase and PurchaseCode classes and stores them in static fields.
 * initMmSdk builds one dynamic listener proxy backed by MmResultHandler and passes it, with the
 * app id and key, to the Purchase singleton. doPay places orders through that singleton, and the
 * SDK later calls onBillingFinish on the proxy, which updates the stored order and notifies
 * through CpNotifier. All of this state is static, so checkModule must succeed before init, and
 * init must run before doPay.
 */
package cn.uc.paysdk.core.channel.chinamobile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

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
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 这里的sdk依赖mm.purchasesdk.Purchase这个类，目前版本是3.1.8，通过反射调用
 */
public class ChinaMobileMmReflect extends PayChannel {

    private static final String TAG = "ChinaMobileMMReflect";
    private static final boolean DEBUG_FLAG = false;
    private static final int PAY_TYPE = 1;
    /**
     * These stay null until checkModule succeeds, and every reflective lookup below reads members
     * from them.
     */
    private static Class<?> listenerClass = null;
    private static Class<?> purchaseClass = null;
    private static Class<?> purchaseCodeClass = null;
    /**
     * Set by initMmSdk from Purchase.getInstance and used by doPay to place each order.
     */
    public static Object purchaseInstance = null;
    /**
     * One proxy is shared by init and every order, so all results go through the same
     * MmResultHandler and the Context it was built with.
     */
    private static Object listenerProxy = null;

    @Override
    public boolean checkModule(Context context, Bundle args) {
        // Any Throwable, such as a missing class, marks the module absent; if a later lookup
        // fails, the earlier fields stay set.
        try {
            listenerClass = Class.forName("mm.purchasesdk.OnPurchaseListener");
            purchaseClass = Class.forName("mm.purchasesdk.Purchase");
            purchaseCodeClass = Class.forName("mm.purchasesdk.core.PurchaseCode");
            Logs.a(TAG, "checkModule", "module=chinaMobileMM&rs=Succ");
            return true;
        } catch (Throwable e) {
            Logs.a(TAG, "checkModule", "module=chinaMobileMM&rs=Fail&desc=" + e.getMessage());
            Logs.w(TAG, 6037, "中国移动MM SDK未接入或不存在");
            return false;
        }
    }

    @Override
    public int getPayType() {
        return PAY_TYPE;
    }

    /**
     * Receives every listener call the SDK makes on the proxy, but acts only on onBillingFinish
     * with two arguments, in either a String-status or an int-code form.
     */
    private static class MmResultHandler implements InvocationHandler {
        private Context context;

        public MmResultHandler(Context context) {
            this.context = context;
        }

        /**
         * Asks Purchase.getReason first with the code as a String and, if that returns null, with
         * the code parsed to an int; the default text is kept when the first lookup throws.
         */
        private static String getFailReason(String code) {
            String reason = "pay failed, code=" + code;
            try {
                reason = (String) ReflectUtils.invoke(purchaseClass, "getReason", new Object[]{code});
                if (reason == null) {
                    reason = (String) ReflectUtils.invoke(purchaseClass, "getReason", new Object[]{Integer.parseInt(code)});
                }

            } catch (Throwable e) {
                e.printStackTrace();
                Logs.d(TAG, "sClassPurchase.getReason invoke failed" + code);
            }
            return reason;
        }

        /**
         * Shared end of both finish forms. On success it records the SDK order id against orderId
         * with status 1 and notifies asynchronously with the pay code; on failure it notifies with
         * a reason and records status 0 with an empty SDK order id. A success with null params
         * neither updates the order nor notifies.
         */
        private void handlePayResult(boolean success, HashMap params, String code) {
            EventReporter.report(TAG, success ? "pay_success" : "pay_failure", "order=" + orderId + "&payment=7");
            // The keys into params are read from the listener's static PAYCODE and ORDERID fields,
            // not from fixed strings.
            String payCodeStr = (String) ReflectUtils.getStaticField(listenerClass, new String[]{"PAYCODE"});
            if (success) {
                PayStat.report("pay.dopay");
                PayStat.recordEvent(TAG, TAG, "pay_success_mm", "mm3.1.8", false);
            } else {
                PayStat.reportError("pay.dopay", "");
                PayStat.recordEvent(TAG, TAG, "pay_fail_mm", "mm3.1.8", false);
            }

            if (success) {
                if (params != null) {
                    String sdkOrderId = (String) params.get(ReflectUtils.getStaticField(listenerClass,
                            new String[]{"ORDERID"}));
                    String payCode = (String) params.get(payCodeStr);
                    OrderDetailRepo.updateOrderStatus(orderId, sdkOrderId,
                            ChinaMobileMmReflect.getPayChannelId(), 1);

                    CpNotifier.notifyCPAsync(context, "", orderId, payCode);
                }
            } else {
                Logs.d(TAG, "中国移动运营商SDK支付失败, 通知CP");
                String payCode = "";
                if (params != null) {
                    payCode = (String) params.get(payCodeStr);
                }

                CpNotifier.notifyFailureWithReason(context, orderId, payCode, getFailReason(code));
                Logs.a(TAG, "ChinaMobile MM pay failed reason:" + getFailReason(code));
                OrderDetailRepo.updateOrderStatus(orderId, "",
                        ChinaMobileMmReflect.getPayChannelId(), 0);
            }
        }

        public void handleFinishCode(int result, HashMap params) {
            Logs.d(TAG, "billing finish, status code = " + result);
            // Only codes 102, 104 and 1001 count as success; any other code, e.g. 401, takes the
            // failure path with "401" passed on as the reason code.
            handlePayResult((result == 102 || result == 104 || result == 1001), params, "" + result);
        }

        public void handleFinishStatus(String result, HashMap<String, Object> params) {
            Logs.d(TAG, "billing finish, status code = " + result);
            // The success constants are read from PurchaseCode on every call; a null result counts
            // as failure, and matching ignores case.
            String billOrderOK = (String) ReflectUtils.getStaticField(purchaseCodeClass, new String[]{"BILL_ORDER_OK"});
            String authOK = (String) ReflectUtils.getStaticField(purchaseCodeClass, new String[]{"AUTH_OK"});
            String weakOK = (String) ReflectUtils.getStaticField(purchaseCodeClass, new String[]{"WEAK_ORDER_OK"});
            handlePayResult((result != null)
                            && ((result.equalsIgnoreCase(billOrderOK)) || (result.equalsIgnoreCase(authOK)) || (result.equalsIgnoreCase(weakOK))),
                    params, result);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The name check comes first, so listener methods called with no arguments (args null)
            // never reach args.length; a first argument that is neither a String paired with a
            // HashMap nor an Integer is ignored.
            if (("onBillingFinish".equals(method.getName())) && (args.length == 2)) {
                if ((args[0] instanceof String)
                        && (args[1] instanceof HashMap<?, ?>)) {
                    handleFinishStatus((String) args[0], (HashMap) args[1]);
                } else if (args[0] instanceof Integer) {
                    handleFinishCode((Integer) args[0], (HashMap) args[1]);
                }
            }
            return null;
        }
    }

    @Override
    public void init(final Context context, final Bundle args) {

        try {
            // If DexHelper is present, initialization runs at once on the calling thread; if it is
            // absent, initialization is posted to ConfigStore.handler. initMmSdk catches its own
            // errors, so this catch is reached through the lookup.
            Class.forName("com.secneo.sdkp.DexHelper");
            Logs.d(TAG, "MM init: 3.1.8");
            initMmSdk(context, args);
        } catch (Throwable e) {
            // 3.1.7及以前的SDK，post到handler中初始化
            ConfigStore.handler.post(new Runnable() {
                @Override
                public void run() {
                    Logs.d(TAG, "MM init: <=3.1.7");
                    initMmSdk(context, args);
                }
            });
        }


    }

    /**
     * Because this is static, only one pending order is tracked: each doPay overwrites it, and the
     * shared handler reports results against the latest value.
     */
    private static String orderId;

    @Override
    protected void doPay(Context context, PayOrder payOrder) {
        // tradeId is inherited from PayChannel, and it becomes the key under which results are
        // stored.
        orderId = tradeId;
        String outTradeNo = payOrder.getOutTradeNo();
        if (!TextUtils.isEmpty(outTradeNo)) {
            // 1、outTradeNo不能含有特殊字符 正则判断
            // 2、长度超过16时截取前16位
            try {
                // Only non-empty runs of ASCII letters and digits pass; anything else, e.g.
                // "A-123", is replaced with null rather than cleaned up.
                Pattern pattern = Pattern.compile("^[0-9a-zA-Z]+$");
                Matcher matcher = pattern.matcher(outTradeNo);
                if (!matcher.matches()) {
                    outTradeNo = null;
                }
            } catch (Exception e) {
                outTradeNo = null;
            }
        } else {
            outTradeNo = null;
        }

        // Truncation runs after validation, so "ABCDEFGH12345678XY" (18 chars) becomes
        // "ABCDEFGH12345678".
        if (!TextUtils.isEmpty(outTradeNo) && outTradeNo.length() > 16) {
            outTradeNo = outTradeNo.substring(0, 16);
        }

        // The call passes the CP order id, pay type 1, the checked trade number or null, debug
        // off, and the shared proxy, so init must already have set purchaseInstance and
        // listenerProxy.
        ReflectUtils.invoke(purchaseInstance, "order",
                new Class[]{Context.class, String.class, int.class, String.class, boolean.class, listenerClass},
                new Object[]{context, payOrder.getCpOrderId(), PAY_TYPE, outTradeNo, DEBUG_FLAG, listenerProxy});
        PayStat.recordEvent(TAG, TAG, "pay_start_mm", "mm3.1.8&startPay", false);
    }

    @Override
    public void onSetup(Context context, Bundle bundle) {
    }

    /**
     * 初始化SDK
     */
    public void initMmSdk(Context context, Bundle args) {
        try {
            // A missing key comes back null from Bundle.getString and is passed to setAppInfo as
            // it is.
            String appId = args.getString("app_id");
            String appKey = args.getString("app_key");
            // The proxy has to exist before Purchase.init runs, since the SDK receives it there;
            // it is also kept for doPay.
            listenerProxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{listenerClass}, new MmResultHandler(context));

            purchaseInstance = ReflectUtils.invoke(purchaseClass, "getInstance", new Object[0]);
            ReflectUtils.invoke(purchaseInstance, "setAppInfo", new Object[]{appId, appKey});
            ReflectUtils.invoke(purchaseInstance, "init", new Class[]{Context.class, listenerClass}, new Object[]{
                    context, listenerProxy});
        } catch (Throwable e) {
            // Any failure here, including a null args Bundle, is only printed, and
            // purchaseInstance or listenerProxy may then stay unset.
            e.printStackTrace();
        }
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public String getChannelName() {
        return "CM";
    }

    @Override
    public String getSdkVersion() {
        // This is the same version tag that the stat events above carry.
        return "3.1.8";
    }
}
