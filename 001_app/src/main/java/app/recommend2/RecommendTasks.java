package app.recommend2;

import app.interactive.InteractiveTask;

import java.util.List;
import java.util.Objects;

/**
 * The interactive tasks of a screen as the server last sent them, with their version. Stored
 * under "recommend_tasks" and compared by version to decide whether to fetch again.
 */
public class RecommendTasks {
    public final long version;
    public final List<InteractiveTask> tasks;

    public RecommendTasks(long version, List tasks) {
        this.version = version;
        this.tasks = tasks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RecommendTasks that = (RecommendTasks) o;
        return version == that.version && Objects.equals(tasks, that.tasks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, tasks);
    }

    @Override
    public String toString() {
        return "RecommendTasks{version=" + version + ", tasks=" + tasks + '}';
    }
}
