/*
 * Computes realized risk per factor as the sample standard deviation of the wrapped realizedReturn
 * analytic's per-date values. Each value is first annualized by multiplying it by the square root
 * of the sampling frequency's periods per year. Per factor, VarianceHelper keeps a count, a sum
 * and a sum of squares, updated once per date and factor and read back by the private reduce, so
 * no single values are stored. The totals are instance state: reduce feeds a whole batch, while
 * reset, addValueAndReduce and getReducedValueAndScale do the same step by step. When the analytic
 * is accumulative, reset keeps the totals; direct evaluate throws.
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
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

public class FactorPARealizedRiskAnalytic extends AbstractAnalytic<Map<String, Double>, FactorPAHolder>
  implements PAFactorAnalytic, ItfRiskAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  private final RiskScalingType scalingType;
  private final PAFactorAnalytic realizedReturn;
  /**
   * Per-factor count, sum and sum of squares, emptied only by reset when isAccumulative is false.
   */
  private final Map<String, VarianceHelper> varianceHelpers = Maps.newHashMap();

  private final boolean isAccumulative;

  public FactorPARealizedRiskAnalytic(PAFactorAnalytic realizedReturn, RiskScalingType scalingType)
  {
    this(realizedReturn, scalingType, Boolean.valueOf(false));
  }

  public FactorPARealizedRiskAnalytic(PAFactorAnalytic realizedReturn, RiskScalingType scalingType, Boolean isAccumulative)
  {
    super(Lists.newArrayList(new Object[] { realizedReturn, scalingType, isAccumulative }));
    this.realizedReturn = realizedReturn;
    this.scalingType = scalingType;
    this.isAccumulative = isAccumulative.booleanValue();
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder helper)
  {
    throw new EvaluationException("Reducible Analytics should not be evaluated directly", context.getBaseContext(), this);
  }

  public Map<String, Double> reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, FactorPAHolder> holders, Frequency samplingFrequency, double timeWindowInYears)
  {
    // Adds to totals kept on the instance, so a second call without a reset counts its dates on
    // top of the first call's.
    updateVarianceHelper(evals, holders, this.varianceHelpers, samplingFrequency);
    return reduce(this.varianceHelpers, timeWindowInYears);
  }

  private Map<String, Double> reduce(Map<String, VarianceHelper> varianceHelpers, double timeWindowInYears) {
    Map<String, Double> risks = Maps.newHashMap();

    for (Map.Entry<String, VarianceHelper> entry : varianceHelpers.entrySet())
    {
      String factorName = entry.getKey();

      VarianceHelper h = entry.getValue();

      // At least two observations are needed because the variance divides by numPeriod - 1, so a
      // factor seen only once reports 0.
      if (h.numPeriod > 1) {
        // The variance is (sum of squares - n * mean²) / (n - 1). For example, values 0.1 and 0.3
        // give mean 0.2 and (0.10 - 0.08) / 1 = 0.02, so the risk is ≈ 0.141 when annualized;
        // Math.max stops rounding from putting a negative under the root.
        double avg = h.totalReturn / h.numPeriod;
        // Non-annualized scaling multiplies the variance by the window length in years.
        double scaling = RiskScalingType.ANNUALIZED.equals(this.scalingType) ? 1.0D : timeWindowInYears;
        // sample standard deviation of the annualized returns
        double realizedRisk = Math.sqrt(Math.max(0.0D, (h.totalReturnSqr - h.numPeriod * avg * avg) / (h.numPeriod - 1) * scaling));
        risks.put(factorName, Double.valueOf(realizedRisk));
      }
      else {
        risks.put(factorName, Double.valueOf(0.0D));
      }
    }
    return risks;
  }

  public RiskScalingType getRiskScalingType()
  {
    return this.scalingType;
  }

  private void updateVarianceHelper(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, FactorPAHolder> holders, Map<String, VarianceHelper> varianceHelpers, Frequency samplingFrequency)
  {
    for (Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
      LocalDate date = entry.getKey();
      EvaluationContext eval = entry.getValue();
      // Dates missing from holders pass a null holder through.
      FactorPAHolder holder = holders.get(date);
      updateVaianceHelper(date, eval, holder, varianceHelpers, samplingFrequency);
    }
  }

  private void updateVaianceHelper(LocalDate date, EvaluationContext eval, FactorPAHolder holder, Map<String, VarianceHelper> varianceHelpers, Frequency samplingFrequency) {
    Map<String, Double> realizedReturns = eval.evaluate(this.realizedReturn, holder);
    for (Map.Entry<String, Double> ret : realizedReturns.entrySet()) {
      String factorName = ret.getKey();
      Double v = ret.getValue();

      // Example: if the frequency gives 12 periods per year, a return of 0.01 is stored as 0.01 *
      // sqrt(12) ≈ 0.0346, and its square, about 0.0012, goes into the sum of squares.
      double numObservationsPerYear = TimeSeriesPeriodData.getNumPeriodsPerYear(samplingFrequency);
      v = Double.valueOf(v.doubleValue() * Math.sqrt(numObservationsPerYear));

      VarianceHelper h = varianceHelpers.get(factorName);
      if (h == null) {
        h = new VarianceHelper();
        varianceHelpers.put(factorName, h);
      }
      // A factor absent on some dates has fewer observations, and its statistics cover only the
      // dates on which it appeared.
      h.numPeriod += 1;
      h.totalReturn += v.doubleValue();
      h.totalReturnSqr += v.doubleValue() * v.doubleValue();
    }
  }

  public int getNumPeriod(String entityName)
  {
    // Number of observations held for a factor, or 0 for a name never seen or after a clearing
    // reset.
    return this.varianceHelpers.containsKey(entityName) ? this.varianceHelpers.get(entityName).numPeriod : 0;
  }

  protected class VarianceHelper
  {
    double totalReturn;
    double totalReturnSqr;
    int numPeriod;

    protected VarianceHelper()
    {
    }
  }

  public void reset(Collection<LocalDate> subPeriodDates)
  {
    // Only non-accumulative instances drop their totals before a new sub-period.
    if (!this.isAccumulative)
      this.varianceHelpers.clear();
  }

  public void addValueAndReduce(LocalDate date, EvaluationContext eval, FactorPAHolder holder, Frequency samplingFrequency)
  {
    // Adds one date's annualized returns to the totals; the risk is read later through
    // getReducedValueAndScale.
    updateVaianceHelper(date, eval, holder, this.varianceHelpers, samplingFrequency);
  }

  public Map<String, Double> getReducedValueAndScale(double timeWindowInYears)
  {
    // Leaves the totals unchanged, so repeated calls with different windows are possible.
    Map<String, Double> ret = reduce(this.varianceHelpers, timeWindowInYears);
    return ret;
  }

  public FactorPARealizedRiskAnalytic copy() {
    // A fresh copy carries the settings but starts with empty totals.
    return new FactorPARealizedRiskAnalytic(this.realizedReturn, this.scalingType, Boolean.valueOf(this.isAccumulative));
  }

  public boolean isAccumulativeAverage()
  {
    return this.isAccumulative;
  }

  private static CatalogItem createCatalogItem() {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "realizedReturn", "Realized Return"));
    parameters.add(ParameterDefinition.createParameter(ParameterType.RISK_SCALING_TYPE, "riskScaling", "risk scaling typle"));
    parameters.add(ParameterDefinition.createParameter(ParameterType.BOOLEAN, "isAccumulative", "is cumulatively evaluated"));
    CatalogItem cItem = null;
    try {
      // Matches the three-argument constructor with a boxed Boolean; on failure the trace is
      // printed and CATALOG_ITEM is null.
      Constructor<FactorPARealizedRiskAnalytic> ctor = FactorPARealizedRiskAnalytic.class.getConstructor(new Class[] { PAFactorAnalytic.class, RiskScalingType.class, Boolean.class });
      cItem = new CatalogItem("fbpaRealizedRisk", "Analytic returning an operation on a double", ctor, ParameterType.STRING_DOUBLE, parameters);
    }
    catch (NoSuchMethodException ex)
    {
      ex.printStackTrace();
    }

    return cItem;
  }
}
