/*
 * Draws a 300-degree arc, leaving a 60-degree gap, in a stroke colour parsed from a decimal
 * string. Between start and stop the whole view spins once a second with an endless linear
 * rotation.
 */
package cn.uc.paysdk.core.result.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * The spinner of the pay page: a broken ring in the given colour that turns while started.
 */
public class RotateView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * @param color the colour as the decimal string of its ARGB int
     */
    public RotateView(Context context, String color, int width, int height) {
        super(context);
        // The colour is the decimal form of a signed int, so 0xff2e8ae6 is passed as "-13727002";
        // a string that is not a valid int throws NumberFormatException.
        paint.setColor(Integer.parseInt(color));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is a twelfth of the width and at least 2 pixels, so a 48-pixel view gets a
        // 4-pixel ring.
        paint.setStrokeWidth(Math.max(2, width / 12));
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by half the stroke, so the ring is not clipped at the view's edges.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 300, false, paint);
    }

    public void start() {
        // Pivot at the centre, so the ring turns in place.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    public void stop() {
        clearAnimation();
    }
}
