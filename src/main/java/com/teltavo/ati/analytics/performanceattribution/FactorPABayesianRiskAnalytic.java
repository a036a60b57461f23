/*
 * Combines a predicted-risk and a realized-risk analytic into a Bayesian risk estimate for each
 * factor in factor-based attribution, using a half-life read from a summary double. There are two
 * paths. reduce takes all sub-period contexts at once, while reset, then addValueAndReduce for
 * each date, then getReducedValueAndScale build the result step by step and must be called in that
 * order. Both paths delegate to the two inner risk analytics, then pass each factor's predicted
 * and realized values to Analytics.computeBayesianRisk.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

public class FactorPABayesianRiskAnalytic extends AbstractAnalytic<Map<String,Double>,FactorPAHolder> implements PAFactorAnalytic, ItfRiskAnalytic {
	public static final CatalogItem CATALOG_ITEM= createCatalogItem();
	
	/**
	 * Stored inner predicted-risk analytic; reset and addValueAndReduce advance its accumulated
	 * state.
	 */
	private final FactorPAPredictedRiskAnalytic predictedRisk;
	private final FactorPARealizedRiskAnalytic realizedRisk;
    /**
     * Kept as an expression so the half-life can be evaluated against each context; the evaluated
     * number is cached in bayesianHLife.
     */
    private final SummaryDoubleAnalytic bayesianHalfLife;
	
	// half life evaluated by the latest addValueAndReduce call
	private double bayesianHLife;
	
	public FactorPABayesianRiskAnalytic(FactorPAPredictedRiskAnalytic predictedRisk, FactorPARealizedRiskAnalytic realizedRisk, SummaryDoubleAnalytic bayesianHalfLife) { 
		super(Lists.<Analytic> newArrayList(predictedRisk,realizedRisk,bayesianHalfLife));
		// The fields hold what copy() returns for each argument, and reset and addValueAndReduce
		// act on these stored analytics.
		this.predictedRisk = predictedRisk.copy();
		this.realizedRisk = realizedRisk.copy();
        this.bayesianHalfLife = bayesianHalfLife;
		// We cannot handle cases where we mixed it with different scaling types between realised and predictions.
		Preconditions.checkState(predictedRisk.getRiskScalingType().equals(realizedRisk.getRiskScalingType()));
		// Both inputs must also agree on accumulative averaging, otherwise IllegalStateException
		// is thrown; isAccumulativeAverage relies on this by reading only the realized side.
		Preconditions.checkState(predictedRisk.isAccumulativeAverage()== realizedRisk.isAccumulativeAverage());
	}

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
	
    @Override
    public Map<String,Double> evaluate(EvaluationContext context, FactorPAHolder helper) {
        // Only the reduce paths produce values; direct evaluation throws EvaluationException.
        throw new EvaluationException("Reducible Analytics should not be evaluated directly", context.getBaseContext(), this);
    }
    
    @Override
    public Map<String,Double> reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate,FactorPAHolder> holders, Frequency samplingFrequency,
                               double timeWindowInYears) {
        Map<String,Double> bayesianRisks = Maps.newHashMap();
        // With no sub-periods the result is an empty map, and the half-life is never evaluated.
        if (evals.size() == 0) {
        	return bayesianRisks;
        }
        // The half-life is taken from the earliest date's context only; later contexts are not
        // consulted for it.
        Double bayesianHalfLife = evals.get(evals.firstKey()).evaluate(this.bayesianHalfLife, null);
        
    	// Both inner reductions run over the same contexts, holders, sampling frequency and
    	// window.
    	Map<String,Double> predictedRisk= this.predictedRisk.reduce(evals, holders, samplingFrequency, timeWindowInYears);
    	Map<String,Double> realizedRisk= this.realizedRisk.reduce(evals, holders, samplingFrequency, timeWindowInYears);
    	// Only factors present in the predicted map appear in the result; factors found only in
    	// the realized map are dropped.
    	for (Map.Entry<String, Double> entry : predictedRisk.entrySet()) {
    		String factorName= entry.getKey();
    		double predRisk= entry.getValue();
    		// put while not add, it's possible that different sub period has different attribution level
    		double rRisk= realizedRisk.containsKey(factorName) ? realizedRisk.get(factorName) : 0.0;
    		// with accumulative averaging the realized risk spans one time window per period
			double realizedRiskTimeSpan= isAccumulativeAverage() ? (timeWindowInYears*this.realizedRisk.getNumPeriod(factorName)) : timeWindowInYears;
			// Example: with accumulative averaging, a 0.25-year window and 4 periods recorded for
			// the factor, the realized span passed here is 1.0 year; without it, the span is 0.25.
			double bayesianVol = Analytics.computeBayesianRisk(predRisk, rRisk, bayesianHalfLife, realizedRiskTimeSpan);
    		bayesianRisks.put(factorName, bayesianVol);
    	}
		return bayesianRisks;    	
    }

	@Override
	public RiskScalingType getRiskScalingType() {
		// Taken from the predicted side; the constructor checked that the realized side uses the
		// same type.
		return this.predictedRisk.getRiskScalingType();
	}


	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		// Clears both inner analytics for a new set of sub-period dates; bayesianHLife keeps its
		// value until the next addValueAndReduce.
		predictedRisk.reset(subPeriodDates);
		realizedRisk.reset(subPeriodDates);
	}


	@Override
	public void addValueAndReduce(LocalDate date, EvaluationContext eval, FactorPAHolder holder, Frequency samplingFrequency) {
		predictedRisk.addValueAndReduce(date, eval, holder, samplingFrequency);
		realizedRisk.addValueAndReduce(date, eval, holder, samplingFrequency);
		// doubleValue unboxes the evaluated half-life, so a null result from the context raises
		// NullPointerException here.
		bayesianHLife = eval.evaluate(bayesianHalfLife, null).doubleValue();
	}

	@Override
	public Map<String, Double> getReducedValueAndScale(double timeWindowInYears) {
        Map<String,Double> bayesianRisks = Maps.newHashMap();
    	Map<String,Double> predictedRisk= this.predictedRisk.getReducedValueAndScale(timeWindowInYears);
    	Map<String,Double> realizedRisk= this.realizedRisk.getReducedValueAndScale(timeWindowInYears);
    	for (Map.Entry<String, Double> entry : predictedRisk.entrySet()) {
    		String factorName= entry.getKey();
    		double predRisk= entry.getValue();
    		// put while not add, it's possible that different sub period has different attribution level
    		double rRisk= realizedRisk.containsKey(factorName) ? realizedRisk.get(factorName) : 0.0;
			double realizedRiskTimeSpan= isAccumulativeAverage() ? (timeWindowInYears*this.realizedRisk.getNumPeriod(factorName)) : timeWindowInYears;
			// Same per-factor combination as in reduce, but with the cached half-life, which is
			// 0.0 before any addValueAndReduce call.
			double bayesianVol = Analytics.computeBayesianRisk(predRisk, rRisk, bayesianHLife, realizedRiskTimeSpan);
    		bayesianRisks.put(factorName, bayesianVol);
    	}
		return bayesianRisks;    	
	}
	
	@Override
	public FactorPABayesianRiskAnalytic copy() {
		// Builds a new instance from the current inner analytics, which its constructor passes
		// through copy() again; the cached bayesianHLife is not carried over and starts at 0.0.
		return new FactorPABayesianRiskAnalytic(predictedRisk, realizedRisk, bayesianHalfLife);
	}
	
	public boolean isAccumulativeAverage() {
		// Reading one side is enough because the constructor checked that both sides agree.
		return realizedRisk.isAccumulativeAverage();
	}

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters= Lists.newArrayList();
        // Parameter order predictedVariance, realizedReturn, bayesianHalfLife matches the
        // constructor's argument order.
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "predictedVariance", "Predicted Variance"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "realizedReturn", "Realized Return"));
        parameters.add(ParameterDefinition.createDoubleParameter("bayesianHalfLife", "Bayesian Risk half life"));
        CatalogItem cItem= null;
        try {
            // Must name the three-argument public constructor; otherwise the exception is printed
            // and CATALOG_ITEM stays null.
            Constructor<FactorPABayesianRiskAnalytic> ctor = FactorPABayesianRiskAnalytic.class.getConstructor(FactorPAPredictedRiskAnalytic.class,FactorPARealizedRiskAnalytic.class, SummaryDoubleAnalytic.class);
            cItem= new CatalogItem("fbpaBayesianRisk", "Analytic returning an operation on a double", ctor, ParameterType
                .STRING_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
    
}
