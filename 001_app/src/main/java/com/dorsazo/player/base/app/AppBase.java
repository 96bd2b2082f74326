package com.dorsazo.player.base.app;

import java.util.ArrayList;

/**
 * Base of the app's managers. A manager's start calls initAfter with the managers it waits for;
 * its init runs once, when all of them are inited. A manager calls markInited when its own setup
 * is done (inside init or later, e.g. after an asynchronous load), which lets the managers waiting
 * for it run their init, on the thread that calls markInited.
 */
public abstract class AppBase {
    private final ArrayList<AppBase> waiters = new ArrayList<>();
    private AppBase[] waitFor = new AppBase[0];
    private boolean initStarted;
    private boolean inited;

    /** Sets the manager up; runs once, after every manager passed to initAfter is inited. */
    protected abstract void init();

    /** Starts a manager that waits for nothing: init runs now. */
    public void start() {
        initAfter();
    }

    /**
     * Runs init as soon as every manager given is inited: now if they all are, otherwise when the
     * last of them calls markInited.
     */
    protected void initAfter(AppBase... managers) {
        waitFor = managers;
        for (AppBase manager : managers) {
            if (!manager.inited) manager.waiters.add(this);
        }
        initIfReady();
    }

    private void initIfReady() {
        if (initStarted) return;
        for (AppBase manager : waitFor) {
            if (!manager.inited) return;
        }
        initStarted = true;
        init();
    }

    protected void markInited() {
        inited = true;
        ArrayList<AppBase> ready = new ArrayList<>(waiters);
        waiters.clear();
        for (AppBase waiter : ready) {
            waiter.initIfReady();
        }
    }

    public boolean isInited() {
        return inited;
    }

    protected void throwIfNotInit() {
        if (!inited) throw new IllegalStateException(getClass().getSimpleName() + " is not inited");
    }
}
