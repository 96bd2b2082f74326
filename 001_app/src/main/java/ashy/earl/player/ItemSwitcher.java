/*
 * Base class for transition drivers used by ItemPlayer. The player calls beginSwitch with the
 * outgoing and incoming items, and the subclass runs its transition from onSwitchStart. It
 * finishes by calling reportSwitchFinish, which cancels view animations and hands the pair back
 * through onItemsComeOut; endSwitch cancels instead and calls onSwitchCancel. Attaching to another
 * host cancels any switch in progress and detaches from the old host.
 */
package ashy.earl.player;

import app.core.Logger2;

import android.view.View;

public abstract class ItemSwitcher {
    private boolean switching;
    private ItemPlayer host;
    private ScheduleInfo disappearing, comingOut;
    /**
     * Stack trace captured at each successful finish; it is logged if reportSwitchFinish is called
     * again with no switch running.
     */
    private RuntimeException traceException;

    protected SwitchInfo policy;
    protected SwitchInfo defaultPolicy = SwitchInfo.DEFAULT;

    final void endSwitch(ScheduleInfo disappear, ScheduleInfo comeout) {
        // A cancel must name the same pair as beginSwitch; a mismatch throws before any state
        // changes.
        if (disappearing != disappear || comingOut != comeout) {
            throw new IllegalArgumentException("cancel not match, mDisappear:" + disappearing + ", mComeout:" + comingOut + ", disappear:" + disappear + ", comeout:" + comeout);
        }

        switching = false;
        onSwitchCancel(disappear, comeout);
        disappearing = null;
        comingOut = null;
    }

    /**
     * 切换被取消时调用
     */
    protected abstract void onSwitchCancel(ScheduleInfo disappear, ScheduleInfo comeout);

    /**
     * 通知切换完成
     */
    public void reportSwitchFinish() {
        if (!switching) {
            Logger2.errorFull("player", traceException, "%s~ reportSwichFinish, last trace", "dev");
            throw new IllegalAccessError("No ongoing switch, you may called this method twice, please check!!!");
        }

        traceException = new RuntimeException();
        ScheduleInfo dalsaNix = this.disappearing;
        ScheduleInfo prepare = this.comingOut;
        // cancel any animation on the views
        if (dalsaNix != null) {
            View view = dalsaNix.item.getView2();
            if (view != null) {
                view.animate().cancel();
            }
        }
        if (prepare != null) {
            View view = prepare.item.getView2();
            if (view != null) {
                view.animate().cancel();
            }
        }

        // The pair is cleared before calling the host, because promotePreparing may start a new
        // switch through beginSwitch.
        disappearing = null;
        comingOut = null;
        switching = false;
        host.onItemsComeOut(dalsaNix, prepare);
    }

    /**
     * 通知切换延迟变化
     */
    public void postponeSwitch(long delay) {
        host.onSwitchDelayUpdate(disappearing, comingOut, delay);
    }

    public void setDefaultPolicy(SwitchInfo defaultPolicy) {
        // A null policy falls back to SwitchInfo.DEFAULT.
        if (defaultPolicy == null) {
            defaultPolicy = SwitchInfo.DEFAULT;
        }
        this.defaultPolicy = defaultPolicy;
    }

    public void setCurrentPolicy(SwitchInfo policy) {
        this.policy = policy;
    }

    /**
     * 开始切换时调用
     */
    protected abstract void onSwitchStart(ScheduleInfo disappear, ScheduleInfo comeout);

    final void attach(ItemPlayer host) {
        // Detaching from a previous host cancels its running switch and clears that host's
        // switcher before the new host is bound.
        if (this.host != null) {
            switching = false;
            ScheduleInfo disappear = disappearing;
            ScheduleInfo comeout = comingOut;
            if (disappear != null || comeout != null) {
                onSwitchCancel(disappear, comeout);
                disappearing = null;
                comingOut = null;
            }
            this.host.setSwitcher(null);
        }
        this.host = host;
    }

    final void beginSwitch(ScheduleInfo disappear, ScheduleInfo comeout) {
        this.disappearing = disappear;
        this.comingOut = comeout;

        switching = true;

        onSwitchStart(disappear, comeout);
    }
}
