package com.teltavo.ati.table;

import com.teltavo.analytics.CurrencyConversionException;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.Analytic;

/**
 * Evaluation failed because an exchange rate is missing; the conversion failure is the cause.
 */
public class MissingExchangeRateEvaluationException extends EvaluationException {

	private static final long serialVersionUID = 1L;

	public MissingExchangeRateEvaluationException(CurrencyConversionException cause, AnalyticsContext context, Analytic<?, ?> analytic) {
		super(cause, "missing exchange rate on " + context.getDate(), context, analytic);
	}

	public CurrencyConversionException getCurrencyConversionException() {
		return (CurrencyConversionException) getCause();
	}
}
