package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.Analytic;

/**
 * Failure of one analytic evaluation in the given context; the table sets the failing column when it records it.
 */
public class EvaluationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient Analytic<?, ?> catalogInstance;
	private transient Column<?> column;

	public EvaluationException(String message, AnalyticsContext context, Analytic<?, ?> catalogInstance) {
		this(null, message, context, catalogInstance);
	}

	public EvaluationException(Throwable cause, String message, AnalyticsContext context, Analytic<?, ?> catalogInstance) {
		super(message, cause);
		this.catalogInstance = catalogInstance;
	}

	/** @return the analytic that failed, may be null */
	public Analytic<?, ?> getCatalogInstance() {
		return catalogInstance;
	}

	/** @return the failing column, or null when not set */
	public Column<?> getColumn() {
		return column;
	}

	public void setColumn(Column<?> column) {
		this.column = column;
	}
}
