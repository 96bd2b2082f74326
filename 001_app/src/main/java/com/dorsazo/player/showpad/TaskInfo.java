/*
 * A node of the task tree sent to clients: an id, a name, child TaskInfo nodes and the node's own
 * sections, parceled recursively.
 */
package com.dorsazo.player.showpad;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;

@Keep
public class TaskInfo implements Parcelable {
    public long taskId;
    public String taskName;
    public ArrayList<TaskInfo> subTasks;
    public ArrayList<SectionInfo> sectionInfos;

    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    public TaskInfo() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(taskId);
        dest.writeString(taskName);
        // writeTypedList writes each child through its own writeToParcel, so the whole subtree is
        // nested in this parcel. The field order must match the parcel constructor.
        dest.writeTypedList(subTasks);
        dest.writeTypedList(sectionInfos);
    }

    public TaskInfo(Parcel in) {
        taskId = in.readLong();
        taskName = in.readString();
        // A list written as null comes back as null, so a task with no sections still has null
        // sectionInfos after transfer.
        subTasks = in.createTypedArrayList(TaskInfo.CREATOR);
        sectionInfos = in.createTypedArrayList(SectionInfo.CREATOR);
    }
}
