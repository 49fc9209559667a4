package cn.uc.paysdk.core.channel;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.core.operator.order.PayOrder;

/**
 * An operator's billing SDK, reached by reflection. PayService keeps the channels whose module is
 * present and pays through the one that serves the SIM: its name starts with the SIM's operator.
 */
public abstract class PayChannel {
    /** The name of the channel that started the latest payment. */
    private static volatile String payChannelId = "";
    /** The trade id of the order that this channel is paying. */
    protected String tradeId;

    /**
     * True when the SDK's classes are present.
     */
    public abstract boolean checkModule(Context context, Bundle args);

    public abstract int getPayType();

    public void init(Context context, Bundle args) {
    }

    public void onSetup(Context context, Bundle args) {
    }

    public void release(Context context, Bundle args) {
    }

    protected abstract void doPay(Context context, PayOrder payOrder);

    public abstract int getSortOrder();

    public abstract String getChannelName();

    public abstract String getSdkVersion();

    public void pay(Context context, PayOrder payOrder) {
        tradeId = payOrder.getTradeId();
        payChannelId = getChannelName();
        doPay(context, payOrder);
    }

    public static String getPayChannelId() {
        return payChannelId;
    }
}
