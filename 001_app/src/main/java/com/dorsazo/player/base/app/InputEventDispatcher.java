/*
 * Hands key and motion events to registered listeners in list order, and the first listener that
 * returns true consumes the event, so later listeners never see it. addListenerFirst puts a
 * listener at the front so that it gets the first chance. Both dispatch methods return whether any
 * listener consumed the event.
 */
package com.dorsazo.player.base.app;

import app.core.ObserverList;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class InputEventDispatcher {
    private final ObserverList listeners = new ObserverList();
    private static volatile InputEventDispatcher instance;

    private InputEventDispatcher() {
    }

    public static InputEventDispatcher getInstance() {
        if (instance != null) return instance;
        synchronized (InputEventDispatcher.class) {
            if (instance == null) {
                instance = new InputEventDispatcher();
            }
        }
        return instance;
    }

    public void addListener(InputListener l) {
        listeners.add(l);
    }

    public void addListenerFirst(InputListener l) {
        listeners.insert(0, l);
    }

    public boolean dispatchKey(KeyEvent event) {
        for (InputListener item : (Iterable<InputListener>) listeners) {
            if (item.onKeyEvent(event)) {
                // Compaction runs only when a listener consumes the event; an event nobody handles
                // skips it.
                listeners.compact();
                return true;
            }
        }
        return false;
    }

    public boolean dispatchMotion(MotionEvent event) {
        for (InputListener item : (Iterable<InputListener>) listeners) {
            if (item.onMotionEvent(event)) {
                listeners.compact();
                return true;
            }
        }
        return false;
    }

    public void removeListener(InputListener listener) {
        listeners.remove(listener);
    }

    public interface InputListener {
        public boolean onKeyEvent(KeyEvent event);
        public boolean onMotionEvent(MotionEvent event);
    }
}
