/*
 * Holds a play mode code, a cycle duration and a list of task data as one value, equal to another
 * only when all three match.
 */
package torralix.content;

import java.util.List;
import java.util.Objects;

import torralix.TorralixPlayList;

public class NormalTasks {
    public final int type;
    public final long cycleDuration;
    public final List<TorralixPlayList.TaskData> items;

    public NormalTasks(int type, long cycleDuration, List items) {
        this.type = type;
        this.cycleDuration = cycleDuration;
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalTasks that = (NormalTasks) o;
        if (this.type != that.type) return false;
        if (this.cycleDuration != that.cycleDuration) return false;
        return Objects.equals(this.items, that.items);
    }

    @Override
    public int hashCode() {
        int result = type;
        // Folds the long into an int by XORing its high and low halves: 0x100000005 gives 1 ^ 5 =
        // 4.
        result = 31 * result + (int) (cycleDuration ^ (cycleDuration >>> 32));
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows the mode through TorralixPlayList.playModeName rather than the raw code.
        return "NormalTasks{" +
                "playMode=" + TorralixPlayList.playModeName(type) +
                ", totalMs=" + cycleDuration +
                ", tasks=" + items +
                '}';
    }
}
