/*
 * Computes an information ratio over a run of dated evaluation contexts by dividing a
 * Carino-linked return contribution by a factor risk figure. Calling evaluate directly always
 * throws. Results come from one of two paths. The batch reduce evaluates the contribution on each
 * date and passes the resulting map to the reducer. The incremental path calls reset, then
 * addValueAndReduce once per date, then getReducedValueAndScale. Both paths end in the protected
 * reduce, which applies risk and return scaling before taking the ratio.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.PortfolioType;
import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.SummaryCarinoLinkerReducer;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

/**
 * Reducible analytic can not be evaluated directly.
 */
public class InformationRatioAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic, ItfReducibleAnalytic<Double, Void> {

   /**
    * Built once at class load and returned by every getCatalogItem call; it is null if the
    * reflective constructor lookup fails.
    */
   public static final CatalogItem CATALOG_ITEM = createCatalogItem();
   private final SummaryDoubleAnalytic contribution;
   private final SummaryCarinoLinkerReducer reducer;
   private final ItfRiskSummaryAnalytic risk;

   public InformationRatioAnalytic(SummaryDoubleAnalytic contribution, SummaryCarinoLinkerReducer reducer, ItfRiskSummaryAnalytic risk) {
      // The dependency list holds the reducer and risk as passed in, while the fields below keep
      // the copies returned by their copy() methods.
      super(Lists.newArrayList((Object) contribution, reducer, risk));
      this.contribution = contribution;
      // This instance's reset and addValueAndReduce calls act on these copies rather than on the
      // arguments.
      this.risk = (ItfRiskSummaryAnalytic) risk.copy();
      this.reducer = (SummaryCarinoLinkerReducer) reducer.copy();
   }

   public CatalogItem getCatalogItem() {
      return CATALOG_ITEM;
   }

   public Double evaluate(EvaluationContext context, Void helper) {
      // Always throws, so callers must go through reduce or the incremental
      // reset/addValueAndReduce/getReducedValueAndScale sequence.
      throw new EvaluationException("Reducible Analytics should not be evaluated directly", context.getBaseContext(), this);
   }

   public Double reduce(final SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, Void> holders, Frequency samplingFrequency, double timeWindowInYears) {
      // Risk is reduced from the full contexts and the sampling frequency, while the contribution
      // is linked by the reducer using only the per-date values and the time window.
      Double factorRisk = this.risk.reduce(evals, holders, samplingFrequency, timeWindowInYears);
      final Map<LocalDate, Double> contributions = this.getContributions(evals);
      Double cumContrib = this.reducer.reduce(contributions, timeWindowInYears);
      return this.reduce(factorRisk, cumContrib, timeWindowInYears);
   }

   /*
    * Cumulative risk is annualized by sqrt(1 / timeWindowInYears); when the reducer's return scaling
    * is cumulative, the linked contribution is annualized as well before the ratio is taken.
    */

   protected Double reduce(Double factorRisk, Double cumContrib, double timeWindowInYears) {
      // If either input is null, the result is null rather than a ratio.
      if(factorRisk != null && cumContrib != null) {
         PortfolioType pfType = this.reducer.getPortfolioType();
         double cumPfReturn = this.reducer.getLinkingPeriodPFReturns();
         double cumBhReturn = this.reducer.getLinkingPeriodBMReturns();
         // Cumulative risk is annualized, so 0.20 over a 4-year window becomes 0.20 × sqrt(1/4) =
         // 0.10. A zero window makes the factor infinite.
         double riskScaling = RiskScalingType.CUMULATIVE.equals(this.risk.getRiskScalingType())?Math.sqrt(1.0D / timeWindowInYears):1.0D;
         // The return scaling factor comes from the reducer's linking-period portfolio and
         // benchmark returns and the portfolio type.
         double returnScaling = ReturnScalingType.CUMULATIVE.equals(this.reducer.getReturnScalingType(timeWindowInYears))?CarinoLinkerReducer.getAnulaizedReturnScaling(cumPfReturn, cumBhReturn, timeWindowInYears, pfType):1.0D;
         double risk1 = factorRisk.doubleValue() * riskScaling;
         // A scaled risk of exactly zero yields 0.0 instead of a division. For example, a
         // contribution of 0.03 with scaling 1 over a risk of 0.10 gives 0.3.
         return Double.valueOf(risk1 != 0.0D?cumContrib.doubleValue() * returnScaling / risk1:0.0D);
      } else {
         return null;
      }
   }

   /**
    * Dates whose contribution evaluates to null are omitted, so the reducer sees only dates with
    * values. The result is a HashMap, so the date order of evals is not kept.
    */
   private Map<LocalDate, Double> getContributions(SortedMap<LocalDate, EvaluationContext> evals) {
      Map<LocalDate, Double> contributions = Maps.newHashMap();

      for(Map.Entry<LocalDate, EvaluationContext> entry : evals.entrySet()) {
         LocalDate date = entry.getKey();
         Double contrib = entry.getValue().evaluate(this.contribution, null);
         if(contrib != null) {
            contributions.put(date, contrib);
         }
      }

      return contributions;
   }

   public SummaryCarinoLinkerReducer getContributionReducer() {
      return this.reducer;
   }

   /**
    * Starts a new incremental pass by resetting both the risk and the reducer to the given
    * sub-period dates.
    */
   public void reset(Collection<LocalDate> subPeriodDates) {
      this.risk.reset(subPeriodDates);
      this.reducer.reset(subPeriodDates);
   }

   public void addValueAndReduce(LocalDate date, EvaluationContext eval, Void holder, Frequency samplingFrequency) {
      // Risk receives every date, but the reducer only receives dates with a non-null
      // contribution, so the two may accumulate different date sets.
      this.risk.addValueAndReduce(date, eval, holder, samplingFrequency);
      Double contrib = eval.evaluate(this.contribution, null);
      if(contrib != null) {
         this.reducer.addValueAndReduce(date, contrib);
      }

   }

   /**
    * Reads back what the incremental calls accumulated and combines it through the same scaling as
    * the batch path.
    */
   public Double getReducedValueAndScale(double timeWindowInYears) {
      Double factorRisk = this.risk.getReducedValueAndScale(timeWindowInYears);
      Double cumContrib = this.reducer.getReducedValueAndScale(timeWindowInYears);
      return this.reduce(factorRisk, cumContrib, timeWindowInYears);
   }

   public ItfReducibleAnalytic<Double, Void> copy() {
      // The new instance shares the contribution analytic, and its constructor takes further
      // copies of this instance's current reducer and risk.
      return new InformationRatioAnalytic(this.contribution, this.reducer, this.risk);
   }

   private static CatalogItem createCatalogItem() {
      // Parameter order (return, reducer, risk) matches the constructor's argument order found
      // reflectively below.
      List<ParameterDefinition> parameters = Lists.newArrayList();
      parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "return", "return contribution"));
      parameters.add(ParameterDefinition.createParameter(ParameterType.REDUCER, "reducer", "Reducer to link the contribution"));
      parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "risk", "risk"));
      CatalogItem cItem = null;

      try {
         Constructor<InformationRatioAnalytic> ctor = InformationRatioAnalytic.class.getConstructor(new Class[]{SummaryDoubleAnalytic.class, SummaryCarinoLinkerReducer.class, ItfRiskSummaryAnalytic.class});
         cItem = new CatalogItem("informationRatio", "Analytic returning  the infromation ratio", ctor, ParameterType.DOUBLE, parameters);
      } catch (NoSuchMethodException ex) {
         // On lookup failure the trace is printed and a null catalog item is returned.
         ex.printStackTrace();
      }

      return cItem;
   }

}
