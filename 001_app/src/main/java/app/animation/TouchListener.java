/*
 * Declares one callback that receives a MotionEvent from its caller.
 */
package app.animation;

import android.view.MotionEvent;

/**
 * 动画触摸时间监听
 */
public interface TouchListener {
	public void onTouch(MotionEvent event);
}
