/*
 * Base for resolution policies that accept only measure specs fixing both width and height
 * exactly, throwing IllegalStateException otherwise.
 */
package resolution;

import android.view.View;

public abstract class ExactSizeResolutionPolicy implements ResolutionPolicy {
    /**
     * Checks only the two modes; subclasses read the sizes themselves.
     */
    protected static void checkExactMeasureSpecs(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMeasureMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMeasureMode = View.MeasureSpec.getMode(heightMeasureSpec);
        // 1073741824 is MeasureSpec.EXACTLY
        if (widthMeasureMode != 1073741824 || heightMeasureMode != 1073741824)
            throw new IllegalStateException("This IResolutionPolicy requires MeasureSpec.EXACTLY ! That means ");
    }
}
