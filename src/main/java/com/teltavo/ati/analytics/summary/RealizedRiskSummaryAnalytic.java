/*
 * Turns per-date returns into a realized risk figure: the sample standard deviation of those
 * returns, scaled to a horizon. Each date's context evaluates the child return analytic, and the
 * value, its square and a count are added to running totals. reduce, addValueAndReduce and
 * getReducedValueAndScale all share these totals. reduce applies observations per year at the end,
 * while the incremental path multiplies each return by the square root of that number as it
 * arrives, so getReducedValueAndScale needs no frequency. reset clears the totals unless the
 * analytic is accumulative, and direct evaluate always throws.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

/**
 * ReducibleAnalytic for computing the realized risk (member variable evaluates
 * to single period return) over multiple dates.
 * 
 */
public class RealizedRiskSummaryAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic, ItfRiskSummaryAnalytic {

	/**
	 * Built once at class load by reflection; null if the constructor lookup fails.
	 */
	public static final CatalogItem CATALOG_ITEM = RealizedRiskSummaryAnalytic.createCatalogItem();

	private final SummaryDoubleAnalytic realizedReturn;

	private final RiskScalingType scalingType;

	/**
	 * Keeping the sum of squares beside the sum and count lets the variance be formed in one pass
	 * without storing individual returns.
	 */
	private int numPeriod = 0;
	private double totalReturn = 0.0;
	private double totalReturnSqr = 0.0; // necessary for numPeriod > 1 case

	private final boolean isAccumulative;

	/**
	 * Constructor taking 1 analytic to evaluate the realized return on each day.
	 * 
	 * @param realizedReturn
	 *            - SummaryDoubleAnalytic computing realized return each day.
	 * @param scalingType
	 *            - enum RiskScalingType for scaling.
	 */
	public RealizedRiskSummaryAnalytic(SummaryDoubleAnalytic realizedReturn, RiskScalingType scalingType) {
		this(realizedReturn, scalingType, false);
	}

	/**
	 * A null Boolean fails on unboxing; this three-argument signature is the one the catalog
	 * resolves by reflection.
	 */
	public RealizedRiskSummaryAnalytic(SummaryDoubleAnalytic realizedReturn, RiskScalingType scalingType, Boolean isAccumulative) {
		super(Lists.newArrayList(realizedReturn, scalingType, isAccumulative));
		this.realizedReturn = realizedReturn;
		this.scalingType = scalingType;
		this.isAccumulative = isAccumulative;
	}

	/** {@inheritDoc} */
	@Override
	public Double evaluate(EvaluationContext context, Void holder) {

		// if you try to evaluate directly, throw an exception.
		throw new EvaluationException("Reducible Analytics should not be evaluated directly", context.getBaseContext(), this);
	}

	/** {@inheritDoc} */
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public RiskScalingType getRiskScalingType() {
		return scalingType;
	}

	/**
	 * Adds onto any totals already held. With no dates and empty totals the average is NaN, but
	 * the variance branch yields 0.0, so the result is 0.0.
	 */
	@Override
	public Double reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, Void> evalHoldersMap, Frequency samplingFrequency, double timeWindowInYears) {

		for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
			EvaluationContext eval = entry.getValue();

			double r = eval.evaluate(realizedReturn, null);

			totalReturn += r;
			totalReturnSqr += r * r;
			numPeriod++;
		}

		// Computed before the count check, so with zero periods it is NaN; it is only used when
		// numPeriod > 1.
		double avg = totalReturn / numPeriod;
		double numObservationsPerYear = TimeSeriesPeriodData.getNumPeriodsPerYear(samplingFrequency);
		// ANNUALIZED scales by observations per year only; other types also multiply by the window
		// in years, so with 12 periods per year a 0.5-year window scales the variance by 6.
		double scaling = (RiskScalingType.ANNUALIZED.equals(scalingType)) ? numObservationsPerYear : timeWindowInYears * numObservationsPerYear;

		// Sample variance with n − 1 in the denominator; a single period gives 0.0. Example:
		// returns 0.01 and 0.03 give sum 0.04, squares 0.001, average 0.02 and variance (0.001 −
		// 2·0.0004)/1 = 0.0002; annualized at 12 periods that is sqrt(0.0024) ≈ 0.049.
		double var = numPeriod > 1 ? (totalReturnSqr - numPeriod * avg * avg) / (numPeriod - 1) : 0.0;

		// Rounding in the sum-of-squares formula can leave a tiny negative value, and clamping at
		// zero keeps Math.sqrt from returning NaN.
		return Math.sqrt(Math.max(0.0, var * scaling));
	}

	/**
	 * The dates argument is not used; accumulative instances keep their totals, so later results
	 * cover every return seen.
	 */
	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		if (!isAccumulative) {
			numPeriod = 0;
			totalReturn = 0.0;
			totalReturnSqr = 0.0;
		}
	}

	@Override
	public void addValueAndReduce(LocalDate date, EvaluationContext eval, Void value, Frequency samplingFrequency) {
		double r = eval.evaluate(realizedReturn, null);
		
		double numObservationsPerYear = TimeSeriesPeriodData.getNumPeriodsPerYear(samplingFrequency);
		// Multiplying by the square root makes each squared term carry the periods-per-year
		// factor, so the variance comes out already annual; with 12 periods, a return of 0.02 is
		// stored as about 0.0693.
		r *= Math.sqrt(numObservationsPerYear);
		
		totalReturn += r;
		totalReturnSqr += r * r;
		numPeriod++;
	}

	/**
	 * Assumes totals built by addValueAndReduce, whose returns already carry the periods-per-year
	 * factor, so only the window factor is applied here; zero or one period gives 0.0.
	 */
	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		double avg = totalReturn / numPeriod;
		double scaling = (RiskScalingType.ANNUALIZED.equals(scalingType)) ? 1.0 : timeWindowInYears;

		double var = numPeriod > 1 ? (totalReturnSqr - numPeriod * avg * avg) / (numPeriod - 1) : 0.0;

		return Math.sqrt(Math.max(0.0, var * scaling));
	}
	
	/**
	 * New instance with the same configuration and zeroed totals; accumulated state is not carried
	 * over.
	 */
	@Override
	public RealizedRiskSummaryAnalytic copy() {
		return new RealizedRiskSummaryAnalytic(realizedReturn, scalingType, isAccumulative);
	}

	public boolean isAccumulativeAverage() {
		return isAccumulative;
	}

	/**
	 * Number of returns currently held in the running totals.
	 */
	public int getNumPeriod(){
		return numPeriod;
	}
	
	/**
	 * Generate CatalogItem for 'totalRealizedRisk'.
	 */
	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();

		parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "return", "single period return"));
		parameters.add(ParameterDefinition.createParameter(ParameterType.RISK_SCALING_TYPE, "riskScaling", "risk scaling typle"));
		parameters.add(ParameterDefinition.createParameter(ParameterType.BOOLEAN, "isAccumulative", "is cumulatively evaluated"));

		CatalogItem cItem = null;
		try {
			// Boolean.class must match the boxed parameter of the three-argument constructor;
			// otherwise the exception is printed and the catalog item stays null.
			Constructor<RealizedRiskSummaryAnalytic> ctor = RealizedRiskSummaryAnalytic.class.getConstructor(SummaryDoubleAnalytic.class, RiskScalingType.class, Boolean.class);
			cItem = new CatalogItem("totalRealizedRisk", "Analytic returning the realized Risk", ctor, ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}

}
