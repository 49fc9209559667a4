/*
 * Stand-in for the China Mobile MM billing SDK, which cannot be had here: an order is answered at
 * once with the code that a test sets, by default BILL_CANCEL_FAIL, so nothing is paid.
 */
package mm.purchasesdk;

import android.content.Context;

import mm.purchasesdk.core.PurchaseCode;

import java.util.HashMap;

public class Purchase {
    private static final Purchase instance = new Purchase();
    private static volatile Object result = PurchaseCode.BILL_CANCEL_FAIL;
    private String appId;

    public static Purchase getInstance() {
        return instance;
    }

    /**
     * Tests only: the code of the next answers, a String or an Integer.
     */
    public static void setResult(Object code) {
        result = code;
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void init(Context context, OnPurchaseListener listener) {
    }

    public void order(Context context, String payCode, int count, String tradeId, boolean debug,
                      OnPurchaseListener listener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(OnPurchaseListener.PAYCODE, payCode);
        map.put(OnPurchaseListener.ORDERID, "MM" + tradeId);
        Object code = result;
        if (code instanceof Integer) {
            listener.onBillingFinish((Integer) code, map);
        } else {
            listener.onBillingFinish((String) code, map);
        }
    }

    public static String getReason(String code) {
        return "MM计费结果: " + code;
    }
}
