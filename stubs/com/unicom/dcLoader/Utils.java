/*
 * Stand-in for the China Unicom Wo SDK, which cannot be had here: a payment is answered at once
 * with the flag that a test sets (1 paid, 2 failed, 3 cancelled), by default 3, so nothing is
 * paid.
 */
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {
    private static final Utils instance = new Utils();
    private static volatile int flag = 3;
    private static volatile String platformCode = "cancelled";
    private static volatile UnipayPayResultListener lastListener;

    public interface UnipayPayResultListener {
        void PayResult(String payCode, int flag, int ret, String platformCode);
    }

    /**
     * Tests only: the flag and platform code of the next answers.
     */
    public static void setResult(int resultFlag, String code) {
        flag = resultFlag;
        platformCode = code;
    }

    /**
     * Tests only: the listener of the latest payment, to answer it again later.
     */
    public static UnipayPayResultListener getLastListener() {
        return lastListener;
    }

    public static Utils getInstances() {
        return instance;
    }

    public void pay(Context context, String payCode, UnipayPayResultListener listener) {
        lastListener = listener;
        listener.PayResult(payCode, flag, 0, platformCode);
    }
}
