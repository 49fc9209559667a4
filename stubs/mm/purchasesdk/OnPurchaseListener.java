/*
 * Stand-in for the China Mobile MM billing SDK's listener, which cannot be had here: the result of
 * an order, as a String or an int code with a map keyed by PAYCODE and ORDERID.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    String PAYCODE = "PayCode";
    String ORDERID = "OrderId";

    void onBillingFinish(String code, HashMap map);

    void onBillingFinish(int code, HashMap map);
}
