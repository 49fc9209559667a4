/*
 * A bottom panel with a notice and one button that starts the SMS payment through PayService and
 * then finishes the hosting Activity.
 */
package cn.uc.paysdk.core.result.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.lib.loaders.ResourceLoader;

/**
 * The notice of an operator payment; its button starts the payment and ends the page.
 */
public class PayNoticeView extends PanelView {

    public PayNoticeView(Context context) {
        super(context);
        addText(ResourceLoader.getString("PayNoticeView.notice"));
        addButton(ResourceLoader.getString("PayNoticeView.confirm"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                PayService.startSmsPay();
                // The panel can sit in a context that is not an Activity; then the payment still
                // starts, but no page is closed.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }
}
