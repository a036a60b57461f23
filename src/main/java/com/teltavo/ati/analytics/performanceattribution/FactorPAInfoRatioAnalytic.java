/*
 * Computes a per-factor information ratio: each factor's linked return contribution divided by its
 * risk, with both optionally rescaled out of cumulative terms. Direct evaluation always throws.
 * Results come either from the batch reduce over date-sorted evaluation contexts and holders, or
 * from the incremental path driven through reset, addValueAndReduce for each date and
 * getReducedValueAndScale. In both paths the contribution analytic feeds the CarinoLinkerReducer
 * while the ItfRiskAnalytic reduces risk separately, and the private reduce combines the two maps.
 * The reducer and the risk analytic are per-instance copies that hold accumulated state.
 */
package com.teltavo.ati.analytics.performanceattribution;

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

public class FactorPAInfoRatioAnalytic
  extends AbstractAnalytic<Map<String, Double>, FactorPAHolder>
  implements PAFactorAnalytic, ItfReducibleAnalytic<Map<String, Double>, FactorPAHolder>
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  
  private final PAFactorAnalytic contribution;
  /**
   * Holds the contribution analytic followed by every dependent analytic reported by the risk
   * analytic.
   */
  private final List<Analytic<?, ?>> dependentAnalytics = Lists.newArrayList();
  
  /**
   * Copy made in the constructor; reset, addValueAndReduce and reduce all act on this copy's
   * linking state.
   */
  private final CarinoLinkerReducer reducer;
  private final ItfRiskAnalytic risk;
  

  public FactorPAInfoRatioAnalytic(PAFactorAnalytic contribution, CarinoLinkerReducer reducer, ItfRiskAnalytic risk)
  {
    // The superclass receives the arguments exactly as passed, while the fields below hold copies
    // of reducer and risk made with copy().
    super(Lists.newArrayList(new Object[] { contribution, reducer, risk }));
    this.contribution = contribution;
    this.risk = ((ItfRiskAnalytic)risk.copy());
    this.reducer = ((CarinoLinkerReducer)reducer.copy());
    this.dependentAnalytics.add(contribution);
    this.dependentAnalytics.addAll(risk.getAnalyticDependents());
  }
  

  @Override
  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }
  

  @Override
  public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder helper)
  {
    // A value comes only from reduction over dates; evaluating against a single context is
    // rejected with an EvaluationException.
    throw new EvaluationException("Reducible Analytics should not be evaluated directly", context.getBaseContext(), this);
  }
  
  @Override
  public Map<String, Double> reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, FactorPAHolder> holders, Frequency samplingFrequency, double timeWindowInYears)
  {
    // Risk is reduced over the full set of contexts first, and the raw cast takes its result as a
    // map of factor names to doubles.
    Map<String, Double> factorRisk = (Map)this.risk.reduce(evals, holders, samplingFrequency, timeWindowInYears);
    Map<LocalDate, Map<String, Double>> contributions = getContributions(evals, holders);
    // Linking happens before the private reduce, which reads the reducer's linking-period
    // portfolio and benchmark returns.
    Map<String, Double> cumContrib = this.reducer.reduce(contributions, timeWindowInYears);
    
    return reduce(timeWindowInYears, cumContrib, factorRisk);
  }
  
  /**
   * Produces one entry per factor in the risk map: risk times riskScaling, divided into
   * contribution times returnScaling. With cumulative risk of 0.04 over a 4-year window,
   * riskScaling is sqrt(1/4) = 0.5 and scaled risk is 0.02. With returnScaling 1 and a
   * contribution of 0.01, the ratio is 0.5.
   */
  private Map<String, Double> reduce(double timeWindowInYears, Map<String, Double> cumContrib, Map<String, Double> factorRisk)
  {
    Map<String, Double> results = Maps.newHashMap();
    double cumPfReturn = this.reducer.getLinkingPeriodPFReturns();
    double cumBhReturn = this.reducer.getLinkingPeriodBMReturns();
    
    // cumulative risk and return are rescaled before taking their ratio
    double riskScaling = RiskScalingType.CUMULATIVE.equals(this.risk.getRiskScalingType()) ? Math.sqrt(1.0D / timeWindowInYears) : 1.0D;
    
    // Return scaling is derived from the reducer's linked portfolio and benchmark returns and its
    // portfolio type. It is 1 when the reducer does not report cumulative scaling for this window.
    double returnScaling = ReturnScalingType.CUMULATIVE.equals(this.reducer.getReturnScalingType(timeWindowInYears)) ? CarinoLinkerReducer.getAnulaizedReturnScaling(cumPfReturn, cumBhReturn, timeWindowInYears, this.reducer.getPortfolioType()) : 1.0D;
    
    // Iteration follows the risk map, so factors that appear only in the contributions are left
    // out of the result.
    for (Map.Entry<String, Double> entry : factorRisk.entrySet())
    {
      String factor = entry.getKey();
      double risk = entry.getValue().doubleValue() * riskScaling;
      double contrib = 0.0D;
      // A factor with risk but no contribution keeps a contribution of 0, and so gets a ratio of
      // 0.
      if (cumContrib.containsKey(factor)) {
        contrib = cumContrib.get(factor).doubleValue() * returnScaling;
      }
      // Zero scaled risk yields 0 instead of an infinite or NaN ratio.
      double ir = risk != 0.0D ? contrib / risk : 0.0D;
      results.put(factor, ir);
    }
    return results;
  }
  
  /**
   * Evaluates the contribution for each date with that date's holder. A null result leaves the
   * date out of the map handed to the reducer.
   */
  private Map<LocalDate, Map<String, Double>> getContributions(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, FactorPAHolder> holders)
  {
    Map<LocalDate, Map<String, Double>> contributions = Maps.newHashMap();
    for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet())
    {
      LocalDate date = entry.getKey();
      Map<String, Double> contrib = entry.getValue().evaluate(this.contribution, holders.get(date));
      if (contrib != null)
      {
        contributions.put(date, contrib);
      }
    }
    return contributions;
  }
  
  public CarinoLinkerReducer getContributionReducer()
  {
    return this.reducer;
  }
  
  @Override
  public void reset(Collection<LocalDate> subPeriodDates)
  {
    // Both stateful parts are reset with the same sub-period dates so their accumulations cover
    // the same periods.
    this.risk.reset(subPeriodDates);
    this.reducer.reset(subPeriodDates);
  }
  
  @Override
  public void addValueAndReduce(LocalDate date, EvaluationContext eval, FactorPAHolder holder, Frequency samplingFrequency)
  {
    // Each date's contribution goes into the reducer, and the same date is then passed to the risk
    // analytic, so the two accumulations advance together.
    Map<String, Double> value = eval.evaluate(this.contribution, holder);
    this.reducer.addValueAndReduce(date, value);
    
    this.risk.addValueAndReduce(date, eval, holder, samplingFrequency);
  }
  

  @Override
  public Map<String, Double> getReducedValueAndScale(double timeWindowInYears)
  {
    // Reads both accumulated results, scaled for the window, and combines them exactly as the
    // batch path does.
    Map<String, Double> cumContrib = this.reducer.getReducedValueAndScale(timeWindowInYears);
    Map<String, Double> risks = (Map)this.risk.getReducedValueAndScale(timeWindowInYears);
    return reduce(timeWindowInYears, cumContrib, risks);
  }
  
  @Override
  public FactorPAInfoRatioAnalytic copy()
  {
    // The constructor copies reducer and risk again, so the new instance accumulates into its own
    // state while sharing the contribution analytic.
    return new FactorPAInfoRatioAnalytic(this.contribution, this.reducer, this.risk);
  }
  
  /**
   * Parameters follow constructor order: return contribution, reducer, risk. The result type is
   * STRING_DOUBLE.
   */
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "return", "returnContribution"));
    

    parameters.add(ParameterDefinition.createParameter(ParameterType.REDUCER, "reducer", "Reducer to link the contribution"));
    

    parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "risk", "risk"));
    

    CatalogItem cItem = null;
    try
    {
      Constructor<FactorPAInfoRatioAnalytic> ctor = FactorPAInfoRatioAnalytic.class.getConstructor(PAFactorAnalytic.class, CarinoLinkerReducer.class, ItfRiskAnalytic.class);
      cItem = new CatalogItem("fbpaInformationRatio", "Analytic returning  the infromation ratio", ctor, ParameterType.STRING_DOUBLE, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
