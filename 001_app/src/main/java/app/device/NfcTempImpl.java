/*
 * Forwards string keys from device events to a web page held by the item player, as newNfcKey(key,
 * index) script calls. register subscribes this object to the player for item state and to the
 * VsClient listener hub for events. Keys that arrive while no page item is held are queued and
 * flushed when a page item reaches PREPARED.
 */
package app.device;

import android.text.TextUtils;
import android.util.Log;

import app.core.Logger2;
import app.recommend.task.VsClient;
import app.recommend4.DeviceBase;

import ashy.earl.torralix_page.core.TorralixPageScheduler;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class NfcTempImpl extends ItemPlayer.ListenerAdapter implements DeviceBase.EventListener {

    /**
     * Keys received while nfcItem was null, in arrival order; emptied once they are sent.
     */
    private List pendingKeys = new ArrayList();
    private int keyIndex;

    private SectionItem nfcItem;

    /**
     * Most recently accepted key; an immediate repeat of it is dropped, so A, A, B, A forwards A,
     * B, A.
     */
    private String lastKey;

    /**
     * Numbering restarts even if the item is then rejected, and a rejected item leaves nfcItem
     * unchanged.
     */
    private void onAttached(ScheduleInfo scheduleInfo) {
        keyIndex = 0;
        if (!(scheduleInfo.schedule instanceof TorralixPageScheduler)) {
            return;
        }

        if (!(scheduleInfo.item instanceof SectionItem)) {
            return;
        }

        nfcItem = (SectionItem) scheduleInfo.item;

        // Flushes the queue with consecutive indexes, e.g. two queued keys go out as 0 and 1,
        // leaving keyIndex at 2; quote escapes the key into a script string literal.
        for (String nfcKey : (List<String>) pendingKeys) {
            nfcItem.runJsOnWeb("newNfcKey(" + JSONObject.quote(nfcKey) + ", " + keyIndex + ")");
            keyIndex++;
        }

        pendingKeys.clear();
    }

    private void onDetached(ScheduleInfo scheduleInfo) {
        if (nfcItem == scheduleInfo.item) {
            nfcItem = null;
        }
    }

    @Override
    public void onEvent(String name, Object value) {
        Log.d("NfcTempImpl", "onTrigger() called with: name = [" + name + "], value = [" + value + "]");


        if (!(value instanceof String)) {
            return;
        }

        // Strips double quotes, so a quoted and an unquoted form of the same key compare equal
        // below.
        value = ((String) value).replace("\"", "");

        // 避免连续刷卡重复上报同一个key
        if (TextUtils.equals(lastKey, (String) value)) {
            return;
        }

        // 特殊卡号：重置状态
        if ("654321".equals(value)) {
            keyIndex = 0;
            lastKey = null;
            pendingKeys.clear();
            return;
        }

        // Queues the key first; with a page attached it is sent at once and the queue cleared,
        // otherwise it waits for onAttached.
        pendingKeys.add(value);
        lastKey = (String) value;
        if (nfcItem != null) {
            Logger2.debug("player", "NfcTempImpl~ trigger web nfc key: " + value);
            nfcItem.runJsOnWeb("newNfcKey(" + JSONObject.quote((String) value) + ", " + keyIndex + ")");
            keyIndex++;
            pendingKeys.clear();
        }
    }

    @Override
    public void onItemState(ScheduleInfo scheduleInfo, int state, Object extra) {
        // Only RELEASED (detach) and PREPARED (attach) are handled; other states are ignored.
        switch (state) {
            case PlayItem.RELEASED:
                onDetached(scheduleInfo);
                break;
            case PlayItem.PREPARED:
                onAttached(scheduleInfo);
                break;
        }
    }

    public void register(final ItemPlayer itemPlayer) {
        itemPlayer.addListener(this);

        VsClient.ListenerHub.getInstance().addListener(this);
    }

    public void unregister(final ItemPlayer itemPlayer) {

        itemPlayer.removeListener(this);

        VsClient.ListenerHub.getInstance().removeListener(NfcTempImpl.this);
    }
}
