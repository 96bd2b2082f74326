/*
 * Bridges a TorralixChannel and the web pages shown by section items. Messages that arrive on the
 * channel are passed to every tracked SectionItem as a JavaScript call. When a page dispatches
 * "onSendTorralixMsg", its arguments are parsed and sent back out through the channel. The set of
 * tracked sections follows item state changes reported by the players given to setItemPlayers.
 */
package app.channel;

import app.core.Logger2;

import app.webview.WebViewHost;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayItem;
import ashy.earl.player.ScheduleInfo;
import ashy.earl.player_normal.items.SectionItem;

import torralix.TorralixChannel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class SectionTorralixChannel {
    private static SectionTorralixChannel instance;
    private TorralixChannel sender;
    private ItemPlayer[] players;
    /**
     * Holds the sections that currently receive channel messages; playerListener adds and removes
     * them.
     */
    private LinkedList playerList;

    private SectionTorralixChannel() {
        sender = TorralixChannel.getInstance();
        playerList = new LinkedList();

        sender.addMsgHandler((timestamp, text, extra) -> {
            notifyWindowTorralix(timestamp, text, extra);
        });
    }

    public static SectionTorralixChannel getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new SectionTorralixChannel();
        return instance;
    }

    private void notifyWindowTorralix(long timestamp, String text, long extra) {
        // For timestamp 42 and text hi this gives window.torralixMsg("42", "hi"); JSONObject.quote
        // escapes the text, and extra is not used.
        String rawText = "window.torralixMsg(\"" + timestamp + "\", " + JSONObject.quote(text) + ")";
        // The loop body is empty: the update clause casts each entry and runs the script on it.
        for (Iterator itr = playerList.iterator(); itr.hasNext(); ((SectionItem)itr.next()).runJsOnWeb(rawText));
    }

    public void setItemPlayers(ItemPlayer... players) {
        Logger2.debug("SectionTorralixChannel", " set ItemPlayer");
        if (players == null) {
            return;
        }
        this.players = players;
        for (ItemPlayer player : players) {
            player.addListener(playerListener);
        }
    }

    private ItemPlayer.Listener playerListener = new ItemPlayer.Listener() {
        @Override
        public void onItemState(ScheduleInfo info, int oldState, Object args) {

            PlayItem item = info.item;
            if (!(item instanceof SectionItem)) {
                return;
            }
            SectionItem section = (SectionItem) item;

            // When the old state is 2, the section is tracked and given the web listener; when it
            // is 8, both steps are undone.
            if (oldState == 2) {
                section.addListener(messageListener);
                playerList.add(section);
                return;
            }
            if (oldState == 8) {
                playerList.remove(section);
                section.removeListener(messageListener);
            }
        }

        @Override
        public void onItemExtra(ScheduleInfo info, int type, Object extra) {
        }
    };

    private SectionItem.WebEventListener messageListener = new SectionItem.WebEventListener() {

        @Override
        public void onWebDispatch(WebViewHost webview, String type, Object... args) {
            if (!"onSendTorralixMsg".equals(type)) {
                return;
            }
            // args 可能为null
            if (args == null || args.length != 3) {
                return;
            }

            // For args "1", "hi" and "3, 4", this sends content hi with mode 1 and exts [3, 4]. A
            // non-numeric part or a non-String argument is caught here, and the message is
            // dropped.
            try {
                final int mode = Integer.parseInt((String) args[0]);
                final String content = (String)args[1];
                final String[] strExts = ((String)args[2]).split(",");
                long[] exts = new long[strExts.length];
                for (int i = 0, len = exts.length; i < len; i++) {
                    exts[i] = Long.parseLong(strExts[i].trim());
                }
                sender.sendMsg(content, mode, exts);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWebResponse(WebViewHost webview, String type, String url, Map headers, String content) {
        }
    };
}
