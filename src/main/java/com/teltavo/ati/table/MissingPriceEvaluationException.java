/*
 * Turns a missing-price failure into an evaluation failure of the given analytic.
 */
package com.teltavo.ati.table;

import com.teltavo.analytics.AssetPriceNotFoundException;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.Analytic;

/**
 * Evaluation failed because some assets have no price.
 */
public class MissingPriceEvaluationException extends EvaluationException {

	private static final long serialVersionUID = 1L;

	public MissingPriceEvaluationException(AssetPriceNotFoundException cause, AnalyticsContext context, Analytic<?, ?> analytic) {
		// The price exception stays the cause, and its message, naming symbols, attribute and
		// date, is reused.
		super(cause, cause.getMessage(), context, analytic);
	}
}
