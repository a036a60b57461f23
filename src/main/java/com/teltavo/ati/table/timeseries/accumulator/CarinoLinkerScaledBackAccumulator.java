/*
 * Sums values per series and multiplies the running sum by a weight that scales results back over
 * a time window, using Carino-style linking factors for geometric and annualized scaling. The
 * caller compounds per-period portfolio and benchmark returns through updateAccumulatorHelper and
 * sets the weight for the current window with processBeforeAccumulation before values are
 * accumulated. The weight is a field on this object, so every element accumulator it creates reads
 * the same weight. The element accumulators are the only part whose state starts fresh for each
 * evaluation instance.
 */
package com.teltavo.ati.table.timeseries.accumulator;

import com.teltavo.analytics.CarinoLogLinker;
import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.timeseries.SinglePeriod;
import com.google.common.base.Preconditions;

/**
 * Accumulator class to perform Carino's style time dependent return scaling back 
 */
public class CarinoLinkerScaledBackAccumulator extends AbstractDoubleAccumulator implements TSLinkerAccumulator<Double> {
		
	private final ReturnScalingType returnScalingType;
	/**
	 * Read by every element accumulator at the moment it adds a value, so it must be set before
	 * accumulate is called.
	 */
	private double scaledBackWeight = 1.0;
	/**
	 * Both cumulative products start at 1.0, so subtracting 1 later gives a linked return of zero
	 * before any period is compounded.
	 */
	private double cumulativeBMReturns = 1.0;
	private double cumulativePFReturns = 1.0;		
	private final SummaryDoubleAnalytic portfolioReturn;
	private final SummaryDoubleAnalytic benchmarkReturn;
	private final PortfolioType pfType;

	public CarinoLinkerScaledBackAccumulator(final SummaryDoubleAnalytic portfolioReturn, final SummaryDoubleAnalytic benchmarkReturn, final PortfolioType pfType, final ReturnScalingType returnScalingType) {
		// Benchmark returns are required unless the type is MANAGED, and portfolio returns are
		// required unless it is BENCHMARK, so ACTIVE needs both.
		Preconditions.checkArgument(pfType == PortfolioType.MANAGED || benchmarkReturn != null, 
				"Cannot create linking accumulator for benchmark/active values if benchmark return is not specified ");

		Preconditions.checkArgument(pfType == PortfolioType.BENCHMARK || portfolioReturn != null, 
				"Cannot create linking accumulator for portfolio/active values if portfolio return is not specified ");
		
		this.portfolioReturn = portfolioReturn;
		// The benchmark analytic is dropped for MANAGED so updateAccumulatorHelper does not
		// compound it.
		this.benchmarkReturn = pfType == PortfolioType.MANAGED ? null : benchmarkReturn;
		this.pfType = pfType;
		this.returnScalingType = returnScalingType;
	}
	
	/**
	 * Updates accumulator at the end of each time period (e.g. during each interim period of accumulation).
	 * @param context Evaluation context to use for evaluation of all analytic 
	 */
	@Override
	public void updateAccumulatorHelper(EvaluationContext context) {
		// Linear scaling does not use the cumulative returns, so compounding is skipped entirely.
		if (!ReturnScalingType.LINEAR.equals(returnScalingType)) {
			Double pfReturn = portfolioReturn == null ? null : context.evaluate(portfolioReturn, null);
			if (pfReturn != null) {
				// Returns compound multiplicatively, so returns 0.10 then 0.05 give a product of
				// 1.155 and a linked return of 0.155.
				cumulativePFReturns *= (1 + pfReturn);
			}
			if (benchmarkReturn != null) {
				Double bReturn = context.evaluate(benchmarkReturn, null);
				// A null period return leaves the product unchanged, as if that period's return
				// were zero.
				if (bReturn != null) {
					cumulativeBMReturns *= (1 + bReturn);
				}
			}
		}
	}
	
	@Override
	public void processBeforeAccumulation(SinglePeriod sp, double timeWindowInYears) {
		scaledBackWeight = getScaledBackWeight(timeWindowInYears);
	}
		
	@Override
	protected ItfOneElementAccumulator createOneElementAccumulator() {
		return new ItfOneElementAccumulator() {
			private double sum = 0.0;
			
			@Override
			public Double addElement(Double value) {
				// A null value returns null without touching the sum.
				if (value == null) return null;
				sum += value;
				// The weight applies to the whole running sum, not to each value. With linear
				// scaling over a 2-year window, values 0.02 and 0.03 give 0.05 times 0.5, which is
				// 0.025.
				return sum * scaledBackWeight;
			}
		};
	}	
	
	/**
	 * Compute scaled back weight for time-dependent scaling (geometric/annualized) back
	 */
	private double getScaledBackWeight(double timeWindowInYears) {
			// The configured type is resolved against the window length, and that resolved type
			// picks the branch below.
			ReturnScalingType returnScaling = ReturnScalingType.getTimeDependentReturnScaling(returnScalingType, timeWindowInYears);
			if (ReturnScalingType.LINEAR.equals(returnScaling)) {
				
				// Linear scaling ignores the cumulative returns and divides by the window length
				// in years.
				return 1.0 / timeWindowInYears;
			} 
			double annualizedFactor = 1.0;
			double linkingPeriodPFReturns = cumulativePFReturns - 1;
			double linkingPeriodBMReturns = cumulativeBMReturns - 1;
			
			if (ReturnScalingType.GEOMETRIC.equals(returnScaling)) {
				// Only geometric scaling applies an annualizing factor, and other non-linear types
				// keep 1.0.
				annualizedFactor = CarinoLinkerReducer.getAnulaizedReturnScaling(linkingPeriodPFReturns, linkingPeriodBMReturns, timeWindowInYears, pfType);
			}			
			double scalingBack = getScaledBackWeight(linkingPeriodPFReturns, linkingPeriodBMReturns);
			// The weight is the annualizing factor divided by the Carino factor computed from the
			// linked returns.
			return annualizedFactor / scalingBack;			
	}
	
	private double getScaledBackWeight(double linkingPeriodPFReturns, double linkingPeriodBMReturns) {
		double result = 0.0;
		// The portfolio type decides which linked returns feed the factor: the portfolio's, the
		// benchmark's, or both for ACTIVE.
		switch (pfType) {
		case MANAGED:
			result = CarinoLogLinker.computeCarinoFactor(linkingPeriodPFReturns);
			break;
		case BENCHMARK:
			result =  CarinoLogLinker.computeCarinoFactor(linkingPeriodBMReturns);
			break;
		case ACTIVE:
			result =  CarinoLogLinker.computeActiveCarinoFactor(linkingPeriodPFReturns, linkingPeriodBMReturns);
			break;
		default:		
		}
		return result; 
	}

}
