/*
 * Builds enter and exit animators for a floating window by delegating to the animator set in
 * FloatConfig, passing the view, layout params, window manager and side pattern; each returns null
 * when none is configured.
 */
package app.floatwindow

import android.animation.Animator
import android.view.View
import android.view.WindowManager

import com.lzf.easyfloat.data.FloatConfig

class FloatAnimators(
    private val view: View,
    private val params: WindowManager.LayoutParams,
    private val windowManager: WindowManager,
    private val config: FloatConfig
) {

    fun createEnterAnimator(): Animator? {
        return config.floatAnimator?.createEnterAnimator(
            view, params, windowManager,
            config.sidePattern
        )
    }

    fun createExitAnimator(): Animator? {
        return config.floatAnimator?.createExitAnimator(
            view, params, windowManager,
            config.sidePattern
        )
    }

}
