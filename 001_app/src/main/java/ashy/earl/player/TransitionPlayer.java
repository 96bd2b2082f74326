/*
 * Runs each switch between scheduled items in one of two ways: a registered Step whose items
 * contain the incoming schedule takes it over, or else a SwitchInfo policy animates the outgoing
 * and incoming views. onSwitchStart picks the path. A step then calls run, finish or cancel, which
 * lead back to animateStep, finishStep and cancelAnimations here. The shared endListener closes
 * every animated switch by clearing current, calling the step's onComplete and reporting the
 * finish. The default policy is read from the screen's server name on construction and on each
 * screen-info change.
 */
package ashy.earl.player;

import app.core.ObserverList;
import app.data.PlayerScreenInfo;
import android.animation.AnimatorListenerAdapter;
import com.dorsazo.player.base.app.ScreenManager;

import android.animation.Animator;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransitionPlayer extends ItemSwitcher{
    /**
     * A group of schedules that share one custom transition. from and to hold the outgoing and
     * incoming ScheduleInfo only while this step handles a switch, and are cleared when it
     * finishes or is cancelled.
     */
    public abstract static class Step {
        public final List items;
        private final TransitionPlayer owner;

        private ScheduleInfo to, from;

        protected Step(final TransitionPlayer owner, final List items) {
            // Copying keeps later changes to the caller's list from altering the membership tested
            // by addStep and onSwitchStart.
            this.items = new ArrayList(items);
            this.owner = owner;
        }

        protected Step(final TransitionPlayer owner, final PlayScheduler... items) {
            // Arrays.asList gives a fixed-size list backed by the varargs array.
            this.items = Arrays.asList(items);
            this.owner = owner;
        }

        /**
         * These static helpers let the owner read and set the holders without exposing public
         * setters.
         */
        static ScheduleInfo peekTo(final Step step) {
            return step.to;
        }

        static ScheduleInfo peekFrom(final Step step) {
            return step.from;
        }

        static void setTo(final Step step, final ScheduleInfo to) {
            step.to = to;
        }

        static void setFrom(final Step step, final ScheduleInfo from) {
            step.from = from;
        }

        static void resetHolders(final Step step) {
            step.clearHolders();
        }

        private void clearHolders() {
            from = null;
            to = null;
        }

        protected abstract void onEnter(ScheduleInfo newItem);

        protected abstract void onComplete();

        protected void onCancelled() {
        }

        /**
         * Only the views' animations stop, and their listeners are detached first, so endListener
         * does not fire and current stays set.
         */
        public void cancel() {
            owner.cancelAnimations(this);
        }

        public void finish() {
            owner.finishStep(this);
        }

        public ScheduleInfo getTo() {
            return to;
        }

        public ScheduleInfo getFrom() {
            return from;
        }

        /**
         * Has effect only while this step is current; otherwise animateStep returns at once.
         */
        public void run(final boolean forward, final SwitchInfo sinfo,
                        final long delay) {
            owner.animateStep(this, forward, sinfo, delay);
        }

    }

    /**
     * The step handling the switch in progress, or null; finishStep and animateStep ignore any
     * other step.
     */
    private Step current;

    private ObserverList pendingSteps = new ObserverList();
    /**
     * Flat union of all registered steps' items, used to reject an item that would belong to two
     * steps.
     */
    private List addedItems = new ArrayList();

    @Override
    protected void onSwitchCancel(ScheduleInfo prevIra, ScheduleInfo newIra) {
        // Listeners are detached before cancelling, so a cancelled switch never reaches
        // endListener's finish report.
        clearAnimation(prevIra);
        clearAnimation(newIra);
        if (current != null) {
            current.onCancelled();
            Step.resetHolders(current);
            current = null;
        }
    }

    @Override
    protected void onSwitchStart(ScheduleInfo prevIra, ScheduleInfo newIra) {
        //再播放动画前	可能某些动画状态改变了 先进行恢复
        clearAnimation(prevIra);
        clearAnimation(newIra);
        if(newIra != null){
            // The first registered step that contains the incoming schedule takes over. Nothing is
            // started or reported here, so the step's onEnter must later call run or finish.
            for(Step step : (Iterable<Step>)pendingSteps){
                if(step.items.contains(newIra.schedule)){
                    Step.setFrom(step,prevIra);
                    Step.setTo(step,newIra);
                    current = step;
                    step.onEnter(newIra);
                    return;
                }
            }
        }
        //单 item 显示时 如果是 item alpha 处于 0  那就设置上 并通过透明度动画 显示
        if (newIra != null && newIra.item.getView() != null && newIra.item.getView().getAlpha() == 0f) {
            newIra.item.getView().setAlpha(0.01f);//alpha如果是0结束时动画会被忽略
            // After 300 ms, endListener reports the finish that postponeSwitch(0) put off.
            newIra.item.getView().animate().alpha(1).setDuration(300).setListener(endListener).start();
            postponeSwitch(0);
            return;
        }
        // policy applies to one switch only. It is cleared below, so later switches fall back to
        // defaultPolicy unless policy is set again.
        SwitchInfo si = policy;
        if (si == null) {
            si = defaultPolicy;
        }
        View prevView = null;
        View newView = null;
        if (prevIra != null) {
            prevView = prevIra.item.getView();
        }
        if (newIra != null) {
            newView = newIra.item.getView();
        }
        policy = null;
        if (prevView == null && newView == null) {
            reportSwitchFinish();
            return;
        } else {
            postponeSwitch(0);
            si.play(prevView, newView, endListener);
        }
    }

    /**
     * Checks every item before changing anything. For example, after adding a step with [A, B],
     * adding one with [B, C] throws on B and leaves only the first step registered.
     */
    public void addStep(Step step) {
        for(Object o : step.items){
            if(addedItems.contains(o)){
                throw new IllegalArgumentException("double add for: " + o);
            }
        }
        addedItems.addAll(step.items);
        pendingSteps.add(step);
    }

    void cancelAnimations(Step step) {
        ScheduleInfo to = Step.peekTo(step);
        ScheduleInfo from = Step.peekFrom(step);
        if (to != null) {
            // Detaching the listener keeps the cancel from triggering endListener.
            to.item.getView().animate().setListener(null).cancel();
        }
        if (from != null) {
            from.item.getView().animate().setListener(null).cancel();
        }
    }

    public void removeStep(Step step) {
        // addedItems shrinks only when the step was actually registered.
        if(pendingSteps.remove(step)){
            addedItems.removeAll(step.items);
        }
        // finishStep still returns unless this step is current, so an empty list alone does not
        // finish another step.
        if(pendingSteps.isEmpty() || current == step){
            finishStep(step);
        }
    }

    void finishStep(Step step) {
        if (current != step) {
            return;
        }
        if (step == null) {
            return;
        }
        ScheduleInfo to = Step.peekTo(step);
        ScheduleInfo from = Step.peekFrom(step);
        clearAnimation(from);
        clearAnimation(to);
        // With both holders already null (for example after an earlier finish), there is nothing
        // to hand off.
        if (to == null && from == null) {
            return;
        }
        SwitchInfo si = policy;
        if (si == null) {
            si = defaultPolicy;
        }

        View prevView = null;
        View newView = null;
        // Only items named "SectionItem" pass their view to the policy. Any other item passes
        // null, and if both views are null the switch finishes at once.
        if(from != null && "SectionItem".equals(from.item.name)){
            prevView = from.item.getView();
        }
        ScheduleInfo to1 = Step.peekTo(step);
        if(to1!= null && "SectionItem".equals(to1.item.name)){
            newView = to1.item.getView();
        }

        policy = null;
        // The holders are reset before playing, so a second finish returns early. current stays
        // set until endListener clears it.
        Step.resetHolders(step);
        if (prevView == null && newView == null) {
            policy = null;
            current = null;
            reportSwitchFinish();
            return;
        } else {
            postponeSwitch(0);
            si.play(prevView, newView, endListener);
        }
    }

    void animateStep(Step step, final boolean forward, final SwitchInfo theGuy,
                     long delay) {
        if (current != step) {
            return;
        }
        if (step == null) {
            return;
        }
        ScheduleInfo to = Step.peekTo(step);
        ScheduleInfo from = Step.peekFrom(step);
        // A negative delay is clamped to 0.
        if (delay < 0) {
            delay = 0;
        }
        final int type = theGuy.type;
        clearAnimation(from);
        clearAnimation(to);
        // Forward fades the incoming view from 0 to 1 on top of its siblings. Backward fades the
        // outgoing view from 1 to 0. If the needed holder is null, the finish is reported at once
        // while current stays set.
        if (forward) {
            if (to != null) {
                final View v = to.item.getView();
                v.bringToFront();
                v.setAlpha(0);
                v.animate().setStartDelay(delay).setDuration(theGuy.duration)
                        .alpha(1).setListener(endListener).start();
                postponeSwitch(delay);
            } else {
                reportSwitchFinish();
            }
        } else {
            if (from != null) {
                final View v = from.item.getView();
                v.setAlpha(1);
                v.animate().setStartDelay(delay).setDuration(theGuy.duration)
                        .alpha(0).setListener(endListener).start();
                postponeSwitch(delay);
            } else {
                reportSwitchFinish();
            }
        }
    }

    private static void clearAnimation(final ScheduleInfo ira) {
        // Null info and view-less items (see the existing comment) are both skipped.
        if (ira == null) {
            return;
        }
        final View v = ira.item.getView();//保留的 sectionItem 没有view
        if (v == null) {
            return;
        }
        v.animate().setListener(null).cancel();
    }

    private AnimatorListenerAdapter endListener = new AnimatorListenerAdapter() {

        // Every animation started here uses this one listener, so any end closes whichever step is
        // current.
        @Override
        public void onAnimationEnd(Animator animation) {
            Step step = current;
            if (step != null) {
                current = null;
                step.onComplete();
            }
            reportSwitchFinish();
        }
    };

    public TransitionPlayer() {
        applyTransitionFromName();
        // Rereads the transition each time the ScreenManager singleton reports new screen info.
        ScreenManager.getInstance().addScreenInfoListener(screen -> onItemChanged(screen));
    }

    private void onItemChanged(PlayerScreenInfo screen) {
        applyTransitionFromName();
    }

    private void applyTransitionFromName() {
        PlayerScreenInfo screen = ScreenManager.getInstance().getScreenInfo();
        // The name must split on "#" into exactly three parts, otherwise the default policy is
        // left as it is. For example, "lobby#cube#r" gives SwitchInfo(4, 1000L, 2). Any other
        // transition or direction passes null, which setDefaultPolicy turns into
        // SwitchInfo.DEFAULT.
        if (screen != null && !screen.serverInfo.name.isEmpty()) {
            // "lobby#cube" splits into two parts and returns, leaving the policy unchanged.
            // "lobby#fade#l" passes null.
            String[] params = screen.serverInfo.name.split("#");
            if(params.length != 3) return;
            SwitchInfo info = null;
            //name#tr#dir
            if("cube".equals(params[1])){
                if("l".equals(params[2])) {
                    info = new SwitchInfo(4, 1000L, 1);
                }else if("r".equals(params[2])) {
                    info = new SwitchInfo(4, 1000L, 2);
                }else if("u".equals(params[2])) {
                    info = new SwitchInfo(4, 1000L, 3);
                }else if("d".equals(params[2])) {
                    info = new SwitchInfo(4, 1000L, 4);
                }
            }
            setDefaultPolicy(info);
        }

    }
}
