/*
 * A bottom panel that collects the numeric code the user received by SMS and asks the server to
 * verify it for the current session's trade id. init must run after construction to build the
 * title, input, tip and button. The button rejects an empty code, posts "verify" on a new thread
 * and, on success, hands the same body to PayService.queryOrder. Then, on the UI thread, it
 * removes itself from its parent and shows the loading view with state 0 for a verified code and 1
 * otherwise.
 */
package cn.uc.paysdk.core.result.view;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.uc.paysdk.core.order.OrderService;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.logger.Logs;

import org.json.JSONObject;

/**
 * Takes the code that the server sent by SMS and has the server check it for the session's trade;
 * then the loading view comes back with the result, and a checked order goes to the order query.
 */
public class SmsCodeView extends PanelView {
    /**
     * The group this panel was added to; the panel removes itself from it once verification ends.
     */
    private final ViewGroup parentGroup;
    /**
     * Made visible again, with the result state, after verification.
     */
    private final PayResultView loadingView;

    public SmsCodeView(Context context, ViewGroup parent, PayResultView loading) {
        super(context);
        parentGroup = parent;
        loadingView = loading;
    }

    /**
     * Builds the rows in display order; calling it twice would add a second set.
     */
    public void init() {
        addText(ResourceLoader.getString("SmsCodeView.title"));
        final EditText codeInput = new EditText(getContext());
        codeInput.setSingleLine();
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setHint(ResourceLoader.getString("SmsCodeView.hint"));
        addView(codeInput);
        final ErrorTipView tipView = new ErrorTipView(getContext());
        // The tip is added right after the input, so it appears below it and above the button.
        tipView.attach(this, codeInput);
        addButton(ResourceLoader.getString("SmsCodeView.confirm"), new OnClickListener() {
            @Override
            public void onClick(final View button) {
                final String code = codeInput.getText().toString().trim();
                // The code is trimmed first, so a code of only spaces counts as empty and no
                // request is sent.
                if (code.length() == 0) {
                    tipView.show(ResourceLoader.getString("SmsCodeView.emptyTip"));
                    return;
                }
                // Blocks a second tap while a request runs; the button is not re-enabled, since
                // the panel is removed afterwards.
                button.setClickable(false);
                // Network work stays off the UI thread; the result comes back through post.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean verified = false;
                        try {
                            JSONObject body = new JSONObject();
                            body.put("trade_id", PaySession.getRequest().getTradeId());
                            body.put("code", code);
                            // A reply without success, or any exception such as one from a null
                            // session request, leaves verified false.
                            verified = OrderService.post("verify", body).optBoolean("success");
                            if (verified) {
                                // queryOrder receives the same body, holding trade_id and code.
                                PayService.queryOrder(body);
                            }
                        } catch (Exception e) {
                            Logs.e("SmsCodeView", 6027, "verify failed: " + e);
                        }
                        // 0 for a verified code, 1 for any other outcome.
                        final int state = verified ? 0 : 1;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread through post, since views may only change
                                // there.
                                parentGroup.removeView(SmsCodeView.this);
                                loadingView.setVisibility(VISIBLE);
                                loadingView.setState(state, null);
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
