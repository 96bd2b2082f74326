package ashy.earl.torralix_page.core;

import static org.junit.Assert.assertEquals;
import static support.TestSupport.initApp;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import app.rensavel.ChannelManager;
import torralix.TorralixPlayList;

/** One page over two tiles, as the leader's page server drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupPlayerTest {

    @Test
    public void aTileDoneWithPostPrepareWaitsForTheOtherTileToSwitch() {
        initApp(false);
        ChannelManager.ClientInfo2 one = new ChannelManager.ClientInfo2(null, 1, true);
        ChannelManager.ClientInfo2 two = new ChannelManager.ClientInfo2(null, 2, true);
        PageServer.PageRecord recordOne = ReflectionHelpers.callConstructor(PageServer.PageRecord.class,
                ClassParameter.from(ChannelManager.ClientInfo2.class, one));
        PageServer.PageRecord recordTwo = ReflectionHelpers.callConstructor(PageServer.PageRecord.class,
                ClassParameter.from(ChannelManager.ClientInfo2.class, two));
        PageServer host = new PageServer(TorralixPageManager.getInstance()) {
            @Override
            PageRecord getPageRecord(long screenId) {
                return screenId == 1 ? recordOne : recordTwo;
            }

            @Override
            void dispatchMessage(ChannelManager.ClientInfo2 session, int id, Object args) {
            }
        };
        List<String> events = new ArrayList<>();
        GroupPlayer player = new GroupPlayer(new GroupPlayer.GroupConfig(1, 2000, new long[]{1, 2},
                new TorralixPlayList.SectionInfo[]{new TorralixPlayList.SectionInfo(5, "image", 2000),
                        new TorralixPlayList.SectionInfo(6, "image", 2000)}), host, new GroupPlayer.GroupPlayerListener() {
            @Override public void onSwitched(GroupPlayer p) { events.add("switched"); }
            @Override public void onPrepared(GroupPlayer p) { events.add("prepared"); }
            @Override public void onStopped(GroupPlayer p) { events.add("stopped"); }
            @Override public void onPlayEnd(GroupPlayer p) { events.add("play-end"); }
            @Override public void onError(GroupPlayer p, String msg) { events.add("error " + msg); }
        });
        player.prepare("normal", "test", null);
        player.onPlayStateChanged(one, new MessageCodec.MsgPlayState("normal", 0, "preparing", null));
        player.onPlayStateChanged(two, new MessageCodec.MsgPlayState("normal", 0, "preparing", null));
        // Tile one needs a post-prepare, tile two doesn't.
        player.onPlayStateChanged(one, new MessageCodec.MsgPlayState("normal", 0, "prepared", "need-post-prepare"));
        player.onPlayStateChanged(two, new MessageCodec.MsgPlayState("normal", 0, "prepared", null));
        player.switchPage("test", null);

        // Tile one switches and finishes its post-prepare while tile two is still switching.
        player.onPlayStateChanged(one, new MessageCodec.MsgPlayState("normal", 0, "switched", null));
        player.onPlayStateChanged(one, new MessageCodec.MsgPlayState("normal", 0, "post-prepared", null));
        assertEquals("switching", GroupPlayer.stateName(player.getState()));

        player.onPlayStateChanged(two, new MessageCodec.MsgPlayState("normal", 0, "switched", null));
        assertEquals("switched", GroupPlayer.stateName(player.getState()));
        assertEquals("[prepared, switched]", events.toString());
    }
}
