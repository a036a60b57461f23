package com.teltavo.model.task;

import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.List;

import org.joda.time.DateTime;

/**
 * One run of a task: its own copy of the parameters, its status and its start and finish times
 * (null while unknown).
 */
public class TaskInstance extends Task {
	private final TaskInstanceStatus status;
	private final DateTime startDateTime;
	private final DateTime finishDateTime;

	public TaskInstance(String name, ITaskType type, Multimap<String, String> parameters, TaskInstanceStatus status,
			DateTime startDateTime, DateTime finishDateTime) {
		super(name, type, parameters);
		this.status = status;
		this.startDateTime = startDateTime;
		this.finishDateTime = finishDateTime;
	}

	/**
	 * The first value of a parameter, or null if it is not set.
	 */
	public String get(String key) {
		return Iterables.getFirst(getAll().get(key), null);
	}

	/**
	 * Replaces the values of a parameter.
	 */
	public void putList(String key, List<String> values) {
		getAll().replaceValues(key, values);
	}

	public TaskInstanceStatus getStatus() {
		return status;
	}

	public DateTime getStartDateTime() {
		return startDateTime;
	}

	public DateTime getFinishDateTime() {
		return finishDateTime;
	}

	@Override
	public String toString() {
		return super.toString() + " " + status;
	}
}
