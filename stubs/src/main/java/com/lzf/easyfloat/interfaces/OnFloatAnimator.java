package com.lzf.easyfloat.interfaces;

import android.animation.Animator;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.SidePattern;

/**
 * Stand-in for EasyFloat's OnFloatAnimator (com.lzf.easyfloat, not served by Maven Central): makes
 * the animators a floating window enters and leaves with; null for none.
 */
public interface OnFloatAnimator {
    Animator createEnterAnimator(View view, WindowManager.LayoutParams params, WindowManager windowManager, SidePattern sidePattern);

    Animator createExitAnimator(View view, WindowManager.LayoutParams params, WindowManager windowManager, SidePattern sidePattern);
}
