/*
 * Lays out children rotated, swapping their width and height for a quarter turn so a rotated child
 * still fills the layout. setEnableRotate and setRotate store the state and request a layout, and
 * onMeasure applies it.
 */
package ashy.earl.player_normal.util;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 可旋转子视图的布局
 */
public class RotateLayout extends FrameLayout {
    public RotateLayout(Context context) {
        super(context);
    }

    private boolean rotateEnabled = false;
    private int rotation = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (rotateEnabled) {
            // Centres the swapped child: in a 1920x1080 layout it measures 1080x1920, offset is
            // 420, and its pivot (540, 960) moves to (960, 540), where a 270 turn makes it cover
            // 1920x1080.
            int offset = width / 2 - height / 2;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                measureChild(child, heightMeasureSpec, widthMeasureSpec);
                child.setPivotX(height / 2.0f);
                child.setPivotY(width / 2.0f);
                child.setRotation(rotation);
                child.setTranslationX(offset);
                child.setTranslationY(-offset);
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // This pivot is the child's own centre only when the child fills the layout.
                child.setPivotX(width / 2.0f);
                child.setPivotY(height / 2.0f);
                child.setRotation(rotation);
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
        }
    }

    /**
     * 旋转270度
     */
    public void setEnableRotate(boolean enableRotate) {
        // Whenever the flag changes, the rotation is set to 270 when enabled and 0 when disabled.
        if (this.rotateEnabled == enableRotate)
            return;
        this.rotateEnabled = enableRotate;
        rotation = enableRotate ? 270 : 0;
        requestLayout();
    }

    /**
     * A multiple of 180 rotates in place; 90 or 270 turns the swap on, and a later
     * setEnableRotate(true) then returns early, keeping this angle.
     */
    public void setRotate(int rotate) {
        if (this.rotation == rotate) {
            return;
        }
        this.rotation = rotate;
        this.rotateEnabled = rotation % 180 != 0;
        requestLayout();
    }
}
