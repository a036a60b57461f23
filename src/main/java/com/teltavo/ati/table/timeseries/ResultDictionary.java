/*
 * Lets time-series reports reuse analytic results already stored by finished risk-analysis,
 * performance-attribution and risk-model-machine task instances, instead of computing them again.
 * The nested Builder runs in a set order. Its constructor picks matching task instances and
 * registers, for each one, analytic strings that map to result column names. The findMatches
 * methods turn each requested analytic into a string, look it up, and record which column of which
 * instance will supply it. build() then loads summary, entity, factor-volatility and merged-scheme
 * data in bulk. The resulting dictionary fills an EvaluationContext for each date, and it calls
 * back into the shared Builder to fetch asset-level, composite and merged-classification data
 * lazily, one date at a time.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.ItfAnalyticToString;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.MergedClassificationAnalytic;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.performanceattribution.AssetFactorContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.IFactorGroupAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.riskfactor.FactorAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorReturnAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorTstatAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVIFAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVolatilityAnalytic;
import com.teltavo.ati.analytics.summary.FactorGroupReturnAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryRsquareAnalytic;
import com.teltavo.ati.table.Column;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.task.CompositeAssetDataKey;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceStatus;
import com.teltavo.model.task.TaskType;
import com.teltavo.timeseries.TSParameters;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Matches analytics against information stored in persisted task instance results.
 */
final class ResultDictionary {
    private static final Logger LOG = Logger.getLogger(ResultDictionary.class);
    /**
     * Log format that takes the analytic key and the scheme or model name that matched it.
     */
    private static final String FOUND_MATCH_IN_DB = "Found match in DB for %s: %s";
    /**
     * Log format that takes the analytic key, the matched column name and the task instance name.
     */
    private static final String FOUND_MATCH_IN_TASK = "Found match in DB for %s: %s in task %s";
    /**
     * Each summary analytic maps to its values keyed by period date. preloadSummaryData fills it,
     * and populateSummaryEvaluationContext reads one date of it at a time.
     */
    private final Map<SummaryDoubleAnalytic, Map<LocalDate, Double>> precomputedSummaryResults;
    /**
     * Each entity analytic maps to, per period date, a map of entity name to value. Task entity
     * columns and factor volatilities are both written here during build().
     */
    private final Map<Analytic<Map<String, Double>, ?>, Map<LocalDate, Map<String, Double>>> precomputedEntityResults;
    /**
     * Schemes are not keyed by date. Every populateEvaluationContext call adds all of them,
     * whatever date it is given.
     */
    private final Map<Analytic<ClassificationScheme, ?>, ClassificationScheme> precomputedClassificationSchemes;

    /**
     * The builder is kept after build() because asset-level data, composite data and merged
     * classifications are loaded per date through its methods and read from its fields. This
     * dictionary and the builder therefore share that state.
     */
    private final Builder builder;

    /**
     * Called by {@link Builder#build()}.
     */
    protected ResultDictionary(Map<SummaryDoubleAnalytic, Map<LocalDate, Double>> precomputedSummaryResults,
            Map<Analytic<Map<String, Double>, ?>, Map<LocalDate, Map<String, Double>>> precomputedEntityResults,
            Map<Analytic<ClassificationScheme, ?>, ClassificationScheme> precomputedClassificationSchemes,
            Builder builder) {
        // The maps built in Builder.build(boolean) are stored as references and are not copied.
        this.precomputedEntityResults = precomputedEntityResults;
        this.precomputedClassificationSchemes = precomputedClassificationSchemes;
        this.precomputedSummaryResults = precomputedSummaryResults;
        this.builder = builder;
    }

    /**
     * Collects matching task instances and the requests against them. Every mapping multimap is
     * filled in the constructor, so findMatches calls only read them and add to the requested*
     * maps. build() must follow the findMatches calls, because it loads only what those calls
     * recorded.
     */
    public static class Builder {
        /**
         * Summary column names for trading costs. isEmptyColumnHandled also uses them to suppress
         * the empty-data warning, because those columns may legitimately hold no data.
         */
        public static final String PORTFOLIO_TRADING_COST = "portfolioTradingCost";
        public static final String BENCHMARK_TRADING_COST = "benchmarkTradingCost";
        /**
         * Keys of task and task-instance parameters, read through get or getList. Some keys differ
         * from the constant names. For example, PORTFOLIO_ID reads the parameter "portfolioName".
         */
        public static final String TRADING_DAY_ELEMENT_TYPE = "tradingDayElementType";
        public static final String TRADING_DAY_ELEMENT_ID = "tradingDayElementId";
        public static final String BASE_CURRENCY = "baseCurrencyCode";
        public static final String START_DATE = "startDate";
        public static final String END_DATE = "endDate";
        public static final String PORTFOLIO_ID = "portfolioName";
        public static final String FRM_ID = "riskModelName";
        public static final String BENCHMARK_ID = "benchmarkName";
        public static final String MARKET_PORTFOLIO_ID = "marketPortfolioName";
        public static final String COMPUTE_MARKET_TIMING_ID = "computeMarketTiming";
        public static final String PRICE_ID = "priceAttributeName";
        public static final String RETURN_ID = "returnsAttributeName";
        public static final String FREQUENCY = "samplingFrequency";
        public static final String COMPUTE_ADJUSTEDPA = "computeAdjustedPA";
        public static final String SKIP_ASSET_RESULTS = "skipAssetLevelResults";

        /**
         * More parameter keys. They are used both to rebuild analytic strings and to decide which
         * parameters must agree between a task and its latest instance.
         */
        public static final String MAIN_FACTOR_CLASSIFICATION_ID = "mainFactorClassificationSchemeName";
        public static final String FACTOR_CLASSIFICATION_NAME = "factorClassificationName";
        public static final String FACTOR_RISKMODEL_FOCUS = "factorRiskModelFocus";
        public static final String MAIN_ASSET_CLASSIFICATION_ID = "mainAssetClassificationName";
        public static final String NESTING_LEVELS = "classificationLevels";
        public static final String SEPARATE_LONG_SHORT = "separateLongShort";
        public static final String WITH_INTERACTION = "includeInteractionEffect";
        public static final String MULTICURRENCY = "reportCurrencyEffect";

        /**
         * Keys specific to factor-based attribution tasks. They are appended to the risk-analysis
         * parameter list when instances are compared.
         */
        public static final String FACTOR_CLASSIFICATION_TYPE = "factorClassificationType";
        public static final String FACTOR_CLASSIFICATION_LEVEL = "factorClassificationLevel";

        // analytics used to compare to task results
        public static final String PORTFOLIO_HOLDING = "portfolioAsCurrency('%s')";
        /**
         * Templates whose formatted output must equal, character for character, what
         * AnalyticParameterUtils.analyticToString produces for the requested analytic. Any
         * difference in spacing or quoting means no match.
         */
        public static final String PORTFOLIO_REF_VAL = "referenceValue('%s')";
        /**
         * The benchmark id fills both attribute slots and a reference-value expression fills the
         * divisor. With benchmark B and portfolio P the result is attribute('B') /
         * (totalValue(attribute('B')) / referenceValue('P')).
         */
        public static final String SCALED_BENCHMARK =
                "attribute('%1$s') / (totalValue(attribute('%1$s')) / %2$s)";
        /**
         * Factor-attribution and asset-return templates. The mapping methods below build
         * equivalent strings inline.
         */
        public static final String FBPA_CONTRIBUTION = "fbpaPortfolioContribution(%1$s)";
        public static final String FBPA_ASSET_FACTOR_CONTRIBUTION = "fbpaAssetFactorContribution(%s,%s)";
        public static final String FBPA_EXPOSURE = "fbpaPortfolioExposure(%1$s)";
        public static final String FBPA_VARIANCE = "fbpaVariance(%1$s)";
        public static final String ASSET_BASE_CURRENCY_RETURN = "base-currency-return()";
        public static final String ASSET_LOCAL_EXCESS_RETURN = "localExcessReturn()";
        public static final String ASSET_COUNT = "assetCount(%s)";
        /**
         * The debug property is read once, when the class loads. When it is set, any analytic
         * string containing its value is logged with the keys it was checked against and the task
         * instance picked for it.
         */
        private static final String DEBUG_RESULTDICTIONARY_ANALYTICMATCH =
                "debug.resultdictionary.analyticmatch";
        /** This is to match analytic strings */
        private static final String MATCHING_STRING_DEBUG =
                System.getProperty(DEBUG_RESULTDICTIONARY_ANALYTICMATCH);
        /**
         * Two keys can carry the instance's return strategy. matchesReturnStrategy tries
         * RETURNS_STRATEGY first and RETURNS_STRATEGY_NAME only when the first is absent.
         */
        private static final String RETURNS_STRATEGY = "returnsStrategy";
        private static final String RETURNS_STRATEGY_NAME = "returnsStrategyName";
        /**
         * Joins two analytic strings with " - ". Specific returns are registered as total return
         * minus factor return.
         */
        private static final String DIFFERENCE = "%s - %s";
        /**
         * Fills in a portfolio or benchmark id. addPASummaryMappings also wraps it in
         * nullValue(...,0.0) as a second key for the same column.
         */
        private static final String TRADING_EFFECT = "tradingEffect('%s')";
        /**
         * The first slot takes the portfolio holding string and the second the scaled benchmark.
         * The result is the active-holdings expression used as the holding in many keys.
         */
        private static final String ACTIVE_HOLDINGS = "activeHoldings(%s,%s)";

        // table keys are analytic strings
        private final Multimap<String, Pair<TaskInstanceInfo, String>> summaryResults =
                HashMultimap.create();
        // table keys are analytic strings
        private final Multimap<String, Pair<TaskInstanceInfo, String>> entityResults =
                HashMultimap.create();

        /**
         * Keys here are qualifier + "." + analytic. Nothing is added for instances whose
         * skipAssetLevelResults parameter is true.
         */
        private final Multimap<String, Pair<TaskInstanceInfo, String>> assetResults =
                HashMultimap.create();
        // key is period result analytic, value is the name of the model
        private final Map<String, String> factorVolResults = Maps.newHashMap();

        // key is analytic string, value is task instance and scheme name
        private final Multimap<String, Pair<TaskInstanceInfo, String>> mergedSchemeResults =
                HashMultimap.create();
        // scheme name to matching task instance
        private final Map<String, TaskInstanceInfo> taskInstanceByScheme = Maps.newHashMap();
        // merged scheme to classification
        private final Map<ClassificationScheme, Classification> mergedClassificationByScheme =
                Maps.newHashMap();

        /**
         * Scheme name to the classification-scheme analytics it answers. build() loads each scheme
         * once and stores the same object for every analytic under that name.
         */
        private final Multimap<String, Analytic<ClassificationScheme, ?>> requestedClassificationSchemesToMerge =
                HashMultimap.create();

        /**
         * These are only queued here. They are resolved per date in populateEvaluationContext and
         * are never matched against mapping keys.
         */
        private final List<MergedClassificationAnalytic> requestedMergedClassifications =
                Lists.newArrayList();
        // key is task instance metadata, value is column name to summary analytic
        private final Map<TaskInstanceInfo, Multimap<String, SummaryDoubleAnalytic>> requestedSummaryResults =
                Maps.newHashMap();

        // key is task instance metadata, value is column name to entity analytic
        private final Map<TaskInstanceInfo, Multimap<String, Analytic<Map<String, Double>, ?>>> requestedEntityResults =
                Maps.newHashMap();

        // key is task instance metadata, value is column name to asset timeseries analytic
        private final Map<TaskInstanceInfo, Multimap<String, Analytic<Map<String, Double>, ?>>> requestedAssetResults =
                Maps.newHashMap();
        /**
         * Model name to the entity analytics answered by that model's factor variances. It is
         * filled only when an entity analytic has no task-result key but matches a factor
         * volatility string.
         */
        private final Multimap<String, Analytic<Map<String, Double>, ?>> requestedFactorVols =
                HashMultimap.create();

        /**
         * Supplies the data controller, parameters, preferred instances, return strategy and base
         * currency for all matching.
         */
        private final TimeSeriesContext context;
        /**
         * The request window used everywhere. It runs from the previous trading day of the first
         * period to the last trading day of the last period.
         */
        private final TimeSeriesPeriodData periods;
        /**
         * When this is null the builder matches risk-model-machine tasks instead of portfolio
         * RA/PA tasks.
         */
        private final String portfolioId;
        /**
         * Maps asset symbol to asset. It is used only to turn the stored asset parent names into
         * Classification constituents.
         */
        private final Map<String, Asset> assetMap;

        /**
         * Initializes a new instance.
         * 
         * @param context The reporting context
         * @param tsParams Parameters of how and where to report time-series
         * @param periods The period indexing context
         */
        public Builder(TimeSeriesContext context, TSParameters tsParams, TimeSeriesPeriodData periods) {
            // Matching runs inside the constructor, so every mapping already exists before any
            // findMatches call.
            this.context = context;
            this.periods = periods;
            // The presence of the context's portfolioId parameter decides which of the two
            // matching paths runs.
            this.portfolioId = this.context.getParameter("portfolioId");
            // With no periods nothing is matched. All mapping multimaps stay empty, so every
            // findMatches records nothing and build() returns empty maps.
            if (this.periods.getNoOfPeriods() > 0) {
                findMatchingTaskResults(tsParams);
            }
            // The asset lookup is built even when there are no periods, because
            // getMergedClassficationByScheme relies on it.
            this.assetMap = getAssetLookupMap();
        }

        /**
         * Populates the instance with information about matching task instances, whether RM Machine or
         * RA/PA.
         * 
         * @param tsParams Parameters of how and where to report time-series
         */
        private void findMatchingTaskResults(TSParameters tsParams) {
            // Only one path runs. Risk-model-machine results are used only when no portfolio is
            // given.
            if (isRMMTask()) {
                // data controllers without RM Machine support throw UnsupportedOperationException
                try {
                    // The UnsupportedOperationException is logged and swallowed, so the builder
                    // simply holds no RMM mappings.
                    findMatchingRMMTaskResults(tsParams);
                } catch (UnsupportedOperationException e) {
                    LOG.debug("Data controller does not support: " + e);
                }
            } else {
                findMatchingRAPATaskResults(tsParams);
            }
        }

        /**
         * No portfolio means the report is about a risk model rather than a portfolio.
         */
        private boolean isRMMTask() {
            return this.portfolioId == null;
        }

        /**
         * Process a request for results based on a preferred task instance id, if one is specified via
         * the context, or else by the set of matching task instances.
         * 
         * @param tsParams Parameters of how and where to report time-series
         */
        private void findMatchingRAPATaskResults(TSParameters tsParams) {
            // Preferred instances from the context are used as given. They skip the search and
            // every calendar, currency, return-strategy, period and regression check applied to
            // searched candidates.
            List<TaskInstance> taskInstanceCandidates = context.getPreferredTaskInstances();
            if (taskInstanceCandidates == null || taskInstanceCandidates.isEmpty()) {
                LOG.warn("Prefered task candidate is not specified. Searching for analysis task candidates");
                // The search only happens when no preferred instance is supplied.
                taskInstanceCandidates = getTaskInstanceCandidates(tsParams);
            }
            // Each kept instance registers summary, entity, asset and scheme keys according to its
            // task type.
            addTaskMappings(taskInstanceCandidates);
        }

        /**
         * Process a request for results based on the available task instances in the data controller.
         */
        private List<TaskInstance> getTaskInstanceCandidates(TSParameters tsParams) {
            // Candidate instances come from tasks whose portfolio parameter equals this report's
            // portfolio.
            IDataController dc = context.getController();
            Collection<Task> tasks = dc.getTaskHeadersByParamNameAndOrValue(PORTFOLIO_ID, portfolioId, false,
                    null);
            List<TaskInstance> matches = Lists.newArrayListWithExpectedSize(tasks.size());
            // Without a configured return strategy no instance can be checked, so an empty list is
            // returned and no RA/PA mappings are registered.
            AssetReturnStrategy returnStrategyInConfig = context.getReturnStrategy();
            if (returnStrategyInConfig == null) {
                LOG.error("Return strategy is not set to context. Cannot find matching task");
                return matches;
            }

            //collect the latest successful instance of each Risk Analysis or Performance Attribution task
            for (Task task : tasks) {
                // Only the three RA/PA task types are considered, and each task contributes at
                // most its latest successful instance.
                if (isRAPAtask(task)) {
                    LOG.debug("Potential task match: " + task);
                    addMostRecentTask(dc, task, matches);
                }
            }
            // Any regression period count above zero means the report wants regression-adjusted
            // contributions.
            boolean isRegression = context.getNumRegressionPeriods() > 0;
            // The explicit iterator allows removal while scanning. Each instance is either kept
            // with a continue or removed.
            for (Iterator<TaskInstance> it = matches.iterator(); it.hasNext();) {
                TaskInstance ti = it.next();
                // The checks short-circuit from left to right, so the period overlap is computed
                // only for instances that share the calendar, base currency and return strategy.
                if (matchesTradingCalendar(ti, tsParams) && matchesBaseCurrency(ti, context)
                        && matchesReturnStrategy(ti, returnStrategyInConfig) && overlappingPeriods(ti, periods)) {

                    // The regression setting must agree with the instance's computeAdjustedPA
                    // flag. With 12 regression periods and the flag "false" the instance is
                    // dropped, and the same happens with 0 periods and the flag "true". Matching
                    // settings keep it.
                    boolean isContributionAdjusted = isContributionAdjusted(ti);
                    if ((!isRegression && isContributionAdjusted)
                            || (!isContributionAdjusted && isRegression)) {
                        LOG.debug("checking detailed match, exclude task instance: " + ti + " start on "
                                + ti.getStartDateTime() + ". Not same regression settings.");
                        it.remove();
                        continue;
                    }
                    LOG.debug("checking detailed match, keep task instance: " + ti + " start on "
                            + ti.getStartDateTime());
                    continue;
                }
                LOG.debug("checking detailed match, exclude task instance: " + ti + " start on "
                        + ti.getStartDateTime());
                it.remove();
            }
            return matches;
        }

        /**
         * Returns if the task instance was using regression adjusted return
         */
        protected static boolean isContributionAdjusted(TaskInstance ti) {
            // Only the text "true", in any letter case, counts as adjusted, because
            // Boolean.parseBoolean is used. An absent parameter means not adjusted.
            String isAdjusted = ti.get(COMPUTE_ADJUSTEDPA);
            return isAdjusted != null && Boolean.parseBoolean(isAdjusted);
        }

        /**
         * The same three types are handled in addTaskMappings. A risk-model-machine task is
         * excluded here because it follows its own path.
         */
        private boolean isRAPAtask(Task task) {
            ITaskType taskType = task.getType();
            return TaskType.PERFORMANCE_ATTRIBUTION_FACTOR.equals(taskType)
                    || TaskType.PERFORMANCE_ATTRIBUTION_RETURNS.equals(taskType)
                    || TaskType.RISK_ANALYSIS.equals(taskType);
        }

        /**
         * Add necessary mappings for RA/PA task matches.
         */
        private void addTaskMappings(Collection<TaskInstance> matches) {
            // Each instance gets its own TaskInstanceInfo. Because that class does not override
            // equals, the requested* maps group requests by instance object.
            LOG.debug(String.format("Found %d matching RA/PA task(s)", matches.size()));
            for (TaskInstance ti : matches) {
                // Every instance receives the same request window, so queries and overlap counts
                // are made against one date range.
                TaskInstanceInfo tii = buildTaskInstanceInfo(ti);
                // The branch order adds entity and summary keys per type. The PA and factor-PA
                // methods also register asset and scheme keys.
                if (TaskType.RISK_ANALYSIS == ti.getType()) {
                    addRASummaryMappings(tii);
                    addRAEntityMappings(tii);
                } else if (TaskType.PERFORMANCE_ATTRIBUTION_RETURNS == ti.getType()) {
                    addPAEntityMappings(tii);
                    addPASummaryMappings(tii);
                } else if (TaskType.PERFORMANCE_ATTRIBUTION_FACTOR == ti.getType()) {
                    addFactorBasedPAEntityMappings(tii);
                    addFactorBasedPASummaryMappings(tii);
                }
                // Scheme names are recorded for every instance. A later instance with the same
                // scheme name replaces the earlier one in taskInstanceByScheme.
                addSchemeMappings(tii);
            }
        }

        /**
         * Builds the TaskInstanceInfo object containing the dates necessary for the query
         */
        private TaskInstanceInfo buildTaskInstanceInfo(TaskInstance ti) {
            // The start is the trading day before the first period, so the first period's return
            // can be based on the prior day. The end is the last trading day of the last period.
            return new TaskInstanceInfo(ti, periods.getPreviousTradingDayOfFirstPeriod(),
                    periods.getLastTradingDayOfLastPeriod());
        }

        /**
         * Process a request for results based on the available RM Machine task instances in the data
         * controller.
         * 
         * @param tsParams Parameters of how and where to report time-series
         */
        private void findMatchingRMMTaskResults(TSParameters tsParams) {
            // RMM tasks are looked up by the request's trading-day element id rather than by
            // portfolio.
            IDataController dc = context.getController();
            // RMM tasks are looked up by the request's trading-day element id rather than by
            // portfolio.
            Set<Task> tasks =
                    dc.getTaskHeaders(tsParams.getTradingDayElementId(), TaskType.RISK_MODEL_MACHINE, false);

            List<TaskInstance> matches = Lists.newArrayListWithExpectedSize(tasks.size());
            //just find matching tasks by type
            for (Task task : tasks)
                if (TaskType.RISK_MODEL_MACHINE.equals(task.getType())) {
                    LOG.debug("Potential task match: " + task);
                    addMostRecentTask(dc, task, matches);
                }
            // Each RMM instance registers statistics keyed by its own name, which the RMM mapping
            // methods use as the model name.
            if (!matches.isEmpty()) {
                LOG.debug(String.format("Found %d matching RMM task(s)", matches.size()));
                for (TaskInstance ti : matches) {
                    TaskInstanceInfo tii = buildTaskInstanceInfo(ti);
                    addRMMEntityMappings(tii);
                    addRMMSummaryMappings(tii);
                }
            }
        }

        /**
         * Finalize the builder process by pre-loading necessary eager-fetch results from the database.
         * This does not pre-load merged classification result data.
         * 
         * @return A new {@link ResultDictionary} instance.
         */
        public ResultDictionary build() {
            // Merged classifications are not built here. getMergedClassification then returns null
            // until build(true) runs.
            return build(false);
        }

        /**
         * Finalize the builder process by pre-loading necessary eager-fetch results from the database.
         * 
         * @param isAsset Preload asset timeseries data
         * 
         * @return A new {@link ResultDictionary} instance.
         */
        public ResultDictionary build(boolean isAsset) {

            // Fresh maps are filled on each call and handed to the new dictionary. The builder
            // itself does not keep them.
            Map<SummaryDoubleAnalytic, Map<LocalDate, Double>> precomputedSummaryResults = Maps.newHashMap();
            Map<Analytic<Map<String, Double>, ?>, Map<LocalDate, Map<String, Double>>> precomputedEntityResults = Maps
                    .newHashMap();
            Map<Analytic<ClassificationScheme, ?>, ClassificationScheme> precomputedClassificationSchemes = Maps
                    .newHashMap();
            // With no periods the dictionary gets empty maps. It still holds the builder, so
            // per-date asset and classification lookups stay possible.
            if (periods.getNoOfPeriods() == 0) {
                return new ResultDictionary(precomputedSummaryResults, precomputedEntityResults,
                        precomputedClassificationSchemes, this);
            }
            LOG.debug("Load summary data");
            IDataController dc = context.getController();
            // Summary data is loaded first, then task entity columns, then factor volatilities.
            // The last two write into the same entity map.
            preloadSummaryData(precomputedSummaryResults, dc);
            LOG.debug("Load entity data");
            preloadPeriodEntityData(precomputedEntityResults, dc);
            preloadFactorVolData(precomputedEntityResults, dc);
            LOG.debug("Load scheme");
            // Each requested scheme name is fetched once, whatever number of analytics asked for
            // it.
            for (String schemeName : this.requestedClassificationSchemesToMerge.keySet()) {
                // If the scheme has no dated versions it is skipped, and its analytics get no
                // precomputed scheme.
                SortedSet<LocalDate> dates = dc.getClassificationSchemeDates(schemeName, null, null);
                if (!dates.isEmpty()) {

                    // The merged scheme spans from the previous trading day of the first period to
                    // one day before the last trading day of the last period.
                    LocalDate firstDay = periods.getPreviousTradingDayOfFirstPeriod();
                    LocalDate lastDay = periods.getLastTradingDayOfLastPeriod().minusDays(1);
                    // The latest version date of the scheme overall, which may fall outside the
                    // report window. Asset parents are read on this date.
                    LocalDate lastDate = dates.last();
                    ClassificationScheme scheme = dc.getMergedClassificationScheme(schemeName, firstDay,
                            lastDay);
                    // A null merged scheme leaves its analytics without a cached scheme, and no
                    // classification is built for it.
                    if (scheme != null) {
                        for (Analytic<ClassificationScheme, ?> analytic : this.requestedClassificationSchemesToMerge
                                .get(schemeName)) {
                            precomputedClassificationSchemes.put(analytic, scheme);
                        }
                        // For asset tables, a classification is built once from the parent names
                        // stored on the latest scheme date by the task instance registered for
                        // this scheme name.
                        if (isAsset) {
                            TaskInstance taskInstance = this.taskInstanceByScheme.get(schemeName).getTaskInstance();
                            Map<LocalDate, Map<String, String>> assetParents = dc
                                    .getTaskInstanceResultAllAssetsData(taskInstance, lastDate, lastDate,
                                            "assetParentName");
                            // If that task stored no parents on that date, no classification is
                            // kept and getMergedClassification returns null for this scheme.
                            if (assetParents.get(lastDate) != null) {
                                this.mergedClassificationByScheme.put(scheme,
                                        createClassication(scheme, assetParents.get(lastDate), lastDate));
                            }
                        }
                    }
                }

            }
            LOG.debug("Done loading RA results");
            return new ResultDictionary(precomputedSummaryResults, precomputedEntityResults,
                    precomputedClassificationSchemes, this);
        }

        /**
         * Create {@link Classification} from a classificaticaion scheme and asset string parent map.
         * 
         * @param scheme The merged classification scheme
         * @param assetParents The map of asset symbol to classification parent name
         * 
         * @return {@link Classification}
         */
        private Classification createClassication(ClassificationScheme scheme, Map<String, String> assetParents,
                LocalDate date) {
            // A missing scheme or missing parent map yields null. Callers treat null as no
            // classification to cache.
            if (scheme == null || assetParents == null) {
                return null;
            }
            // Each parent name gets one Attribute holding a weight of 1.0 for each member asset.
            // Parents {A→Tech, B→Tech, C→null} give Tech = {A:1.0, B:1.0}, and C is skipped.
            Map<String, Attribute<Double>> assetsByParents = Maps.newHashMap();
            for (Map.Entry<String, String> entry : assetParents.entrySet()) {
                String assetName = entry.getKey();
                String parent = entry.getValue();
                if (parent == null) {
                    LOG.debug("skipped " + assetName + "as it is not in the merged classification scheme");
                    continue;
                }
                //create classification
                Attribute<Double> att = assetsByParents.get(parent);
                if (att == null) {
                    // The attribute is created before the asset is resolved. A parent whose
                    // symbols are all unknown still gets an empty attribute.
                    att = Attribute.getDoubleInstance(parent, parent, date, UnitType.NUMBER);
                    assetsByParents.put(parent, att);
                }
                // Symbols that are not in the controller's asset set are left out silently.
                Asset asset = assetMap.get(assetName);
                if (asset != null) {
                    att.put(asset, 1d);

                }
            }

            //filter the parent string to make a classification
            Map<ClassificationNode, Attribute<Double>> constituents = Maps.newHashMap();
            // Only leaf nodes whose name equals a parent name become constituents. Parent names
            // with no matching leaf are dropped.
            for (ClassificationNode node : ClassificationUtils.getAllLeafNodes(scheme)) {
                Attribute<Double> att = assetsByParents.get(node.getName());
                if (att != null) {
                    constituents.put(node, assetsByParents.get(node.getName()));
                }
            }
            // The classification is named after the scheme plus "-classification" and is dated
            // with the date it was built for.
            return new Classification(scheme.getName() + "-classification", "merged classification", date,
                    scheme, constituents, null);

        }

        /**
         * Symbols act as map keys. If two assets share a symbol, the later one in the set's
         * iteration order wins.
         */
        private Map<String, Asset> getAssetLookupMap() {
            Map<String, Asset> result = Maps.newHashMap();
            IDataController dc = this.context.getController();
            Set<Asset> assetSet = dc.getUnsortedAssetSet();
            for (Asset asset : assetSet) {
                result.put(asset.getSymbol(), asset);
            }
            return result;
        }

        /**
         * Candidate matching where the analytic is an instance of a Factor Analytic, Return Based PA
         * Analytic, or Summary Double Analytic.
         * 
         * @param requestedAnalytics Column Analytics to be matched
         * @param perfatt Performance attribution progressive calculator
         * 
         * @return This builder instance
         */
        public <H extends ItfAnalyticToString> Builder findMatches(
                Set<? extends Analytic<?, ?>> requestedAnalytics, H perfatt) {
            // The instanceof tests run in order, so an analytic that is a SummaryDoubleAnalytic is
            // treated as a summary even if it also has another type. The calculator's string
            // becomes the qualifier for entity keys.
            for (Analytic<?, ?> analytic : requestedAnalytics) {
                if (analytic instanceof SummaryDoubleAnalytic) {
                    addSummaryAnalyticMatch((SummaryDoubleAnalytic)analytic);
                } else if (analytic instanceof ReturnBasedPAAnalytic) {
                    addEntityAnalyticMatch(AnalyticParameterUtils.analyticToString(perfatt, context),
                            (ReturnBasedPAAnalytic)analytic);
                } else if (analytic instanceof FactorAnalytic) {
                    addEntityAnalyticMatch(AnalyticParameterUtils.analyticToString(perfatt, context),
                            (FactorAnalytic)analytic);
                }
            }
            return this;
        }

        /**
         * Candidate matching at asset level where the analytic is an instance of a Factor Analytic, Return
         * Based PA Analytic, or Summary Double Analytic.
         * 
         * @param requestedAnalytics Column Analytics to be matched
         * @param perfatt Performance attribution progressive calculator
         * 
         * @return This builder instance
         */
        public <H extends ItfAnalyticToString> Builder findMatchesAtAssetLevel(
                Set<? extends Analytic<?, ?>> requestedAnalytics, H perfatt) {
            // The asset-level path sends factor analytics through addAssetAnalyticMatch, which
            // masks factor-group names, and sends return-based analytics to a plain lookup.
            // Analytics of any other type are ignored.
            for (Analytic<?, ?> analytic : requestedAnalytics) {
                if (analytic instanceof ReturnBasedPAAnalytic) {
                    addAssetEntityAnalyticMatch(AnalyticParameterUtils.analyticToString(perfatt, context),
                            (ReturnBasedPAAnalytic)analytic);
                } else if (analytic instanceof FactorAnalytic) {
                    addAssetAnalyticMatch(AnalyticParameterUtils.analyticToString(perfatt, context),
                            (FactorAnalytic)analytic);
                } else if (analytic instanceof SummaryDoubleAnalytic) {
                    addSummaryAnalyticMatch((SummaryDoubleAnalytic)analytic);
                }
            }
            return this;
        }

        /**
         * Candidate matching where the analytic is a Summary Double Analytic or a Merged Classification
         * Analytic.
         * 
         * @param requestedAnalytics Column Analytics to be matched
         * 
         * @return This builder instance
         */
        public Builder findMatches(Set<? extends Analytic<?, ?>> requestedAnalytics) {
            // Merged classification analytics are only queued here. Summary analytics go through
            // the usual key lookup.
            for (Analytic<?, ?> analytic : requestedAnalytics) {
                if (analytic instanceof SummaryDoubleAnalytic) {
                    addSummaryAnalyticMatch((SummaryDoubleAnalytic)analytic);
                } else if (analytic instanceof MergedClassificationAnalytic) {
                    addMergedClassificationAnalyticMatch((MergedClassificationAnalytic)analytic);
                }
            }
            return this;
        }

        /**
         * Candidate matching where the analytic is an instance of a Factor Analytic, or Summary Double
         * Analytic.
         * 
         * @param requestedAnalytics Column Analytics to be matched
         * @param decomp Risk decomposition calculator
         * 
         * @return This builder instance
         */
        public Builder findMatches(Set<? extends Analytic<?, ?>> requestedAnalytics,
                RiskDecompositionHolder decomp) {
            // The decomposition holder's string is the qualifier tried before a factor analytic's
            // plain string fails to match.
            for (Analytic<?, ?> analytic : requestedAnalytics) {
                if (analytic instanceof SummaryDoubleAnalytic) {
                    addSummaryAnalyticMatch((SummaryDoubleAnalytic)analytic);
                } else if (analytic instanceof FactorAnalytic) {
                    addEntityAnalyticMatch(AnalyticParameterUtils.analyticToString(decomp, context),
                            (FactorAnalytic)analytic);
                }
            }
            return this;
        }

        /**
         * @see {@link #pickMostRecentCompleteCoverageTaskInstance(Collection)}
         * @param analytic
         * @param matches
         * @return
         */
        private Pair<TaskInstanceInfo, String> pickPreferedTaskInstance(String analytic,
                Collection<Pair<TaskInstanceInfo, String>> matches) {
            // A complete-coverage instance is preferred. Only when none exists does overlap length
            // decide, and the result is null only when there are no candidates.
            Pair<TaskInstanceInfo, String> match = pickMostRecentCompleteCoverageTaskInstance(matches);
            if (match == null) {
                match = pickMostCoverageTaskInstance(analytic, matches);
            }

            // This debug line is written only when the property is set and the analytic string
            // contains its value.
            if (match != null && MATCHING_STRING_DEBUG != null && analytic.contains(MATCHING_STRING_DEBUG)) {
                LOG.debug(String.format("pick task instance %s for %s", match.getLeft().getTaskInstance(),
                        analytic));
            }
            return match;
        }

        /**
         * Among all matching TaskInstances covering the entire periods, pick the TaskInstance with the
         * most recent finish time.
         * 
         * @param matches
         * @return most recent complete coverage task instance.
         */
        private Pair<TaskInstanceInfo, String> pickMostRecentCompleteCoverageTaskInstance(
                Collection<Pair<TaskInstanceInfo, String>> matches) {
            // The choice starts with no candidate and no time. The first covering candidate sets
            // them.
            Pair<TaskInstanceInfo, String> match = null;
            DateTime matchingTaskFinshTime = null;

            for (Pair<TaskInstanceInfo, String> m : matches) {
                TaskInstance ti = m.getLeft().getTaskInstance();
                DateTime t = ti.getFinishDateTime();
                // A candidate is considered while no dated covering match exists, or when it
                // finished later than the current match. Covering candidates that finished at
                // 10:00 and 12:00 give the 12:00 one, and a 14:00 candidate that does not cover is
                // skipped.
                if (matchingTaskFinshTime == null || (t != null && t.isAfter(matchingTaskFinshTime))) {
                    if (overlappingEntirePeriods(ti, periods)) {
                        match = m;
                        matchingTaskFinshTime = t;
                    }
                }
            }
            return match;
        }

        /**
         * Among all matching TaskInstances, pick the TaskInstance based on the coverage. More days
         * covered, better.
         * 
         * @param analytic
         * @param matches
         * @return
         */
        private Pair<TaskInstanceInfo, String> pickMostCoverageTaskInstance(String analytic,
                Collection<Pair<TaskInstanceInfo, String>> matches) {
            // Returns null only for an empty collection. Otherwise some candidate is always
            // chosen.
            if (matches.isEmpty()) {
                return null;
            }

            // The search starts from the first candidate in iteration order, which HashMultimap
            // does not define. Ties are then decided by finish time.
            Pair<TaskInstanceInfo, String> match = matches.iterator().next();
            int maxOverlapDays = match.getLeft().getNumOverlapDates();

            for (Pair<TaskInstanceInfo, String> m : matches) {
                TaskInstance mTaskInst = m.getLeft().getTaskInstance();
                int numOverlapDays = m.getLeft().getNumOverlapDates();
                // For equal overlap the later-finishing instance wins, and any candidate replaces
                // a current match whose finish time is null. Overlaps of 30, 45 and 45 days give
                // the 45-day instance that finished later.
                if (numOverlapDays == maxOverlapDays) {
                    //compare the finish time to have the latest result
                    DateTime t1 = match.getLeft().getTaskInstance().getFinishDateTime();
                    DateTime t2 = mTaskInst.getFinishDateTime();
                    if (t1 == null || (t2 != null && t2.isAfter(t1))) {
                        match = m;
                    }
                } else if (numOverlapDays > maxOverlapDays) { //pick the TI covering more days
                    match = m;
                    maxOverlapDays = numOverlapDays;
                }
            }

            LOG.debug(String.format("Using task instance %s for %s because it covers more days",
                    match.getLeft().getTaskInstance().getName(), analytic));
            return match;
        }

        /**
         * Only runs when the debug property is set. It logs the keys scanned up to the first hit,
         * followed by the found or not-found marker and the qualified string.
         */
        private void debugAnalyticMatch(String analyticString, String qualifier, Set<String> mappingKeys) {
            if (MATCHING_STRING_DEBUG == null)
                return;
            StringBuilder sb = new StringBuilder();
            String qualifierPrefix = qualifier != null ? qualifier + "." : "";
            // debug the analytic string
            if (analyticString.contains(MATCHING_STRING_DEBUG)) {
                boolean isFound = false;
                for (String k : mappingKeys) {
                    sb.append("---").append(k).append("\n");
                    // A key counts as found whether it equals the plain string or the
                    // qualifier-prefixed string, mirroring the lookup order in the match methods.
                    if (k.equals(analyticString) || k.equals(qualifierPrefix + analyticString)) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    sb.append("---Found Matching Analytics---");
                } else {
                    sb.append("---No Matching for Analytics---");
                }
                sb.append(qualifierPrefix + analyticString).append("\n");
                LOG.debug(sb.toString());
            }
        }

        /**
         * Summary analytics use their string directly as the key, without a qualifier.
         */
        private void addSummaryAnalyticMatch(SummaryDoubleAnalytic analytic) {
            String analyticString = AnalyticParameterUtils.analyticToString(analytic, context);
            // Factor-group returns are registered with "?" in place of the group. For group
            // Industry the key factorGroupReturn('M',portfolioAsCurrency('P'),'Industry') becomes
            // factorGroupReturn('M',portfolioAsCurrency('P'),?).
            if (analytic instanceof FactorGroupReturnAnalytic) {
                analyticString = getMaskedFactoryGroupReturnAnalyticString(
                        AnalyticParameterUtils.analyticToString(analytic, context),
                        (FactorGroupReturnAnalytic)analytic);
            }
            if (MATCHING_STRING_DEBUG != null)
                debugAnalyticMatch(analyticString, null, this.summaryResults.keySet());
            // No key means the analytic will be computed normally, since nothing is recorded for
            // it.
            if (!summaryResults.containsKey(analyticString)) {
                return;
            }

            Pair<TaskInstanceInfo, String> match = pickPreferedTaskInstance(analyticString,
                    summaryResults.get(analyticString));
            if (match == null) {
                return;
            }
            TaskInstanceInfo taskInfo = match.getLeft();

            // The column template is filled with the group name. "Factor Group Returns(%s)" with
            // group Industry becomes "Factor Group Returns(Industry)".
            if (analytic instanceof FactorGroupReturnAnalytic) {
                String matchColumn = match.getRight();
                matchColumn = String.format(matchColumn,
                        ((FactorGroupReturnAnalytic)analytic).getFactorGroupName(context));
                match = Pair.of(taskInfo, matchColumn);
            }
            // A multimap is created for each task instance on first use, so one column can feed
            // several analytics.
            if (!this.requestedSummaryResults.containsKey(taskInfo)) {
                this.requestedSummaryResults.put(taskInfo, HashMultimap.<String, SummaryDoubleAnalytic> create());
            }
            // The column is upper-cased. Data is queried under that name, and getColumnOldName
            // looks for upper-cased text.
            this.requestedSummaryResults.get(taskInfo).put(match.getRight().toUpperCase(), analytic);
            LOG.debug(String.format(FOUND_MATCH_IN_TASK, analytic, match.getRight(), taskInfo.taskInst.getName()));
        }

        /**
         * No task lookup happens here. The merged scheme name is resolved from the evaluation
         * context per date.
         */
        private void addMergedClassificationAnalyticMatch(MergedClassificationAnalytic analytic) {
            this.requestedMergedClassifications.add(analytic);
        }

        /**
         * Every quoted occurrence of the group name becomes "?", which lets one registered key
         * serve all groups.
         */
        private String getMaskedFactoryGroupReturnAnalyticString(String analyticString,
                IFactorGroupAnalytic analytic) {
            String indGroupString = "'" + analytic.getFactorGroupName(context) + "'";
            return analyticString.replace(indGroupString, "?");
        }

        /**
         * The plain string is tried first, then the qualifier-prefixed key. If both fail, the
         * factor-volatility strings are tried.
         */
        private void addEntityAnalyticMatch(String qualifier,
                Analytic<Map<String, Double>, ?> analyticVariable) {
            String analytic = AnalyticParameterUtils.analyticToString(analyticVariable, context);
            if (MATCHING_STRING_DEBUG != null)
                debugAnalyticMatch(analytic, qualifier, this.entityResults.keySet());
            String key;
            if (entityResults.containsKey(analytic)) {
                key = analytic;
            } else if (entityResults.containsKey(qualifier + "." + analytic)) {
                key = qualifier + "." + analytic;
            } else {
                // A factor-volatility match records only the model name. Values later come from
                // the model's factor variances rather than from any task instance.
                if (factorVolResults.containsKey(analytic)) {
                    String modelName = factorVolResults.get(analytic);
                    LOG.debug(String.format(FOUND_MATCH_IN_DB, analytic, modelName));
                    requestedFactorVols.put(modelName, analyticVariable);
                }
                return;

            }

            // Several instances may register the same key, and the preferred one supplies the
            // column.
            Pair<TaskInstanceInfo, String> match = pickPreferedTaskInstance(analytic, entityResults.get(key));
            if (match == null) {
                return;
            }
            TaskInstanceInfo taskInfo = match.getLeft();
            if (!requestedEntityResults.containsKey(taskInfo)) {
                requestedEntityResults.put(taskInfo,
                        HashMultimap.<String, Analytic<Map<String, Double>, ?>> create());
            }
            // The entity column is upper-cased, just like summary columns, before it is queried.
            requestedEntityResults.get(taskInfo).put(match.getRight().toUpperCase(), analyticVariable);
            LOG.debug(String.format(FOUND_MATCH_IN_TASK, key, match.getRight(),
                    taskInfo.getTaskInstance().getName()));
        }

        /**
         * Same lookup as for entity analytics, but against asset keys and without the
         * factor-volatility fallback.
         */
        private void addAssetEntityAnalyticMatch(String qualifier,
                Analytic<Map<String, Double>, ?> analytic) {
            String analyticStr = AnalyticParameterUtils.analyticToString(analytic, context);

            if (MATCHING_STRING_DEBUG != null) {
                debugAnalyticMatch(analyticStr, qualifier, assetResults.keySet());
            }
            String key;
            if (assetResults.containsKey(analyticStr)) {
                key = analyticStr;
            } else if (assetResults.containsKey(qualifier + "." + analyticStr)) {
                key = qualifier + "." + analyticStr;
            } else {
                return;
            }
            Pair<TaskInstanceInfo, String> match = pickPreferedTaskInstance(analyticStr,
                    assetResults.get(key));
            if (match == null) {
                return;
            }
            TaskInstanceInfo taskInfo = match.getLeft();
            if (!requestedAssetResults.containsKey(taskInfo)) {
                requestedAssetResults.put(taskInfo,
                        HashMultimap.<String, Analytic<Map<String, Double>, ?>> create());
            }
            // The asset column is stored exactly as registered, without upper-casing.
            requestedAssetResults.get(taskInfo).put(match.getRight(), analytic);
            LOG.debug(String.format(FOUND_MATCH_IN_TASK, key, match.getRight(),
                    taskInfo.getTaskInstance().getName()));

        }

        /**
         * Works like addAssetEntityAnalyticMatch, and also handles factor-group asset
         * contributions, which are registered with "?" and the column template "%s".
         */
        private void addAssetAnalyticMatch(String qualifier,
                Analytic<Map<String, Double>, ?> analytic) {
            String analyticStr = AnalyticParameterUtils.analyticToString(analytic, context);
            // Asset factor contributions have their group name masked so they match the
            // fbpaAssetFactorContribution(...,?) key.
            if (analytic instanceof AssetFactorContributionAnalytic) {
                analyticStr = getMaskedFactoryGroupReturnAnalyticString(analyticStr,
                        (AssetFactorContributionAnalytic)analytic);
            }
            if (MATCHING_STRING_DEBUG != null)
                debugAnalyticMatch(analyticStr, qualifier, assetResults.keySet());

            String key;
            if (assetResults.containsKey(analyticStr)) {
                key = analyticStr;
            } else if (assetResults.containsKey(qualifier + "." + analyticStr)) {
                key = qualifier + "." + analyticStr;
            } else {
                return;
            }
            Pair<TaskInstanceInfo, String> match = pickPreferedTaskInstance(analyticStr,
                    assetResults.get(key));

            if (match == null) {
                return;
            }
            TaskInstanceInfo taskInfo = match.getLeft();

            // The "%s" column is filled with the group name minus the "model." prefix. With model
            // M and group M.Momentum the column becomes Momentum.
            if (analytic instanceof IFactorGroupAnalytic) {
                String modelName = taskInfo.getTaskInstance().get(FRM_ID);
                String matchColumn = match.getRight();
                String columnName = ((IFactorGroupAnalytic)analytic).getFactorGroupName(context)
                        .replace(modelName + ".", "");
                matchColumn = String.format(matchColumn, columnName);
                match = Pair.of(taskInfo, matchColumn);
            }

            // The per-instance multimap is created on first use. The key object is the same one
            // matched by getLeft.
            if (!this.requestedAssetResults.containsKey(taskInfo)) {
                this.requestedAssetResults.put(match.getLeft(),
                        HashMultimap.<String, Analytic<Map<String, Double>, ?>> create());
            }
            requestedAssetResults.get(taskInfo).put(match.getRight(), analytic);
            LOG.debug(String.format(FOUND_MATCH_IN_TASK, key, match.getRight(),
                    taskInfo.getTaskInstance().getName()));
        }

        /**
         * Verifies whether a classification analytic can be mapped to a matching task instance.
         * 
         * @param analytic Analytic to match scheme against
         * @param holder Holder qualifying the analytic, or null
         * @return <tt>this</tt>
         */
        public <T extends ItfAnalyticToString> Builder findMatches(Analytic<ClassificationScheme, T> analytic,
                T holder) {
            // A null holder gives the bare analytic string. Otherwise the key is the holder
            // string, a dot, and the analytic string, which is the form addSchemeMapping
            // registers.
            String analyticStr = AnalyticParameterUtils.analyticToString(analytic, context);
            String key = holder == null ? analyticStr
                    : AnalyticParameterUtils.analyticToString(holder, context) + "." + analyticStr;
            return findMatches(key, analytic);
        }

        /**
         * Scheme analytics without a holder are matched on their plain string.
         */
        public Builder findMatches(ClassificationSchemeAnalytic analytic) {
            String key = AnalyticParameterUtils.analyticToString(analytic, context);
            return findMatches(key, analytic);
        }

        /**
         * A hit records the scheme name, taken from the pair's right side, and not a column.
         * build() then fetches the merged scheme by that name.
         */
        private Builder findMatches(String key, Analytic<ClassificationScheme, ?> analytic) {

            if (MATCHING_STRING_DEBUG != null)
                debugAnalyticMatch(key, null, this.mergedSchemeResults.keySet());
            if (mergedSchemeResults.containsKey(key)) {
                Pair<TaskInstanceInfo, String> tii = pickPreferedTaskInstance(key,
                        mergedSchemeResults.get(key));
                if (tii != null) {
                    String schemeName = tii.getRight();
                    requestedClassificationSchemesToMerge.put(schemeName, analytic);
                    LOG.debug(String.format(FOUND_MATCH_IN_DB, key, schemeName));
                }

            }
            return this;
        }

        /**
         * Each supported type lists the parameters that must agree between the task and its latest
         * instance. Types not listed contribute nothing.
         */
        private static void addMostRecentTask(IDataController dc, Task task, List<TaskInstance> instances) {
            Map<TaskType, List<String>> supportedTaskTypes = Maps.newHashMapWithExpectedSize(3);
            List<String> raTaskParamList = Lists.newArrayList(MAIN_FACTOR_CLASSIFICATION_ID, PORTFOLIO_ID,
                    BASE_CURRENCY, PRICE_ID, FRM_ID, BENCHMARK_ID, RETURN_ID, START_DATE,
                    TRADING_DAY_ELEMENT_TYPE, TRADING_DAY_ELEMENT_ID);
            supportedTaskTypes.put(TaskType.RISK_ANALYSIS, raTaskParamList);
            supportedTaskTypes.put(TaskType.RISK_MODEL_MACHINE,
                    Lists.newArrayList("factorCorrelationsHalfLifeDays", FRM_ID,
                            "factorVolatilityReturnHistoryMaxDays", "factorVolatilityHalfLifeDays",
                            "factorVolatilityReturnHistoryMinDays", "specificRiskReturnHistoryMinDays",
                            "factorCorrelationsReturnHistoryMinDays", "specificRiskHalfLifeDays",
                            "specificRiskReturnHistoryMaxDays", "factorCorrelationsReturnHistoryMaxDays",
                            "teltavoStyleFactors", "baseRiskModelName", "riskModelType"));
            supportedTaskTypes.put(TaskType.PERFORMANCE_ATTRIBUTION_RETURNS,
                    Lists.newArrayList(PORTFOLIO_ID, BASE_CURRENCY, PRICE_ID, BENCHMARK_ID, RETURN_ID,
                            START_DATE, TRADING_DAY_ELEMENT_TYPE, TRADING_DAY_ELEMENT_ID,
                            MAIN_ASSET_CLASSIFICATION_ID, NESTING_LEVELS, SEPARATE_LONG_SHORT, MULTICURRENCY));
            // Factor attribution compares the risk-analysis parameters plus the factor
            // classification type and level. The literal added here is the same key as
            // FACTOR_CLASSIFICATION_LEVEL.
            List<String> factorPAParamList = Lists.newArrayList(raTaskParamList);
            factorPAParamList.add(FACTOR_CLASSIFICATION_TYPE);
            factorPAParamList.add("factorClassificationLevel");
            supportedTaskTypes.put(TaskType.PERFORMANCE_ATTRIBUTION_FACTOR, factorPAParamList);
            if (supportedTaskTypes.containsKey(task.getType())) {
                List<String> significantTaskKeys = supportedTaskTypes.get(task.getType());
                // Only the latest instance is examined. An older successful run is not used when
                // the latest one failed or differs.
                TaskInstance ti = dc.getLatest(task);
                LOG.debug("latest task instance is: " + ti);
                if (ti != null && TaskInstanceStatus.SUCCEEDED.equals(ti.getStatus())) {
                    Task fullTask = dc.getTask(task);
                    LOG.debug("Full task info: " + fullTask);
                    // The parameter maps are copied before retainAll, so trimming the key sets
                    // leaves the task and the instance untouched.
                    Map<String, Collection<String>> restrictedTaskData = Maps.newHashMap(fullTask.getAll()
                            .asMap());
                    restrictedTaskData.keySet().retainAll(significantTaskKeys);
                    Map<String, Collection<String>> restrictedTaskInstanceData = Maps.newHashMap(ti.getAll()
                            .asMap());
                    restrictedTaskInstanceData.keySet().retainAll(significantTaskKeys);
                    // The instance is kept only when both trimmed maps have the same keys and
                    // equal value collections.
                    if (restrictedTaskInstanceData.equals(restrictedTaskData)) {
                        //task instance is supposed to have the same parameters as the task,
                        //copy the parameters missing from the task instance from the task
                        Set<String> newKeys = Sets.newHashSet(fullTask.getKeyNames());
                        newKeys.removeAll(ti.getKeyNames());
                        for (String key : newKeys) {
                            ti.putList(key, fullTask.getList(key));
                        }
                        instances.add(ti);
                    } else {
                        // On a mismatch the instance is dropped and the differences are logged
                        // instead.
                        reportTaskDifferences(fullTask, restrictedTaskInstanceData, restrictedTaskData);
                    }
                }
            }
        }

        /**
         * Only keys on the instance side are compared. A parameter present only on the task is
         * covered by the general warning alone.
         */
        private static void reportTaskDifferences(Task fullTask,
                Map<String, Collection<String>> restrictedTaskInstanceData,
                Map<String, Collection<String>> restrictedTaskData) {
            LOG.warn("Excluding " + fullTask.getType()
                    + " task instance because of mismatch with its task data: " + fullTask.getName());

            for (Map.Entry<String, Collection<String>> entry : restrictedTaskInstanceData.entrySet()) {
                Collection<String> tiVal = entry.getValue();
                Collection<String> taskVal = restrictedTaskData.get(entry.getKey());
                if ((tiVal == null && taskVal != null) || !tiVal.equals(taskVal)) {
                    LOG.warn(String.format("Differing parameter: %s; task has '%s'; instance has '%s'",
                            entry.getKey(), taskVal, tiVal));

                }
            }
        }

        /**
         * The task must overlap the request window at least partly, and its sampling frequency
         * must be acceptable. A missing end date rejects it.
         */
        private static boolean overlappingPeriods(TaskInstance ti, TimeSeriesPeriodData periods) {
            LocalDate tiStart = new LocalDate(ti.get(START_DATE));
            LocalDate tiEnd = getRAEndDate(ti);
            Frequency frequency = periods.getPeriodType();
            String taskFrequency = ti.get(FREQUENCY);
            // Instances without a sampling frequency are treated as daily.
            if (taskFrequency == null) {
                taskFrequency = Frequency.DAILY.toString();
            }
            if (tiEnd == null) {
                LOG.error("Can't determine end date for task instance: " + ti);
                return false;
            }
            //task instances overlap if they don't either a) end before the first period begins, or b) begin after the last period
            //and the task frequency is not coarser than the requested frequency
            boolean match = !tiStart.isAfter(periods.getLastTradingDayOfLastPeriod())
                    && !tiEnd.isBefore(periods.getPreviousTradingDayOfFirstPeriod())
                    && frequency.compareTo(Frequency.getFrequency(taskFrequency)) >= 0;

            // The log shows both ranges and both frequencies, so the reason for rejection can be
            // seen.
            if (!match) {
                LOG.debug(String.format(
                        "Task period [%s], [%s] (%s) does not overlap requested period [%s], [%s] (%s)",
                        tiStart, tiEnd, taskFrequency, periods.getPreviousTradingDayOfFirstPeriod(),
                        periods.getLastTradingDayOfLastPeriod(), frequency));
            }
            return match;
        }

        /**
         * Check if the task instances cover all the periods presented in the timeseries periods. The task
         * instance must start on or before the day before the first period and end on or after the last
         * trading day of the last period.
         * 
         * @param ti TaskInstance to evaluate
         * @param periods Timeseries Periods to evaluate
         * @return <tt>True</tt> if the task instance returns data for the entire {@code periods}.
         */
        private static boolean overlappingEntirePeriods(TaskInstance ti, TimeSeriesPeriodData periods) {
            // Full coverage is stricter than overlap. The instance must reach from the request's
            // first day back to its last trading day.
            LocalDate tiStart = new LocalDate(ti.get(START_DATE));
            LocalDate tiEnd = getRAEndDate(ti);
            if (tiStart == null || tiEnd == null) {
                return false;
            }
            // Here the start is the first period minus one calendar day rather than the previous
            // trading day. If the first period falls on a Monday, the instance must start by the
            // Sunday.
            LocalDate firstRequestedDate = periods.getFirstPeriod().minusDays(1);
            LocalDate lastRequestedDate = periods.getLastTradingDayOfLastPeriod();
            boolean startMatch = tiStart.isBefore(firstRequestedDate) || tiStart.equals(firstRequestedDate);
            boolean endMatch = tiEnd.isAfter(lastRequestedDate) || tiEnd.equals(lastRequestedDate);
            return startMatch && endMatch;
        }

        /**
         * Get the RA end date of a TI - it's the latest day with saved period results (LDWSPR) if that's
         * set, or else the end date.
         * 
         * @param ti
         * @return
         */
        private static LocalDate getRAEndDate(TaskInstance ti) {
            // The latest day with saved period results takes precedence over the configured end
            // date. If neither is set the result is null.
            LocalDate tiEnd = null;
            TSParameters ts = TSParameters.getInstance(ti.getAll());
            if (ts.getLatestDayWithSavedPeriodResults() != null) {
                tiEnd = new LocalDate(ts.getLatestDayWithSavedPeriodResults());
            } else if (ts.getEndDate() != null) {
                tiEnd = ts.getEndDate();
            }
            return tiEnd;
        }

        /**
         * Compares the context currency name with the instance parameter exactly. An instance
         * without the parameter never matches.
         */
        private static boolean matchesBaseCurrency(TaskInstance ti, TimeSeriesContext context) {
            boolean match = context.getBaseCurrencyName().equals(ti.get(BASE_CURRENCY));
            if (!match) {
                LOG.debug(String.format("Task base currency [%s] did not match request [%s]",
                        ti.get(BASE_CURRENCY), context.getBaseCurrencyName()));
            }
            return match;
        }

        /**
         * Both the trading-day element id and its type, compared as a string, must equal the
         * request's.
         */
        private static boolean matchesTradingCalendar(TaskInstance ti, TSParameters tsParams) {
            boolean match = tsParams.getTradingDayElementId().equals(ti.get(TRADING_DAY_ELEMENT_ID))
                    && tsParams.getTradingDayElementType().toString().equals(ti.get(TRADING_DAY_ELEMENT_TYPE));
            if (!match) {
                LOG.debug(String.format(
                        "Task trading calendar [%s], [%s] doest not match request [%s], [%s]",
                        ti.get(TRADING_DAY_ELEMENT_ID), ti.get(TRADING_DAY_ELEMENT_TYPE),
                        tsParams.getTradingDayElementId(), tsParams.getTradingDayElementType()));
            }
            return match;
        }

        /**
         * A strategy name the enum does not know rejects the instance.
         */
        private static boolean matchesReturnStrategy(TaskInstance ti,
                AssetReturnStrategy returnStrategyInConfig) {
            String returnStrategyName = ti.get(RETURNS_STRATEGY);
            if (returnStrategyName == null) {
                returnStrategyName = ti.get(RETURNS_STRATEGY_NAME);
            }
            AssetReturnStrategy returnStrategyInTask = null;
            if (returnStrategyName != null) {
                //the name has to matche enum
                try {
                    returnStrategyInTask = AssetReturnStrategy.getAssetReturnStrategy(returnStrategyName);
                } catch (IllegalArgumentException e) {
                    //unsupported returnStrategyName in the task
                    LOG.debug(String.format("Unsupported Task Returns Strategy [%s]", returnStrategyName));
                    return false;
                }
            }
            boolean match = false;
            //backward compatibility for gross return
            if (returnStrategyInTask == null && AssetReturnStrategy.GROSS_RETURN.equals(returnStrategyInConfig)) {
                match = true;
            } else {
                match = returnStrategyInConfig != null && returnStrategyInConfig.equals(returnStrategyInTask);
            }
            if (!match) {
                LOG.debug(String.format("Task Returns Strategy [%s] doest not match request [%s]",
                        returnStrategyName, returnStrategyInConfig));
            }
            return match;
        }

        /**
         * Registers one summary key for each risk-analysis result column. With portfolio P and
         * model M, specificVariance('M',portfolioAsCurrency('P')) maps to column "Specific
         * Variance".
         */
        private void addRASummaryMappings(TaskInstanceInfo tii) {
            TaskInstance ti = tii.getTaskInstance();
            String frm = ti.get(FRM_ID);
            String folio = ti.get(PORTFOLIO_ID);
            String benchmark = ti.get(BENCHMARK_ID);
            String portRef = String.format(PORTFOLIO_REF_VAL, folio);
            String scaledBmk = String.format(SCALED_BENCHMARK, benchmark, portRef);
            String folioAnalyticStr = String.format(PORTFOLIO_HOLDING, folio);
            // The active holding combines portfolio P with benchmark B scaled to P's reference
            // value, and is reused by every active key below.
            String activeFolio = String.format(ACTIVE_HOLDINGS, String.format(PORTFOLIO_HOLDING, folio),
                    scaledBmk);
            addSummaryMapping(String.format("specificVariance('%2$s',portfolioAsCurrency('%1$s'))", folio,
                    frm), tii, "Specific Variance");
            addSummaryMapping(String.format("specificVariance('%2$s',%1$s)", activeFolio, frm), tii,
                    "Specific Active Variance");
            addSummaryMapping(String.format("factorVariance('%2$s',portfolioAsCurrency('%1$s'))", folio, frm),
                    tii, "Factor Variance");
            addSummaryMapping(String.format("factorVariance('%2$s',%1$s)", activeFolio, frm), tii,
                    "Factor Active Variance");
            addSummaryMapping(String.format("totalVariance('%2$s',portfolioAsCurrency('%1$s'))", folio, frm),
                    tii, "Total Predicted Variance");
            addSummaryMapping(String.format("totalVariance('%2$s',%1$s)", activeFolio, frm), tii,
                    "Active Predicted Variance");
            // This template is filled only later, to build the cash-value key.
            String cashString = "totalValue(assetSymbolFilter(portfolioAsCurrency('%s'),'CSH_[A-Z]+__'))";
            addSummaryMapping(String.format("totalValue(portfolioAsCurrency('%1$s'))", folio), tii,
                    "Net Value");
            addSummaryMapping(portRef, tii, "Reference Value");
            String pfReturn = String.format("weightedTotalValue(portfolioAsCurrency('%s'),"
                    + ASSET_BASE_CURRENCY_RETURN + ")", folio);
            addSummaryMapping(pfReturn, tii, "Period Return");
            String activeReturn = String.format("weightedTotalValue(%s," + ASSET_BASE_CURRENCY_RETURN + ")",
                    activeFolio);
            addSummaryMapping(activeReturn, tii, "Active Period Returns");
            addSummaryMapping(String.format("weightedTotalValue(%s," + ASSET_BASE_CURRENCY_RETURN + ")",
                    scaledBmk), tii, "Benchmark Period Returns");
            addSummaryMapping(
                    String.format("weightedTotalValue(assetValueGreaterThan(portfolioAsCurrency('%s'),0.0),"
                            + ASSET_BASE_CURRENCY_RETURN + ")", folio), tii, "Period Long Returns");
            addSummaryMapping(
                    String.format("weightedTotalValue(assetValueLessThan(portfolioAsCurrency('%s'),0.0),"
                            + ASSET_BASE_CURRENCY_RETURN + ")", folio), tii, "Period Short Returns");
            addSummaryMapping(String.format("assetCount(assetRemoval(portfolioAsCurrency('%s'),"
                    + ASSET_BASE_CURRENCY_RETURN + "))", folio), tii, "Number of assets without returns");
            String factorReturn = String.format("factorReturn('%s',portfolioAsCurrency('%s'))", frm, folio);
            addSummaryMapping(factorReturn, tii, "Period Factor Returns");
            String activeFactorReturn = String.format("factorReturn('%s',%s)", frm, activeFolio);
            addSummaryMapping(activeFactorReturn, tii, "Active Period Factor Returns");
            // The specific return is registered as the difference expression of total and factor
            // return, matching an analytic written that way.
            addSummaryMapping(String.format(DIFFERENCE, pfReturn, factorReturn), tii, "Period Specific Returns");
            addSummaryMapping(String.format(DIFFERENCE, activeReturn, activeFactorReturn), tii,
                    "Active Period Specific Returns");
            addSummaryMapping(String.format("weightedTotalValue(assetValueGreaterThan(%s,0.0),"
                    + ASSET_BASE_CURRENCY_RETURN + ")", activeFolio), tii, "Period Overweight Returns");
            addSummaryMapping(String.format("weightedTotalValue(assetValueLessThan(%s,0.0),"
                    + ASSET_BASE_CURRENCY_RETURN + ")", activeFolio), tii, "Period Underweight Returns");
            // The group slot stays as "?", and the column keeps "%s". addSummaryAnalyticMatch
            // fills both for the requested group.
            String factorGroupReturn = String.format("factorGroupReturn('%s',portfolioAsCurrency('%s'),?)", frm,
                    folio);
            addSummaryMapping(factorGroupReturn, tii, "Factor Group Returns(%s)");
            String activeFactorGroupReturn = String.format("factorGroupReturn('%s',%s,?)", frm, activeFolio);
            addSummaryMapping(activeFactorGroupReturn, tii, "Active Factor Group Returns(%s)");
            // The attribute is the model name followed by ".Historical Beta", for example
            // 'M.Historical Beta', weighted by adjusted holdings.
            addSummaryMapping(String.format(
                    "weightedTotalValue('%2$s%3$s',assetHoldingsAdjustedWeights(%1$s,%4$s,'%2$s%3$s'))",
                    folioAnalyticStr, frm, ".Historical Beta", portRef), tii, "Historical Beta");
            addSummaryMapping(String.format(
                    "weightedTotalValue(compositeAssetResolver(%1$s),'%2$s%3$s') / %4$s",
                    activeFolio,frm, ".Historical Beta", portRef), tii, "Active Historical Beta");
            // The market-timing flag is compared ignoring case here. The factor-PA methods require
            // exactly "true".
            String computeMarketTiming = ti.get(COMPUTE_MARKET_TIMING_ID);
            boolean isComputeMarketTiming = Boolean.TRUE.toString().equalsIgnoreCase(computeMarketTiming);
            String market = ti.get(MARKET_PORTFOLIO_ID);            
            // A market portfolio replaces the scaled benchmark only when market timing is on and a
            // market portfolio id exists.
            if(market != null && isComputeMarketTiming) {                
                market = String.format(SCALED_BENCHMARK, market, portRef);
            } else {
                market = scaledBmk;
            }
            // The asset beta is scaled by the reference value, and the holding-weighted total of
            // it becomes the portfolio beta.
            String assetPredcitedBeta = String.format("predictedBeta('%1$s',%2$s) * %3$s", frm, market, portRef);
            String folioPredBeta = String.format(
                    "weightedTotalValue(%1$s,assetHoldingsAdjustedWeights(%2$s,%3$s,%1$s))",
                    assetPredcitedBeta, folioAnalyticStr,portRef);
            addSummaryMapping(folioPredBeta, tii, "Predicted Beta");
            String folioActivePredBeta = String.format(
                    "weightedTotalValue(compositeAssetResolver(%1$s),predictedBeta('%2$s',%3$s) * %4$s) / %4$s",
                    activeFolio, frm, market,portRef);
            addSummaryMapping(folioActivePredBeta, tii, "Active Predicted Beta");
            addSummaryMapping(String.format("totalVariance('%s',%s)", frm, scaledBmk), tii,
                    "Benchmark Predicted Variance");
            String longCount = String.format("longAssetCount(portfolioAsCurrency('%1$s'))", folio);
            String shortCount = String.format("shortAssetCount(portfolioAsCurrency('%1$s'))", folio);
            // Total names is registered as the sum expression of the long and short counts.
            String totalCount = String.format("%s + %s", longCount, shortCount);
            addSummaryMapping(longCount, tii, "Long Names");
            addSummaryMapping(shortCount, tii, "Short Names");
            addSummaryMapping(totalCount, tii, "Total Names");

            addSummaryMapping(String.format(cashString, folio), tii, "Cash Value $");
            addSummaryMapping(String.format("longValue(%s)", String.format(PORTFOLIO_HOLDING, folio)), tii,
                    "Long Value");
            addSummaryMapping(String.format("shortValue(%s)", String.format(PORTFOLIO_HOLDING, folio)), tii,
                    "Short Value");
            // Common-name, common-underlying and active-share keys are added only when the
            // instance names a benchmark.
            if (benchmark != null) {
                addSummaryMapping(String.format("assetCount(assetRetention(%1$s,attribute('%2$s')))",
                        folioAnalyticStr, benchmark), tii, "portfolioAndBenchmarkCommonNames");
                addSummaryMapping(
                        String.format("assetCount(assetRetention(compositeAssetResolver(%1$s),attribute('%2$s')))",
                                folioAnalyticStr, benchmark), tii, "portfolioAndBenchmarkCommonUnderlyings");
                addSummaryMapping(String.format(
                        "totalValue(assetRetention(compositeAssetResolver(%1$s),attribute('%2$s'))) / %3$s",
                        folioAnalyticStr, benchmark, portRef), tii, "portfolioAndBenchmarkCommonUnderlyingsWeight");
                addSummaryMapping(String.format(
                        "0.5 * totalValue(abs(compositeAssetResolver(%1$s))) / %2$s",
                        activeFolio, portRef), tii, "activeShare");
            }            
        }

        /**
         * For risk-model-machine tasks the instance name serves as the model name in the analytic
         * string.
         */
        private void addRMMSummaryMappings(TaskInstanceInfo tii) {
            String rsquaredAnalyticString =
                    SummaryRsquareAnalytic.CATALOG_ITEM.getName() + "('" + tii.getTaskInstance().getName()
                            + "')";
            addSummaryMapping(rsquaredAnalyticString, tii, "Adj R-squared");
        }

        /**
         * The t-statistic, return and VIF columns come from the task's entity results. Volatility
         * is registered separately, because it is read from factor variances by model name.
         */
        private void addRMMEntityMappings(TaskInstanceInfo tii) {
            String modelName = tii.getTaskInstance().getName();
            String tstatAnalyticStr =
                    RiskFactorTstatAnalytic.CATALOG_ITEM.getName() + "('" + modelName + "')";
            addEntityMapping(tstatAnalyticStr, tii, "t-statistic");
            String factAnalyticStr =
                    RiskFactorReturnAnalytic.CATALOG_ITEM.getName() + "('" + modelName + "')";
            addEntityMapping(factAnalyticStr, tii, "Return");
            String vifAnalyticStr = RiskFactorVIFAnalytic.CATALOG_ITEM.getName() + "('" + modelName + "')";
            addEntityMapping(vifAnalyticStr, tii, "VIF");
            String fvarAnalyticStr =
                    RiskFactorVolatilityAnalytic.CATALOG_ITEM.getName() + "('" + modelName + "')";
            addFactorVolatilityMapping(fvarAnalyticStr, modelName);
        }

        /**
         * Up to three scheme names can point to this instance. getMergedClassficationByScheme and
         * build(true) use them to locate stored asset parent names.
         */
        private void addSchemeMappings(TaskInstanceInfo tii) {
            TaskInstance ti = tii.getTaskInstance();
            String scheme = ti.get("mergedFactorClassificationSchemeName");
            if (scheme != null) {
                taskInstanceByScheme.put(scheme, tii);
            }
            String clsfName = ti.get("mergedIndustryFactorClassificationSchemeName");
            if (clsfName != null) {
                taskInstanceByScheme.put(clsfName, tii);
            }

            String attClassification = ti.get("attributionClassificationId");
            if (attClassification != null) {
                taskInstanceByScheme.put(attClassification, tii);
            }

        }

        /**
         * No entity keys are registered without a risk model. Every key is prefixed with a
         * decomposition holder string built from the model, focus and classification.
         */
        private void addRAEntityMappings(TaskInstanceInfo tii) {
            TaskInstance ti = tii.getTaskInstance();
            String folioId = ti.get(PORTFOLIO_ID);
            String benchmark = ti.get(BENCHMARK_ID);
            String portRef = String.format(PORTFOLIO_REF_VAL, folioId);
            String activeFolio = String.format(ACTIVE_HOLDINGS,
                    String.format(PORTFOLIO_HOLDING, folioId),
                    String.format(SCALED_BENCHMARK, benchmark, portRef));
            String folio = String.format(PORTFOLIO_HOLDING, folioId);
            String frm = ti.get(FRM_ID);
            if (frm == null) {
                return;
            }
            String factorRiskModelFocus = ti.get(FACTOR_RISKMODEL_FOCUS);
            String factorClassificationName = ti.get(FACTOR_CLASSIFICATION_NAME);
            String scheme = ti.get(MAIN_FACTOR_CLASSIFICATION_ID);
            String decomp = getRiskDecompoistionHolderStr(scheme, frm, factorRiskModelFocus,
                    factorClassificationName);
            // With holder string D, the key has the form
            // D.factorExposure(portfolioAsCurrency('P')), mapping to column "Factor Exposures".
            addEntityMapping(String.format("%2$s.factorExposure(%1$s)", folio, decomp), tii,
                    "Factor Exposures");
            addEntityMapping(String.format("%2$s.factorExposure(%1$s)", activeFolio, decomp), tii,
                    "Active Factor Exposures");
            addEntityMapping(
                    String.format("%2$s.factor-risk-decomposition(%1$s,false)", folio, decomp),
                    tii, "Factor Variance Decomposition");
            addEntityMapping(
                    String.format("%2$s.factor-risk-decomposition(%1$s,false)", activeFolio,
                            decomp),
                    tii,
                    "Active Factor Variance Decomposition");
            addEntityMapping(
                    String.format("%2$s.factor-risk-decomposition(%1$s,true)", folio, decomp),
                    tii, "Cov Distributed Factor Variance Decomposition");
            addEntityMapping(
                    String.format("%2$s.factor-risk-decomposition(%1$s,true)", activeFolio, decomp),
                    tii,
                    "Cov Distributed Active Factor Variance Decomposition");
            // The merged factor scheme is reachable through the decomposition's
            // risk-decomp-scheme() analytic.
            String mergedScheme = ti.get("mergedFactorClassificationSchemeName");
            if (mergedScheme != null) {
                addSchemeMapping(String.format("%1$s.risk-decomp-scheme()", decomp), ti, mergedScheme);
            }

        }

        /**
         * Null parameters print as "null" through String.format. Model M with no focus, scheme or
         * classification gives decomp('M', null, null, null, false).
         */
        private String getRiskDecompoistionHolderStr(String scheme, String frm,
                String factorRiskModelFocus, String factorClassificationName) {
            String schemeName = getExpectedTaskSchemeName(scheme, frm, factorRiskModelFocus,
                    factorClassificationName);
            String decomp;
            if (factorClassificationName != null) {
                decomp =
                        String.format("decomp('%s', %s, %s, classification('%s'), %s)", frm,
                                factorRiskModelFocus, schemeName,
                                factorClassificationName, false);
            } else {
                decomp =
                        String.format("decomp('%s', %s, %s, %s, %s)", frm, factorRiskModelFocus,
                                schemeName, null, false);
            }
            return decomp;
        }

        /**
         * True when a classification name is set without a focus. In that case no scheme name is
         * placed in the holder string.
         */
        private boolean isSchemeNameNull(String factorClassificationName,
                String factorRiskModelFocus) {
            return factorClassificationName != null && factorRiskModelFocus == null;
        }

        /**
         * Model M with scheme "M.Common Factors" gives
         * defaultCommonFactorsClassificationScheme('M'). Any other scheme S gives
         * classificationScheme('S').
         */
        private String getExpectedTaskSchemeName(String scheme, String frm,
                String factorRiskModelFocus, String factorClassificationName) {
            if (scheme == null)
                return null;
            String schemeName = null;
            if (!isSchemeNameNull(factorClassificationName, factorRiskModelFocus)) {
                if (scheme.equals(frm + ".Common Factors")) {
                    schemeName = "defaultCommonFactorsClassificationScheme('" + frm + "')";
                } else {
                    schemeName = String.format("classificationScheme('%s')", scheme);
                }
            }
            return schemeName;
        }

        /**
         * Guava preconditions throw when the name or levels are null or the level list is empty.
         * Levels L1, L2, L3 give Combine(Combine(L1,L2),L3), and the key is that analytic's
         * toString.
         */
        private String buildClassificationAnalyticName(String clsfName, List<String> nestingLevels) {
            Preconditions.checkNotNull(clsfName);
            Preconditions.checkNotNull(nestingLevels);
            Preconditions.checkArgument(!nestingLevels.isEmpty());
            ClassificationAnalytic clsfA = new ClassificationLookup(clsfName);
            ClassificationAnalytic combined = null;
            for (String level : nestingLevels) {
                ClassificationAnalytic levelClsf = new SelectClassificationLevel(clsfA, level);
                if (combined == null) {
                    combined = levelClsf;
                } else {
                    combined = new CombineClassifications(combined, levelClsf);
                }
            }
            return combined.toString();
        }

        /**
         * The early return ensures buildClassificationAnalyticName always gets a name and a
         * non-empty level list.
         */
        private void addPAEntityMappings(TaskInstanceInfo tii) {
            final String SEPARATOR = "-";
            TaskInstance ti = tii.getTaskInstance();
            String clsfName = ti.get(MAIN_ASSET_CLASSIFICATION_ID);
            String multiCurrency = ti.get(MULTICURRENCY);
            List<String> nestingLevels = ti.getList(NESTING_LEVELS);
            if (clsfName == null || multiCurrency == null || nestingLevels == null
                    || nestingLevels.isEmpty()) { return; }
            String folioId = ti.get(PORTFOLIO_ID);
            String benchmarkId = ti.get(BENCHMARK_ID);
            String portRef = String.format(PORTFOLIO_REF_VAL, folioId);
            String scaledBmk = String.format(SCALED_BENCHMARK, benchmarkId, portRef);
            String folio = String.format(PORTFOLIO_HOLDING, folioId);
            String levelClsfName = buildClassificationAnalyticName(clsfName, nestingLevels);
            // All return-based attribution keys are qualified by this perfatt string, built from
            // the level classification and the currency flag.
            String perfatt = String.format("perfatt(%s, %s)", levelClsfName, multiCurrency);
            // performance attribution entity results
            addEntityAndAssetMapping(
                    perfatt,
                    String.format("rb-selection-effect(%s,%s)", folio, scaledBmk),
                    tii, "selectionEffect");
            // Effects are registered as both entity and asset keys under the same column.
            addEntityAndAssetMapping(perfatt,
                    String.format("rb-composite-effect(%s,%s)", folio, scaledBmk), tii,
                    "compositeEffect");
            // allocation effect is a series to the scheme level
            for (String level : nestingLevels) {
                // Each nesting level has its own allocation column. Level Sector maps to column
                // "allocationEffect-Sector".
                addEntityAndAssetMapping(
                        perfatt,
                        String.format("rb-allocation-effect(%s,%s,'%s')", folio, scaledBmk, level), tii,
                        "allocationEffect" + SEPARATOR + level);
            }

            addEntityAndAssetMapping(perfatt,
                    String.format("rb-interaction-effect(%s,%s)", folio, scaledBmk), tii,
                    "interactionEffect");
            addEntityAndAssetMapping(perfatt, String.format("rb-portfolio-weight(%s)", folio),
                    tii, "portfolioWeight");
            addEntityAndAssetMapping(perfatt, String.format("rb-portfolio-weight(%s)", scaledBmk),
                    tii, "benchmarkWeight");
            addEntityAndAssetMapping(perfatt, String.format("rb-portfolio-contribution(%s)", folio),
                    tii, "portfolioContributions");
            addEntityAndAssetMapping(perfatt,
                    String.format("rb-portfolio-contribution(%s)", scaledBmk), tii,
                    "benchmarkContributions");
            // Asset returns and asset-membership counts exist only at asset level.
            addAssetMapping(
                    perfatt,
                    String.format("rbpaAssetStringDoubleWrapper(%s)",
                            ASSET_BASE_CURRENCY_RETURN), tii,
                    "assetPeriodReturns");
            addAssetMapping(perfatt, String.format("rbpaAssetStringDoubleWrapper(%s)",
                    ASSET_LOCAL_EXCESS_RETURN), tii, "assetPeriodLocalReturns");
            addAssetMapping(perfatt,
                    String.format("rbpaAssetStringDoubleWrapper(assetBelonging(%s))", folio), tii,
                    "portfolioAssetCount");
            addAssetMapping(perfatt,
                    String.format("rbpaAssetStringDoubleWrapper(assetBelonging(%s))", scaledBmk), tii,
                    "benchmarkAssetCount");
            String baseCurrency = ti.get(BASE_CURRENCY);
            // These keys already include the "perfatt." prefix, so they use the overload that
            // stores the string as given.
            addEntityMapping(String.format("%1$s.rbpaCurrencyDoubleWrapper(currencyRiskFreeRate())", perfatt),
                    tii, "riskFreeRate");
            addEntityMapping(String.format(
                    "%1$s.rbpaCurrencyDoubleWrapper(currencyExchangeRateReturn('%2$s'))",
                    perfatt,
                    baseCurrency), tii, "exchangeRateReturn");

            // portfolioWeights and benchmarkWeights are aggregated to currency level
            addEntityMapping(String.format(
                    "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),%2$s))",
                    perfatt, folio), tii, "portfolioWeight");
            addEntityMapping(String.format(
                    "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),%2$s))",
                    perfatt, scaledBmk), tii, "benchmarkWeight");
            // weight of cash in currency
            addEntityMapping(String.format(
                    "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),assetSymbolFilter(%2$s,'CSH_[A-Z]+__')))",
                    perfatt, folio), tii, "portfolioCashWeight");
            addEntityMapping(String.format(
                    "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),assetSymbolFilter(%2$s,'CSH_[A-Z]+__')))",
                    perfatt, scaledBmk), tii, "benchmarkCashWeight");
            // local excess contributions of assets aggregated to currency level
            addEntityMapping(String.format(
                    "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),%2$s * localExcessReturn()))",
                    perfatt, folio), tii, "portfolioLocalExcessContribution");
            addEntityMapping(String.format(
                    "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),%2$s * localExcessReturn()))",
                    perfatt, scaledBmk), tii, "benchmarkLocalExcessContribution");
            // portfolio and benchmark currency effects also aggregated to
            // currency level
            addEntityMapping(
                    String.format(
                            "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),%2$s * assetCurrencyExcessReturn()))",
                            perfatt, folio), tii, "portfolioCurrencyEffect");
            addEntityMapping(
                    String.format(
                            "%1$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),%2$s * assetCurrencyExcessReturn()))",
                            perfatt, scaledBmk), tii, "benchmarkCurrencyEffect");
            // active currency effect aggregated to currency level
            String activeHolding = String.format(
                    ACTIVE_HOLDINGS,
                    folio, scaledBmk);
            String bhReturn = String.format(
                    "weightedTotalValue(%1$s," + ASSET_BASE_CURRENCY_RETURN + ") / referenceValue('%2$s')",
                    scaledBmk, folioId);
            addEntityMapping(String.format(
                    "%3$s.rbpaCurrencyDoubleWrapper(assetLocalCurrencyAggr(assetCurrency(),assetConstScaling(assetCurrencyExcessReturn(),%1$s,'-') * %2$s))",
                    bhReturn, activeHolding, perfatt), tii, "activeCurrencyEffect");
            // The attribution scheme is matched through the perfatt holder and the level
            // classification string.
            String attributionScheme =
                    ti.get("attributionClassificationId");
            if (attributionScheme != null) {
                addSchemeMapping(String.format("%1$s.attributionScheme(%2$s)", perfatt, levelClsfName),
                        ti, attributionScheme);
            }

        }

        /**
         * Registers the return-based attribution summary columns for this instance.
         */
        private void addPASummaryMappings(TaskInstanceInfo tii) {
            TaskInstance ti = tii.getTaskInstance();
            String folioId = ti.get(PORTFOLIO_ID);
            String benchmarkId = ti.get(BENCHMARK_ID);
            String portRef = String.format(PORTFOLIO_REF_VAL, folioId);
            String scaledBmk = String.format(SCALED_BENCHMARK, benchmarkId, portRef);
            String folio = String.format(PORTFOLIO_HOLDING, folioId);
            // Without a benchmark the active holding is the portfolio alone.
            String activeHolding = benchmarkId == null ? folio : String.format(ACTIVE_HOLDINGS, folio,
                    scaledBmk);
            String folioNameCount = String.format(ASSET_COUNT, folio);
            String bmNameCount = String.format(ASSET_COUNT, scaledBmk);
            String bhCurrencyReturn = String.format("weightedTotalValue(%s,%s)", scaledBmk,
                    ASSET_BASE_CURRENCY_RETURN);
            String pfAssetReturn = String.format("%s * %s", folio, ASSET_BASE_CURRENCY_RETURN);
            String positiveContribution = String.format("assetValueGreaterThan(%s,%s)", pfAssetReturn,
                    bhCurrencyReturn);
            String negativeContribution = String.format("assetValueLessThan(%s,%s)", pfAssetReturn,
                    bhCurrencyReturn);
            String positiveWeight = String.format("totalValue(assetRetention(%s,%s))", folio,
                    positiveContribution);
            String negativeWeight = String.format("totalValue(assetRetention(%s,%s))", folio,
                    negativeContribution);
            String activeAssetReturn = String.format("%s * %s", activeHolding,
                    ASSET_BASE_CURRENCY_RETURN);
            String positiveActiveAssetReturns = String.format("assetValueGreaterThan(%s,0.0)", activeAssetReturn);
            String negativeActiveAssetReturns = String.format("assetValueLessThan(%s,0.0)",  activeAssetReturn);
            String outPerformAssetWeight = String.format("assetRetention(%s,%s)", folio,
                    positiveActiveAssetReturns);
            String underPerformAssetWeight = String.format("assetRetention(%s,%s)", folio, 
                    negativeActiveAssetReturns);
            String outPerformsAssetWeight = String.format("totalValue(%s)", outPerformAssetWeight);
            String underPerformsAssetWeight = String.format("totalValue(%s)", underPerformAssetWeight);
            // These count keys are spelled out with the builder's own portfolioId from the
            // context, not the instance's folioId, and with base-currency-return() written
            // literally.
            String oldPositiveContribution = String.format(
                    "assetValueGreaterThan(portfolioAsCurrency('%1$s') * base-currency-return(),"
                            + "weightedTotalValue(attribute('%2$s') / (totalValue(attribute('%2$s')) / referenceValue('%1$s')),base-currency-return()))",
                    portfolioId, benchmarkId);
            String oldNegativeContribution = String.format(
                    "assetValueLessThan(portfolioAsCurrency('%1$s') * base-currency-return(),"
                            + "weightedTotalValue(attribute('%2$s') / (totalValue(attribute('%2$s')) / referenceValue('%1$s')),base-currency-return()))",
                    portfolioId, benchmarkId);
            String oldOutPerformAssetWeight = String.format(
                    "assetRetention(portfolioAsCurrency('%1$s') / referenceValue('%1$s'),assetValueGreaterThan(%3$s * base-currency-return(),0.0))",
                    portfolioId, benchmarkId, activeHolding);
            String oldUnderPerformAssetWeight = String.format(
                    "assetRetention(portfolioAsCurrency('%1$s') / referenceValue('%1$s'),assetValueLessThan(%3$s * base-currency-return(),0.0))",
                    portfolioId, benchmarkId, activeHolding);

            // The contribution and performer counts use the spelled-out forms, while the weights
            // use the composed forms above.
            String positiveAssetContCount = String.format(ASSET_COUNT, oldPositiveContribution);
            String negativeAssetContCount = String.format(ASSET_COUNT, oldNegativeContribution);
            String outPerformsAssetCount = String.format(ASSET_COUNT, oldOutPerformAssetWeight);
            String underPerformsAssetCount = String.format(ASSET_COUNT, oldUnderPerformAssetWeight);
            String overWeightContribution = String.format("weightedTotalValue(assetValueGreaterThan(%s,0.0),%s)", 
                    activeHolding, ASSET_BASE_CURRENCY_RETURN);
                    
            String underWeightContribution = String.format("weightedTotalValue(assetValueLessThan(%s,0.0),%s)", 
                    activeHolding, ASSET_BASE_CURRENCY_RETURN);
                    
            addSummaryMapping(portRef, tii, "Reference Value");
            addSummaryMapping(folioNameCount, tii, "portfolioAssetCount");
            addSummaryMapping(bmNameCount, tii, "benchmarkAssetCount");
            addSummaryMapping(positiveWeight, tii, "posRelContrbWeight");
            addSummaryMapping(negativeWeight, tii, "negRelContrbWeight");
            addSummaryMapping(positiveAssetContCount, tii, "posRelContrbCount");
            addSummaryMapping(negativeAssetContCount, tii, "negRelContrbCount");
            addSummaryMapping(outPerformsAssetWeight, tii, "outPerformersWeight");
            addSummaryMapping(underPerformsAssetWeight, tii, "underPerformersWeight");
            addSummaryMapping(outPerformsAssetCount, tii, "outPerformersCount");
            addSummaryMapping(underPerformsAssetCount, tii, "underPerformersCount");
            addSummaryMapping(overWeightContribution, tii, "overWeightContribution");
            addSummaryMapping(underWeightContribution, tii, "underWeightContribution");
            // returns
            addSummaryMapping(String.format("weightedTotalValue(%s," + ASSET_BASE_CURRENCY_RETURN + ")",
                    folio), tii, "totalPortfolioReturns");
            addSummaryMapping(String.format("%s", bhCurrencyReturn), tii, "totalBenchmarkReturns");

            // The plain and nullValue-wrapped trading-effect keys both map to the trading-cost
            // column. With portfolio P the second is nullValue(tradingEffect('P'),0.0).
            String tradingCostColumnName = "nullValue(" + TRADING_EFFECT + ",0.0)";
            addSummaryMapping(String.format(TRADING_EFFECT, folioId), tii, PORTFOLIO_TRADING_COST);            
            addSummaryMapping(String.format(tradingCostColumnName, folioId), tii, PORTFOLIO_TRADING_COST);
            addSummaryMapping(String.format(TRADING_EFFECT, benchmarkId), tii, BENCHMARK_TRADING_COST);
            addSummaryMapping(String.format(tradingCostColumnName, benchmarkId), tii, BENCHMARK_TRADING_COST);
        }

        /**
         * Factor attribution results are registered under two holder strings: one without a
         * classification, and one with it when a classification name or type is set.
         */
        private void addFactorBasedPAEntityMappings(TaskInstanceInfo tii) {
            TaskInstance ti = tii.getTaskInstance();
            String scheme = ti.get(MAIN_FACTOR_CLASSIFICATION_ID);
            String frm = ti.get(FRM_ID);
            if (frm == null) {
                return;
            }
            String computeMarketTiming = ti.get(COMPUTE_MARKET_TIMING_ID);
            String marketPortfolioId = ti.get(MARKET_PORTFOLIO_ID);
            String factorRiskModelFocus = ti.get(FACTOR_RISKMODEL_FOCUS);

            // The market portfolio is quoted only when the timing flag is exactly "true".
            // Otherwise the holder carries the literal null.
            String marketPortfoliIdStr = Boolean.TRUE.toString().equals(computeMarketTiming) ? AnalyticParameterUtils
                    .addQuotes(marketPortfolioId) : "null";
            // With model M and every optional parameter absent this gives fbpa-decomp('M', null,
            // null, null, null, null, null).
            String decomp1 = String.format("fbpa-decomp('%s', %s, %s, %s, %s, %s, %s)", frm,
                    factorRiskModelFocus, getExpectedTaskSchemeName(scheme, frm, factorRiskModelFocus, null), null,
                    null, computeMarketTiming, marketPortfoliIdStr);
            addFactorBasedPAEntityMappings(decomp1, tii);

            String classificationName = getFactorPAClassificationName(ti);
            String level = ti.get(FACTOR_CLASSIFICATION_LEVEL);
            if (classificationName != null) {
                String decomp2 =
                        String.format("fbpa-decomp('%s', %s, %s, classification('%s'), '%s', %s, %s)",
                                frm, factorRiskModelFocus,
                                getExpectedTaskSchemeName(scheme, frm, factorRiskModelFocus,
                                        classificationName), classificationName, level, computeMarketTiming,
                                marketPortfoliIdStr);
                addFactorBasedPAEntityMappings(decomp2, tii);
            }
        }

        /**
         * The classification name is preferred. The classification type serves as a fallback.
         */
        private String getFactorPAClassificationName(TaskInstance ti) {
            String s = ti.get(FACTOR_CLASSIFICATION_NAME);
            if (s == null) {
                return ti.get(FACTOR_CLASSIFICATION_TYPE);
            }
            return s;
        }

        /**
         * Registers every factor-attribution entity, asset and scheme key under one holder string.
         */
        private void addFactorBasedPAEntityMappings(String decomp, TaskInstanceInfo tii) {
            TaskInstance ti = tii.getTaskInstance();
            String folioId = ti.get(PORTFOLIO_ID);
            String benchmarkId = ti.get(BENCHMARK_ID);
            String factorModelId = ti.get(FRM_ID);
            String folio = String.format(PORTFOLIO_HOLDING, folioId);
            String portRef = String.format(PORTFOLIO_REF_VAL, folioId);
            String scaledBmk = String.format(SCALED_BENCHMARK, benchmarkId, portRef);
            String activeHolding = benchmarkId == null ? folio : String.format(ACTIVE_HOLDINGS, folio,
                    scaledBmk);

            addEntityMapping(decomp,
                    String.format("fbpa-contribution(%1$s,%2$s)", folio, scaledBmk), tii,
                    "entityContribution");

            addEntityMapping(decomp,
                    String.format("fbpa-exposure(%1$s,%2$s)", folio, scaledBmk), tii,
                    "entityExposure");
            addAssetMapping(
                    decomp,
                    String.format("fbpa-contribution(%1$s,%2$s)", folio, scaledBmk), tii,
                    "specificContributions");

            addAssetMapping(
                    decomp,
                    String.format("fbpaAssetStringDoubleWrapper(%s)",
                            ASSET_BASE_CURRENCY_RETURN), tii,
                    "assetPeriodReturns");
            // fbpaPortfolioContribution
            String factorContributionCol;
            // Regression-adjusted instances store the active contribution under a different column
            // name.
            if (isContributionAdjusted(tii.getTaskInstance())) {
                factorContributionCol = "adjustedFactorsContribution";
            } else {
                factorContributionCol = "entityContribution";
            }
            addEntityMapping(decomp,
                    String.format("fbpaPortfolioContribution(%1$s)", activeHolding), tii,
                    factorContributionCol);
            addEntityMapping(decomp,
                    String.format("fbpaPortfolioExposure(%1$s)", activeHolding), tii,
                    "entityExposure");
            addEntityMapping(decomp,
                    String.format("fbpaVariance(%1$s)", activeHolding), tii,
                    "entityVariance");
            // The factor slot stays as "?" and the column as "%s". addAssetAnalyticMatch masks the
            // requested group and puts its short name into the column.
            addAssetMapping(decomp,
                    String.format("fbpaAssetFactorContribution(%s,%s)", activeHolding, "?"), tii,
                    "%s");
            addAssetMapping(decomp,
                    String.format("fbpaPortfolioContribution(%1$s)", folio), tii,
                    "portfolioContributions");
            addAssetMapping(decomp,
                    String.format("fbpaPortfolioContribution(%1$s)", scaledBmk), tii,
                    "benchmarkContributions");

            // fbpaPortfolioWeight
            addAssetMapping(decomp,
                    String.format("fbpaPortfolioWeight(%1$s)", folio), tii, "portfolioWeight");
            addAssetMapping(decomp,
                    String.format("fbpaPortfolioWeight(%1$s)", scaledBmk), tii, "benchmarkWeight");

            addAssetMapping(
                    decomp,
                    String.format("fbpaAssetMarketContribution(%s)", activeHolding), tii,
                    "marketTimingContribution");

            addAssetMapping(
                    decomp,
                    String.format("fbpaStockSelectionContribution(%s,'%s')", activeHolding,
                            factorModelId), tii,
                    "stockSelectionContribution");

            addAssetMapping(
                    decomp,
                    String.format("fbpaAssetStringDoubleWrapper(specificReturn('%s'))", factorModelId),
                    tii, "assetSpecificPeriodReturns");

            addAssetMapping(decomp,
                    String.format("fbpaAssetStringDoubleWrapper(assetBelonging(%s))", folio), tii,
                    "portfolioAssetCount");
            addAssetMapping(decomp,
                    String.format("fbpaAssetStringDoubleWrapper(assetBelonging(%s))", scaledBmk), tii,
                    "benchmarkAssetCount");
            
            // The merged factor scheme is reachable through this holder's risk-decomp-scheme().
            String mergedScheme =
                    ti.get("mergedFactorClassificationSchemeName");
            if (mergedScheme != null) {
                addSchemeMapping(String.format("%1$s.risk-decomp-scheme()", decomp), ti, mergedScheme);
            }
            // mergedIndustryFactorClassificationSchemeName
            String mergedIndustryFactorClassificationSchemeName =
                    ti.get("mergedIndustryFactorClassificationSchemeName");
            String level = ti.get(FACTOR_CLASSIFICATION_LEVEL);
            String classificationName = getFactorPAClassificationName(ti);
            // check if available
            if (mergedIndustryFactorClassificationSchemeName != null && level != null
                    && classificationName != null) {

                String selectClassificationLevel =
                        String.format("classificationLevel(classification('%s'),'%s')", classificationName,
                                level);
                String schemeFromClassification =
                        String.format("schemeFromClassification(%s)", selectClassificationLevel);
                addSchemeMapping(String.format("%s", schemeFromClassification), ti,
                        mergedIndustryFactorClassificationSchemeName);
            }
        }

        /**
         * Registers the factor attribution summary columns, with variants for market timing and
         * regression adjustment.
         */
        private void addFactorBasedPASummaryMappings(TaskInstanceInfo tii) {
            TaskInstance ti = tii.getTaskInstance();
            String folioId = ti.get(PORTFOLIO_ID);
            String folio = String.format(PORTFOLIO_HOLDING, folioId);
            String benchmarkId = ti.get(BENCHMARK_ID);
            String factorModelId = ti.get(FRM_ID);
            String portRef = String.format(PORTFOLIO_REF_VAL, folioId);
            String scaledBmk = String.format(SCALED_BENCHMARK, benchmarkId, portRef);
            String marketPortfolioId = ti.get(MARKET_PORTFOLIO_ID);
            String marketPortfolio = String.format(SCALED_BENCHMARK, marketPortfolioId, portRef);
            String computeMarketTiming = ti.get(COMPUTE_MARKET_TIMING_ID);
            // Here the flag must be exactly "true". "TRUE" counts as false.
            boolean isComputeMarketTiming = Boolean.TRUE.toString().equals(computeMarketTiming);
            String activeHolding =
                    benchmarkId != null ? String.format(ACTIVE_HOLDINGS, folio, scaledBmk) : folio;
            // Beta is measured against the market portfolio only when timing is on and a market id
            // exists. Otherwise the scaled benchmark is used.
            String betaBechmark =
                    (isComputeMarketTiming && marketPortfolioId != null) ? String.format(
                            SCALED_BENCHMARK, marketPortfolioId, portRef) : scaledBmk;
            String beta = String.format("predictedBeta('%s',%s) * %s", factorModelId, betaBechmark, portRef);
            // The market part of the active holding is the holding scaled by its beta-weighted
            // value over the reference value. What remains is the residue.
            String scaledMarketPortfolio = String.format("%s * (weightedTotalValue(compositeAssetResolver(%s),%s) / %s)", activeHolding, activeHolding, beta, portRef);
            String residueHolding = String.format("%s - %s", activeHolding, scaledMarketPortfolio);
            String pfValueReturn = String.format("weightedTotalValue(%1$s," + ASSET_BASE_CURRENCY_RETURN + ")",
                    folio);
            String bhValueReturn = String.format("weightedTotalValue(%1$s," + ASSET_BASE_CURRENCY_RETURN + ")",
                    scaledBmk);

            addSummaryMapping(portRef, tii, "Reference Value");
            addSummaryMapping(pfValueReturn, tii, "totalPortfolioReturns");
            addSummaryMapping(bhValueReturn, tii, "totalBenchmarkReturns");
            // The benchmark trading cost is registered only when a benchmark exists.
            addSummaryMapping(String.format("tradingEffect('%s')", folioId), tii, "portfolioTradingCost");
            if (benchmarkId != null) {
                addSummaryMapping(String.format("tradingEffect('%s')", benchmarkId), tii, "benchmarkTradingCost");
            }

            addSummaryMapping(String.format("totalVariance('%s',%s)", factorModelId, folio), tii,
                    "totalPortfolioVariance");
            addSummaryMapping(String.format("totalVariance('%s',%s)", factorModelId, scaledBmk), tii,
                    "totalBenchmarkVariance");
            // Active return is registered twice, as portfolio minus benchmark return and as the
            // active-holding weighted return, so either spelling of the analytic matches.
            String activePfValueReturn1 = String.format("%1$s - %2$s", pfValueReturn, bhValueReturn);
            String activePfValueReturn2 = String.format(
                    "weightedTotalValue(%1$s," + ASSET_BASE_CURRENCY_RETURN + ")", activeHolding);
            addSummaryMapping(activePfValueReturn1, tii, "totalActiveReturns");
            addSummaryMapping(activePfValueReturn2, tii, "totalActiveReturns");
            // The market contribution key always uses the market portfolio, even when timing is
            // off.
            String marketContributionAnalytic = String.format("marketTimingContribution('%s',%s,%s)",
                    factorModelId, activeHolding, marketPortfolio);
            addSummaryMapping(marketContributionAnalytic, tii, "marketTimingContribution");
            // With timing on, the factor contribution is measured on the residue holding, so
            // market and factor parts do not overlap.
            String factorContributionHolding = isComputeMarketTiming ? residueHolding : activeHolding;
            String factorContribution = String.format("factorReturn('%s',%s)", factorModelId,
                    factorContributionHolding);
            String factorContributionCol, stockSelectionContributionCol;
            // Adjusted instances store factor and stock-selection contributions under "adjusted"
            // column names.
            if (isContributionAdjusted(tii.getTaskInstance())) {
                stockSelectionContributionCol = "adjustedStockSelectionContribution";
                factorContributionCol = "adjustedFactorsContribution";
            } else {
                stockSelectionContributionCol = "stockSelectionContribution";
                factorContributionCol = "factorsContribution";
            }
            addSummaryMapping(factorContribution, tii, factorContributionCol);
            // Stock selection is the active return minus the factor contribution, and minus the
            // market contribution when timing is on. Each of the two active-return spellings gets
            // its own key.
            if (isComputeMarketTiming) {
                String stockSelectionContribution1 = String.format("%s - %s - %s", activePfValueReturn1,
                        factorContribution, marketContributionAnalytic);
                String stockSelectionContribution2 = String.format("%s - %s - %s", activePfValueReturn2,
                        factorContribution, marketContributionAnalytic);
                addSummaryMapping(stockSelectionContribution1, tii, stockSelectionContributionCol);
                addSummaryMapping(stockSelectionContribution2, tii, stockSelectionContributionCol);
            } else {
                String stockSelectionContribution3 = String.format("%s - %s", activePfValueReturn1,
                        factorContribution);
                String stockSelectionContribution4 = String.format("%s - %s", activePfValueReturn2,
                        factorContribution);
                addSummaryMapping(stockSelectionContribution3, tii, stockSelectionContributionCol);
                addSummaryMapping(stockSelectionContribution4, tii, stockSelectionContributionCol);
            }
            String folioNameCount = String.format(ASSET_COUNT, folio);
            String bmNameCount = String.format(ASSET_COUNT, scaledBmk);
            addSummaryMapping(folioNameCount, tii, "portfolioAssetCount");
            addSummaryMapping(bmNameCount, tii, "benchmarkAssetCount");
            //holding in the portfolio, or the holding exposure in the portfolio
            String overWeightPfAssets =
                    String.format("assetRetention(assetValueGreaterThan(%s,0.0),%s)", activeHolding, folio);
            String undWeightPfAssets =
                    String.format("assetRetention(assetValueLessThan(%s,0.0),%s)", activeHolding, folio);
            String bhHeldAssets = String.format("assetRemoval(%s,%s)", activeHolding, folio);

            addSummaryMapping(String.format("weightedTotalValue(%1$s," + ASSET_BASE_CURRENCY_RETURN
                    + ") - factorReturn('%2$s',%1$s)", overWeightPfAssets, factorModelId), tii,
                    "PortfolioHeldOverWeightContribution");
            addSummaryMapping(String.format("weightedTotalValue(%1$s," + ASSET_BASE_CURRENCY_RETURN
                    + ") - factorReturn('%2$s',%1$s)", undWeightPfAssets, factorModelId), tii,
                    "PortfolioHeldUnderWeightContribution");
            addSummaryMapping(String.format("weightedTotalValue(%1$s," + ASSET_BASE_CURRENCY_RETURN
                    + ") - factorReturn('%2$s',%1$s)", bhHeldAssets, factorModelId), tii,
                    "BenchmarkAssetsNotHeldContrb");

        }

        /**
         * Registers the same result under one entity key and one asset key. The asset key may be
         * skipped.
         */
        private void addEntityAndAssetMapping(String decomp, String analytic,
                TaskInstanceInfo taskInstanceInfo, String entityName) {
            addEntityMapping(decomp, analytic, taskInstanceInfo, entityName);
            addAssetMapping(decomp, analytic, taskInstanceInfo, entityName);
        }

        private void addEntityMapping(String decomp, String analytic, TaskInstanceInfo taskInstanceInfo,
                String entityName) {
            // The stored key is holder + "." + analytic, which is the qualifier-prefixed form the
            // match methods try second.
            this.entityResults.put(decomp + "." + analytic,
                    Pair.of(taskInstanceInfo, entityName));

        }

        private void addAssetMapping(String decomp, String analytic, TaskInstanceInfo taskInstanceInfo,
                String entityName) {
            // Instances with skipAssetLevelResults true register no asset keys, so asset tables
            // compute those analytics themselves.
            if (isTaskSkipAssetResults(taskInstanceInfo.getTaskInstance())) { return; }
            this.assetResults.put(decomp + "." + analytic,
                    Pair.of(taskInstanceInfo, entityName));
        }

        private boolean isTaskSkipAssetResults(TaskInstance ti) {
            String isSkip = ti.get(SKIP_ASSET_RESULTS);
            // Only the text "true", in any letter case, counts as skipping.
            return isSkip != null && Boolean.parseBoolean(isSkip);
        }

        private void addEntityMapping(String analytic, TaskInstanceInfo taskInstanceInfo,
                String entityName) {
            // The key is stored exactly as given. Callers have either added any qualifier already
            // or need none.
            this.entityResults.put(analytic, Pair.of(taskInstanceInfo, entityName));
        }

        private void addFactorVolatilityMapping(String analytic, String modelName) {
            // A later model registering the same string replaces the earlier model.
            this.factorVolResults.put(analytic, modelName);
        }

        private void addSummaryMapping(String analytic, TaskInstanceInfo taskInstanceInfo, String summaryName) {
            // Several columns can be registered under one string. For example, both trading-effect
            // spellings feed one column.
            this.summaryResults.put(analytic, Pair.of(taskInstanceInfo, summaryName));
        }

        private void addSchemeMapping(String analytic, TaskInstance taskInstance,
                String schemeName) {
            // A new TaskInstanceInfo is created here with the same window. Scheme matches use only
            // the scheme name from the pair.
            this.mergedSchemeResults.put(analytic,
                    Pair.of(buildTaskInstanceInfo(taskInstance), schemeName));
        }

        /**
         * Makes one query per column for each matched instance, and gives every analytic mapped to
         * that column the same date map.
         */
        private void preloadSummaryData(
                Map<SummaryDoubleAnalytic, Map<LocalDate, Double>> precomputedSummaryResults, IDataController dc) {
            for (Map.Entry<TaskInstanceInfo, Multimap<String, SummaryDoubleAnalytic>> entry : this.requestedSummaryResults
                    .entrySet()) {
                //get entity value timeseries
                TaskInstanceInfo tii = entry.getKey();
                TaskInstance ti = entry.getKey().getTaskInstance();

                for (String summaryColumn : entry.getValue().keySet()) {
                    // The query covers the request window. Missing dates are simply absent from
                    // the returned map.
                    Map<LocalDate, Double> summaryData = dc.getTaskInstanceResultSummaryData(ti, tii.getStartDate(),
                            tii.getEndDate(), summaryColumn, -1);
                    // Columns that come back empty are retried under the older factor-group name
                    // that contains the model name.
                    if (summaryData.isEmpty()) {
                        //fall back to the older column name containing the model name
                        String oldColumnName = getColumnOldName(summaryColumn, ti);
                        if (oldColumnName != null) {
                            summaryData = dc.getTaskInstanceResultSummaryData(ti, tii.getStartDate(),
                                    tii.getEndDate(), oldColumnName, -1);
                        }
                    }
                    // Empty trading-cost columns are expected, so they produce no warning. Other
                    // empty columns are logged and still cached as empty.
                    if (summaryData.isEmpty() && !isEmptyColumnHandled(summaryColumn)) {
                        LOG.warn(String.format("%s column data is empty in task %s", summaryColumn, ti));
                    }
                    for (SummaryDoubleAnalytic analytic : entry.getValue().get(summaryColumn)) {
                        precomputedSummaryResults.put(analytic, summaryData);
                    }
                }
            }

        }

        /**
         * Requested column names are upper-cased, so the comparison ignores case.
         */
        private boolean isEmptyColumnHandled(String columnName) {
            // trading cost columns may be empty in task instance summary results
            return PORTFOLIO_TRADING_COST.equalsIgnoreCase(columnName)
                    || BENCHMARK_TRADING_COST.equalsIgnoreCase(columnName);
        }

        /**
         * Only factor-group columns have an older name. Others return null and are not retried.
         */
        private String getColumnOldName(String columnName, TaskInstance ti) {
            if (columnName.contains("Active Factor Group Returns".toUpperCase())
                    || columnName.contains("Factor Group Returns".toUpperCase())) {
                //add model name
                String modelID = ti.get(FRM_ID);
                return addModelNameToColumn(columnName, modelID);
            }
            return null;
        }

        /**
         * The model name and a dot are inserted just after the first parenthesis. FACTOR GROUP
         * RETURNS(INDUSTRY) with model M becomes FACTOR GROUP RETURNS(M.INDUSTRY). No parenthesis
         * gives null.
         */
        private String addModelNameToColumn(String columnName, String modelName) {
            int t = columnName.indexOf('(');
            if (t < 0) {
                return null;
            }
            return (columnName.substring(0, t + 1) + modelName + "." + columnName.substring(t + 1))
                    .toUpperCase();
        }

        /**
         * Prepare map of entity analytic to entity map by period date.
         * 
         * @param precomputedEntityResults
         * @param dc
         */
        private void preloadPeriodEntityData(
                Map<Analytic<Map<String, Double>, ?>, Map<LocalDate, Map<String, Double>>> precomputedEntityResults,
                IDataController dc) {
            // One query is made per column and instance. Every analytic mapped to that column
            // shares the resulting map.
            for (Map.Entry<TaskInstanceInfo, Multimap<String, Analytic<Map<String, Double>, ?>>> entry : this.requestedEntityResults
                    .entrySet()) {
                //get entity value timeseries
                TaskInstanceInfo tii = entry.getKey();
                for (String columnName : entry.getValue().keySet()) {
                    Map<LocalDate, Map<String, Double>> columnValues = dc
                            .getTaskInstanceResultEntityStatisticData(tii.getTaskInstance(), tii.getStartDate(),
                                    tii.getEndDate(), columnName);

                    // RMM results are keyed by bare factor names. They are re-keyed with the model
                    // prefix so they match the entity names that analytics expect.
                    if (TaskType.RISK_MODEL_MACHINE == tii.getTaskInstance().getType()) {
                        String modelName = tii.getTaskInstance().getName();
                        Map<LocalDate, Map<String, Double>> newColValues = Maps.newHashMap();
                        for (Entry<LocalDate, Map<String, Double>> colEntry : columnValues.entrySet()) {
                            newColValues.put(colEntry.getKey(),
                                    newColumnEntriesWithModelNamesAsPrefix(colEntry.getValue(), modelName));
                        }
                        columnValues = newColValues;
                    }

                    for (Analytic<Map<String, Double>, ?> analytic : entry.getValue().get(columnName)) {
                        precomputedEntityResults.put(analytic, columnValues);

                    }
                }
            }
        }

        /**
         * Gets a map of analytic to asset timeseries results. The results are mapped to the asset symbol,
         * and provided date.
         * 
         * @param date Date of query
         * @return A map of analytic to result
         */
        protected Map<Analytic<Map<String, Double>, ?>, Map<String, Double>> preloadAssetData(LocalDate date) {
            // Returns null when no asset results were requested, and callers skip caching in that
            // case. Nothing is cached between calls, so each date queries the controller again.
            if (this.requestedAssetResults.isEmpty()) { return null; }
            IDataController dc = this.context.getController();
            Map<Analytic<Map<String, Double>, ?>, Map<String, Double>> resultsByAnalytics = Maps.newHashMap();
            for (Map.Entry<TaskInstanceInfo, Multimap<String, Analytic<Map<String, Double>, ?>>> entry : this.requestedAssetResults
                    .entrySet()) {
                TaskInstanceInfo tii = entry.getKey();
                Collection<Entry<String, Analytic<Map<String, Double>, ?>>> analyticByColumNames = entry
                        .getValue().entries();
                // Entries are iterated pair by pair. A column mapped to several analytics is
                // queried once per pair, and each query stores the result for all of that column's
                // analytics.
                for (Entry<String, Analytic<Map<String, Double>, ?>> analyticByColumNameEntry : analyticByColumNames) {
                    String columnName = analyticByColumNameEntry.getKey();
                    Map<LocalDate, Map<String, Double>> columnValues = dc.getTaskInstanceResultAllAssetsData(
                            tii.getTaskInstance(), date, date, columnName);
                    // A column with no data on this date leaves its analytics uncached.
                    Map<String, Double> v = columnValues.get(date);
                    if (v != null) {
                        for (Analytic<Map<String, Double>, ?> analytic : entry.getValue().get(columnName)) {
                            resultsByAnalytics.put(analytic, columnValues.get(date));
                        }
                    }
                }
            }
            return resultsByAnalytics;
        }

        /**
         * Gets a map of analytic to composite asset timeseries results. The results are mapped to the asset
         * symbol, and provided date.
         * 
         * @param date Date of query
         * 
         * @param assetByPath A map of assets from a composite asset path
         * @return A map of analytic to result
         */
        protected Map<Analytic<Map<String, Double>, ?>, Map<String, Double>> preloadCompsiteClassficationData(
                LocalDate date, Map<String, CompositeAssetDataKey> assetByPath) {
            // Returns null when no asset results were requested. Otherwise every requested
            // analytic gets a map, which may be empty.
            if (this.requestedAssetResults.isEmpty()) { return null; }
            Map<Analytic<Map<String, Double>, ?>, Map<String, Double>> resultsByAnalytics = Maps.newHashMap();
            IDataController dc = this.context.getController();
            for (Map.Entry<TaskInstanceInfo, Multimap<String, Analytic<Map<String, Double>, ?>>> entry : this.requestedAssetResults
                    .entrySet()) {
                TaskInstanceInfo tii = entry.getKey();
                Collection<Entry<String, Analytic<Map<String, Double>, ?>>> analyticByColumNames = entry
                        .getValue().entries();
                for (Entry<String, Analytic<Map<String, Double>, ?>> columNameToAnalyticsEntry : analyticByColumNames) {
                    String columnName = columNameToAnalyticsEntry.getKey();
                    Analytic<Map<String, Double>, ?> analytics = columNameToAnalyticsEntry.getValue();
                    Map<LocalDate, Set<PeriodCompositeAssetData>> columnValues = dc
                            .getTaskInstanceResultAllCompositeAssetsData(tii.getTaskInstance(), date, date,
                                    columnName);
                    Set<PeriodCompositeAssetData> v = columnValues.get(date);
                    Map<String, Double> analyticValues = Maps.newHashMap();
                    resultsByAnalytics.put(analytics, analyticValues);
                    if (v != null) {

                        for (PeriodCompositeAssetData c : v) {
                            // The asset-and-levels path, rendered as a string, keys each value.
                            // The same path object is written into assetByPath so the caller can
                            // map keys back to composite keys.
                            String path = c.getKey().getAssetAndLevels().toString();
                            analyticValues.put(path, (Double)c.getAssetData().get(columnName));
                            assetByPath.put(path, c.getKey().getAssetAndLevels());
                        }
                    }
                }
            }
            return resultsByAnalytics;
        }

        /**
         * The scheme name must be one recorded by addSchemeMappings, because its TaskInstanceInfo
         * is dereferenced without a check. A null result means the task stored no parents on this
         * date.
         */
        protected Classification getMergedClassficationByScheme(LocalDate date, String schemeName) {
            IDataController dc = this.context.getController();
            TaskInstanceInfo tii = taskInstanceByScheme.get(schemeName);
            TaskInstance taskInstance = tii.getTaskInstance();
            Map<LocalDate, Map<String, String>> assetParents = dc.getTaskInstanceResultAllAssetsData(taskInstance, date,
                    date, "assetParentName");
            // A scheme missing on this date is replaced by
            // TimeSeriesFactorTableHelper.EMPTY_SCHEME, so the classification can still be
            // created.
            ClassificationScheme scheme = dc.getClassificationScheme(schemeName, date);
            if (scheme == null) {
                //the scheme may be missing on this date
                scheme = TimeSeriesFactorTableHelper.EMPTY_SCHEME;
                LOG.debug("Missing scheme " + schemeName + " on " + date
                        + ", use empty scheme to create classificication");
            }
            return createClassication(scheme, assetParents.get(date), date);
        }

        /**
         * Variances are turned into volatilities in place within the map returned by the
         * controller. A variance of 0.04 becomes 0.2. All analytics for the model share that map.
         */
        private void preloadFactorVolData(
                Map<Analytic<Map<String, Double>, ?>, Map<LocalDate, Map<String, Double>>> precomputedEntityResults,
                IDataController dc) {
            // get factor volatilities
            for (String modelName : this.requestedFactorVols.keySet()) {
                Map<LocalDate, Map<String, Double>> factorVols =
                        dc.getFactorVariances(modelName, periods.getPreviousTradingDayOfFirstPeriod(),
                                this.periods.getLastTradingDayOfLastPeriod());
                for (Map<String, Double> vars : factorVols.values()) {
                    for (Map.Entry<String, Double> entry : vars.entrySet()) {
                        entry.setValue(Math.sqrt(entry.getValue()));
                    }
                }
                for (Analytic<Map<String, Double>, ?> analytic : this.requestedFactorVols.get(modelName)) {
                    precomputedEntityResults.put(analytic, factorVols);
                }
            }
        }

        /**
         * Prefix a model name to each entry in the column keys
         * 
         * @param dcColumnEntryValue
         * @param modelName
         * @return
         **/

        private Map<String, Double> newColumnEntriesWithModelNamesAsPrefix(Map<String, Double> dcColumnEntryValue, String modelName) {
            // Model M and entry Value give M.Value. The values are not changed.
            Map<String, Double> rmmAnalyticsColumnEntry = new HashMap<String, Double>();
            for (Entry<String, Double> entry : dcColumnEntryValue.entrySet()) {
                rmmAnalyticsColumnEntry.put(modelName + '.' +  entry.getKey(), entry.getValue());
            }
            return rmmAnalyticsColumnEntry;
        }

        /**
         * An inner class that does not override equals or hashCode, so map lookups depend on
         * instance identity. It pairs a task instance with the request window used for its
         * queries.
         */
        private class TaskInstanceInfo {

            private final TaskInstance taskInst;
            private final LocalDate startDate;
            private final LocalDate endDate;

            public TaskInstanceInfo(TaskInstance taskInst, LocalDate startDate, LocalDate endDate) {
                super();
                this.taskInst = taskInst;
                this.startDate = startDate;
                this.endDate = endDate;
            }

            public TaskInstance getTaskInstance() {
                return taskInst;
            }

            public LocalDate getStartDate() {
                return startDate;
            }

            public LocalDate getEndDate() {
                return endDate;
            }

            /**
             * Counts the days where the request window and the task's range overlap. Window [d,
             * d+30] and task [d+10, d+50] give 20. A task without an end date counts 0, and
             * non-overlapping ranges give a negative count.
             */
            public int getNumOverlapDates() {
                LocalDate taskStartDate = new LocalDate(taskInst.get("startDate"));
                LocalDate taskEndDate = getRAEndDate(taskInst);
                if (taskEndDate == null) {
                    return 0;
                }

                LocalDate d1 = startDate.isAfter(taskStartDate) ? startDate : taskStartDate;
                LocalDate d2 = endDate.isBefore(taskEndDate) ? endDate : taskEndDate;

                return Days.daysBetween(d1, d2).getDays();
            }
        }
    }

    /**
     * Builds a set of requested analytics for asset results.
     * 
     * @param columns The columns containing analytics.
     * @return Set of distinct analytics.
     */
    public static Set<Analytic<?, ?>> buildSetOfRequestedAnalytics(List<? extends Column<?>> columns) {
        // Collects each column's analytic and its dependents. Time-series columns with a Carino
        // linker also add the linker's portfolio and benchmark return analytics, so those returns
        // can be matched too.
        Set<Analytic<?, ?>> requestedAnalytics = Sets.newHashSet();
        for (Column<?> c : columns) {
            addSetOfRequestedAnalytics(c.getAnalytic(), requestedAnalytics);
            if (c instanceof ItfTimeSeriesColumn<?>) {
                ItfTimeSeriesColumn<?> tsColumn = (ItfTimeSeriesColumn<?>)c;
                CarinoLinker clinker = TimeSeriesTableHelper.getLinkerFromReducer(tsColumn);
                if (clinker != null) {
                    SummaryDoubleAnalytic pfReturnA = clinker.getPorfolioReturnAnalytic();
                    SummaryDoubleAnalytic bhReturnA = clinker.getBenchmarkReturnAnalytic();
                    addSetOfRequestedAnalytics(pfReturnA, requestedAnalytics);
                    if (bhReturnA != null) {
                        //benchmark return is null for an empty benchmark
                        addSetOfRequestedAnalytics(bhReturnA, requestedAnalytics);
                    }
                }
            }
        }
        return requestedAnalytics;
    }

    /**
     * Adds the analytic and children analytic to the list
     */
    static void addSetOfRequestedAnalytics(Analytic<?, ?> analytic,
            Set<Analytic<?, ?>> requestedAnalytics) {
        // An analytic already present is skipped along with its dependents. Only what
        // getAnalyticDependents returns is added, with no further recursion here.
        if (requestedAnalytics.contains(analytic)) { return; }
        requestedAnalytics.add(analytic);
        requestedAnalytics.addAll(analytic.getAnalyticDependents());
    }

    /**
     * Populate the specified evaluation context with all cached summary results relevant to the
     * specified date.
     * 
     * @param eval
     * @param date
     */
    public void populateSummaryEvaluationContext(EvaluationContext eval, LocalDate date) {
        // depends on the analytic type
        for (Entry<SummaryDoubleAnalytic, Map<LocalDate, Double>> entry : this.precomputedSummaryResults
                .entrySet()) {
            // Only analytics that have a value for this date are cached. Others are left for
            // normal evaluation.
            if (entry.getValue().containsKey(date)) {
                eval.addToCache(entry.getKey(), entry.getValue().get(date));
            }
        }
    }

    /**
     * Populate the specified evaluation context with all cached timeseries results relevant to the
     * specified date.
     * 
     * @param eval
     * @param date
     * @param isAssetTable
     */
    public void populateEvaluationContext(EvaluationContext eval, LocalDate date, boolean isAssetTable) {
        // Summary values go in first, then entity values. Asset data and merged classifications
        // are added only for asset tables.
        populateSummaryEvaluationContext(eval, date);

        // depends on the analytic type
        for (Entry<Analytic<Map<String, Double>, ?>, Map<LocalDate, Map<String, Double>>> entry : this.precomputedEntityResults
                .entrySet()) {
            if (entry.getValue().containsKey(date)) {
                eval.addToCache(entry.getKey(), entry.getValue().get(date));
            }
        }
        // Asset data is queried from the controller for this date on every call.
        if (isAssetTable) {
            Map<Analytic<Map<String, Double>, ?>, Map<String, Double>> valueByAnalytic =
                    this.builder.preloadAssetData(date);
            if (valueByAnalytic != null) {
                for (Entry<Analytic<Map<String, Double>, ?>, Map<String, Double>> entry : valueByAnalytic
                        .entrySet()) {
                    eval.addToCache(entry.getKey(), entry.getValue());
                }

            }
            // Each merged classification analytic names its scheme through the evaluation context.
            // A null classification is not cached.
            for (MergedClassificationAnalytic a : this.builder.requestedMergedClassifications) {
                String schemaName = a.getMergedSchemeName(eval);
                Classification cls = this.builder.getMergedClassficationByScheme(date, schemaName);
                if (cls != null) {
                    eval.addToCache(a, cls);
                }
            }
        }

        // Precomputed schemes are cached on every call, whatever the date.
        for (Entry<Analytic<ClassificationScheme, ?>, ClassificationScheme> entry : this.precomputedClassificationSchemes
                .entrySet()) {
            eval.addToCache(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Populate the specified evaluation context with all cached timeseries results relevant to the
     * specified date.
     * 
     * @param eval
     * @param date
     * @param assetByPath A map to store the asset that a string path used to evaluate
     */
    public void populateCompositeEvaluationContext(EvaluationContext eval, LocalDate date, Map<String, CompositeAssetDataKey> assetByPath) {
        // Composite tables get summary values and composite asset data but no entity values or
        // schemes. assetByPath is filled as a side effect.
        populateSummaryEvaluationContext(eval, date);

        Map<Analytic<Map<String, Double>, ?>, Map<String, Double>> valueByAnalytic =
                builder.preloadCompsiteClassficationData(date, assetByPath);

        if (valueByAnalytic != null) {
            for (Entry<Analytic<Map<String, Double>, ?>, Map<String, Double>> entry : valueByAnalytic.entrySet()) {
                Analytic<Map<String, Double>, ?> analytic = entry.getKey();
                Map<String, Double> results = entry.getValue();
                eval.addToCache(analytic, results);
            }
        }
    }

    /**
     * Gets a merged classification by the scheme.
     * 
     * @param scheme The merged schemes
     * @return the created classification
     * 
     */
    public Classification getMergedClassification(ClassificationScheme scheme) {
        // Only build(true) fills this map. After build() it returns null for every scheme.
        return this.builder.mergedClassificationByScheme.get(scheme);
    }
}
