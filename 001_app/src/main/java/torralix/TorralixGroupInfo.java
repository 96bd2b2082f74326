/*
 * Holds the five group fields of a TorralixPlayList; GroupInfoTask builds one per plan and
 * compares it with the previous one to drop unchanged updates.
 */
package torralix;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Group fields taken from a TorralixPlayList. The arrays and lists are kept as passed, not copied.
 */
public class TorralixGroupInfo {


    public final int clientMode;
    public final long[] linkedScreens;
    public final int groupScreenCount;
    public final long groupId;
    public final List<TorralixPlayList.ScreenLayout> screenLayouts;

    public TorralixGroupInfo(int clientMode, long[] linkedScreens, int groupScreenCount, long groupId, List screenLayouts) {
        this.clientMode = clientMode;
        this.linkedScreens = linkedScreens;
        this.groupScreenCount = groupScreenCount;
        this.groupId = groupId;
        this.screenLayouts = screenLayouts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TorralixGroupInfo that = (TorralixGroupInfo) o;
        // linkedScreens goes through Arrays.equals because array equals is identity; screenLayouts
        // goes through Objects.equals, so two null lists are equal and the elements are compared
        // with ScreenLayout.equals.
        return clientMode == that.clientMode && groupScreenCount == that.groupScreenCount && groupId == that.groupId
                && Arrays.equals(linkedScreens, that.linkedScreens) && Objects.equals(screenLayouts, that.screenLayouts);
    }

    @Override
    public int hashCode() {
        // The array's content hash is passed into Objects.hash so arrays equal by content hash
        // alike, keeping this consistent with equals.
        return Objects.hash(clientMode, Arrays.hashCode(linkedScreens), groupScreenCount, groupId, screenLayouts);
    }

    @Override
    public String toString() {
        return "TorralixGroupInfo{" +
                "clientMode=" + TorralixPlayList.clientModeName(clientMode) +
                ", linkedScreens=" + Arrays.toString(linkedScreens) +
                ", groupScreenCount=" + groupScreenCount +
                ", groupId=" + groupId +
                ", screenLayouts=" + screenLayouts +
                '}';
    }
}
