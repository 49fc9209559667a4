/*
 * Builds a fixed payment-failure result screen as a vertical stack: a failure icon in a square
 * frame, the caller's message text, and a full-width button that closes the host Activity. The
 * constructor sets FrameLayout layout params, so the view expects to be placed in a FrameLayout.
 * It adds the three children in icon, message, button order, which is also their top-to-bottom
 * order. Nothing changes after construction apart from clearing the shared PayService.loading flag
 * once the view is built.
 */
package cn.uc.paysdk.core.result.view;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.result.util.DrawableLoader;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.graphics.drawable.DrawableFactory;
import cn.uc.paysdk.lib.utils.ViewUtil;

/**
 * 支付失败的结果页
 */
public class PayFailView extends LinearLayout {

    /**
     * Icon edge length before density scaling; addIcon passes it through DensityUtil.scale to size
     * the square frame that holds the image.
     */
    public static final int ICON_SIZE = 82;

    private ImageView icon;
    private TextView button;
    private TextView message = null;

    public PayFailView(Context context, String msg) {
        super(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Uses the same shared bottom margin that PayResultView applies when its button is
        // visible, so both result screens sit at the same height above the bottom.
        params.bottomMargin = TopBottomFrameLayout.bottomMargin;
        setLayoutParams(params);
        setOrientation(LinearLayout.VERTICAL);

        addIcon(context);
        addMessage(context, msg);
        addButton(context);
        // Clears the shared loading flag last, after all children exist, marking that no payment
        // is in progress once this page is shown.
        PayService.loading = false;
    }

    private void addIcon(Context context) {
        int size = DensityUtil.scale(ICON_SIZE);
        FrameLayout iconFrame = new FrameLayout(context);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        addView(iconFrame, iconParams);

        icon = new ImageView(context);
        // The failure image is set once here and shown immediately; this view has no spinner to
        // swap with it.
        icon.setImageDrawable(DrawableLoader.load(getContext(),
                "cn.uc.paysdk.pay_fail.png", 0.0F));
        icon.setVisibility(VISIBLE);
        iconFrame.addView(icon);
    }

    private void addMessage(Context context, String msg) {
        message = new TextView(context);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
        // A fixed height of 130 scaled units leaves room for multi-line messages and keeps the
        // button's position independent of message length.
        LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.scale(130));
        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams.topMargin = DensityUtil.scale(24);
        message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        message.setTextColor(0xff666666);
        message.setText(msg);
        addView(message, messageParams);
    }

    private void addButton(Context context) {
        button = new TextView(context);
        button.setText(ResourceLoader.getString("PayProResultView.btn"));
        button.setTextColor(0xffffffff);
        button.setGravity(Gravity.CENTER);
        // The background is a selector built from two rounded rectangles with a scaled corner
        // radius of 6, one in ButtonStyle.buttonNormal and one in ButtonStyle.buttonPressed.
        ViewUtil.setBackground(
                button,
                DrawableFactory.selector(
                        DrawableFactory.roundRect(ButtonStyle.buttonNormal,
                                DensityUtil.scale(6)), DrawableFactory
                                .roundRect(ButtonStyle.buttonPressed, DensityUtil.scale(6))));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
        LayoutParams buttonParams = new LayoutParams(LayoutParams.FILL_PARENT,
                DensityUtil.scale(80));
        buttonParams.leftMargin = DensityUtil.scale(30);
        // The right margin mirrors the left, so the full-width button is inset by 30 scaled units
        // on each side.
        buttonParams.rightMargin = buttonParams.leftMargin;
        addView(button, buttonParams);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only finishes the host when the view was built with an Activity context; with
                // any other Context the click does nothing.
                if (getContext() instanceof Activity) {
                    Logs.d("TAG", "getContext() returns an Activity!");
                    ((Activity) getContext()).finish();
                }
            }
        });
    }
}
