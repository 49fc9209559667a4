/*
 * A TextView that stays hidden until show sets its text, and hides itself on the next edit of the
 * input it is attached to.
 */
package cn.uc.paysdk.core.result.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.uc.paysdk.core.result.util.DensityUtil;

/**
 * A red tip under an input, hidden again as soon as the input changes.
 */
public class ErrorTipView extends TextView {

    public ErrorTipView(Context context) {
        super(context);
        setTextColor(0xfffe4006);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(24));
        // GONE rather than INVISIBLE, so the hidden tip takes no space in the row.
        setVisibility(GONE);
    }

    /**
     * Adds the tip at the row's current end, so call it right after adding the input to place the
     * tip below it; call it once, since a view can have only one parent.
     */
    public void attach(ViewGroup row, EditText input) {
        row.addView(this);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the tip, and show must be called again if a later check fails.
                setVisibility(GONE);
            }
        });
    }

    public void show(String text) {
        setText(text);
        setVisibility(VISIBLE);
    }
}
