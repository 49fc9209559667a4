package cn.uc.paysdk.core.result.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import cn.uc.paysdk.lib.loaders.ResourceLoader;

import java.math.BigDecimal;

public class DensityUtil {
    /** The pay page is designed on a screen whose shorter side is 720 pixels. */
    private static final float DESIGN_WIDTH = 720f;

    /**
     * Design pixels to pixels of this screen.
     */
    public static int scale(int designPx) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(designPx * Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_WIDTH);
    }

    /**
     * The amount in yuan formatted by the pattern, for example "%.2f" gives "6.00".
     */
    public static String format(String amount, String pattern) {
        return String.format(pattern, new BigDecimal(amount));
    }

    public static String getPayTypeName(String code) {
        return ResourceLoader.getString("PayType." + code);
    }

    /**
     * The key of the operator's name among the SDK's texts.
     */
    public static String getOperatorKey(String simOperator) {
        return "Operator." + simOperator;
    }
}
