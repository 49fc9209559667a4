/*
 * A bottom panel naming a pay type and its discount from the session's discount map; its button
 * hides the panel and hands the pay type to the list view.
 */
package cn.uc.paysdk.core.result.view;

import android.content.Context;
import android.view.View;

import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.lib.loaders.ResourceLoader;

/**
 * The discount of a pay type; its button goes on with that pay type.
 */
public class PayPromptView extends PanelView {

    public PayPromptView(Context context, final PayTypeListView listView, final String payWay) {
        super(context);
        // The discount for the pay type's operator is read once, at construction, so the map must
        // hold an entry for payWay.
        String discount = PaySession.getInstance().getDiscountMap().get(Operator.fromCode(payWay))
                .getDiscount().toPlainString();
        addText(DensityUtil.getPayTypeName(payWay));
        // Each * in the text is replaced by the discount with two decimals; a discount of 0.5
        // reads 0.50.
        addText(ResourceLoader.getString("PayPromptView.discount").replace("*", DensityUtil.format(discount, "%.2f")));
        addButton(ResourceLoader.getString("PayPromptView.continue"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before choosing, so the prompt is gone whatever choosePayType shows next.
                setVisibility(GONE);
                listView.choosePayType(payWay);
            }
        });
    }
}
