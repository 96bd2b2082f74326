/*
 * Player listener that pushes call-number data into web sections whose interactEvent is 2 by
 * running JavaScript in them. Prepared items are registered in a static list and released ones are
 * removed; dispatchPush and sendPushToPlayers walk that list. A push either sends table counts
 * through window.PushData or, when the params carry isQueue, works with static ready and wait
 * table-id lists and sends them through window.callNum. Each newly called table is dropped from
 * the ready list by a delayed handler message after the section's duration, and the lists are then
 * sent again.
 */
package app.callnumber;

import android.os.Handler;
import android.os.Message;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import app.constant.GlobalConstant;
import app.core.Logger2;
import app.cover2.Section;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallNumberTemplateListener extends ItemPlayer.ListenerAdapter{

    /**
     * Static, so it is shared by every instance of the listener; holds the ScheduleInfo of each
     * prepared Section item.
     */
    private static  List callTableList = new ArrayList();
    /**
     * Seconds a called table stays in the ready list; set from the most recently prepared
     * section's duration.
     */
    public static int playDuration = 0;
    private static ArrayBlockingQueue pendingQueue =  new ArrayBlockingQueue(500, true);
    private static boolean isQueueMode = false;

    /**
     * Ready (called) table ids in call order, without duplicates.
     */
    private static ArrayList callTableIds = new ArrayList();
    /**
     * Waiting table ids; a table leaves this list when it is called.
     */
    private static ArrayList waitTableIds = new ArrayList();

    private JSONObject pushParams = new JSONObject();

    public String buildPushDataJs(JSONObject pushParams) {
        if(pushParams == null){
            return null;
        }
        int bigTable = pushParams.optInt("bigTable",0);
        int smallTable = pushParams.optInt("smallTable",0);
        int inTable = pushParams.optInt("inTable",0);
        // Negative counts are clamped to 0; e.g. bigTable -1, smallTable 2, inTable 0 give a JSON
        // string {"bigTable":0,"smallTable":2,"inTable":0} passed as the function's string
        // argument.
        return "window.PushData(\"{\\\"bigTable\\\":"+(bigTable<0? 0 : bigTable)+",\\\"smallTable\\\":"+(smallTable<0 ? 0 : smallTable) +",\\\"inTable\\\":"+(inTable<0? 0 : inTable)+"}\")";
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumberTemplatePlayListener] [Handler] [handleMessage]:"+msg.toString());
                Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumberTemplatePlayListener] ---------------------------------end");
                // Boxed so remove(Object) drops the value rather than treating it as an index.
                Integer tableId = msg.arg1;
                if(callTableIds.contains(tableId)){
                    callTableIds.remove(tableId);
                }
                Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumberTemplatePlayListener] -----callTableList:"+callTableIds.toString());
                // Resends the shortened ready list with the current wait list to every registered
                // section.
                sendJsToPlayers(callTableList,buildCacheJs(callTableIds));
            }

        }
    };

    private String buildCacheJs(ArrayList callTables) {
        if(waitTableIds!=null){
            // E.g. ready [3, 5] and wait [7] give a string argument holding {"no2_ready":[3,
            // 5],"no2_wait":[7]}, built from ArrayList.toString.
            String js = "window.callNum(\""+"{\\\"no2_ready\\\":" + callTables.toString()+",\\\"no2_wait\\\":" + waitTableIds.toString()+"}\")";
            Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumberTemplatePlayListener] [updateJsValueForCache] js:"+js);
            return js;
        }
        return null;
    }

    public String constructJsParams(JSONObject data) {
        if (data == null) {
            return null;
        }
        JSONArray waitTable = data.optJSONArray("waitTable");
        if(waitTable!=null && waitTable.length()>0){
            for (int i = 0; i < waitTable.length(); i++) {
                // Adds each waiting id once; ids already listed keep their position.
                if(!waitTableIds.contains(waitTable.optInt(i))){
                    waitTableIds.add(waitTable.optInt(i));
                }
            }
            Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumberTemplatePlayListener] [constructJsParamsForCache] waitTableList:"+waitTableIds.toString());
        }
        int callTableId = data.optInt("callTable", -1);
        // Only positive ids join the ready list; an absent callTable reads as -1.
        if(callTableId>0 && !callTableIds.contains(callTableId)){
            callTableIds.add(callTableId);
        }

        // A called table leaves the wait list and is scheduled to leave the ready list after
        // playDuration seconds; e.g. playDuration 10 posts the message 10000 ms later.
        if(callTableId!=-1 && callTableId!=0){
            Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumberTemplatePlayListener] -----callTableList:"+callTableIds.toString());
            Logger2.debugFormat(GlobalConstant.TAG, "%s","[CallNumberTemplatePlayListener] ---------------------------------start");
            if(waitTableIds.contains(callTableId)){
                // Integer.valueOf forces removal by value instead of by index.
                waitTableIds.remove(Integer.valueOf(callTableId));
            }

            Message message = new Message();
            message.arg1 = callTableId;
            message.what = 0;
            handler.sendMessageDelayed(message,playDuration*1000);
        }
        // The returned script reflects both lists after this update.
        return buildCacheJs(callTableIds);
    }

    @Override
    public void onItemState(ScheduleInfo info, int state, Object extra) {
        switch (state) {
            case PlayItem.PREPARED:
                // On PREPARED the item is registered and sent the current pushParams; on RELEASED it
                // is unregistered.
                dispatchPush(info, pushParams);
                break;
            case PlayItem.RELEASED:
                if(callTableList == null) return;
                // Walks backwards so a removal does not skip the next entry; matches by reference
                // and removes every occurrence.
                for (int i=callTableList.size()-1; i>=0; i--) {
                    if(info== callTableList.get(i)){
                        callTableList.remove(i);
                    }
                }
                break;
        }
    }

    public List getCallTableListView() {
        return callTableList;
    }
    public void dispatchPush(ScheduleInfo info, JSONObject pushParams) {
        if(info == null){
            return;
        }
        // Items whose data is not a Section are neither registered nor pushed to.
        Object section = info.item.getData();
        if(!(section instanceof Section)) return;
        Section sc = (Section) section;
        // The last prepared section's duration sets all later ready-list timeouts.
        CallNumberTemplateListener.playDuration = (int)sc.duration;

        // The new item is added first, so it gets the push too. Every registered section is pushed
        // again, and in queue mode each match gets the current ready and wait lists.
        callTableList.add(info);
        Iterator ite = callTableList.iterator();
        while (ite.hasNext()) {
            ScheduleInfo scheduleInfo = (ScheduleInfo)ite.next();
            Section data = (Section)scheduleInfo.item.getData();
            if(data.interactEvent == 2) {
                SectionItem item = (SectionItem) scheduleInfo.item;
                if (pushParams != null && item != null) {
                    // Queue mode here only resends the current lists; this push does not change
                    // them.
                    if (pushParams.isNull("isQueue")) {
                        String js = buildPushDataJs(pushParams);
                        item.runJsOnWeb(js);
                    } else {//数据处理--queue 模板
                        isQueueMode = true;
                        String js = buildCacheJs(callTableIds);
                        item.runJsOnWeb(js);
                    }
                }
            }

        }
    }

    public void sendPushToPlayers(List callTableList,JSONObject pushParams) {
        if(callTableList!=null && callTableList.size()>0){
            Iterator ite = callTableList.iterator();
            while (ite.hasNext()) {
                ScheduleInfo scheduleInfo = (ScheduleInfo)ite.next();
                Section data = (Section)scheduleInfo.item.getData();
                if(data.interactEvent  == 2) {
                    SectionItem item = (SectionItem) scheduleInfo.item;
                    if (pushParams != null && item != null) {
                        if (pushParams.isNull("isQueue")) {
                            String js = buildPushDataJs(pushParams);
                            item.runJsOnWeb(js);
                        } else {//数据处理--queue 模板
                            isQueueMode = true;
                            // Unlike dispatchPush, queue mode here runs constructJsParams, which
                            // updates the ready and wait lists and schedules the ready-list
                            // removal.
                            String js = constructJsParams(pushParams);
                            item.runJsOnWeb(js);
                        }
                    }
                }

            }
        }
    }


    public void sendJsToPlayers(List callTableList,String js) {
        if(callTableList!=null && callTableList.size()>0){
            Iterator ite = callTableList.iterator();
            while (ite.hasNext()) {
                ScheduleInfo scheduleInfo = (ScheduleInfo)ite.next();
                Section data = (Section)scheduleInfo.item.getData();
                if(data.interactEvent  == 2) {
                    SectionItem item = (SectionItem) scheduleInfo.item;
                    // Checks this instance's pushParams, not the script; sections are skipped
                    // while it is null.
                    if (pushParams != null && item != null) {
                        item.runJsOnWeb(js);
                    }
                }

            }
        }
    }
    public void setPushParams(JSONObject pushParams) {
        // Used as the params for the next PREPARED item; null stops that push.
        this.pushParams = pushParams;
    }
}
