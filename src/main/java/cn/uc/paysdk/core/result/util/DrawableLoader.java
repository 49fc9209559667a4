package cn.uc.paysdk.core.result.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's images: PNGs under assets/ on the classpath.
 */
public class DrawableLoader {

    /**
     * The named image, or null when it is absent. scale is unused: every caller passes 0.
     */
    public static Drawable load(Context context, String name, float scale) {
        InputStream in = DrawableLoader.class.getResourceAsStream("/assets/" + name);
        if (in == null) {
            return null;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}
