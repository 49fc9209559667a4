/*
 * Connects to the Egame pay SDK only through ReflectUtils calls on egamePayClass. init passes the
 * context, cast to Activity, to the SDK's init. doPay builds a dynamic proxy of the SDK's listener
 * interface, backed by a PayCallbackHandler. It then calls pay with that proxy and a map that
 * holds the order's pay code under "prop" and the tradeId under "trade_id". The channel reports
 * sort order 0.
 */
package cn.uc.paysdk.core.telecom;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.core.operator.order.PayOrder;
import cn.uc.paysdk.core.utils.ReflectUtils;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The China Telecom Egame channel: EgamePay.init(Activity) and EgamePay.pay(Activity, Map,
 * EgamePayListener), by reflection. The context must be an Activity.
 */
public class TelecomEgamePay extends TelecomPay {

    @Override
    public void init(Context context, Bundle args) {
        ReflectUtils.invoke(egamePayClass, "init", new Class[]{Activity.class}, new Object[]{(Activity) context});
    }

    @Override
    protected void doPay(Context context, PayOrder payOrder) {
        // Every call the SDK makes on its listener lands in PayCallbackHandler, which keeps this
        // order's context, trade id and pay code.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{egamePayListenerClass},
                new PayCallbackHandler(context, tradeId, payOrder.getPayCode()));
        Map<String, String> params = new HashMap<String, String>();
        params.put("prop", payOrder.getPayCode());
        params.put("trade_id", tradeId);
        ReflectUtils.invoke(egamePayClass, "pay", new Class[]{Activity.class, Map.class, egamePayListenerClass},
                new Object[]{(Activity) context, params, listener});
    }

    @Override
    public int getSortOrder() {
        return 0;
    }

    @Override
    public String getSdkVersion() {
        return "v1.0";
    }
}
