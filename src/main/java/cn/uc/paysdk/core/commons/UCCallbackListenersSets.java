package cn.uc.paysdk.core.commons;

import cn.uc.paysdk.face.commons.SDKCallbackListener;

/**
 * The game's listeners: the one given with the payment, and the one given at init.
 */
public class UCCallbackListenersSets {
    private static volatile SDKCallbackListener payListener;
    private static volatile SDKCallbackListener initListener;

    public static SDKCallbackListener getPayListener() {
        return payListener;
    }

    public static void setPayListener(SDKCallbackListener listener) {
        payListener = listener;
    }

    public static SDKCallbackListener getInitListener() {
        return initListener;
    }

    public static void setInitListener(SDKCallbackListener listener) {
        initListener = listener;
    }
}
