package cn.uc.paysdk.core.operator;

import android.content.Context;

import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.core.pay.PayService.ConfigCallback;

/**
 * One payment of the game's request: start reports 0 paid, 1 failed (with "error_code" and
 * "error_msg" when the order was refused), 2 with SMS to send by hand.
 */
public abstract class BasePayTransaction {
    protected final Context context;
    protected final PayRequest order;

    public BasePayTransaction(Context context, PayRequest order) {
        this.context = context;
        this.order = order;
    }

    public abstract void start(ConfigCallback callback);

    public abstract void cancel();
}
