package cn.uc.paysdk.core.utils;

import cn.uc.paysdk.core.order.OrderResponse;
import cn.uc.paysdk.lib.logger.Logs;

/**
 * The outcome and time of a server call, written to the log.
 */
public class TradeStat {

    public static void record(String key, OrderResponse response, long ms) {
        Logs.stat("TradeStat", key, (response.getData() != null ? "rs=Succ" : "rs=Fail&code=" + response.getErrorCode())
                + "&time=" + ms);
    }
}
