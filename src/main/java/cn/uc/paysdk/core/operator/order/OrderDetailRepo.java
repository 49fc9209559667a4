package cn.uc.paysdk.core.operator.order;

import cn.uc.paysdk.common.util.DateFormatUtil;
import cn.uc.paysdk.core.model.OrderQueryResult.OrderRecord;
import cn.uc.paysdk.lib.logger.Logs;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The details of the orders paid through an operator's SDK, by trade id, from the creation of the
 * order until the game was told.
 */
public class OrderDetailRepo {
    private static final Map<String, OrderRecord> details = new ConcurrentHashMap<String, OrderRecord>();

    public static void save(OrderRecord detail) {
        details.put(detail.getTradeId(), detail);
    }

    public static OrderRecord find(String tradeId) {
        return tradeId == null ? null : details.get(tradeId);
    }

    public static void remove(String tradeId) {
        details.remove(tradeId);
    }

    /**
     * Records the channel's result: status 1 paid, 0 not, with the channel's own order id when it
     * gave one.
     */
    public static void updateOrderStatus(String tradeId, String sdkOrderId, String channelId, int status) {
        OrderRecord detail = find(tradeId);
        if (detail == null) {
            Logs.d("OrderDetailRepo", "no detail for " + tradeId);
            return;
        }
        detail.setOrderStatus(String.valueOf(status));
        detail.setChannelOrderId(sdkOrderId);
        detail.setChannelId(channelId);
        detail.setFinishTime(DateFormatUtil.format(new Date(), "yyyyMMddHHmmss"));
    }
}
