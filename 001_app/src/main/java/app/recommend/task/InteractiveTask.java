/*
 * Turns one interactive task description into a tree of Trigger objects and hands the task's
 * action payload to a TaskListener when that tree fires. The constructor copies the task's
 * contexts into InteractiveContext objects. It then builds the tree from one of two formats: the
 * old flat TriggerData list through buildTriggerSet, or the new MTrigger tree through
 * buildTrigger, createTriggerArray and parseTriggerData. It also records one readable status label
 * per top-level trigger. start() registers a ContextManager listener and runs the tree only while
 * every context is ready, and stop() detaches both; callers construct, then start, then stop.
 */
package app.recommend.task;

import android.text.TextUtils;
import android.util.Log;

import app.core.Logger2;
import app.core.StringUtils;
import app.recommend2.InteractiveContext;

import trigger.AgeTrigger;
import trigger.AndTrigger;
import trigger.FaceNumTrigger;
import trigger.FingerClickTrigger;
import trigger.FingerNoClickTrigger;
import trigger.GenderTrigger;
import trigger.IdentifyAuthTrigger;
import trigger.ImCmdTrigger;
import trigger.LabelTrigger;
import trigger.NoTrigger;
import trigger.OrTrigger;
import trigger.PlayStateTrigger;
import trigger.SingleTrigger;
import trigger.ThenTrigger;
import trigger.TimerTrigger;
import trigger.Trigger;
import trigger.VipTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InteractiveTask implements Trigger.Listener {

    /**
     * Raw list of InteractiveContext built by fillContexts; it stays null when the task has no
     * contexts, and then the triggers can never start.
     */
    private List contexts;
    /**
     * Root of the trigger tree; null when the task carries neither old nor new triggers.
     */
    private Trigger triggerSet;
    private app.interactive.InteractiveTask.NewActionData newTriggerExtra;
    private app.interactive.InteractiveTask.ActionData oldTriggerExtra;
    /**
     * One label per top-level trigger slot, filled by setupContextStatus; a slot stays null when
     * no rule matches, and the whole array stays null when nothing was built.
     */
    private String[] contextStatus;
    private final TaskListener listener;
    /**
     * ContextManager calls this on every context change, so the tree is started whenever all
     * contexts are ready and stopped as soon as any one of them is not.
     */
    private ContextManager.ContextListener stateListener = new ContextManager.ContextListener() {
        @Override
        public void onContextChanged() {
            if (InteractiveTask.this.checkContextAllReady()) {
                if (triggerSet != null){
                    triggerSet.start();
                }
            } else {
                Logger2.infoFormat("recommend", "%s~ [MTask] Trigger change context no match", "InteractiveTask");
                if (triggerSet != null){
                    triggerSet.stop();
                }
            }
        }
    };

    /**
     * The second argument is the payload from onTriggered, either a NewActionData or an
     * ActionData.
     */
    interface TaskListener {
        void onTaskEvent(InteractiveTask task, Object object);
    }

    /**
     * A null or empty context list counts as not ready, so a task needs at least one context
     * before its triggers can run.
     */
    private boolean checkContextAllReady() {
        if (this.contexts == null || this.contexts.isEmpty()) {
            return false;
        }
        for (InteractiveContext context : (List<InteractiveContext>) this.contexts) {
            if (!context.isReady()) {
                return false;
            }
        }
        Logger2.infoFormat("recommend", "%s~ [MTask] checkContextAllReady  all ready ", "InteractiveTask");
        return true;
    }

    /**
     * Reads the first size entries of data in order and casts each to ContextData, so size must
     * not exceed data.size().
     */
    private void fillContexts(int size, List contexts, List data) {
        for (int i = 0; i < size; i++) {
            app.interactive.InteractiveTask.ContextData contextData = (app.interactive.InteractiveTask.ContextData) data.get(i);
            contexts.add(new InteractiveContext(contextData.playType, contextData.contextType, contextData.csValue, contextData.taskId));
        }
    }

    /**
     * Old-format triggers win over the new single trigger. If both are null, triggerSet stays null
     * and start() returns early. Only the action field matching the chosen format is set.
     */
    InteractiveTask(app.interactive.InteractiveTask task, TaskListener listener) {
        this.listener = listener;
        // When task.contexts is null, this.contexts stays null and checkContextAllReady always
        // returns false.
        if (task.contexts != null) {
            int size = task.contexts.size();
            this.contexts = new ArrayList(size);
            fillContexts(size, this.contexts, task.contexts);
        }
        if (task.triggers != null) {
            Logger2.infoFormat("recommend", "%s~  new TriggerSet for old trigger", "InteractiveTask");
            triggerSet = buildTriggerSet(task.triggers);
            // Registering this task as listener is how a firing tree reaches onTriggered and,
            // through it, the TaskListener.
            triggerSet.setListener(this);
            oldTriggerExtra = task.action;
            setupContextStatus(task.triggers, null);
        } else if (task.trigger != null) {
            Logger2.infoFormat("recommend", "%s~  new TriggerSet for new trigger", "InteractiveTask");
            triggerSet = buildTrigger(task.trigger);
            triggerSet.setListener(this);
            newTriggerExtra = task.newAction;
            setupContextStatus(null, task.trigger);
        }
    }

    /**
     * Which trigger fired is ignored; the task sends its stored payload. Each task holds at most
     * one payload, so if that one is null, no event is sent.
     */
    @Override
    public void onTriggered(Trigger trigger) {
        if (newTriggerExtra != null){
            listener.onTaskEvent(this, newTriggerExtra);
        }else if ( oldTriggerExtra!=null){
            listener.onTaskEvent(this, oldTriggerExtra);
        }
    }

    /**
     * Builds one level of a composite. A child with no sub-list or an empty type is treated as a
     * leaf, and every trigger parsed from its params is added flat at this level. For example, a
     * leaf with gender and age_range keys adds two conditions side by side. Any other child is
     * built recursively through buildTrigger. A null or empty list returns null.
     */
    private Trigger[] createTriggerArray(List list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        List arrayList = new ArrayList();
        for (app.interactive.InteractiveTask.MTrigger mtrigger : (List<app.interactive.InteractiveTask.MTrigger>) list) {
            String type = mtrigger.type;
            // A child that has a sub-list but an empty type still goes through parseTriggerData,
            // so its sub-list is ignored.
            if (mtrigger.list == null || mtrigger.list.size() <= 0 || TextUtils.isEmpty(type) ) {
                List tData = this.parseTriggerData(mtrigger.params,mtrigger.name,mtrigger.deviceType,mtrigger.priority,mtrigger.screenId);
                if (tData != null && !tData.isEmpty()) {
                    arrayList.addAll(tData);
                }
            } else {
                arrayList.add(buildTrigger(mtrigger));
            }
        }
        try {
            return (Trigger[]) arrayList.toArray(new Trigger[arrayList.size()]);
        } catch (ArrayStoreException e) {
            return null;
        } catch (NullPointerException e2) {
            return null;
        }
    }

    /**
     * Precondition: data is non-empty, because only data.get(0) is read and get(0) on an empty
     * list throws. Each filled field of that entry adds one leaf, and all leaves are joined by an
     * AndTrigger.
     */
    private Trigger buildTriggerSet( List data) {
        app.interactive.InteractiveTask.TriggerData tData = (app.interactive.InteractiveTask.TriggerData) data.get(0);
        app.interactive.InteractiveTask.FaceTrigger faceTrigger = tData.faceTrigger;
        app.interactive.InteractiveTask.ImTrigger imTrigger = tData.imTrigger;
        app.interactive.InteractiveTask.ClickTrigger clickTrigger = tData.clickTrigger;
        app.interactive.InteractiveTask.LabelTrigger labelTrigger = tData.labelTrigger;
        List trigger = new ArrayList();
        if (faceTrigger != null) {
            String personFlag = faceTrigger.personFlg;
            if (!TextUtils.isEmpty(faceTrigger.ageRange)) {
                trigger.add(new AgeTrigger(faceTrigger.ageRange,"age_range","camera",1,tData.screenId));
            }
            if (!TextUtils.isEmpty(faceTrigger.gender)) {
                trigger.add(new GenderTrigger(faceTrigger.gender,"people_gender","camera",1,tData.screenId));
            }
            if (!TextUtils.isEmpty(personFlag)) {
                // The "0" check runs first, so any flag that contains a 0 means zero faces. A flag
                // of ">=1" has no 0 and maps to one face.
                if (personFlag.contains("0")) {
                    trigger.add(new FaceNumTrigger(0,"has_people","camera",1,tData.screenId));
                } else if (personFlag.contains(">=1")) {
                    trigger.add(new FaceNumTrigger(1,"has_people","camera",1,tData.screenId));
                }
            }
            if (faceTrigger.isVip) {
                trigger.add(new VipTrigger(true,"people_vip","camera",1,tData.screenId));
            }
            if (!TextUtils.isEmpty(faceTrigger.userTokenArray)) {
                trigger.add(new IdentifyAuthTrigger(faceTrigger.userTokenArray,"people_vip_auth","camera",1,tData.screenId));
            }
        }
        if(imTrigger != null){
            trigger.add(new ImCmdTrigger(imTrigger.cmd,imTrigger.params,"im_cmd","IM",1,tData.screenId));
        }
        if(clickTrigger != null){
            // state must be non-null whenever clickTrigger is set. A "no_click" state adds nothing
            // here and is handled after the AndTrigger is built.
            if (clickTrigger.state.equals("click")){
                trigger.add(new FingerClickTrigger(clickTrigger.state, clickTrigger.clickLabel,"click","Touch",1,tData.screenId));
            }
        }
        if (labelTrigger != null){
            // Old-format label triggers always pass 0 as the ignore key and 1 as the priority.
            trigger.add(new LabelTrigger(labelTrigger.labelKey,"label_id","nfc",0,1,tData.screenId));
        }
        if (!TextUtils.isEmpty(tData.lastTaskPlayState)){
            trigger.add(new PlayStateTrigger(tData.lastTaskPlayState,"play_state","play_state",1,tData.screenId));
        }
        // With no filled field the array is empty and the AndTrigger has no children.
        Trigger[] triggers = new Trigger[trigger.size()];
        for (int i=0;i<trigger.size();i++){
            triggers[i]= (Trigger) trigger.get(i);
        }
        AndTrigger andTrigger = new AndTrigger(triggers);
        // A positive delay wraps the conditions as Then(And, Timer). With delayTime 5, the timer
        // of 5 follows the AndTrigger, and the return skips the no_click branch below, so that
        // follow-up is not added.
        if (tData.delayTime>0){
            Trigger[] delay = new Trigger[2];
            delay[0] = andTrigger;
            delay[1] = new SingleTrigger(new TimerTrigger(tData.delayTime,"wait","delay",1,tData.screenId));
            return new ThenTrigger(delay);
        }
        if (clickTrigger !=null){
            // Reached only when delayTime <= 0; the no-click wait is chained after the conditions.
            if(clickTrigger.state.equals("no_click")){
                Trigger[] delay = new Trigger[2];
                delay[0] = andTrigger;
                delay[1] = new SingleTrigger(new FingerNoClickTrigger(clickTrigger.time,"no_click","Touch",1,tData.screenId));
                return new ThenTrigger(delay);
            }
        }
        return andTrigger;
    }

    /**
     * Maps one params table to leaf triggers. Face, gender, age, vip, token, label, ignore and
     * is_over entries match by key whatever the name. The im_cmd, no_click, click, wait and
     * no_trigger cases match by name, and earlier branches take priority. It returns null for a
     * null or empty map and otherwise a list that may be empty. HashMap iteration order is not
     * defined, so the order of the returned triggers is not fixed.
     */
    private List parseTriggerData(HashMap data, String name,String deviceType, int priority, long screenId) {
        if (data == null || data.size() == 0){
            return null;
        }
        List triggers = new ArrayList();
        String imcmd = null;
        String params = null;
        String labelKey = null;
        // Stays 0 unless an ignore_key entry is present; it is only used by the LabelTrigger built
        // after the loop.
        int ignoreKey = 0;

        for (Map.Entry entry : (Set<Map.Entry>) data.entrySet()) {
            String key = (String)entry.getKey();
            String param = (String)entry.getValue();
            if("face_num".equals(key)){
                // Only the exact texts ">=1" and "0" create a face-count trigger; any other value
                // adds nothing.
                if (">=1".equals(param)) {
                    triggers.add(new FaceNumTrigger(1,name,deviceType,priority,screenId));
                } else if ("0".equals(param)) {
                    triggers.add(new FaceNumTrigger(0,name,deviceType,priority,screenId));
                }
            } else if ("gender".equals(key)) {
                if (!TextUtils.isEmpty(param)) {
                    triggers.add(new GenderTrigger(param,name,deviceType,priority,screenId));
                }
            } else if ("age_range".equals(key)) {
                if (!TextUtils.isEmpty(param)) {
                    triggers.add(new AgeTrigger(param,name,deviceType,priority,screenId));
                }
            } else if ("vip".equals(key)) {
                // Only the text "1" enables the VIP trigger.
                if ("1".equals(param)){
                    triggers.add(new VipTrigger(true,name,deviceType,priority,screenId));
                }
            } else if ("usertoken_list".equals(key)) {
                if (!TextUtils.isEmpty(param)) {
                    triggers.add(new IdentifyAuthTrigger(param,name,deviceType,priority,screenId));
                }
            } else if ("im_cmd".equals(name)) {
                if ("cmd".equals(key)) {
                    imcmd = param;
                } else if ("params".equals(key)) {
                    params = param;
                }

                continue;
            } else if ("no_click".equals(name)) {
                if ("time".equals(key)) {
                    // A non-numeric time only prints the stack trace, and a time of zero or less
                    // adds nothing.
                    try {
                        int timer = Integer.parseInt(param);
                        if (timer > 0){
                            triggers.add(new FingerNoClickTrigger(timer,name,deviceType,priority,screenId));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("click".equals(name)) {
                if ("label".equals(key)) {
                    // One click trigger is added per label entry, with the state fixed to "click".
                    triggers.add(new FingerClickTrigger("click",param,name,deviceType,priority,screenId));
                }
            } else if ("label_key".equals(key)) {
                labelKey = param;
            } else if ("ignore_key".equals(key)) {
                // A non-numeric ignore_key value throws NumberFormatException out of this method,
                // because this parse has no catch.
                ignoreKey = Integer.valueOf(param);
            } else if ("is_over".equals(key)) {
                triggers.add(new PlayStateTrigger(param,name,deviceType,priority,screenId));
            } else if ("wait".equals(name)) {
                if ("time".equals(key)) {
                    try {
                        int timer = Integer.parseInt(param);
                        if (timer > 0){
                            triggers.add(new TimerTrigger(timer,name,deviceType,priority,screenId));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }else if ("no_trigger".equals(name)){
                // Under no_trigger, every entry not taken by an earlier branch adds its own
                // NoTrigger, so a two-key map gives two.
                triggers.add(new NoTrigger(name,null,priority,screenId));
            }else {
                Log.w("InteractiveTask", "parseTriggerData: unknown key " + key);
            }
        }

        // Added only when a non-empty cmd was seen; params may still be null if no params entry
        // exists.
        if (!TextUtils.isEmpty(imcmd)) {
            triggers.add(new ImCmdTrigger(imcmd, params,name,deviceType,priority,screenId));
        }
        // The label trigger uses whatever ignoreKey was parsed from the same map, or 0.
        if (!TextUtils.isEmpty(labelKey)) {
            triggers.add(new LabelTrigger(labelKey,name,deviceType,ignoreKey,priority,screenId));
        }
        return triggers;
    }

    /**
     * Type names are matched exactly. "and", "then" and "or" build composites from the child list.
     * "single" keeps only the first parsed trigger. An unknown type, or a "single" that yields no
     * trigger, falls back to a SingleTrigger around a NoTrigger.
     */
    private Trigger buildTrigger(app.interactive.InteractiveTask.MTrigger trigger) {
        if ("and".equals(trigger.type)) {
            return new AndTrigger(createTriggerArray(trigger.list));
        }
        if ("then".equals(trigger.type)) {
            return new ThenTrigger(createTriggerArray(trigger.list));
        }
        if ("or".equals(trigger.type)) {
            return new OrTrigger(createTriggerArray(trigger.list));
        }
        if ("single".equals(trigger.type)) {
            List params = parseTriggerData(trigger.params,trigger.name,trigger.deviceType,trigger.priority,trigger.screenId);
            if (params != null && !params.isEmpty()) {
                // With several params the rest are dropped, and because HashMap order is not
                // defined, which one is kept can vary.
                return new SingleTrigger((Trigger) params.get(0));
            }
        }
        return new SingleTrigger(new NoTrigger(trigger.name,null,trigger.priority,trigger.screenId));
    }

    public void start() {
        // Runs before the null check, so it happens even for a task without triggers.
        StringUtils.prepare();
        if (triggerSet == null){
            Logger2.infoFormat("recommend", "%s~ [MTask] Trigger set is null return", "InteractiveTask");
            return;
        }
        // The listener is registered before the readiness check, so a task that is not ready now
        // still starts later when onContextChanged sees every context ready.
        ContextManager.getInstance().addListener(stateListener);
        if (checkContextAllReady()){
            triggerSet.start();
        }else {
            Logger2.infoFormat("recommend", "%s~ [MTask] Trigger change context no match", "InteractiveTask");
        }
    }

    public void stop() {
        if (triggerSet != null) {
            // The listener is cleared before stopping, so the tree no longer holds this task to
            // notify.
            triggerSet.setListener(null);
            triggerSet.stop();
        }
        // Runs even when triggerSet is null. In that case start() never registered the listener.
        ContextManager.getInstance().removeListener(stateListener);
    }

    /**
     * Builds the readable labels. For a new "single" trigger there is one slot, and every entry
     * may overwrite slot 0, so the last match in HashMap order wins. For a new composite there is
     * one slot per direct child, filled only from that child's own params; a nested composite
     * child leaves its slot null. The old format gets one slot.
     */
    private void setupContextStatus(List triggerDatas,app.interactive.InteractiveTask.MTrigger triggerSets){
        if (triggerSets != null){
            if ("single".equals(triggerSets.type)){
                contextStatus = new String[1];
                if (triggerSets.params != null && !triggerSets.params.isEmpty()){
                    for (Map.Entry entry : (Set<Map.Entry>) triggerSets.params.entrySet()) {
                        String key = (String) entry.getKey();
                        String param = (String) entry.getValue();
                        if ("face_num".equals(key)) {
                            if (">=1".equals(param)) {
                                contextStatus[0] = "have_people";
                            } else if ("0".equals(param)) {
                                contextStatus[0] = "no_people";
                            }
                        } else if ("gender".equals(key)) {
                            if (!TextUtils.isEmpty(param)) {
                                contextStatus[0] = param;
                            }
                        } else if ("age_range".equals(key)) {
                            if (!TextUtils.isEmpty(param)) {
                                contextStatus[0] = param;
                            }
                        } else if ("vip".equals(key)) {
                            // Boolean.valueOf is true only for the text true, in any case, so a
                            // vip value of 1 builds a VipTrigger but leaves this label unset.
                            if (Boolean.valueOf(param)) {
                                contextStatus[0] = "vip";
                            }
                        } else if ("usertoken_list".equals(key)) {
                            if (!TextUtils.isEmpty(param)) {
                                contextStatus[0] = "designation_vip";
                            }
                        }else if ("im_cmd".equals(triggerSets.name)) {
                            if ("cmd".equals(key)) {
                                contextStatus[0] = "im :"+ param;
                            }
                        }else if ("no_click".equals(triggerSets.name)) {
                            // Any entry under a no_click name sets the label, whatever its key.
                            contextStatus[0] = "no_click";
                        }else if ("click".equals(triggerSets.name)) {
                            contextStatus[0] = "have_click";
                        }else if ("label_key".equals(key)) {
                            contextStatus[0] = "label:" + param;
                        } else if ("is_over".equals(key)) {
                            contextStatus[0] = param;
                        }else if ("wait".equals(triggerSets.name)) {
                            contextStatus[0] = "delay_play";
                        }else if ("nfc".equals(triggerSets.name)) {
                            contextStatus[0] = "nfc:" +param;
                        }
                    }
                }
            }else {
                if (triggerSets.list != null && !triggerSets.list.isEmpty()){
                    // The array length equals the number of direct children, so index i lines up
                    // with child i.
                    contextStatus = new String[triggerSets.list.size()];
                    for (int i=0;i<triggerSets.list.size();i++){
                        app.interactive.InteractiveTask.MTrigger mTrigger = triggerSets.list.get(i);
                        if (mTrigger.params != null && !mTrigger.params.isEmpty()){
                            for (Map.Entry entry : (Set<Map.Entry>) mTrigger.params.entrySet()) {
                                String key = (String) entry.getKey();
                                String param = (String) entry.getValue();
                                if ("face_num".equals(key)) {
                                    if (">=1".equals(param)) {
                                        contextStatus[i] = "have_people";
                                    } else if ("0".equals(param)) {
                                        contextStatus[i] = "no_people";
                                    }
                                } else if ("gender".equals(key)) {
                                    if (!TextUtils.isEmpty(param)) {
                                        contextStatus[i] = param;
                                    }
                                } else if ("age_range".equals(key)) {
                                    if (!TextUtils.isEmpty(param)) {
                                        contextStatus[i] = param;
                                    }
                                } else if ("vip".equals(key)) {
                                    if (Boolean.valueOf(param)) {
                                        contextStatus[i] = "vip";
                                    }
                                } else if ("usertoken_list".equals(key)) {
                                    if (!TextUtils.isEmpty(param)) {
                                        contextStatus[i] = "designation_vip";
                                    }
                                }else if ("im_cmd".equals(mTrigger.name)) {
                                    if ("cmd".equals(key)) {
                                        contextStatus[i] = "im :"+ param;
                                    }
                                }else if ("no_click".equals(mTrigger.name)) {
                                    contextStatus[i] = "no_click";
                                }else if ("click".equals(mTrigger.name)) {
                                    contextStatus[i] = "have_click";
                                }else if ("label_key".equals(key)) {
                                    contextStatus[i] = "label:" + param;
                                } else if ("is_over".equals(key)) {
                                    contextStatus[i] = param;
                                }else if ("wait".equals(mTrigger.name)) {
                                    contextStatus[i] = "delay_play";
                                }else if ("nfc".equals(mTrigger.name)) {
                                    contextStatus[i] = "nfc:" +param;
                                }
                            }
                        }
                    }
                }
            }
        }else {
            // With a null or empty list contextStatus stays null. Later checks overwrite earlier
            // ones in this order: age, gender, person flag, vip, token, im, click, label. For
            // example, gender "female" with isVip true ends as "vip", and any label trigger ends
            // as "click_area".
            if (triggerDatas != null && !triggerDatas.isEmpty()){
                contextStatus = new String[1];
                app.interactive.InteractiveTask.TriggerData tData = (app.interactive.InteractiveTask.TriggerData) triggerDatas.get(0);
                app.interactive.InteractiveTask.FaceTrigger faceTrigger = tData.faceTrigger;
                app.interactive.InteractiveTask.ImTrigger imTrigger = tData.imTrigger;
                app.interactive.InteractiveTask.ClickTrigger clickTrigger = tData.clickTrigger;
                app.interactive.InteractiveTask.LabelTrigger labelTrigger = tData.labelTrigger;
                if (faceTrigger != null) {
                    String personFlag = faceTrigger.personFlg;
                    if (!TextUtils.isEmpty(faceTrigger.ageRange)) {
                        contextStatus[0] = faceTrigger.ageRange;
                    }
                    if (!TextUtils.isEmpty(faceTrigger.gender)) {
                        contextStatus[0] = faceTrigger.gender;
                    }
                    if (!TextUtils.isEmpty(personFlag)) {
                        if (personFlag.contains("0")) {
                            contextStatus[0] = "no_people";
                        } else if (personFlag.contains(">=1")) {
                            contextStatus[0] = "have_people";
                        }
                    }
                    if (faceTrigger.isVip) {
                        contextStatus[0] = "vip";
                    }

                    if (!TextUtils.isEmpty(faceTrigger.userTokenArray)) {
                        contextStatus[0] = "designation_vip";
                    }
                }
                if(imTrigger != null){
                    contextStatus[0] = "im :"+imTrigger.cmd;
                }
                if(clickTrigger != null){
                    // Any state other than "click" is labelled "no_click", even states that
                    // buildTriggerSet turns into no trigger.
                    if (clickTrigger.state.equals("click")){
                        contextStatus[0] = "have_click";
                    }else {
                        contextStatus[0] = "no_click";
                    }
                }
                if (labelTrigger != null){
                    contextStatus[0] = "click_area";
                }
            }
        }
    }

    /**
     * Returns the field itself, so it may be null and writes into it change this task's labels.
     */
    public String[] getContextStatus(){
        return contextStatus;
    }
}
