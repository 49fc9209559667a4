package cn.uc.paysdk.core.result;

import cn.uc.pay.api.common.data.model.discount.DiscountInfo;
import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.lib.config.ConfigStore;

import java.util.Map;

/**
 * The payment that the pay page is showing.
 */
public class PaySession {
    private static final PaySession instance = new PaySession();
    private static volatile PayRequest request;

    public static PaySession getInstance() {
        return instance;
    }

    public static PayRequest getRequest() {
        return request;
    }

    public static void setRequest(PayRequest payRequest) {
        request = payRequest;
    }

    /**
     * The discounts of the server's config by pay type, or null when it gave none.
     */
    public Map<Operator, DiscountInfo> getDiscountMap() {
        return ConfigStore.discounts;
    }
}
