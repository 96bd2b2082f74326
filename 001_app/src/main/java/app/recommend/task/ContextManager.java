/*
 * Tracks active task type ids and task ids in two separate lists and calls every registered
 * listener whenever either list changes. Adding and removing work on each list on its own, so a
 * type and a task are not kept together as a pair.
 */
package app.recommend.task;

import app.core.Logger2;
import app.core.ObserverList;
import app.interactive.InteractiveTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Interactive task execution context manager, tracks the types and ids of
 * running tasks and notifies listeners when they change.
 *
 */
public class ContextManager {
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile ContextManager instance;

    public static ContextManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ContextManager.class) {
            if (instance == null) {
                instance = new ContextManager();
            }
        }
        return instance;
    }

    /**
     * Returns the internal list itself, so callers see later changes and could change it.
     */
    public List getTypeIds() {
        return typeIds;
    }

    public List getTaskIds() {
        return taskIds;
    }

    public interface ContextListener {
        void onContextChanged();
    }

    private final ObserverList listeners = new ObserverList();

    /**
     * Raw lists holding boxed Integer type ids and Long task ids; the casts in the loops depend on
     * that.
     */
    private final List typeIds = new ArrayList<>(5);
    private final List taskIds = new ArrayList<>(5);

    public void addContext(final int typeId, final long taskId) {
        boolean typeExist = false;
        boolean taskExist = false;
        for (int i = 0; i < typeIds.size(); i++) {
            if (typeId == (Integer) typeIds.get(i)) {
                typeExist = true;
                break;
            }
        }
        for (int i = 0; i < taskIds.size(); i++) {
            if (taskId == (Long) taskIds.get(i)) {
                taskExist = true;
                break;
            }
        }
        // Listeners are skipped only when both ids already exist; for example, a known type with a
        // new task adds only the task and still notifies.
        if (taskExist && typeExist) {
            Logger2.debugFormat("recommend", "~%s same context add ", ContextManager.class.getSimpleName());
            return;
        }
        if (!taskExist) {
            taskIds.add(taskId);
        }
        if (!typeExist) {
            typeIds.add(typeId);
        }
        for (final ContextListener callback : (Iterable<ContextListener>) listeners) {
            callback.onContextChanged();
        }
    }

    public void removeContext(final int typeId, final long taskId) {
        Logger2.debugFormat("recommend", "~%s removeContextInfo type=%s  , taskID=%d ", ContextManager.class.getSimpleName(),
                InteractiveTask.typeName(typeId), taskId);
        boolean changed = false;
        // Removes only the first match in each list, and notifies if either list lost an entry.
        for (int i = 0; i < typeIds.size(); i++) {
            if (typeId == (Integer) typeIds.get(i)) {
                typeIds.remove(i);
                changed = true;
                break;
            }
        }
        for (int i = 0; i < taskIds.size(); i++) {
            if (taskId == (Long) taskIds.get(i)) {
                taskIds.remove(i);
                changed = true;
                break;
            }
        }
        if (!changed) {
            return;
        }
        for (final ContextListener callback : (Iterable<ContextListener>) listeners) {
            callback.onContextChanged();
        }
    }

    public void clear() {
        // When both lists are already empty, nothing is cleared and no one is notified.
        if (typeIds.isEmpty() && taskIds.isEmpty()) {
            return;
        }
        typeIds.clear();
        taskIds.clear();
        for (final ContextListener callback : (Iterable<ContextListener>) listeners) {
            callback.onContextChanged();
        }
    }

    public void addListener(final ContextListener l) {
        // Null listeners are ignored, so the notify loops never call null.
        if (l == null) {
            return;
        }
        listeners.add(l);
    }

    public void removeListener(final ContextListener l) {
        if (l == null) {
            return;
        }
        listeners.remove(l);
    }

}
