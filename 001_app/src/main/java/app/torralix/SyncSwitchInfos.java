package app.torralix;

import torralix.TorralixPlayList;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * The sync-switch groups of a screen's current torralix task (TorralixPlayList.syncSwitchInfos),
 * as SyncSwitchTask keeps them under "torralix_sync_switch_infos".
 */
public class SyncSwitchInfos {
    public final List<TorralixPlayList.SyncSwitchInfo> list;

    public SyncSwitchInfos(List<TorralixPlayList.SyncSwitchInfo> list) {
        this.list = list;
    }

    /** True when a screen id is listed in more than one group, or twice in one. */
    public boolean hasDuplicateScreenId() {
        HashSet<Long> seen = new HashSet<>();
        for (TorralixPlayList.SyncSwitchInfo info : list) {
            for (long id : info.syncScreenIds) {
                if (!seen.add(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(list, ((SyncSwitchInfos) o).list);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(list);
    }

    @Override
    public String toString() {
        return "SyncSwitchInfos{" + list + '}';
    }
}
