/*
 * Shared flag that raise sets and consume reads and clears, so one raise yields true for exactly
 * one consume call.
 */
package com.dorsazo.player.base.app;

public class OneShotFlag {
    private static final OneShotFlag instance = new OneShotFlag();
    private boolean flag;

    private OneShotFlag() {
    }

    public static OneShotFlag getInstance() {
        return instance;
    }

    public boolean consume() {
        boolean result = flag;
        flag = false;
        return result;
    }

    public void raise() {
        flag = true;
    }
}
