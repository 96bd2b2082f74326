/*
 * Relays queue-calling numbers to web pages shown in played sections and keeps them across
 * restarts in HistoryStore. When a player item whose data is a Section is prepared, it is added to
 * the static players list, the stored numbers are reloaded, and the current calling and
 * notification scripts are run on every tracked page. updateCallNum and buildNotifyJson take new
 * data, persist it and return a script, which the caller passes to runJsOnWeb. All call state is
 * static, so every listener instance shares the same numbers and page list.
 */
package app.speech;

import app.cover2.Section;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import app.core.Logger2;
import app.pair.KeyValue;

import app.dorsazo.client.HistoryStore;
import tags.LogTags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeekCallNumTemplatePlayListener extends ItemPlayer.ListenerAdapter {


    /**
     * A value of -1 means no number is set; such fields count as empty when deciding whether to
     * push state to a newly prepared page.
     */
    private static int no1Ready = -1;
    //当前可取号的号码
    private static ArrayList no2Wait = new ArrayList<>();
    /**
     * Scratch list that buildCallNumScript fills and clears within a single call.
     */
    private static ArrayList no2WaitBuffer = new ArrayList<>();

    private static int no2Ready = -1;

    /**
     * ScheduleInfo entries of prepared Section items; entries are added on PREPARED and removed on
     * RELEASED.
     */
    private static List players = new ArrayList();
    /**
     * Becomes true at the first updateData call made 30 or more seconds after boot, and stays true
     * after that.
     */
    private static boolean startupDone = false;

    /**
     * Last script built by buildNotifyScript; the same text is persisted under
     * "china_mobile_call_num".
     */
    private static  String notifyScript;

    private CallTextCallback callback;

    /**
     * Receives the value that the page's window.getCallText() hands back through the web callback.
     */
    interface CallTextCallback{
        void onCallText(String text);
    }

    public void setCallback(CallTextCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemState(ScheduleInfo info, int state, Object arg) {
        // Only PREPARED, STARTED and RELEASED are handled, and every other state is ignored.
        switch (state) {
            case PlayItem.PREPARED:
                onItemPrepared(info);
                break;
            case PlayItem.STARTED:
                onItemStart(info);
                break;
            case PlayItem.RELEASED:
                onItemRelease(info);
                break;
        }
    }

    /**
     * Removes the released item by reference identity, not equals.
     */
    private void onItemRelease(ScheduleInfo info) {
        Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumTemplatePlayListener] [onItemRelease] ");
        if(players == null){
            return;
        }
        // Walks backwards so a removal does not shift the next index still to be checked.
        for(int i=players.size()-1;i>=0;i--) {
            if(info == players.get(i)) {
                players.remove(i);
            }
        }
    }

    private void onItemStart(ScheduleInfo info) {
        Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumTemplatePlayListener] [onItemStart] ");
    }
    /**
     * Lets the anonymous ValueCallback read the callback field at the moment the result arrives,
     * not when the request was sent.
     */
    static CallTextCallback getCallback(SpeekCallNumTemplatePlayListener pl) {
        return pl.callback;
    }


    private void onItemPrepared(final ScheduleInfo info) {
        Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumTemplatePlayListener] [onItemPrepared] ");

        if (!(info.item.getData() instanceof Section)) {
            return;
        }

        // Added before any script runs, so the page being prepared also receives the scripts run
        // below.
        players.add(info);
        if(callback != null){
            ((SectionItem) info.item).runJsOnWebWithCallback("window.getCallText()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    getCallback(SpeekCallNumTemplatePlayListener.this).onCallText(value);
                }
            });
        }
        updateData();

        Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumTemplatePlayListener] [onItemPrepared] no1_ready:" + no1Ready + "   no2_wait:" + no2WaitBuffer.toString() + "   no2_ready:" + no2Ready);

        // A new page gets the call script only when at least one value is set.
        if (no1Ready != -1 || no2Wait.size() > 0 || no2Ready != -1) {
            runJsOnWeb(players, buildCallNumScript(no1Ready, no2Wait, no2Ready));
        }
        // Replays the last notify script, so a page prepared later shows the same notification
        // list.
        String notifyCallNum = HistoryStore.getInstance().get("china_mobile_call_num");
        if(!TextUtils.isEmpty(notifyCallNum)){
            runJsOnWeb(players,notifyCallNum);
        }
    }


    private void clearCallNumData(){
        Log.d("lk_player","[BootReceiver] clearSpeekCallnumberData");
        HistoryStore.getInstance().remove("no1_ready");
        HistoryStore.getInstance().remove("no2_wait");
        HistoryStore.getInstance().remove("no2_ready");
    }

    /**
     * Loads the stored call state into the static fields. Within 30 s of boot it wipes the stored
     * keys and returns without loading, so the fields keep their old values.
     */
    private void updateData() {
        int time;
        //开机30秒内清除缓存的叫号数据
        if(!startupDone){
            time  =(int) (SystemClock.elapsedRealtime()/1000);
            Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumTemplatePlayListener] [updateData] time:" + time);
            if(time < 30){
                clearCallNumData();
                startupDone = false;
                return;
            }else{
                startupDone = true;
            }

        }

        String no1 = HistoryStore.getInstance().get("no1_ready");
        String no2Waits = HistoryStore.getInstance().get("no2_wait");
        String no2 = HistoryStore.getInstance().get("no2_ready");

        // The list is stored as ArrayList.toString(), for example "[3, 5]", which parses as a JSON
        // array of ints.
        if (!TextUtils.isEmpty(no2Waits) && no2Waits.startsWith("[")) {
            try {
                JSONArray no2WaitArray = new JSONArray(no2Waits);
                if (no2WaitArray.length() > 0) {
                    for (int i = 0; i < no2WaitArray.length(); i++) {
                        Integer num = no2WaitArray.getInt(i);
                        // Merges without clearing, so numbers already in memory but not stored are
                        // kept, and duplicates are skipped.
                        if (!no2Wait.contains(num)) {
                            no2Wait.add(num);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A missing or non-array value empties the in-memory wait list.
            no2Wait.clear();
        }
        if(!TextUtils.isEmpty(no1)) {
            no1Ready = Integer.parseInt(no1);
        } else {
            no1Ready = -1;
        }
        if(!TextUtils.isEmpty(no2)) {
            no2Ready = Integer.parseInt(no2);
        } else {
            no2Ready = -1;
        }

    }

    /**
     * Produces a JS call whose single argument is a string of escaped JSON. Example: no1=3,
     * wait=[4, 5], no2=2 gives window.callNum("{\"no1_ready\":3,\"no2_wait\":[4,
     * 5],\"no2_ready\":2}").
     */
    private String buildCallNumScript(int no1, ArrayList no2Wait, int no2) {
        for (Integer i : (ArrayList<Integer>) no2Wait) {
                no2WaitBuffer.add(i);
        }
        // The Java literal "\\\"" gives the characters \" so the quotes survive inside the
        // double-quoted JS string.
        String notificationJson = "{" +
                "\\\"no1_ready\\\":" + no1 + "," +
                "\\\"no2_wait\\\":" + no2WaitBuffer.toString() + "," +
                "\\\"no2_ready\\\":" + no2 +
                "}";
        String jsStr = "window.callNum(\"" + notificationJson + "\")";
        Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumTemplatePlayListener] [jsStr] :" + jsStr);
        // Cleared after use so that numbers from one call don't pile up in the next.
        no2WaitBuffer.clear();
        return jsStr;
    }
    private String buildNotifyScript(JSONArray jsonArray) {
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        // JSONObject.quote turns the JSON text into a quoted string literal; U+2028 and U+2029 are
        // escaped because older JavaScript treats them as line breaks inside string literals.
        String noShowList = JSONObject.quote(jsonArray.toString())
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        Logger2.debug(LogTags.TAG,"constructJsParams:" + noShowList);
        notifyScript = "window.notifyData(" + noShowList + ")";
        HistoryStore.getInstance().put("china_mobile_call_num",notifyScript);
        return notifyScript;
    }

    /**
     * Each argument is optional; empty or non-numeric text leaves that part of the state
     * unchanged. The script returned is built from the full merged state.
     */
    public String updateCallNum(String no1, String no2Wait, String no2Ready) {

        Logger2.debugFormat(LogTags.TAG,"%s","[SpeekCallNumTemplatePlayListener] [constructJsParams] :" + no2Wait);

        if (!TextUtils.isEmpty(no1)) {
            try {
                int num = Integer.parseInt(no1);
                no1Ready = num;
                HistoryStore.getInstance().put("no1_ready",no1);
            } catch (NumberFormatException e) {
            }
        }

        // A waiting number joins the list once; the whole list is then persisted in its toString
        // form.
        if (!TextUtils.isEmpty(no2Wait) && SpeekCallNumTemplatePlayListener.no2Wait != null) {
            try {
                Integer num = Integer.parseInt(no2Wait);
                if (!SpeekCallNumTemplatePlayListener.no2Wait.contains(num)) {
                    SpeekCallNumTemplatePlayListener.no2Wait.add(num);
                }
                HistoryStore.getInstance().put("no2_wait",SpeekCallNumTemplatePlayListener.no2Wait.toString());
            } catch (NumberFormatException e) {
            }
        }

        if (!TextUtils.isEmpty(no2Ready)) {
            try {
                int num = Integer.parseInt(no2Ready);
                SpeekCallNumTemplatePlayListener.no2Ready = num;
                // The cast picks remove(Object), so the called number leaves the wait list;
                // remove(int) would drop the element at that index instead.
                SpeekCallNumTemplatePlayListener.no2Wait.remove((Integer)num);
                HistoryStore.getInstance().put("no2_ready",no2Ready);
                HistoryStore.getInstance().put("no2_wait",SpeekCallNumTemplatePlayListener.no2Wait.toString());
            } catch (NumberFormatException e) {
            }
        }

        return buildCallNumScript(no1Ready, SpeekCallNumTemplatePlayListener.no2Wait, SpeekCallNumTemplatePlayListener.no2Ready);
    }

    /**
     * Builds a JSON array in reverse list order, mapping each KeyValue name to call_num and value
     * to device_num. Example: [(A1, 01), (A2, 02)] gives [{"call_num":"A2","device_num":"02"},
     * {"call_num":"A1","device_num":"01"}].
     */
    public String buildNotifyJson(ArrayList noShowList) {
        if(noShowList != null || noShowList.size() > 0) {
            JSONArray noShowResult = new JSONArray();
            JSONObject singleNum;
            KeyValue keyValue;
            for (int j = noShowList.size() - 1; j >= 0; j--) {
                singleNum = new JSONObject();
                keyValue = (KeyValue) noShowList.get(j);
                try {
                    singleNum.put("call_num", keyValue.getName());
                    singleNum.put("device_num", keyValue.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                noShowResult.put(singleNum);
            }
            return buildNotifyScript(noShowResult);
        }else{
            return "";
        }
    }

    /**
     * 要注意结束时players的更新
     */
    public List getPlayers(){
        // Returns the shared live list, not a copy, so changes made by the caller affect which
        // pages get scripts.
        return players;
    }

    /**
     * Runs the same script on each listed item's web page.
     */
    public void runJsOnWeb(List players,String script){
        Logger2.debugFormat(LogTags.TAG,"%s%s","[SpeekCallNumTemplatePlayListener] [runJsOnWeb] list",players);
        if(players != null && players.size() >0){
            Section sec = null;
            for(ScheduleInfo info:(List<ScheduleInfo>)players){
                sec = ((Section)info.item.getData());
                ((SectionItem) info.item).runJsOnWeb(script);
            }
        }
    }
}
