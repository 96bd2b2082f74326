/*
 * start schedules rotateTask through the drawable's callback; each run advances the angle,
 * invalidates and reschedules itself, so spinning continues until stop unschedules it. draw
 * rotates the canvas about the center of the wrapped drawable's bounds, which onBoundsChange keeps
 * equal to this drawable's bounds. Size, opacity and statefulness come from the wrapped drawable.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A Drawable that spins the wrapped drawable by 30 degrees every 100 ms while running.
 */
public class RotatingDrawable extends Drawable implements Animatable {

    private Drawable drawable;
    private boolean running;
    private int angle;

    public RotatingDrawable(int drawRes, Context context) {
        drawable = context.getResources().getDrawable(drawRes);
    }

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            angle += 30;
            // Keeps angle between 0 and 330: 330 + 30 = 360 wraps to 0, twelve steps per turn.
            angle = angle % 360;
            invalidateSelf();
            tickFrame();
        }
    };

    private void tickFrame() {
        postNextFrame();
    }

    private void postNextFrame() {
        // Removing any pending run first keeps one rotateTask queued, so repeated start calls do
        // not speed up the spin.
        unscheduleSelf(rotateTask);
        scheduleSelf(rotateTask, SystemClock.uptimeMillis() + 100);
    }

    @Override
    public void draw(Canvas canvas) {
        final Drawable draw = drawable;
        final Rect bounds = draw.getBounds();
        final int w = bounds.right - bounds.left;
        final int h = bounds.bottom - bounds.top;
        // Integer division: bounds from (10,20) to (111,220) give w=101, px=50, py=100, pivot
        // (60,120).
        float px = w/2;
        float py = h/2;

        // Saving and restoring limits the rotation to this draw so later drawing on the canvas is
        // unrotated.
        int count = canvas.save();

        canvas.rotate(angle, px + bounds.left, py + bounds.top);
        draw.draw(canvas);

        canvas.restoreToCount(count);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return
                (drawable != null)
                        ? drawable.getOpacity()
                        : PixelFormat.TRANSPARENT;
    }


    @Override
    public void getHotspotBounds(Rect outRect) {
        if (drawable != null) {
            outRect.set(drawable.getBounds());
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return
                (drawable != null)
                        ? drawable.getIntrinsicWidth()
                        : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return
                (drawable != null)
                        ? drawable.getIntrinsicHeight()
                        : -1;
    }

    @Override
    public int getAlpha() {
        // Reports full opacity regardless of any setAlpha call.
        return 0xFF;
    }

    @Override
    public boolean isStateful() {
        return
                drawable != null &&
                        drawable.isStateful();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // draw reads the wrapped drawable's bounds, so they must track this drawable's.
        if (drawable != null)
            drawable.setBounds(bounds);
    }

    // Animatable

    @Override
    public void start() {
        running = true;
        // The first step comes 100 ms later; invalidateSelf redraws at the current angle right
        // away.
        tickFrame();
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        // Each run reschedules itself, so removing the pending one halts the spin; the angle is
        // kept for the next start.
        unscheduleSelf(rotateTask);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

}
