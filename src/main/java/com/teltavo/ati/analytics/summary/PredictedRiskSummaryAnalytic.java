/*
 * Turns per-date predicted variances into one risk figure. Each date's context evaluates the child
 * analytic, and the variances are summed and counted. The result is the square root of their mean
 * times a scaling factor. Values arrive either in one reduce call over a sorted map of dates, or
 * one date at a time through addValueAndReduce followed by getReducedValueAndScale; both paths
 * share the same running totals. reset clears those totals unless the analytic is accumulative, in
 * which case the mean covers every date seen so far, and direct evaluate always throws.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

/**
 * ReducibleAnalytic for computing the predicted risk (member variable evaluates
 * to predicted variance) over multiple dates.
 * 
 */
public class PredictedRiskSummaryAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic, ItfRiskSummaryAnalytic {

	/**
	 * Built once at class load by reflection; it is null if the constructor lookup in
	 * createCatalogItem fails.
	 */
	public static final CatalogItem CATALOG_ITEM = PredictedRiskSummaryAnalytic.createCatalogItem();

	private final SummaryDoubleAnalytic predictedVariance;
	private final RiskScalingType scalingType;
	
	/**
	 * Running sum and count shared by reduce, addValueAndReduce and getReducedValueAndScale; they
	 * persist across calls until reset clears them.
	 */
	private double totalPredictedVariance = 0.0;
	private int count = 0;
	
	private final boolean isAccumulative;

	/**
	 * Constructor taking 1 analytic 
	 * to evaluate the predicted variance on each day.
	 * 
	 * @param predictedVariance - 
	 * 			SummaryDoubleAnalytic computing predicted variance each day.
	 * @param scalingType - 
	 * 			enum RiskScalingType for scaling.	
	 * 
	 */
	public PredictedRiskSummaryAnalytic(SummaryDoubleAnalytic predictedVariance, RiskScalingType scalingType) {
		// Defaults to non-accumulative, so reset zeroes the totals.
		this(predictedVariance, scalingType, false);
	}

	/**
	 * The Boolean is unboxed into a primitive field, so null fails with a NullPointerException;
	 * this exact signature is the one the catalog looks up by reflection.
	 */
	public PredictedRiskSummaryAnalytic(SummaryDoubleAnalytic predictedVariance, RiskScalingType scalingType, Boolean isAccumulative) {
		// Arguments go to the base class in the same order as the catalog parameters: variance
		// analytic, scaling type, accumulative flag.
		super(Lists.newArrayList(predictedVariance, scalingType, isAccumulative));
		this.predictedVariance = predictedVariance;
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
	 * Adds onto whatever totals are already held rather than starting from zero, so an isolated
	 * period needs a reset first. Example: variances 0.04 and 0.02 give a mean of 0.03; ANNUALIZED
	 * returns sqrt(0.03) ≈ 0.173, while any other type with a 0.5-year window returns sqrt(0.015)
	 * ≈ 0.122.
	 */
	@Override
	public Double reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, Void> evalHoldersMap, Frequency samplingFrequency, double timeWindowInYears) {
		// Returning early on an empty map avoids a 0/0 division when no earlier values were added.
		if (evals.isEmpty())
			return 0.0;

		for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
			EvaluationContext eval = entry.getValue();

			double variance = eval.evaluate(predictedVariance, null);

			totalPredictedVariance += variance;
			count++;
		}
		// ANNUALIZED leaves the mean variance unscaled; every other type multiplies it by the
		// window length in years.
		double scaling = (RiskScalingType.ANNUALIZED.equals(scalingType)) ?  1.0 : timeWindowInYears;
		return Math.sqrt(totalPredictedVariance * scaling / count);
	}

	/**
	 * The dates argument is not used; an accumulative instance keeps its totals, so the next
	 * result averages over all earlier dates as well.
	 */
	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		if(!isAccumulative){
			totalPredictedVariance = 0.0;
			count = 0;
		}					
	}

	/**
	 * Incremental counterpart of reduce: adds one date's variance without computing a result, and
	 * ignores the frequency.
	 */
	@Override
	public void addValueAndReduce(LocalDate date, EvaluationContext eval, Void value, Frequency samplingFrequency) {
		double variance = eval.evaluate(predictedVariance, null);
		
		totalPredictedVariance += variance;
		count++;
	}

	/**
	 * Same scaling as reduce, but returns 0.0 when nothing has been added instead of dividing by a
	 * zero count.
	 */
	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		double scaling = (RiskScalingType.ANNUALIZED.equals(scalingType)) ?  1.0 : timeWindowInYears;
		return count == 0 ? 0.0 : Math.sqrt(totalPredictedVariance * scaling / count);
	}

	/**
	 * Returns a fresh instance with the same configuration; the running totals start at zero
	 * rather than being carried over.
	 */
	@Override
	public PredictedRiskSummaryAnalytic copy() {
		return new PredictedRiskSummaryAnalytic(predictedVariance, scalingType, isAccumulative);
	}

	public boolean isAccumulativeAverage() {
		return isAccumulative;
	}
	
	/**
	 * Generate CatalogItem for 'totalPredictedRisk'.
	 * 
	 */
	private static CatalogItem createCatalogItem() {
		// Parameters are listed in the same order as the arguments of the constructor looked up
		// below.
		List<ParameterDefinition> parameters = Lists.newArrayList();

		parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "predictedVariance", "Predicted Variance"));
		parameters.add(ParameterDefinition.createParameter(ParameterType.RISK_SCALING_TYPE, "riskScaling", "risk scaling typle"));
		parameters.add(ParameterDefinition.createParameter(ParameterType.BOOLEAN, "isAccumulative", "is cumulatively evaluated"));

		CatalogItem cItem = null;
		try {
			// Boolean.class, not boolean.class, matches the boxed parameter of the three-argument
			// constructor; on a mismatch the exception is printed and null is returned.
			Constructor<PredictedRiskSummaryAnalytic> ctor = PredictedRiskSummaryAnalytic.class.getConstructor(SummaryDoubleAnalytic.class, RiskScalingType.class, Boolean.class);
			cItem = new CatalogItem("totalPredictedRisk", "Analytic returning the predicted risk", ctor, ParameterType.DOUBLE, parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}

}
