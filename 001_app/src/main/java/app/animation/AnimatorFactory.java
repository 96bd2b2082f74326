/*
 * Declares a pair of factory methods that build enter and exit Animators for a view placed through
 * a WindowManager, given its layout params and an EdgeSide.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;
import android.view.WindowManager;

import app.model.EdgeSide;

/**
 * 动画因子提供
 */
public interface AnimatorFactory {
	
	public Animator createEnterAnimator(View v, WindowManager.LayoutParams param, WindowManager wm, EdgeSide side);
	public Animator createExitAnimator(View v, WindowManager.LayoutParams param, WindowManager wm, EdgeSide side);
}
