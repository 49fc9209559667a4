/*
 * Stand-in for the maker's pay API model library, which cannot be had here: the discount of a pay
 * type, in yuan.
 */
package cn.uc.pay.api.common.data.model.discount;

import java.math.BigDecimal;

public class DiscountInfo {
    private final BigDecimal discount;

    public DiscountInfo(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getDiscount() {
        return discount;
    }
}
