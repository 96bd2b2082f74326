package com.lzf.easyfloat.data;

import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatAnimator;

/**
 * Stand-in for EasyFloat's FloatConfig (com.lzf.easyfloat, not served by Maven Central): the
 * settings of one floating window; here the side it sticks to and its animator.
 */
public class FloatConfig {
    private SidePattern sidePattern = SidePattern.DEFAULT;
    private OnFloatAnimator floatAnimator;

    public SidePattern getSidePattern() {
        return sidePattern;
    }

    public void setSidePattern(SidePattern sidePattern) {
        this.sidePattern = sidePattern;
    }

    public OnFloatAnimator getFloatAnimator() {
        return floatAnimator;
    }

    public void setFloatAnimator(OnFloatAnimator floatAnimator) {
        this.floatAnimator = floatAnimator;
    }
}
