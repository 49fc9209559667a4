/*
 * Sets a drawable as a view's background with View.setBackground.
 */
package cn.uc.paysdk.lib.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtil {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
