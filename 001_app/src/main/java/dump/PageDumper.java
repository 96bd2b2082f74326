package dump;

import app.rensavel.ChannelManager;

import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import java.util.List;

import layoutformat.ScreenLayoutFormatter;
import torralix.TorralixGroupInfo;
import torralix.TorralixPlayList;

/**
 * The page part of the "page" shell dump for one screen: its sync group's screen layout, whose
 * screen keys the page dump of each player then refers to.
 */
public final class PageDumper {
    private PageDumper() {
    }

    /**
     * Appends the group and layout of the screen (0 for the main screen) and returns its screens
     * with their keys, or null when the screen is in no group or has no layout.
     */
    public static List<TorralixPlayList.ScreenLink> dumpPages(StringBuilder builder, long screenId) {
        ChannelManager channel = ScreenSubsystemRegistry.isMainScreen(screenId) ? ChannelManager.getInstance()
                : (ChannelManager) ScreenSubsystemRegistry.getInstance().getSubSystem(screenId,
                ScreenSubsystemRegistry.SubSystem.channel);
        TorralixGroupInfo groupInfo = channel == null ? null : channel.getGroupInfo();
        if (groupInfo == null) {
            builder.append("No group\n");
            return null;
        }
        builder.append("Group ").append(groupInfo.groupId)
                .append(", mode:").append(TorralixPlayList.clientModeName(groupInfo.clientMode))
                .append(", screens:").append(groupInfo.groupScreenCount)
                .append("\nLayout:");
        List<TorralixPlayList.ScreenLink> links = ScreenLayoutFormatter.appendLayouts(groupInfo.screenLayouts, builder);
        builder.append('\n');
        return links;
    }
}
