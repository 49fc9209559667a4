/*
 * A bottom panel that shows the WeChat label and the session's amount in yuan, and whose button
 * starts a WeChat payment through PayService with the shared PaySession. Only a result status of 1
 * is handled, by showing the returned error message in a long toast on the UI thread.
 */
package cn.uc.paysdk.core.result.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.lib.loaders.ResourceLoader;

/**
 * WeChat in its own view: the amount and a button that starts the WeChat payment.
 */
public class WeChatPayView extends PanelView {

    public WeChatPayView(Context context) {
        super(context);
        addText(ResourceLoader.getString("PayTypeListView.paytypeWeChat"));
        // The request's amount string is parsed as a decimal and shown with two places between the
        // currency signs, so "6" becomes "¥6.00元"; a session request must be set before
        // construction.
        addText("\u00A5" + DensityUtil.format(PaySession.getRequest().getAmount(), "%.2f") + "\u5143");
        addButton(ResourceLoader.getString("WeChatPayView.pay"), new OnClickListener() {
            @Override
            public void onClick(View v) {
                PayService.startPay(Operator.WECHAT.getCode(), PaySession.getInstance(), new PayService.ConfigCallback() {
                    @Override
                    public void onResult(int resultStatus, final Bundle retObj) {
                        // Other statuses do nothing here; post moves the toast onto the UI thread,
                        // whichever thread delivers the result.
                        if (resultStatus == 1) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), retObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
