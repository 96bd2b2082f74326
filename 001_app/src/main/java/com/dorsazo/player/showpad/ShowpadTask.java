/*
 * Immutable value types for the showpad content list: a ShowpadTask holds shop details, an expiry
 * duration, versions and a tree of Task entries. Each Task has sub tasks and playable sections.
 * Full equals and hashCode over every field, nested lists included, let the controller detect an
 * unchanged server result and skip applying it.
 */
package com.dorsazo.player.showpad;

import java.util.List;
import java.util.Objects;

public class ShowpadTask {
	public static class Task {
		public final long taskId;
		public final String taskName;
		/** nested tasks. */
		public final List subTasks;
		/** sections of this task. */
		public final List sections;

		public Task(long taskId, String taskName, List subTasks,
					List sections) {
			this.taskId = taskId;
			this.taskName = taskName;
			this.subTasks = subTasks;
			this.sections = sections;
		}
		/**
		 * Compares the id, name and both lists, so two trees are equal only when every nested
		 * element is equal too.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Task task = (Task) o;

			if (taskId != task.taskId) return false;
			if(taskName != null ? !taskName.equals(task.taskName) :
					task.taskName != null) return false;
			if(subTasks != null ? !subTasks.equals(task.subTasks) :
					task.subTasks != null) return false;
			return sections != null ? sections.equals(task.sections) :
						task.sections == null;

		}
		@Override
		public int hashCode() {
			// Folds the 64-bit id into an int by xoring its high and low halves.
			int result = (int) (taskId ^ (taskId >>> 32));
			result = 31 * result + (taskName != null ? taskName.hashCode() : 0);
			result = 31 * result + (subTasks != null ? subTasks.hashCode() : 0);
			result = 31 * result + (sections != null ? sections.hashCode() : 0);
			return result;
		}
		@Override
		public String toString() {
			return "Task{" +
					"taskId=" + taskId +
					", taskName='" + taskName + "'"
					+ ", subTasks=" + subTasks
					+ ", sections=" + sections
					+ "}";
		}
	}

	public final String shopLogo;
	public final String shopName;
	public final float expiredDuration;
	public final List tasks;
	public final String version;
	public final long apiVersion;
	public ShowpadTask(String shopLogo, String shopName, float expiredDuration,
						List tasks, String version, long apiVersion) {
		this.shopLogo = shopLogo;
		this.shopName = shopName;
		this.expiredDuration = expiredDuration;
		this.tasks = tasks;
		this.version = version;
		this.apiVersion = apiVersion;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ShowpadTask that = (ShowpadTask) o;

		// Float.compare is used so that NaN values compare as equal and 0.0 and -0.0 compare as
		// different.
		if(Float.compare(that.expiredDuration,expiredDuration) != 0) return false;
		if(apiVersion != that.apiVersion) return false;
		if(!Objects.equals(shopLogo, that.shopLogo)) return false;
		if(!Objects.equals(shopName, that.shopName)) return false;
		if(!Objects.equals(tasks, that.tasks)) return false;
		return Objects.equals(version, that.version);
	}
	@Override
	public int hashCode() {
		return Objects.hash(shopLogo, shopName, expiredDuration, tasks, version, apiVersion);
	}
	@Override
	public String toString() {
		return "ShowPadTask{" +
				"shopLogo='" + shopLogo + '\'' +
				", shopName='" + shopName + '\'' +
				", expiredDuration=" + expiredDuration +
				", tasks=" + tasks +
				", version='" + version + '\'' +
				", apiVersion=" + apiVersion +
				'}';
	}
}
