/*
 * Stand-in for the WeChat SDK pay plugin, which cannot be had here: it keeps the order that it is
 * handed and its loading dialog, and pays nothing.
 */
package com.ipaynow.plugin.api;

import android.app.Activity;
import android.app.ProgressDialog;

public class IpaynowPlugin {
    private static volatile ProgressDialog payLoading;
    private static volatile String lastPayInfo;

    public static void setPayLoading(ProgressDialog dialog) {
        payLoading = dialog;
    }

    public static void pay(Activity activity, String payInfo) {
        lastPayInfo = payInfo;
    }

    public static ProgressDialog getPayLoading() {
        return payLoading;
    }

    public static String getLastPayInfo() {
        return lastPayInfo;
    }
}
