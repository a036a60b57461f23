/*
 * Computes a t-statistic per factor for a reduction window. For each factor it divides the linked
 * return contribution by the risk, with both scaled to the window, and multiplies by the square
 * root of the window in years. Results come either from the batch reduce over dated contexts, or
 * incrementally through reset, then one addValueAndReduce per date, then getReducedValueAndScale.
 * In both paths the risk analytic reduces its own series and the contribution analytic is
 * evaluated per date and fed to the Carino linker. The private reduce then combines the two
 * results.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

public class FactorPATstatAnalytic extends AbstractAnalytic<Map<String, Double>, FactorPAHolder> implements PAFactorAnalytic, ItfReducibleAnalytic<Map<String, Double>, FactorPAHolder> {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final List<Analytic<?, ?>> dependentAnalytics = Lists.newArrayList();
    private final PAFactorAnalytic contribution;
    private final CarinoLinkerReducer reducer;
    private final ItfRiskAnalytic risk;

    /**
     * The superclass receives the arguments as given, but the reducer and risk fields hold what
     * copy() returns, so reset and the incremental calls act on the field instances.
     */
    public FactorPATstatAnalytic(PAFactorAnalytic contribution, CarinoLinkerReducer reducer, ItfRiskAnalytic risk) {
        super(Lists.newArrayList(contribution, reducer, risk));
        this.contribution = contribution;
        this.risk = (ItfRiskAnalytic) risk.copy();
        this.reducer = (CarinoLinkerReducer) reducer.copy();

        dependentAnalytics.add(contribution);
        dependentAnalytics.addAll(risk.getAnalyticDependents());
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    public CarinoLinkerReducer getContributionReducer() {
        return reducer;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder helper) {
        // Throws on every call, because a t-stat needs a whole window of dates; callers go through
        // reduce or the incremental methods instead.
        throw new EvaluationException("Reducible Analytics should not be evaluated directly", context.getBaseContext(), this);
    }

    @Override
    public Map<String, Double> reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, FactorPAHolder> holders, Frequency samplingFrequency, double timeWindowInYears) {
        // Risk is reduced over the full window first. The loop then evaluates the contribution
        // against each date's holder and drops dates whose contribution is null, so the linker
        // sees only real values.
        Map<String, Double> factorRisk = risk.reduce(evals, holders, samplingFrequency, timeWindowInYears), cumContrib;
        Map<LocalDate, Map<String, Double>> contributions = Maps.newHashMap();

        for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
            LocalDate date = entry.getKey();
            Map<String, Double> contrib = entry.getValue().evaluate(contribution, holders.get(date));
            if(contrib!=null) {
                contributions.put(date, contrib);
            }
        }

        cumContrib =  reducer.reduce(contributions, timeWindowInYears);
        return reduce(timeWindowInYears, cumContrib, factorRisk);
    }

    /**
     * Reads the linking-period portfolio and benchmark returns from the reducer, so it runs only
     * after the reducer has been reduced in the same pass. Only factors in the risk map appear in
     * the result, and a factor with no linked contribution counts as 0.
     */
    private Map<String, Double> reduce(double timeWindowInYears, Map<String, Double> cumContrib, Map<String, Double> factorRisk) {
        Map<String, Double> results = Maps.newHashMap();

        PortfolioType pfType = reducer.getPortfolioType();

        double cumBhReturn = reducer.getLinkingPeriodBMReturns();
        double cumPfReturn = reducer.getLinkingPeriodPFReturns();

        // Risk that is not already annualized is scaled by sqrt(1/T): for T = 4 the factor is 0.5,
        // so a raw risk of 0.2 becomes 0.1. T = 0 gives infinity here, but the guard below then
        // yields 0.
        double riskScaling = RiskScalingType.ANNUALIZED.equals(risk.getRiskScalingType()) ? 1.0 : Math.sqrt(1.0 / timeWindowInYears);
        // Applies only when the reducer reports cumulative returns for this window; the scaling
        // then comes from the cumulative portfolio and benchmark returns and the portfolio type.
        double returnScaling = ReturnScalingType.CUMULATIVE.equals(reducer.getReturnScalingType(timeWindowInYears)) ? CarinoLinkerReducer.getAnulaizedReturnScaling(cumPfReturn, cumBhReturn, timeWindowInYears, pfType) : 1.0;

        for (Map.Entry<String, Double> entry : factorRisk.entrySet()) {
            String factor = entry.getKey();
            double risk = entry.getValue() * riskScaling;
            double contrib = cumContrib.containsKey(factor) ? cumContrib.get(factor) : 0;
            // With T = 4, scaled risk 0.1, contribution 0.08 and return scaling 1, the result is
            // 0.08 / 0.1 * sqrt(4) = 1.6. A zero window or zero risk gives 0 rather than a
            // division.
            double tstat = (timeWindowInYears == 0 || risk == 0.0) ? 0.0: contrib* returnScaling / risk *  StrictMath.sqrt(timeWindowInYears);
            results.put(factor, tstat);
        }
        return results;
    }

    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        risk.reset(subPeriodDates);
        reducer.reset(subPeriodDates);

    }

    @Override
    public void addValueAndReduce(LocalDate date, EvaluationContext eval, FactorPAHolder holder, Frequency samplingFrequency) {
        // Risk takes every date, but a null contribution is kept out of the linker.
        risk.addValueAndReduce(date, eval, holder, samplingFrequency);
        Map<String, Double> contrib = eval.evaluate(contribution, holder);
        if(contrib!=null) {
            reducer.addValueAndReduce(date, contrib);
        }
    }

    @Override
    public Map<String, Double> getReducedValueAndScale(double timeWindowInYears) {
        Map<String, Double> factorRisk = risk.getReducedValueAndScale(timeWindowInYears), cumContrib;
        cumContrib = reducer.getReducedValueAndScale(timeWindowInYears);
        return reduce(timeWindowInYears, cumContrib, factorRisk);
    }

    @Override
    public FactorPATstatAnalytic copy() {
        return new FactorPATstatAnalytic(contribution, reducer, risk);
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "return", "returnContribution"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.REDUCER, "reducer", "Reducer to link the contribution"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "risk", "risk"));

        CatalogItem cItem = null;
        try {
            // If the public three-argument constructor is not found, the trace is printed and
            // CATALOG_ITEM stays null.
            Constructor<FactorPATstatAnalytic> ctor = FactorPATstatAnalytic.class.getConstructor(new Class<?>[]{PAFactorAnalytic.class, CarinoLinkerReducer.class, ItfRiskAnalytic.class});
            cItem = new CatalogItem("fbpaTstat", "Analytic returning the tstat", ctor, ParameterType.STRING_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
