/*
 * Computes a tree table of factor-based performance contributions, with one row for each pair of
 * report sub-period and classification node and one value for each configured column. evaluateAll
 * builds a ResultDictionary of every analytic the columns and their linkers need, then builds the
 * combined decomposition scheme held by the helper. It walks each sub-period's sampled dates,
 * where one TSFactorPAColumnEvaluator per column evaluates the days and then reduces them into
 * per-period maps keyed by node name. The helper then traverses the combined scheme to copy those
 * maps into colValues, which getRowKeys and getRow read, so rows exist only after evaluateAll has
 * run.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.analytics.classification.SchemeFromClassification;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.riskfactor.RiskDecompSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.ati.table.Table;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Implementation of time-series factor contribution to performance table.
 * 
 */
public class TimeSeriesFactorPATable extends AbstractTable<TimeSeriesRowKey<ClassificationNode>, TSFactorPAColumn> {
  private static final Logger LOG = Logger.getLogger(TimeSeriesFactorPATable.class);
  private final TSFactorBasedPADecomConfiguration config;

  /**
   * Filled only by traverseFinalScheme. The linked map keeps insertion order: each report period
   * in turn, and within a period the scheme nodes in depth-first pre-order from the root. Row keys
   * come back in that order.
   */
  private final Map<TimeSeriesRowKey<ClassificationNode>, Map<TSFactorPAColumn, Double>> colValues = Maps.newLinkedHashMap();

  /**
   * Holds the combined decomposition scheme that evaluateAll builds up, along with the report and
   * sampling periods.
   */
  private final TimeSeriesFactorTableHelper tsTableHelper;

  private final TimeSeriesContext context;

  public TimeSeriesFactorPATable(TSFactorBasedPADecomConfiguration config, TimeSeriesContext context, ReportTsParameters tsReportParams, PriceChecker priceChecker)
      throws TimeSeriesException {
    super(config.getColumns());

    this.config = config;

    this.tsTableHelper = new TimeSeriesFactorTableHelper(context, tsReportParams, priceChecker);
    this.context = context;
  }

  @Override
  public Set<TimeSeriesRowKey<ClassificationNode>> getRowKeys() {
    return this.colValues.keySet();
  }

  @Override
  public Table.Row<TimeSeriesRowKey<ClassificationNode>> getRow(TimeSeriesRowKey<ClassificationNode> key) {
    // Values follow getColumns order. A key with no stored map, or a column with no stored value,
    // yields null in that slot rather than an error.
    List<Object> colValues = Lists.newArrayList();
    Map<TSFactorPAColumn, Double> columnValues = this.colValues.get(key);

    for (TSFactorPAColumn col : this.getColumns()) {
      Double val = null;
      if (columnValues != null) {
        val = columnValues.get(col);
      }
      colValues.add(val);
    }

    // The row label is the node description, while traverseNodes matched the values by node name.
    ClassificationNode node = key.getKeyObject();
    return new DefaultRow<TimeSeriesRowKey<ClassificationNode>>(key, node.getDescription(), colValues);
  }

  @Override
  public boolean isTreeTable() {
    return true;
  }

  protected TSFactorBasedPADecomConfiguration getConfig() {
    return this.config;
  }

  public FactorRiskModelAnalytic getFactorRiskModel() {
    return this.config.getFactorRiskModel();
  }

  public ClassificationScheme getRiskDecompositionScheme() {
    // Null until a scheme has been evaluated. After a run with sub-periods but no usable scheme,
    // it is the helper's EMPTY_SCHEME.
    return this.tsTableHelper.getRiskDecompositionScheme();
  }

  public TimeSeriesPeriodData getTimeSeriesPeriodData() {
    return this.tsTableHelper.getReportPeriods();
  }

  public void evaluateAll() throws InterruptedException {
    this.evaluateAll(null);
  }

  @Override
  protected void evaluateAll(EvaluationContext ec) throws InterruptedException {
    // With no sub-periods nothing is evaluated, so colValues stays empty, the table has no rows
    // and the scheme stays null.
    if (tsTableHelper.getNoOfReportSubPeriods() == 0) {
        return;
    }
    LOG.info("start evaluating table");

    ResultDictionary resultDictionary = buildResultDictionary();
    RiskDecompSchemeAnalytic schemeA = new RiskDecompSchemeAnalytic();
    List<TSFactorPAColumnEvaluator> tsFactorPAColumnEvaluators = this.buildTSFactorPAColumnEvaluators();

    // True whenever no classification is configured, because the helper's precompute always
    // returns true. In that case the scheme comes from the first and last periods' previous
    // trading days, not from every date.
    boolean hasPrecomputedCombinedScheme = this.precomputeCombinedScheme(schemeA, resultDictionary);
    // Carried across periods: each call receives the index returned by the previous period's call.
    int dayIndex = 0;
    Map<SinglePeriod, Map<TSFactorPAColumn, Map<String, Double>>> periodValues = Maps.newHashMap();

    tsTableHelper.initializeLinkers(resultDictionary, getColumns(), exceptions);
    for (SinglePeriod period : tsTableHelper.getReportSubPeriods()) {
      tsTableHelper.checkTableEvaluationInterruppted();

      List<LocalDate> datesInCurrentPeriod = Lists.newArrayList();
      dayIndex = tsTableHelper.getSamplingPeriodPrevTradingDays(dayIndex, period, datesInCurrentPeriod);

      Map<TSFactorPAColumn, Map<String, Double>> columnValues = Maps.newHashMap();
      // The map is registered before it is filled, so finalReduceAndAccumlate sees the current
      // period's entry in periodValues next to the entries of earlier periods.
      periodValues.put(period, columnValues);
      for (TSFactorPAColumnEvaluator col : tsFactorPAColumnEvaluators) {
        // Each evaluator's reducer is reset with this period's dates before any day of the period
        // is evaluated.
        col.resetReducer(datesInCurrentPeriod);
      }

      this.handleSubPeriodDays(datesInCurrentPeriod, period, schemeA, hasPrecomputedCombinedScheme, resultDictionary, tsFactorPAColumnEvaluators);
      // The year fraction comes from the sample frequency and the count of sampled dates, and it
      // is passed to every final reduction.
      double timeWindowInYears = TimeSeriesPeriodData.getTimeWindowInYears(this.tsTableHelper.getSampleFrequency(), datesInCurrentPeriod.size());
      for (TSFactorPAColumnEvaluator col : tsFactorPAColumnEvaluators) {
        try {
          // A failure is recorded with its period and column, and the loop moves on to the next
          // column, so one failing column does not stop the others.
          col.finalReduceAndAccumlate(period, periodValues, columnValues, timeWindowInYears);
        } catch (EvaluationException e) {
          e.setColumn(col.getColumn());
          this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period, col.getColumn()));
        } catch (Exception e) {
          this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, period.getPreviousTradingDay(), period, col.getColumn()));
        }
      }
    }

    // The Market Timing node is added only when it is requested and no sector level is set. With a
    // sector level it is left out even if computeMarketTiming is true.
    boolean includeMarketTiming = this.config.isComputeMarketTiming() && this.config.getSectorLevel() == null;
    // Example: two periods and a scheme made of a root with two children give six row keys, namely
    // root, child and child for the first period, then the same three for the second. A null or
    // empty combined scheme adds no rows.
    this.tsTableHelper.traverseFinalScheme(periodValues, this.colValues, includeMarketTiming);
    LOG.info("done evaluating table");
  }

  private void handleSubPeriodDays(List<LocalDate> datesInCurrentPeriod, SinglePeriod period, RiskDecompSchemeAnalytic schemeA, boolean hasPrecomputedCombinedScheme,
      ResultDictionary resultDictionary, List<TSFactorPAColumnEvaluator> tsFactorPAColumnEvaluators) throws InterruptedException {
    // One holder is shared by all columns on all dates of the sub-period.
    FactorPAHolder holder = this.createDecompHolder();
    boolean isFirstDate = true;
    for (LocalDate date : datesInCurrentPeriod) {
      tsTableHelper.checkTableEvaluationInterruppted();

      EvaluationContext eval = this.updatePeriodContextSchemeAndDecomp(date, period, schemeA, hasPrecomputedCombinedScheme, resultDictionary);
      for (TSFactorPAColumnEvaluator col : tsFactorPAColumnEvaluators) {
        TSFactorPAColumn column = col.getColumn();

        try {
          // On the first date every column is evaluated. On later dates only columns with a
          // reducer or an ItfReducibleAnalytic analytic are evaluated, so any other column is
          // evaluated once per sub-period, on its first sampled date.
          if (isFirstDate || column.getReducer() != null || column.getAnalytic() instanceof ItfReducibleAnalytic) {
            col.evaluateOneDay(date, eval, holder, tsTableHelper.getSampleFrequency());
          }
        } catch (EvaluationException e) {
          e.setColumn(col.getColumn());
          this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, date, period, col.getColumn()));
        } catch (Exception e) {
          this.exceptions.add(new TimeSeriesEvaluationException(e, this.context, date, period, column));
        }
      }
      isFirstDate = false;
    }
  }

  private EvaluationContext updatePeriodContextSchemeAndDecomp(LocalDate date, SinglePeriod period, RiskDecompSchemeAnalytic schemeA, boolean hasPrecomputedCombinedScheme,
      ResultDictionary resultDictionary) {
    // The context is built per date from the point-in-time context, then populated with that
    // date's results from the ResultDictionary.
    EvaluationContext eval = new EvaluationContext(context.getPointInTimeContext(date), tsTableHelper.getPriceChecker());

    // grab requested values from the ResultDictionary
    resultDictionary.populateEvaluationContext(eval, date, false);

    // If there is more then one period this will compute the
    // full scheme by combining the values for all periods
    FactorPAHolder decomp = this.createDecompHolder();
    // Runs only when a classification is configured. The first scheme is cloned and later ones are
    // merged into it, so nodes seen on any date end up in the final tree. Failures are recorded
    // against the period.
    if (!hasPrecomputedCombinedScheme) {
      tsTableHelper.updateCombinedScheme(period, eval, schemeA, decomp, exceptions);
    }
    return eval;
  }

  protected ResultDictionary buildResultDictionary() {
    // The requested set is the columns' analytics plus those required by the column linkers.
    Set<Analytic<?, ?>> requestedAnalytics = ResultDictionary.buildSetOfRequestedAnalytics(this.getColumns());
    requestedAnalytics.addAll(this.getRequiredAdditionalAnalytics());

    ResultDictionary.Builder resultDictBuilder = new ResultDictionary.Builder(this.context, this.tsTableHelper.getTsReportParams(), this.tsTableHelper.getSamplePeriods());
    resultDictBuilder.findMatches(requestedAnalytics, this.createDecompHolder());

    // A classification together with a sector level registers a scheme built from that
    // classification level. Otherwise a classification scheme registers the risk decomposition
    // scheme analytic, and with neither no scheme analytic is registered.
    if (this.config.getClassification() != null && this.config.getSectorLevel() != null) {
      SchemeFromClassification analytic = new SchemeFromClassification(new SelectClassificationLevel(this.config.getClassification(), this.config.getSectorLevel()));
      resultDictBuilder.findMatches(analytic);
    } else if (this.config.getClassificationScheme() != null) {
      resultDictBuilder.findMatches(new RiskDecompSchemeAnalytic(), this.createDecompHolder());
    }

    return resultDictBuilder.build();
  }

  protected FactorPAHolder createDecompHolder() {
    // A fresh holder is built on each call from the same configuration values. It is used for
    // matching, for day evaluation and for scheme evaluation.
    return new FactorPAHolder(this.config.getFactorRiskModel(), this.config.getFocus(), this.config.getClassificationScheme(), this.config.getClassification(),
        this.config.isComputeMarketTiming(), this.config.getMarketPortfolioId(), this.config.getSectorLevel());
  }

  private boolean precomputeCombinedScheme(RiskDecompSchemeAnalytic schemeA, ResultDictionary resultDictionary) {
    // With a classification configured, the scheme is built date by date in
    // updatePeriodContextSchemeAndDecomp instead.
    if (this.config.getClassification() != null) {
      return false;
    }

    LOG.info("precomputed scheme");
    RiskDecompositionHolder firstDecomp = this.createDecompHolder();
    RiskDecompositionHolder lastDecomp = this.createDecompHolder();
    // Evaluates the scheme at the first period's previous trading day and, when there is more than
    // one period, at the last period's, using separate holders. The two schemes are merged.
    return tsTableHelper.precomputeCombinedScheme(schemeA, resultDictionary, firstDecomp, lastDecomp, exceptions);
  }

  private Set<Analytic<?, ?>> getRequiredAdditionalAnalytics() {
    Set<Analytic<?, ?>> analytics = Sets.newHashSet();
    for (TSFactorPAColumn col : getColumns()) {
      if (col.getLinker() != null) {
        // Columns without a linker contribute nothing to the set.
        for (Analytic<?, ?> a : col.getLinker().getRequiredAnalytics()) {
          ResultDictionary.addSetOfRequestedAnalytics(a, analytics);
        }
      }
    }
    return analytics;
  }

  private List<TSFactorPAColumnEvaluator> buildTSFactorPAColumnEvaluators() {
    // One evaluator per column, in getColumns order, so the evaluators line up with the table's
    // columns.
    List<TSFactorPAColumnEvaluator> evaluators = Lists.newArrayListWithCapacity(this.getColumnCount());
    for (TSFactorPAColumn col : this.getColumns()) {
      evaluators.add(createTSFactorPAColumnEvaluator(col));
    }
    return evaluators;
  }

  private TSFactorPAColumnEvaluator createTSFactorPAColumnEvaluator(TSFactorPAColumn col) {
    return new TSFactorPAColumnEvaluator(col);
  }
}
