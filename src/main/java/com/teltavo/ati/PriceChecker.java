package com.teltavo.ati;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.table.EvaluationException;

/**
 * Charges each analytic evaluation the cost its {@link AnalyticPricer} gives. No "test clock"
 * ticks may be spent: an analytic the pricer charges for is refused before
 * it is evaluated, so a {@link AnalyticPricer#LOADING_COST} checker admits no data loading and a
 * {@link AnalyticPricer#NO_COST} checker admits everything.
 * 
 * This class is not thread-safe.
 */
public class PriceChecker {

	private final AnalyticPricer pricer;

	public PriceChecker(AnalyticPricer pricer) {
		this.pricer = pricer;
	}

	/**
	 * Checks the cost of evaluating the analytic.
	 * 
	 * @param a the analytic about to be evaluated.
	 * @param baseContext the context it is evaluated in.
	 * @throws EvaluationException if the analytic costs anything.
	 */
	public void checkPrice(Analytic<?, ?> a, AnalyticsContext baseContext) {
		int cost = pricer.getEvaluationCost(a);
		if (cost > 0) {
			throw new EvaluationException("Data loading is not allowed; the value must be precomputed", baseContext, a);
		}
	}
}
