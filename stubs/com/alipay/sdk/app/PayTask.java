/*
 * Stand-in for Alipay's PayTask, which cannot be had here: it answers every payment with the
 * result status that a test sets, by default 6001 (cancelled by the user), so nothing is paid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Tests only: the status of the next answers, for example "9000" paid.
     */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public String pay(String orderInfo) {
        String status = resultStatus;
        return "resultStatus={" + status + "};memo={" + ("9000".equals(status) ? "" : "not paid")
                + "};result={" + ("9000".equals(status) ? orderInfo : "") + "}";
    }

    public String getVersion() {
        return "stand-in";
    }
}
