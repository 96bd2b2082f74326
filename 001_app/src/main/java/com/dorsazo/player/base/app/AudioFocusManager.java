/*
 * Arbitrates audio focus among the app's own listeners, alongside the platform AudioManager. The
 * singleton maps each listener to a state (GAIN, GAIN_TRANSIENT or LOSS_TRANSIENT) and tracks one
 * owner. requestAudioFocus grants a request or tells the caller to wait muted, depending on the
 * owner's state. abandonAudioFocus picks a new owner and resumes listeners that were muted by
 * transient focus. Each AudioFocusHandler subclass holds one such listener and fades its volume
 * through applyVolume on LOSS_TRANSIENT and GAIN. When PlayerSettings is enabled, it also requests
 * platform focus. Callers pair acquireFocus with releaseFocus; a handler registers only once until
 * releaseFocus clears its listener.
 */
package com.dorsazo.player.base.app;

import static android.media.AudioManager.AUDIOFOCUS_GAIN;
import static android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
import static android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;

import com.dorsazo.player.base.app.AppContext;

import android.animation.AnimatorListenerAdapter;
import util.PlayerSettings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.util.Log;
import android.util.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// 多个音频抢占适配类，管理音频焦点
public class AudioFocusManager {

    private static AudioFocusManager instance;
    /**
     * Creates the instance lazily: the unlocked read returns it once it is set, and the second
     * null check under the class lock stops two racing callers from each creating one.
     */
    public static AudioFocusManager getInstance() {
        AudioFocusManager ret = instance;
        if (ret != null) {
            return ret;
        }
        synchronized (AudioFocusManager.class) {
            if (instance == null) {
                instance = new AudioFocusManager();
            }
        }
        return instance;
    }

    /**
     * Labels focus values for logs and exception text. AUDIOFOCUS_GAIN_TRANSIENT has no case here,
     * so it prints as "unknow-" followed by its value, as any unrecognised value does.
     */
    public static String focusTypeName(int focusType) {
        switch (focusType) {
            case AudioManager.AUDIOFOCUS_LOSS: return "loss";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: return "loss-transient";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: return "loss-transient-can-duct";
            case AudioManager.AUDIOFOCUS_GAIN: return "gain";
            default: return "unknow-" + focusType;
        }
    }

    /**
     * Stored values are AUDIOFOCUS_GAIN, AUDIOFOCUS_GAIN_TRANSIENT or AUDIOFOCUS_LOSS_TRANSIENT.
     * HashMap iteration order is not fixed, so which listener counts as the "first" match below is
     * not fixed either.
     */
    private final HashMap focusRequests; // OnAudioFocusChangeListener -> 焦点状态
    /**
     * This is the current owner. Null means no owner, which requestAudioFocus reads as state 0.
     */
    private OnAudioFocusChangeListener focusedListener;
    /**
     * Platform service that AudioFocusHandler uses for system focus; the manager's own bookkeeping
     * never calls it.
     */
    private final AudioManager audioManager;

    private AudioFocusManager() {
        focusRequests = new HashMap();
        audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Trace: A asks for GAIN and becomes owner; B asks for GAIN_TRANSIENT, so A is told
     * LOSS_TRANSIENT; B abandons, so A is stored as GAIN, receives GAIN and is owner again.
     */
    public void abandonAudioFocus(OnAudioFocusChangeListener listener) {
        Integer revf = (Integer) focusRequests.remove(listener);
        // An unknown or already removed listener is only logged, so repeated abandon calls change
        // nothing.
        if (revf == null) {
            Log.e("ddd", "abandonAudioFocus: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
            return;
        }
        int rv = (int)revf;
        // Abandoning a listener that is not the owner changes no other entry and sends no
        // callbacks.
        if (listener == focusedListener) {
            if (rv == AUDIOFOCUS_GAIN) {
                // When a permanent owner leaves, the first remaining GAIN entry becomes owner and
                // gets no callback. If there is none, the owner stays null and the next request is
                // granted outright.
                focusedListener = null;
                for (Map.Entry entry : (Set<Map.Entry>) focusRequests.entrySet()) {
                    if ((int)entry.getValue() == AUDIOFOCUS_GAIN) {
                        focusedListener = (OnAudioFocusChangeListener) entry.getKey();
                        break;
                    }
                }
            } else if (rv == AUDIOFOCUS_GAIN_TRANSIENT) {
                focusedListener = null;
                boolean fulled = false;
                // 恢复被临时焦点暂停的监听者，第一个成为焦点拥有者
                for (Map.Entry entry : (Set<Map.Entry>) focusRequests.entrySet()) {
                    if ((int)entry.getValue() == AUDIOFOCUS_LOSS_TRANSIENT) {
                        // Replacing the value of an existing key does not change the map's
                        // structure, so the for-each continues without
                        // ConcurrentModificationException.
                        focusRequests.put((OnAudioFocusChangeListener) entry.getKey(), AUDIOFOCUS_GAIN);
                        ((OnAudioFocusChangeListener) entry.getKey()).onAudioFocusChange(AUDIOFOCUS_GAIN);
                        // All waiting listeners resume together; only the first one the map yields
                        // is recorded as owner.
                        if (!fulled) {
                            focusedListener = (OnAudioFocusChangeListener) entry.getKey();
                            fulled = true;
                        }
                    }
                }
            }
        }
        Log.e("ddd", "abandonAudioFocus: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
    }

    public abstract static class AudioFocusHandler {
        /**
         * Current level, from 0 to 1, driven by the fades; it starts at full volume.
         */
        private float volume = 1f;
        /**
         * The running fade; fadeListener clears it when the animation ends.
         */
        private Animator fadeAnimator;
        private OnAudioFocusChangeListener focusListener;
        private final AudioFocusManager focusManager;
        /**
         * Android also calls onAnimationEnd after cancel, so cancelling a fade clears fadeAnimator
         * at once.
         */
        private Animator.AnimatorListener fadeListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeAnimator = null;
            }
        };

        /**
         * Listener given to the platform AudioManager. It only logs, so platform focus changes
         * never alter the volume.
         */
        private final OnAudioFocusChangeListener focusChangeListener = focusType -> {
            logFocusChange(focusType);
        };

        /**
         * Built by requestFocus on API 26 and later; abandonFocus needs it to give back that same
         * request. It is null until requestFocus runs.
         */
        private AudioFocusRequest focusRequest;

        /**
         * Printed in focus-change logs to tell handlers apart.
         */
        public String name;

        /**
         * Called with each new level: on every animator frame through volumeProperty, and directly
         * from requestFocusWithListener.
         */
        protected abstract void applyVolume(float volume);

        public AudioFocusHandler() {
            focusManager = AudioFocusManager.getInstance();
        }

        /**
         * GAIN_TRANSIENT and any other value match no case and are not logged.
         */
        private static void logFocusChange(int focusType) {
            switch (focusType) {
                case AudioManager.AUDIOFOCUS_LOSS: {
                    Log.d("AudioFocusHandler", "AudioManager.OnAudioFocusChangeListener ~ " + "AudioManager.AUDIOFOCUS_LOSS");
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                    Log.d("AudioFocusHandler", "AudioManager.OnAudioFocusChangeListener ~ " + "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    Log.d("AudioFocusHandler", "AudioManager.OnAudioFocusChangeListener ~ " + "UDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d("AudioFocusHandler", "AudioManager.OnAudioFocusChangeListener ~ " + "AudioManager.AUDIOFOCUS_GAIN");
                    break;
            }
        }

        private void fadeIn() {
            // At full volume already, so no animator is started.
            if (volume == 1f) {
                return;
            }
            Animator animation = fadeAnimator;
            // The old fade is cancelled before the new one is assigned: the cancel runs
            // fadeListener, which nulls fadeAnimator, and this order keeps the new animator from
            // being cleared.
            if (animation != null) {
                animation.cancel();
            }
            // Ramps from the current level, for example from 0.4 to 1 over 10 ms, with each frame
            // going through volumeProperty.set.
            fadeAnimator = ObjectAnimator.ofFloat(this, volumeProperty, volume, 1f);
            fadeAnimator.addListener(fadeListener);
            fadeAnimator.setDuration(10);
            fadeAnimator.start();
        }

        private void fadeOut() {
            // Cancels any running fade, including a fade-in.
            Animator animation = fadeAnimator;
            if (animation != null) {
                animation.cancel();
            }
            // Starts from the current volume.
            fadeAnimator = ObjectAnimator.ofFloat(this, volumeProperty, volume, 0f);
            fadeAnimator.addListener(fadeListener);
            // Same 10 ms length as fadeIn. Unlike fadeIn, there is no early return, so an animator
            // runs even when the volume is already 0.
            fadeAnimator.setDuration(10);
            fadeAnimator.start();
        }

        public void acquireFocus() {
            // Platform focus is requested only when PlayerSettings is enabled; the manager-side
            // request below always runs, as a permanent GAIN.
            if (PlayerSettings.getInstance().isEnabled()) {
                requestFocus();
            }
            requestFocusWithListener(false);
        }

        public void abandonFocus() {
            // API 26 and later abandon the stored AudioFocusRequest; older versions abandon by
            // listener, matching how requestFocus asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Null when requestFocus never ran; the platform call is then skipped.
                if (focusRequest != null) {
                    focusManager.audioManager.abandonAudioFocusRequest(focusRequest);
                }
            } else {
                focusManager.audioManager.abandonAudioFocus(focusChangeListener);
            }
        }

        /**
         * 释放音频焦点
         */
        public void releaseFocus() {
            // The platform abandon runs even when no manager listener is registered.
            if (PlayerSettings.getInstance().isEnabled()) {
                abandonFocus();
            }
            if (focusListener == null) {
                return;
            }
            // Lets the manager pass ownership on and resume listeners that this handler's
            // transient focus had muted.
            focusManager.abandonAudioFocus(focusListener);
            // Cleared so the next requestFocusWithListener registers a new listener.
            focusListener = null;
            // Cancelling stops the fade at the level it reached; requestFocusWithListener resets
            // the volume later.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        }

        public void requestFocus() {
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and later ask for transient focus with media and movie attributes; the
                // older branch asks for AUDIOFOCUS_GAIN.
                focusRequest =
                        new AudioFocusRequest.Builder(AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(
                                        new AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                                .build()
                                )
                                .setOnAudioFocusChangeListener(focusChangeListener)
                                .build();
                result = focusManager.audioManager.requestAudioFocus(focusRequest);
            } else {
                result = focusManager.audioManager.requestAudioFocus(focusChangeListener, 3, AUDIOFOCUS_GAIN);
            }
            // The result is only logged; a refused request leaves playback and volume unchanged.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Focus gain was not granted
                Log.e("AudioFocus", "Failed to gain audio focus");
            } else {
                // Focus gain was granted.
                Log.d("AudioFocus", "Audio focus request granted");
            }
        }

        public void requestFocusWithListener(boolean max) {
            // Once registered, repeated calls neither request again nor switch between transient
            // and permanent focus until releaseFocus runs.
            if (focusListener != null) {
                return;
            }
            focusListener = new OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d("AudioFocusHandler", "onAudioFocusChange:" + focusTypeName(focusChange) + " for " + name);
                    // Only LOSS_TRANSIENT and GAIN change the volume, and they are the only values
                    // the manager sends.
                    if (focusChange == AUDIOFOCUS_LOSS_TRANSIENT) {
                        fadeOut();
                    } else if (focusChange == AUDIOFOCUS_GAIN) {
                        fadeIn();
                    }
                }
            };
            // max selects GAIN_TRANSIENT, which mutes holders of permanent GAIN. For example, if
            // handler A holds GAIN and handler B calls with max true, A's listener gets
            // LOSS_TRANSIENT and fades out, while B is granted and plays at 1.
            int rv = focusManager.requestAudioFocus(focusListener,
                    max ? AUDIOFOCUS_GAIN_TRANSIENT : AUDIOFOCUS_GAIN);
            // A transient owner is playing, so this handler starts muted without a fade.
            // abandonAudioFocus later sends GAIN, which fades it back in.
            if (rv == AUDIOFOCUS_LOSS_TRANSIENT) {
                volume = 0f;
                applyVolume(volume);
            } else if (volume != 1f) {
                volume = 1f;
                applyVolume(volume);
            }
        }


        /**
         * Lets ObjectAnimator read and write the volume of a handler; set both stores the level
         * and applies it.
         */
        private static Property volumeProperty = new Property<AudioFocusHandler, Float>(Float.class, "volume") {
            @Override
            public Float get(AudioFocusHandler handler) {
                return handler.volume;
            }

            @Override
            public void set(AudioFocusHandler handler, Float volume) {
                handler.volume = volume;
                handler.applyVolume(volume);
            }
        };
    }

    /**
     * Returns AUDIOFOCUS_REQUEST_GRANTED, or AUDIOFOCUS_LOSS_TRANSIENT when the caller must wait
     * muted until a transient owner abandons.
     */
    public int requestAudioFocus(OnAudioFocusChangeListener listener, int durationHint) {
        int revf = 0;
        // revf stays 0 when there is no owner. Otherwise it is the owner's stored state, which
        // every path here and in abandonAudioFocus leaves as GAIN or GAIN_TRANSIENT.
        if (focusedListener != null) {
            revf = (int) focusRequests.get(focusedListener);
        }
        // The hint is checked before any state changes, so a LOSS hint throws with the map and the
        // owner untouched.
        switch (durationHint) {
            case AUDIOFOCUS_GAIN:
            case AUDIOFOCUS_GAIN_TRANSIENT:
                break;
            default:
                throw new IllegalArgumentException("unsupport focus type: " + focusTypeName(durationHint));
        }
        switch (revf) {
            case 0: { // 当前没有音频焦点
                // Any listener, even one stored as waiting, becomes owner with the state it asked
                // for.
                focusedListener = listener;
                focusRequests.put(listener, durationHint);
                Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            case AUDIOFOCUS_GAIN: { // 当前获取到音频焦点，允许发音
                if (focusedListener == listener) {
                    if (durationHint == AUDIOFOCUS_GAIN) { // 被请求者维持现在焦点
                        Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    } else { // 被请求者改为临时焦点
                        focusRequests.put(listener, AUDIOFOCUS_GAIN_TRANSIENT);
                        Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    }
                } else { // 被请求者不是焦点拥有者
                    if (durationHint == AUDIOFOCUS_GAIN_TRANSIENT) { // 申请AUDIOFOCUS_GAIN_TRANSIENT，拥有者暂时失去焦点，被请求者允许发声
                        // Every other GAIN holder, including the current owner, is told
                        // LOSS_TRANSIENT and stored that way; entries already waiting are left
                        // alone.
                        for (Map.Entry entry : (Set<Map.Entry>) focusRequests.entrySet()) {
                            if (entry.getKey() != listener && (int)entry.getValue() == AUDIOFOCUS_GAIN) {
                                ((OnAudioFocusChangeListener) entry.getKey()).onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
                                focusRequests.put((OnAudioFocusChangeListener) entry.getKey(), AUDIOFOCUS_LOSS_TRANSIENT);
                            }
                        }
                    }
                    // 被请求者成为新的焦点拥有者
                    focusedListener = listener;
                    focusRequests.put(listener, durationHint);
                    Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                }
            }
            case AUDIOFOCUS_GAIN_TRANSIENT: { // 当前焦点为临时焦点
                if (focusedListener == listener) {
                    if (durationHint == AUDIOFOCUS_GAIN) { // 被请求者获得完整焦点
                        focusRequests.put(listener, AUDIOFOCUS_GAIN);
                        Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    } else { // 被请求者维持现在焦点
                        Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    }
                } else { // 被请求者不是焦点拥有者
                    // While transient focus is held, a permanent request does not interrupt it.
                    // The listener is stored as waiting, and the caller mutes itself based on the
                    // return value.
                    if (durationHint == AUDIOFOCUS_GAIN) { // 被请求者静音等待
                        focusRequests.put(listener, AUDIOFOCUS_LOSS_TRANSIENT);
                        Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                        return AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                    } else { // 被请求者成为新的焦点拥有者
                        // A second transient request takes over; the earlier transient owner keeps
                        // GAIN_TRANSIENT and gets no callback.
                        focusedListener = listener;
                        focusRequests.put(listener, AUDIOFOCUS_GAIN_TRANSIENT);
                        Log.e("ddd", "requestAudioFocus[" + focusTypeName(durationHint) + "]: " + listener + ", mFocused:" + focusedListener + ", mFocus size:" + focusRequests);
                        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    }
                }
            }
            default:
                // Reached only if the owner's stored state is neither GAIN nor GAIN_TRANSIENT.
                throw new IllegalStateException("Current focus error: " + focusTypeName(revf));
        }
    }
}
