/*
 * Combines a predicted and a realised risk summary into one Bayesian risk figure over a series of
 * dated evaluation contexts. It cannot be evaluated directly. Either `reduce` handles a whole
 * date-keyed map in one call, or the incremental path runs `reset`, then `addValueAndReduce` once
 * per date, then `getReducedValueAndScale`. Both paths forward the work to the two inner analytics
 * and pass their results, together with a half-life and a time span, to
 * `Analytics.computeBayesianRisk`. The incremental path keeps the half-life in a field between
 * calls, so it depends on that call order.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

public class BayesianRiskSummaryAnalytic extends AbstractAnalytic<Double, Void> implements
        SummaryDoubleAnalytic, ItfRiskSummaryAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * This field and the next hold copies made in the constructor, so resetting or feeding them
     * does not touch the caller's instances.
     */
    private final PredictedRiskSummaryAnalytic predictedRisk;
    private final RealizedRiskSummaryAnalytic realizedRisk;
    private final SummaryDoubleAnalytic bayesianHalfLife;

    /*
     * Half life cached by addValueAndReduce for getReducedValueAndScale
     */
    private double bayesianHLife;

    public BayesianRiskSummaryAnalytic(PredictedRiskSummaryAnalytic predictedRisk,
            RealizedRiskSummaryAnalytic realizedRisk, SummaryDoubleAnalytic bayesianHalfLife) {
        // The dependency list holds the original arguments, while the fields hold their copies.
        super(Lists.<SummaryDoubleAnalytic> newArrayList(predictedRisk, realizedRisk,
                bayesianHalfLife));
        this.predictedRisk = predictedRisk.copy();
        this.realizedRisk = realizedRisk.copy();
        this.bayesianHalfLife = bayesianHalfLife;

        // Guava throws IllegalStateException here if the two inputs scale risk differently or
        // disagree on accumulative averaging; both checks guard the combination done later.
        Preconditions.checkState(predictedRisk.getRiskScalingType().equals(
                realizedRisk.getRiskScalingType()));

        Preconditions.checkState(predictedRisk.isAccumulativeAverage() == realizedRisk
                .isAccumulativeAverage());
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        // Always throws, so callers must go through reduce or the incremental path.
        throw new EvaluationException("Reducible Analytics should not be evaluated directly",
                context.getBaseContext(), this);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public RiskScalingType getRiskScalingType() {
        // The predicted side's scaling stands for both, because the constructor rejects any
        // mismatch.
        return predictedRisk.getRiskScalingType();
    }

    @Override
    public Double reduce(SortedMap<LocalDate, EvaluationContext> evals,
            Map<LocalDate, Void> holders, Frequency samplingFrequency, double timeWindowInYears) {
        double bayesianRisk = 0;

        // An empty map returns 0 before any half-life is evaluated, so the first-key lookup below
        // never runs on an empty map.
        if (evals.size() == 0) {
            // Can't reduce empty maps
            return bayesianRisk;
        }

        // Assuming all observations use the same bayesian half life number
        Double bayesianHalfLife = evals.get(evals.firstKey()).evaluate(this.bayesianHalfLife,
                null);

        // Each inner analytic reduces the same contexts and holders independently.
        final double predRisk = predictedRisk.reduce(evals, holders, samplingFrequency,
                timeWindowInYears);

        final double rRisk = realizedRisk.reduce(evals, holders, samplingFrequency,
                timeWindowInYears);

        // For an accumulative average the span is scaled by the realised side's period count: a
        // 0.25-year window over 4 periods gives 1.0 year.
        final double realizedRiskTimeSpan = isAccumulativeAverage() ? timeWindowInYears
                * realizedRisk.getNumPeriod() : timeWindowInYears;

        final double bayesianVol = Analytics.computeBayesianRisk(predRisk, rRisk,
                bayesianHalfLife.doubleValue(), realizedRiskTimeSpan);

        return bayesianVol;

    }

    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        // Both inner analytics must be reset before a new run of addValueAndReduce calls.
        realizedRisk.reset(subPeriodDates);
        predictedRisk.reset(subPeriodDates);
    }

    @Override
    public void addValueAndReduce(LocalDate date, EvaluationContext eval, Void holder,
            Frequency samplingFrequency) {
        predictedRisk.addValueAndReduce(date, eval, holder, samplingFrequency);
        realizedRisk.addValueAndReduce(date, eval, holder, samplingFrequency);
        // Unlike reduce, which reads the half-life from the earliest context, this keeps the value
        // from whichever date was added last.
        bayesianHLife = eval.evaluate(bayesianHalfLife, null).doubleValue();
    }

    @Override
    public Double getReducedValueAndScale(double timeWindowInYears) {
        // Relies on the state built by addValueAndReduce; the cached bayesianHLife is used below
        // instead of evaluating the half-life again.
        final double predRisk = predictedRisk.getReducedValueAndScale(timeWindowInYears);
        final double rRisk = realizedRisk.getReducedValueAndScale(timeWindowInYears);

        final double realizedRiskTimeSpan = isAccumulativeAverage() ? timeWindowInYears
                * realizedRisk.getNumPeriod() : timeWindowInYears;

        return Analytics.computeBayesianRisk(predRisk, rRisk, bayesianHLife, realizedRiskTimeSpan);
    }

    @Override
    public BayesianRiskSummaryAnalytic copy() {
        // The inner analytics are copied again by the constructor, so the new instance shares no
        // state with this one.
        return new BayesianRiskSummaryAnalytic(predictedRisk, realizedRisk, bayesianHalfLife);
    }

    public boolean isAccumulativeAverage() {
        // Reads from the realised side, which the constructor requires to agree with the predicted
        // side.
        return realizedRisk.isAccumulativeAverage();
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        // The first two parameters are declared as DOUBLE, although the constructor takes the
        // specific predicted and realised risk analytic types.
        parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "predictedRisk",
                "Predicted Risk"));

        parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "realizedRisk",
                "Realized Risk"));

        parameters.add(ParameterDefinition.createDoubleParameter("bayesianHalfLife", "Bayesian Risk half life"));

        CatalogItem cItem = null;
        try {
            // The lookup must match all three constructor parameter types; on failure the stack
            // trace is printed and the catalog entry is null.
            Constructor<BayesianRiskSummaryAnalytic> ctor = BayesianRiskSummaryAnalytic.class
                    .getConstructor(PredictedRiskSummaryAnalytic.class,
                            RealizedRiskSummaryAnalytic.class, SummaryDoubleAnalytic.class);

            cItem = new CatalogItem("totalBayesianRisk", "Analytic returning the Bayesian risk",
                    ctor, ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            // This should never happen if the class is implemented properly.
            ex.printStackTrace();
        }

        return cItem;
    }

}
