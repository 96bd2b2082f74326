/*
 * A FIFO list of WorkTasks guarded by the queue's own monitor; null tasks are ignored. On an empty
 * list removeFirst throws, and takeTask logs it and returns null, which makes TaskLooper wait.
 */
package app.worker;

import app.core.Logger2;

import tags.LogTags;

import java.util.LinkedList;

/**
 * 工作队列
 */

public class TaskQueue {
    private WorkTask currentTask = null;
    private LinkedList taskList;

    public TaskQueue() {
        taskList = new LinkedList();
    }

    public synchronized void addTask(WorkTask task) {
        if (task != null) {
            taskList.add(task);
        }
    }

    public synchronized WorkTask takeTask() {
        try {
            currentTask = (WorkTask) taskList.removeFirst();
        } catch (Exception e) {
            Logger2.debugFormat(LogTags.TAG,"%s","[WorkQueuw] [getTask] Exception:" + e.getMessage());
            return null;
        }
        return currentTask;
    }
}
