/*
 * Runs a looping alert. A sound from an app asset plays while one image pulses in and out, and a
 * second image sits lower on the screen until the alert ends, when it slides right and fades out.
 * start and stop are paired through the running flag, so a second start does nothing. Each start
 * builds a new media player and new animators. stop releases the player before it hides the images
 * or animates them away.
 */
package alert

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView

class AlertController(
    private val context: Context,
    private val imgCarAlert: ImageView,
    private val imgCallService: ImageView
) {
    /**
     * Stays null until loadAudio succeeds, and releasePlayer sets it back to null, so every use
     * goes through a safe call.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var blinkAnimator: ObjectAnimator? = null
    private var slideAnimator: ObjectAnimator? = null
    /**
     * Blocks a second start; stop clears it, and stop(false) clears it even when the alert was not
     * running.
     */
    private var running = false

    private fun getScreenHeight(): Int {
        return context.resources.displayMetrics.heightPixels
    }

    private fun getScreenWidth(): Int {
        return context.resources.displayMetrics.widthPixels
    }

    /**
     * Clears the field after release so a later stop or start never touches a released player.
     */
    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (e: Exception) {
            Log.e("AlertController", "Error releasing audio", e)
        }
    }

    /**
     * Builds a new player from the asset's offset and length inside the package and prepares it
     * synchronously, so start can play it at once; on any failure the partial player is released
     * and the alert runs silent.
     */
    private fun loadAudio() {
        try {
            mediaPlayer = MediaPlayer()
            context.assets.openFd("car_alert_sound.mp3").use { afd ->
                mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }

            mediaPlayer?.prepare()
            mediaPlayer?.isLooping = true

        } catch (e: Exception) {
            Log.e("AlertController", "Error loading audio", e)
            releasePlayer()
        }
    }

    private fun startBlink() {
        val blinkDuration = 2000L
        // Alpha goes 0 to 1 to 0 over 2000 ms, so each pulse peaks at 1000 ms and every cycle
        // restarts from invisible.
        blinkAnimator = ObjectAnimator.ofFloat(imgCarAlert, "alpha", 0f, 1f, 0f).apply {
            duration = blinkDuration
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun startSlideOut() {
        // Moves the image right by one full screen width, for example 1080 px on a 1080-wide
        // display, while alpha falls from 1 to 0.
        val holderX = PropertyValuesHolder.ofFloat("translationX", 0f, getScreenWidth().toFloat())
        val holderA = PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
        slideAnimator = ObjectAnimator.ofPropertyValuesHolder(imgCallService, holderX, holderA)
            .apply {
                duration = 1000L
                interpolator = LinearInterpolator()
                // onAnimationEnd also fires after cancel, so a slide cut short by stop(false) or
                // start still leaves the x offset reset.
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        imgCallService.visibility = View.INVISIBLE
                        imgCallService.translationX = 0f
                    }
                })
                start()
            }
    }

    private fun cancelAnimations() {
        blinkAnimator?.cancel()
        slideAnimator?.cancel()
    }

    fun start() {
        if (running) return
        running = true
        try {
            // Cancelling first matters: the cancelled slide's end listener hides the image, and
            // the lines below then make it visible again.
            cancelAnimations()
            releasePlayer()
            loadAudio()
            mediaPlayer?.start()

            imgCallService.apply {
                // Drops the image by a fifth of screen height, for example 384 px on a 1920-px
                // screen; x and alpha are reset because a finished slide-out leaves them at full
                // width and 0.
                translationY = getScreenHeight() / 5f
                translationX = 0f
                alpha = 1f
                visibility = View.VISIBLE
            }

            imgCarAlert.apply {
                // Starts at 0 to match the blink animation's first keyframe, so the first pulse
                // has no jump.
                alpha = 0f
                visibility = View.VISIBLE
            }

            startBlink()
        } catch (e: Exception) {
            Log.e("AlertController", "Error starting alert", e)
        }
    }

    // playAnim: slide the call-service image out instead of hiding it at once
    fun stop(playAnim: Boolean = true) {
        // A plain stop() when not running is ignored, but stop(false) always runs, so callers can
        // force both images hidden.
        if (!running && playAnim) return
        running = false
        try {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
            }

            releasePlayer()
            blinkAnimator?.cancel()
            imgCarAlert.visibility = View.INVISIBLE
            // true plays the one-second slide-out; false hides the image at once and cancels any
            // slide still running.
            if (playAnim) {
                startSlideOut()
            } else {
                slideAnimator?.cancel()
                imgCallService.visibility = View.INVISIBLE
                imgCallService.translationX = 0f
            }
        } catch (e: Exception) {
            Log.e("AlertController", "Error stopping alert", e)
        }
    }
}
