/*
 * Builds view backgrounds. roundRect fills a GradientDrawable with one color and rounded corners,
 * strokedRoundRect adds a border to that shape, and selector picks between two drawables by the
 * pressed state.
 */
package cn.uc.paysdk.lib.graphics.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * The backgrounds of the pay page's panels and buttons.
 */
public class DrawableFactory {

    /**
     * A button background: pressed while touched, else normal.
     */
    public static Drawable selector(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The empty state set matches every state, so it has to come after the pressed entry.
        // StateListDrawable uses the first match, so placed first it would hide the pressed look.
        drawable.addState(new int[0], normal);
        return drawable;
    }

    public static Drawable roundRect(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Drawable strokedRoundRect(int color, int strokeColor, int strokeWidth, int radius) {
        GradientDrawable drawable = (GradientDrawable) roundRect(color, radius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }
}
