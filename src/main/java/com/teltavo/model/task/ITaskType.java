package com.teltavo.model.task;

/**
 * The kind of a task; see {@link TaskType}.
 */
public interface ITaskType {
}
