/*
 * Evaluation error for an entity id that was not found. The message combines the analytic's
 * catalog return type, the id and the context date, and the id stays available through getId.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.Analytic;

public class EntityNotFoundException extends EvaluationException {

	private static final long serialVersionUID = 1L;

	private final String id;

	public EntityNotFoundException(
		String id,
		AnalyticsContext context,
		Analytic<?, ?> catalogInstance
	) {
		super(
			"Entity of type '" + catalogInstance.getCatalogItem().getReturnType() + "' with id '" + id
				+ "' not found on '" + context.getDate() + "'",
			context,
			catalogInstance
		);
		this.id = id;
	}

	public String getId() {
		return id;
	}

}
