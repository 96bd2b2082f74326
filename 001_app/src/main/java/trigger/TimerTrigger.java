/*
 * Counts down mThreshold seconds after start and then notifies the parent; isMatched is true once
 * the countdown has finished.
 */
package trigger;

import android.os.CountDownTimer;

import app.core.Logger2;

public class TimerTrigger extends Trigger {
    private final int mThreshold;

    private int mCount;
    private CountDownTimer mTimer;

    public TimerTrigger(int threshold, String category, String value, int level, long screenId) {
        super(category, value, level, screenId);

        mThreshold = threshold;
    }

    @Override
    public boolean isMatched() {
        Logger2.debugFormat("recommend", "%s time hold=%d real=%d", "Timer", mThreshold, mCount);
        // With mThreshold 0, mCount starts at 0, so this is true at once; a negative threshold
        // never matches.
        return mThreshold == mCount;
    }

    @Override
    public void start() {
        if (mThreshold <= 0) {
            return;
        }

        // A restart cancels the running countdown, so only one timer is active and mCount begins
        // again at 0.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        mCount = 0;

        mTimer = new CountDownTimer(mThreshold * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mCount++;
            }

            @Override
            public void onFinish() {
                // Ticks may number fewer than the seconds counted, so the count is set to the
                // threshold to make isMatched true.
                mCount = mThreshold;
                if (listener != null) {
                    listener.onTriggered(TimerTrigger.this);
                }
            }
        };

        mTimer.start();
    }

    @Override
    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public String toString() {
        return "TimerTrigger{" +
                "mThreshold=" + mThreshold +
                ", mCount=" + mCount +
                ", mTimer=" + mTimer +
                '}';
    }

}
