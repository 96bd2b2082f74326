/*
 * Value wrapper around a page schedule list; equality and hash follow the list and handle null, so
 * the tasks provider can skip notifying and saving when a new list equals the current one.
 */
package app.page2;

import java.util.List;
import java.util.Objects;

import torralix.TorralixPlayList;

public class PageTasks {
    public final List<TorralixPlayList.PlayTask> schedules;

    public PageTasks(List schedules) {
        this.schedules = schedules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageTasks that = (PageTasks) o;
        return Objects.equals(schedules, that.schedules);
    }

    @Override
    public int hashCode() {
        return schedules != null ? schedules.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "PageTasks{" +
                "schedules=" + schedules +
                '}';
    }
}
