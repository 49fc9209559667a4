package cn.uc.paysdk.core.order;

import cn.uc.paysdk.core.model.OrderQueryResult.OrderRecord;
import cn.uc.paysdk.core.model.OrderState;
import cn.uc.paysdk.core.sync.db.OrderDb;

/**
 * Checks an order before it is synced or dropped.
 */
public class OrderValidator {

    /**
     * True when OrderDb holds the order with the state's code.
     */
    public static boolean validate(String tradeId, OrderState state) {
        return state.getCode().equals(OrderDb.getStatus(tradeId));
    }

    /**
     * True when the channel's detail is stored and marked paid (status 1).
     */
    public static boolean validateDetail(OrderRecord detail) {
        return detail != null && "1".equals(detail.getOrderStatus());
    }
}
