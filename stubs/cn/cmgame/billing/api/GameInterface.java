/*
 * Stand-in for the China Mobile NJ billing SDK, which cannot be had here: a billing is answered at
 * once with the code and extra that a test sets, by default CANCELLED, so nothing is paid.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;

public class GameInterface {
    private static volatile int resultCode = BillingResult.CANCELLED;
    private static volatile Object resultExtra = "";
    private static volatile Activity app;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object obj);
    }

    /**
     * Tests only: the result code and extra of the next answers.
     */
    public static void setResult(int code, Object extra) {
        resultCode = code;
        resultExtra = extra;
    }

    public static void initializeApp(Activity activity) {
        app = activity;
    }

    public static Activity getApp() {
        return app;
    }

    public static void doBilling(Context context, boolean useSms, boolean repeated, String billingIndex,
                                 String cpParam, IPayCallback callback) {
        callback.onResult(resultCode, billingIndex, resultExtra);
    }
}
