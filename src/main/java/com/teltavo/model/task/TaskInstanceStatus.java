package com.teltavo.model.task;

/**
 * The outcome of a task instance; only SUCCEEDED instances have usable results.
 */
public enum TaskInstanceStatus {
	SUCCEEDED, FAILED
}
