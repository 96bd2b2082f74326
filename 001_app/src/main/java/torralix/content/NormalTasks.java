package torralix.content;

import java.util.List;
import java.util.Objects;

import torralix.TorralixPlayList;

/**
 * Play plan holding the play mode, the total duration in milliseconds and the task list. Two plans
 * are equal only when all three match.
 */
public class NormalTasks {
    public final int playMode;
    public final long totalMs;
    public final List tasks;

    public NormalTasks(int playMode, long totalMs, List tasks) {
        this.playMode = playMode;
        this.totalMs = totalMs;
        this.tasks = tasks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalTasks that = (NormalTasks) o;
        if (this.playMode != that.playMode) return false;
        if (this.totalMs != that.totalMs) return false;
        return Objects.equals(this.tasks, that.tasks);
    }

    @Override
    public int hashCode() {
        int result = playMode;
        // Folds the 64-bit total into the hash by XOR of its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (totalMs ^ (totalMs >>> 32));
        result = 31 * result + (tasks != null ? tasks.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NormalTasks{" +
                "playMode=" + TorralixPlayList.playModeName(playMode) +
                ", totalMs=" + totalMs +
                ", tasks=" + tasks +
                '}';
    }
}
