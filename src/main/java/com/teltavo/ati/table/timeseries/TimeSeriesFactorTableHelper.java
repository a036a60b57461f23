package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.riskfactor.RiskDecompSchemeAnalytic;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.ati.table.TimeSeriesColumn;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationSchemeUtils;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class TimeSeriesFactorTableHelper extends TimeSeriesTableHelper {
  /**
   * A single shared instance, assigned by reference whenever no scheme was built.
   */
  public static final ClassificationScheme EMPTY_SCHEME = createEmptyClassificationScheme();

  private static ClassificationScheme createEmptyClassificationScheme() {
    ClassificationNode rootNode = new ClassificationNode("root", "Root node for empty ClassificationScheme", null);
    return new ClassificationScheme("Empty Scheme", "Empty ClassificationScheme for empty/failed tables", new LocalDate(1900, 1, 1), rootNode, Collections.emptyList(), null);
  }

  /**
   * Null until the first successful updateCombinedScheme. traverseFinalScheme replaces it with
   * EMPTY_SCHEME if it is still null.
   */
  private ClassificationScheme combinedRiskFactorDecompScheme = null;

  public TimeSeriesFactorTableHelper(TimeSeriesContext context, ReportTsParameters tsReportParams, PriceChecker priceChecker) throws TimeSeriesException {
    super(context, tsReportParams, priceChecker);
  }

  public ClassificationScheme getRiskDecompositionScheme() {
    return this.combinedRiskFactorDecompScheme;
  }

  /**
   * Traverse & merge ClassificationScheme hierarchy for all periods into one Map<TimeSeriesRowKey, Map<C, Double>> for the requested {@link TimeSeriesColumn}
   * 
   * @param <C>
   *          The {@link TimeSeriesColumn} type
   * @param periodValues
   *          The Map of column values from which to merge hierarchies
   * @param colValues
   *          The merged Map of column values
   * @param includeMarketTiming
   *          include Market Timing node
   */
  public <C extends TimeSeriesColumn<?>> void traverseFinalScheme(Map<SinglePeriod, Map<C, Map<String, Double>>> periodValues,
      Map<TimeSeriesRowKey<ClassificationNode>, Map<C, Double>> colValues, boolean includeMarketTiming) {
    // With no combined scheme, no rows are added to colValues.
    if (this.combinedRiskFactorDecompScheme != null && this.combinedRiskFactorDecompScheme != EMPTY_SCHEME) {
      if (includeMarketTiming) {
        this.addMarketTimingNodeToCombinedScheme();
      }

      // Every report period must have an entry in periodValues, because traverseNodes iterates the
      // map it is given.
      for (SinglePeriod period : this.getReportPeriods().getPeriods()) {
        Map<C, Map<String, Double>> columnValues = periodValues.get(period);
        traverseNodes(this.combinedRiskFactorDecompScheme.getRoot(), period, columnValues, colValues);
      }
    }

    else {
      this.combinedRiskFactorDecompScheme = EMPTY_SCHEME;
    }
  }

  /**
   * Traverse & merge ClassificationScheme hierarchy for all periods into one Map<TimeSeriesRowKey, Map<C, Double>> for the requested {@link TimeSeriesColumn}
   * 
   * @param <C>
   *          The {@link TimeSeriesColumn} type
   * @param periodValues
   *          The Map of column values from which to merge hierarchies
   * @param colValues
   *          The merged Map of column values
   */
  public <C extends TimeSeriesColumn<?>> void traverseFinalScheme(Map<SinglePeriod, Map<C, Map<String, Double>>> periodValues,
      Map<TimeSeriesRowKey<ClassificationNode>, Map<C, Double>> colValues) {
    this.traverseFinalScheme(periodValues, colValues, false);
  }

  /**
   * Update combined risk factor decomposition scheme
   * 
   * @param period
   *          The single period
   * @param eval
   *          The evaluation context
   * @param schemeA
   *          The {@link RiskDecompSchemeAnalytic}
   * @param decomp
   *          RiskDecompositionHolder needed to get the scheme.
   * @param exceptions
   *          {@link List} of RuntimeExceptions. Will be populated in case an exception occurs
   */
  public void updateCombinedScheme(SinglePeriod period, EvaluationContext eval, RiskDecompSchemeAnalytic schemeA, RiskDecompositionHolder decomp,
      List<RuntimeException> exceptions) {
    try {
      ClassificationScheme scheme = eval.evaluate(schemeA, decomp);

      // The first successful result seeds the combined scheme, and later results are merged into
      // it. If evaluation fails, the scheme is left unchanged and the error is recorded with no
      // column. Other exceptions propagate to the caller.
      if (this.combinedRiskFactorDecompScheme == null) {
        this.combinedRiskFactorDecompScheme = ClassificationSchemeUtils.clone(scheme);
      } else {
        this.combinedRiskFactorDecompScheme = ClassificationSchemeUtils.merge(scheme, this.combinedRiskFactorDecompScheme);
      }
    } catch (EvaluationException e) {
      e.setColumn(null);
      exceptions.add(new TimeSeriesEvaluationException(e, this.getContext(), period));
    }
  }

  /**
   * Adds Market Timing node to combined ClassificationScheme
   */
  private void addMarketTimingNodeToCombinedScheme() {
    Map<ClassificationNode, Double> rootLevelChildren = Maps.newHashMap();
    ClassificationNode root = this.combinedRiskFactorDecompScheme.getRoot();
    // If the root already has a child named "Market Timing", nothing is changed, so repeated calls
    // are harmless.
    for (ClassificationNode node : root.getChildren()) {
      if (node.getName().equals("Market Timing")) {
        return;
      }

      // Existing root children keep their weights. The new Market Timing node gets weight 1.0.
      rootLevelChildren.put(node, root.getWeight(node));
    }

    // Add Dummy Market Timing Classification Level To Root Level
    rootLevelChildren.put(new ClassificationNode("Market Timing", "Mareket Timing", null), 1.0);

    // getLevels must be non-empty. The first level is removed and becomes the dummy scheme's name,
    // and the remaining levels are kept.
    List<String> levels = new ArrayList<String>(this.combinedRiskFactorDecompScheme.getLevels());
    String schemaName = levels.remove(0);

    // The dummy root reuses the combined root's name.
    ClassificationNode rootNode = new ClassificationNode(this.combinedRiskFactorDecompScheme.getRoot().getName(), "Root node for ClassificationScheme with MarketTiming", null,
        rootLevelChildren);
    ClassificationScheme dummyClassifciation = new ClassificationScheme(schemaName, "Dummy", new LocalDate(1900, 1, 1), rootNode, levels, null);
    this.combinedRiskFactorDecompScheme = ClassificationSchemeUtils.merge(this.combinedRiskFactorDecompScheme, dummyClassifciation);
  }

  private <C extends TimeSeriesColumn<?>> void traverseNodes(ClassificationNode node, SinglePeriod period, Map<C, Map<String, Double>> columnValues,
      Map<TimeSeriesRowKey<ClassificationNode>, Map<C, Double>> colValues) {
    // One row per node per period. Values are looked up by node name, so nodes sharing a name get
    // the same value, and a name missing from a column's map gives null.
    TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(period, node);
    Map<C, Double> values = Maps.newHashMap();
    for (Map.Entry<C, Map<String, Double>> entry : columnValues.entrySet()) {
      values.put(entry.getKey(), entry.getValue().get(node.getName()));
    }
    colValues.put(rowKey, values);

    if (!node.isLeaf()) {
      for (ClassificationNode child : node.getChildren()) {
        traverseNodes(child, period, columnValues, colValues);
      }
    }
  }

  /**
   * Only the previous trading days of the first and last report periods are evaluated; middle
   * periods are not sampled. At least one report period is required. The method returns true even
   * if both evaluations failed.
   */
  public boolean precomputeCombinedScheme(RiskDecompSchemeAnalytic schemeA, ResultDictionary resultDictionary, RiskDecompositionHolder decompFirst,
      RiskDecompositionHolder decompLast, List<RuntimeException> exceptions) {
    // precomputed scheme
    TimeSeriesPeriodData reportPeriods = getReportPeriods();
    PriceChecker priceChecker = getPriceChecker();
    SinglePeriod period = reportPeriods.getSinglePeriod(0);
    LocalDate prevTradingDay = period.getPreviousTradingDay();
    {
      EvaluationContext eval = new EvaluationContext(this.getContext().getPointInTimeContext(prevTradingDay), priceChecker);
      resultDictionary.populateEvaluationContext(eval, prevTradingDay, false);
      this.updateCombinedScheme(period, eval, schemeA, decompFirst, exceptions);
    }
    // With a single period, the scheme comes from the first evaluation alone and decompLast is
    // unused.
    if (reportPeriods.getNoOfPeriods() > 1) {
      period = reportPeriods.getSinglePeriod(reportPeriods.getNoOfPeriods() - 1);
      prevTradingDay = period.getPreviousTradingDay();
      {
        EvaluationContext eval = new EvaluationContext(this.getContext().getPointInTimeContext(prevTradingDay), priceChecker);
        resultDictionary.populateEvaluationContext(eval, prevTradingDay, false);
        this.updateCombinedScheme(period, eval, schemeA, decompLast, exceptions);
      }
    }
    return true;
  }
}
