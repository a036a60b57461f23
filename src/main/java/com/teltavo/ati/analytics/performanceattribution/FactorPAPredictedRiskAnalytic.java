/*
 * Turns per-date predicted factor variances into a predicted risk per factor. For each date, the
 * wrapped predictedVariance analytic is evaluated and its values are summed per factor name into
 * VarianceHelper entries held in varianceHelpers. The risk is the square root of the average
 * variance times a scaling. The running totals live on the instance, so they can be fed in one
 * batch through reduce, or step by step by calling reset, then addValueAndReduce per date, then
 * getReducedValueAndScale. When the analytic is accumulative, reset keeps the totals, so they span
 * every sub-period fed since construction; direct evaluate is refused.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

public class FactorPAPredictedRiskAnalytic extends AbstractAnalytic<Map<String, Double>, FactorPAHolder>
  implements PAFactorAnalytic, ItfRiskAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final PAFactorAnalytic predictedVariance;
  private final RiskScalingType scalingType;

  /**
   * Running sum and count per factor name, shared by both reduce paths and by the incremental
   * methods, and emptied only by reset when isAccumulative is false.
   */
  private final Map<String, VarianceHelper> varianceHelpers = Maps.newHashMap();
  /**
   * When true, reset leaves the totals in place so later periods add onto earlier ones.
   */
  private final boolean isAccumulative;

  public FactorPAPredictedRiskAnalytic(PAFactorAnalytic predictedVariance, RiskScalingType scalingType) {
    this(predictedVariance, scalingType, Boolean.valueOf(false));
  }

  public FactorPAPredictedRiskAnalytic(PAFactorAnalytic predictedVariance, RiskScalingType scalingType, Boolean isAccumulative)
  {
    // The constructor arguments go to the base class in the same order used by the catalog
    // parameters and the reflective constructor lookup below.
    super(Lists.newArrayList(new Object[] { predictedVariance, scalingType, isAccumulative }));
    this.predictedVariance = predictedVariance;
    this.scalingType = scalingType;
    this.isAccumulative = isAccumulative.booleanValue();
  }

  public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder helper)
  {
    // Results come only through the reduce methods; any direct evaluation throws.
    throw new EvaluationException("Reducible Analytics should not be evaluated directly", context.getBaseContext(), this);
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public RiskScalingType getRiskScalingType() {
    return this.scalingType;
  }
  public Map<String, Double> reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, FactorPAHolder> holders, Frequency samplingFrequency, double timeWindowInYears) {
    // Totals are added to the instance map, not a fresh one, so if the same dates were passed in
    // an earlier call with no reset in between they are counted again.
    updateVarianceHelper(evals, holders, this.varianceHelpers);
    return reduce(this.varianceHelpers, timeWindowInYears);
  }
  private Map<String, Double> reduce(Map<String, VarianceHelper> varianceHelpers, double timeWindowInYears) {
    Map<String, Double> risks = Maps.newHashMap();
    for (Map.Entry<String, VarianceHelper> entry : varianceHelpers.entrySet()) {
      VarianceHelper h = entry.getValue();
      // ANNUALIZED uses the averaged variance as it is; any other scaling multiplies it by the
      // window length in years.
      double scaling = RiskScalingType.ANNUALIZED.equals(this.scalingType) ? 1.0D : timeWindowInYears;

      String factorName = entry.getKey();
      // negative variances and covariance entries are left out
      if ((h.totalPredictedVariance < 0.0D) || (factorName.endsWith("-Covariance")))
        continue;
      if (h.numPeriod >= 1) {
        // Example: variances 0.04 and 0.02 over two dates give sqrt(0.06 / 2) ≈ 0.173 when
        // annualized, or sqrt(0.06 * 0.5 / 2) ≈ 0.122 for a half-year window otherwise.
        double predictedRisk = Math.sqrt(h.totalPredictedVariance * scaling / h.numPeriod);
        risks.put(factorName, Double.valueOf(predictedRisk));
      }
      else {
        risks.put(factorName, Double.valueOf(0.0D)); }
    }
    return risks;
  }

  private void updateVarianceHelper(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, FactorPAHolder> holders, Map<String, VarianceHelper> varianceHelpers)
  {
    for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
      LocalDate date = entry.getKey();
      EvaluationContext eval = entry.getValue();
      // A date with no entry in holders yields null here, which is passed on unchanged.
      FactorPAHolder holder = holders.get(date);
      updateVarianceHelper(date, eval, holder, varianceHelpers);
    }
  }

  private void updateVarianceHelper(LocalDate date, EvaluationContext eval, FactorPAHolder holder, Map<String, VarianceHelper> varianceHelpers) {
    // Each returned factor key adds one period and its variance, so a factor missing on some dates
    // gets a smaller count and is averaged over its own dates only.
    Map<String, Double> predictedVariances = eval.evaluate(this.predictedVariance, holder);
    for (Map.Entry<String, Double> ret : predictedVariances.entrySet())
    {
      String factorName = ret.getKey();
      Double predVariance = ret.getValue();
      VarianceHelper h = varianceHelpers.get(factorName);
      if (h == null) {
        h = new VarianceHelper();
        varianceHelpers.put(factorName, h);
      }
      h.numPeriod += 1;
      h.totalPredictedVariance += predVariance.doubleValue();
    }
  }

  protected class VarianceHelper
  {
    double totalPredictedVariance;
    int numPeriod;

    protected VarianceHelper()
    {
    }
  }

  public void reset(Collection<LocalDate> subPeriodDates)
  {
    // Only non-accumulative instances drop their totals, so each new sub-period starts from zero;
    // accumulative ones keep adding onto what they hold.
    if (!this.isAccumulative)
      this.varianceHelpers.clear();
  }

  public void addValueAndReduce(LocalDate date, EvaluationContext eval, FactorPAHolder holder, Frequency samplingFrequency)
  {
    // Adds one date's variances to the running totals without computing any risk; the result is
    // read through getReducedValueAndScale.
    updateVarianceHelper(date, eval, holder, this.varianceHelpers);
  }

  public Map<String, Double> getReducedValueAndScale(double timeWindowInYears)
  {
    // Reads the totals without changing them, so it can be called repeatedly with different window
    // lengths.
    Map<String, Double> ret = reduce(this.varianceHelpers, timeWindowInYears);
    return ret;
  }

  public FactorPAPredictedRiskAnalytic copy() {
    // The copy has the same settings but a new, empty set of totals.
    return new FactorPAPredictedRiskAnalytic(this.predictedVariance, this.scalingType, Boolean.valueOf(this.isAccumulative));
  }

  public boolean isAccumulativeAverage()
  {
    return this.isAccumulative;
  }

  private static CatalogItem createCatalogItem() {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "predictedVariance", "Predicted Variance"));
    parameters.add(ParameterDefinition.createParameter(ParameterType.RISK_SCALING_TYPE, "riskScaling", "risk scaling typle"));
    parameters.add(ParameterDefinition.createParameter(ParameterType.BOOLEAN, "isAccumulative", "is cumulatively evaluated"));
    CatalogItem cItem = null;
    try {
      // The lookup must match the three-argument constructor exactly, with a boxed Boolean; if it
      // fails, the trace is printed and CATALOG_ITEM stays null.
      Constructor<FactorPAPredictedRiskAnalytic> ctor = FactorPAPredictedRiskAnalytic.class.getConstructor(new Class[] { PAFactorAnalytic.class, RiskScalingType.class, Boolean.class });
      cItem = new CatalogItem("fbpaPredictedRisk", "Analytic returning an operation on a double", ctor, ParameterType.STRING_DOUBLE, parameters);
    }
    catch (NoSuchMethodException ex)
    {
      ex.printStackTrace();
    }

    return cItem;
  }
}
