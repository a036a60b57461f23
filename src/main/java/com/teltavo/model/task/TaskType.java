package com.teltavo.model.task;

/**
 * The task types whose results time-series tables can use.
 */
public enum TaskType implements ITaskType {
	RISK_ANALYSIS, PERFORMANCE_ATTRIBUTION_RETURNS, PERFORMANCE_ATTRIBUTION_FACTOR, RISK_MODEL_MACHINE
}
