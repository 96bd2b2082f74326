/*
 * Rotates each child by the angle in its RotationParams without changing the layout's own size.
 * onMeasure sizes a child as if already turned, FrameLayout's onLayout places it by gravity, and
 * applyRotation then turns it about its centre. Children without RotationParams get rotation 0 and
 * no aspect scaling.
 */
package ashy.earl.player_normal.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * <li>支持控件旋转</li>
 *
 */

public class RotationLayout extends FrameLayout {
    public RotationLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int rotation = 0;
            if (params instanceof RotationParams) {
                rotation = ((RotationParams) params).rotation;
            }
            applyRotation(child, rotation);
        }
    }

    private void applyRotation(View child, int rotation) {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        child.setPivotX(childWidth / 2f);
        child.setPivotY(childHeight / 2f);
        child.setRotation(rotation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int rotation = 0;
            float aspectRatio = 0;
            if (params instanceof RotationParams) {
                rotation = ((RotationParams) params).rotation;
                aspectRatio = ((RotationParams) params).aspectRatio;
            }
            // For a quarter turn the parent's specs are swapped, so the child's width before
            // turning is the parent's height. With aspectRatio 16/9 in a 1920x1080 parent,
            // rotation 0 gives 1920x1080, and rotation 90 gives 1080x607, shown 607 wide after
            // turning.
            if (rotation % 180 == 0) {
                int measureSpec = aspectRatio > 0 ? scaleMeasureSpec(widthMeasureSpec, aspectRatio) : heightMeasureSpec;
                measureChild(child, widthMeasureSpec, measureSpec);
            } else {
                int measureSpec = aspectRatio > 0 ? scaleMeasureSpec(heightMeasureSpec, aspectRatio) : widthMeasureSpec;
                measureChild(child, heightMeasureSpec, measureSpec);
            }
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Divides the size by the ratio and truncates, keeping the original mode; the callers only
     * pass a positive ratio.
     */
    private int scaleMeasureSpec(int spec, float aspectRatio) {
        int size = (int) (MeasureSpec.getSize(spec) / aspectRatio);
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.getMode(spec));
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get this: full size, centred, unrotated.
        return new RotationParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER, 0);
    }

    /**
     * 旋转布局参数
     */
    public static class RotationParams extends FrameLayout.LayoutParams {
        public int rotation;
        /**
         * Width-to-height ratio; 0 leaves the spec unscaled.
         */
        public float aspectRatio = 0;

        public RotationParams(int width, int height, int gravity, int rotation) {
            super(width, height, gravity);
            this.rotation = rotation;
        }
    }
}
