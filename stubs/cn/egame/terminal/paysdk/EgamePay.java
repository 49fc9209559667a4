/*
 * Stand-in for the China Telecom Egame SDK, which cannot be had here: a payment is answered at
 * once as the test sets it: cancelled by default, so nothing is paid; failed with an error code;
 * or paid.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.Map;

public class EgamePay {
    public static final int CANCEL = 0;
    public static final int SUCCESS = 1;
    private static volatile int result = CANCEL;
    private static volatile Activity app;

    /**
     * Tests only: CANCEL, SUCCESS, or a negative error code.
     */
    public static void setResult(int code) {
        result = code;
    }

    public static void init(Activity activity) {
        app = activity;
    }

    public static Activity getApp() {
        return app;
    }

    public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
        int code = result;
        if (code == SUCCESS) {
            listener.paySuccess(params);
        } else if (code == CANCEL) {
            listener.payCancel(params);
        } else {
            listener.payFailed(params, code);
        }
    }
}
