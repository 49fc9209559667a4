/*
 * Base of the pay page's bottom panels: a white vertical LinearLayout laid out for a FrameLayout
 * parent, pinned to its bottom, centred, with side margins. Subclasses add rows with addText and
 * addButton, which stack top to bottom in call order. Sizes go through DensityUtil.scale from a
 * 720-pixel design.
 */
package cn.uc.paysdk.core.result.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.lib.graphics.drawable.DrawableFactory;
import cn.uc.paysdk.lib.utils.ViewUtil;

/**
 * A panel at the bottom of the pay page: lines of text above a button, like SmsPayConfirmView.
 */
class PanelView extends LinearLayout {
    /**
     * Computed once when the class loads, from the screen at that time; on a 1080-pixel short side
     * it is 45 pixels.
     */
    private static final int sideMargin = DensityUtil.scale(30);

    PanelView(Context context) {
        super(context);
        // FrameLayout params, so the panel expects a FrameLayout parent, where the gravity pins it
        // to the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Takes the bottom gap from TopBottomFrameLayout, so the panels and that layout use one
        // value.
        params.bottomMargin = TopBottomFrameLayout.bottomMargin;
        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;
        setLayoutParams(params);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    TextView addText(String text) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(0xff666666);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        // Each text row is a fixed 80 design pixels tall, with its text centred in it.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.scale(80)));
        return textView;
    }

    TextView addButton(String text, OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
        // The selector shows the pressed colour while touched; both shapes have corners of 6
        // design pixels.
        ViewUtil.setBackground(button, DrawableFactory.selector(
                DrawableFactory.roundRect(ButtonStyle.confirmColor, DensityUtil.scale(6)),
                DrawableFactory.roundRect(ButtonStyle.confirmPressedColor, DensityUtil.scale(6))));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.scale(80));
        params.topMargin = DensityUtil.scale(40);
        addView(button, params);
        // Returns the button so callers can disable or relabel it.
        button.setOnClickListener(listener);
        return button;
    }
}
