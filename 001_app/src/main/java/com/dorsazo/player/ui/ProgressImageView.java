/*
 * Shows an ImageView whose background is an animated drawable: the constructor starts a
 * RotatingDrawable built from the loading resource, and the other path swaps in a frame
 * AnimationDrawable instead. Both paths call clearBackground first, so a running animation is
 * stopped and detached before the next one is set and started.
 */
package com.dorsazo.player.ui;

import app.daemon.DrawableIds;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.ui.RotatingDrawable;

public class ProgressImageView extends ImageView {
    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground(false);
    }

    private void playBackgroundAnimation() {
        clearBackground();

        Drawable dw = getResources().getDrawable(DrawableIds.backgroundAnimation) ;

        AnimationDrawable anim = (AnimationDrawable) dw ;

        setBackgroundDrawable(anim);
        anim.start();
    }

    private void applyBackground(boolean playing) {
        if (!playing) {
            showLoadingBackground();
        } else {
            playBackgroundAnimation();
        }
    }

    private void showLoadingBackground() {
        clearBackground();

        Drawable bg = new RotatingDrawable(DrawableIds.loadingBackground, getContext());
        setBackgroundDrawable(bg);
        ((RotatingDrawable)bg).start();
    }

    /**
     * Only an Animatable background is stopped and removed; any other drawable, or no background
     * at all, is left as it is.
     */
    private void clearBackground() {
        Drawable last = getBackground();
        if (last != null && last instanceof Animatable) {
            Animatable anim = (Animatable) last;
            if (anim.isRunning()) {
                anim.stop();
            }
            setBackgroundDrawable(null);
        }
    }
}
