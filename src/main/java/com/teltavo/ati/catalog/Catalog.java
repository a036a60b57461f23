/*
 * Holds a named, described set of analytic definitions (CatalogItem objects) in a hash map keyed
 * by each item's own name, and builds one populated instance from the imported analytic classes.
 * The constructor makes an empty catalog. addItem stores an item under item.getName(), replacing
 * any earlier item with that name. getItemByName and getItems read the map back.
 * createTeltavoCatalog is the usual entry point: it constructs a catalog and feeds it the static
 * CATALOG_ITEM of each listed class, so an item can be found by name only if a line there adds it.
 */
package com.teltavo.ati.catalog;

import com.teltavo.ati.analytics.BooleanWrapper;
import com.teltavo.ati.analytics.RiskScalingTypeWrapper;
import com.teltavo.ati.analytics.asset.AssetAbsoluteValueAnalytic;
import com.teltavo.ati.analytics.asset.AssetActiveHoldingsAnalytic;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetBelongingAnalytic;
import com.teltavo.ati.analytics.asset.AssetComparisonOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetConstDoubleOperator;
import com.teltavo.ati.analytics.asset.AssetFactorExposureAnalytic;
import com.teltavo.ati.analytics.asset.AssetFactorMcfrAnalytic;
import com.teltavo.ati.analytics.asset.AssetHoldingsAdjustedWeights;
import com.teltavo.ati.analytics.asset.AssetIdAnalytic;
import com.teltavo.ati.analytics.asset.AssetImpliedAlphasAnalytic;
import com.teltavo.ati.analytics.asset.AssetLogAnalytic;
import com.teltavo.ati.analytics.asset.AssetLookupAsAssetDouble;
import com.teltavo.ati.analytics.asset.AssetMcarAnalytic;
import com.teltavo.ati.analytics.asset.AssetMcfrAnalytic;
import com.teltavo.ati.analytics.asset.AssetMcsrAnalytic;
import com.teltavo.ati.analytics.asset.AssetMctrAnalytic;
import com.teltavo.ati.analytics.asset.AssetPredictedBetasAnalytic;
import com.teltavo.ati.analytics.asset.AssetSetAsAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetSpecificReturn;
import com.teltavo.ati.analytics.asset.AssetSpecificRiskAnalytic;
import com.teltavo.ati.analytics.asset.AssetSquareRootAnalytic;
import com.teltavo.ati.analytics.asset.AssetTotalRiskAnalytic;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.asset.AttributeLookupAsSharesAssetDouble;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.asset.CompositeAwareAnalytic;
import com.teltavo.ati.analytics.asset.CurrencyValueAttributeLookup;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.asset.ExposureStandardizationAnalytic;
import com.teltavo.ati.analytics.asset.NormalizeAttributeByClassificationLevel;
import com.teltavo.ati.analytics.asset.NullAssetStringAnalytic;
import com.teltavo.ati.analytics.asset.SelectClassificationNodeAssets;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.asset.SummaryDoubleAsAssetDouble;
import com.teltavo.ati.analytics.asset.WeightedMovingAverage;
import com.teltavo.ati.analytics.asset.filtering.AssetInterQuantileFilter;
import com.teltavo.ati.analytics.asset.filtering.AssetRemovalAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetRetentionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetStandardDeviationFilter;
import com.teltavo.ati.analytics.asset.filtering.AssetSymbolFilterAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueEqualSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueGreaterThanSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueLessThanSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueNotEqualSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueRangeSelectionAnalytic;
import com.teltavo.ati.analytics.classification.BucketizedTextClassification;
import com.teltavo.ati.analytics.classification.ClassificationFromScheme;
import com.teltavo.ati.analytics.classification.ClassificationLevelAttribute;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.ClassificationSchemeLookup;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.classification.MergedClassificationAnalytic;
import com.teltavo.ati.analytics.classification.SchemeFromClassification;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.classification.SelectClassificationNodeToAttribute;
import com.teltavo.ati.analytics.classification.SelectClassificationSchemeNode;
import com.teltavo.ati.analytics.performanceattribution.AssetFactorContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.AttributionSchemeAnalytic;
import com.teltavo.ati.analytics.performanceattribution.CompositeEffectAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAAssetMarketTimingAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAAssetStringDoubleWrapper;
import com.teltavo.ati.analytics.performanceattribution.FactorPABayesianRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPADoubleOperator;
import com.teltavo.ati.analytics.performanceattribution.FactorPAInfoRatioAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPortfolioContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPortfolioExposureAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPortfolioWeightAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPowerAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAPredictedRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPARealizedRiskAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAScaleAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAStockSelectionContributionAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPATstatAnalytic;
import com.teltavo.ati.analytics.performanceattribution.FactorPAVarianceAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPAAssetStringDoubleWrapper;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPABenchmarkSectorReturn;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPADoubleOperator;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPAScaleAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPAWeightInvert;
import com.teltavo.ati.analytics.performanceattribution.currency.AssetCurrencyExcessReturn;
import com.teltavo.ati.analytics.performanceattribution.currency.AssetLocalCurrencyAggregator;
import com.teltavo.ati.analytics.performanceattribution.currency.AssetLocalCurrencySymbol;
import com.teltavo.ati.analytics.performanceattribution.currency.AssetLocalExcessReturnAnalytic;
import com.teltavo.ati.analytics.performanceattribution.currency.CurrencyExchangeRateReturn;
import com.teltavo.ati.analytics.performanceattribution.currency.CurrencyRiskFreeRate;
import com.teltavo.ati.analytics.performanceattribution.currency.ReturnsPACurrencyDoubleWrapper;
import com.teltavo.ati.analytics.portfolio.AttributeAsPortfolioLookup;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskfactor.FactorAttributeValueAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorExposureAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorMCFRAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorMCTRAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorPowerAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorReturnAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorScaleAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorTstatAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVIFAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorValueAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVolatilityAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.stresstesting.AssetFactorReturnShockingAnalytic;
import com.teltavo.ati.analytics.stresstesting.FactorShockingAnalytic;
import com.teltavo.ati.analytics.stresstesting.HistoricalStressFactorReturnAnalytic;
import com.teltavo.ati.analytics.summary.AssetCountAnalytic;
import com.teltavo.ati.analytics.summary.AssetDoubleAsSummaryDouble;
import com.teltavo.ati.analytics.summary.AssetGeometricMeanAnalytic;
import com.teltavo.ati.analytics.summary.AssetHarmonicMeanAnalytic;
import com.teltavo.ati.analytics.summary.AssetMADAnalytic;
import com.teltavo.ati.analytics.summary.AssetMaxAnalytic;
import com.teltavo.ati.analytics.summary.AssetMeanAnalytic;
import com.teltavo.ati.analytics.summary.AssetMedianAnalytic;
import com.teltavo.ati.analytics.summary.AssetMinAnalytic;
import com.teltavo.ati.analytics.summary.AssetPercentileAnalytic;
import com.teltavo.ati.analytics.summary.AssetStandardDeviationAnalytic;
import com.teltavo.ati.analytics.summary.AssetSumOfSquaresAnalytic;
import com.teltavo.ati.analytics.summary.BayesianRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.CoefficientOfDeterminationAnalytic;
import com.teltavo.ati.analytics.summary.CorrelationAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.ExpectedReturnAnalytic;
import com.teltavo.ati.analytics.summary.FactorGroupReturnAnalytic;
import com.teltavo.ati.analytics.summary.FactorPAMarketTimingContributionAnalytic;
import com.teltavo.ati.analytics.summary.FactorReturnAnalytic;
import com.teltavo.ati.analytics.summary.FactorVarianceAnalytic;
import com.teltavo.ati.analytics.summary.InformationRatioAnalytic;
import com.teltavo.ati.analytics.summary.LongAssetCountAnalytic;
import com.teltavo.ati.analytics.summary.LongAssetValueAnalytic;
import com.teltavo.ati.analytics.summary.NullValueAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.PredictedActiveIRAnalytic;
import com.teltavo.ati.analytics.summary.PredictedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.RealizedRiskSummaryAnalytic;
import com.teltavo.ati.analytics.summary.RiskFreeRateLookup;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.ShortAssetCountAnalytic;
import com.teltavo.ati.analytics.summary.ShortAssetValueAnalytic;
import com.teltavo.ati.analytics.summary.SpecificVarianceAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryRsquareAnalytic;
import com.teltavo.ati.analytics.summary.TotalRiskWithAlphaFactorAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.analytics.summary.TradingEffectAnalytic;
import com.teltavo.ati.analytics.summary.TransferCoefficientAnalytic;
import com.teltavo.ati.analytics.summary.TstatAnalytic;
import com.teltavo.ati.analytics.summary.ValueAtRiskAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.AttributeFilledHoldings;
import com.teltavo.ati.holdings.AttributeFilteredHoldings;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.universe.AssetComplementAnalytic;
import com.teltavo.ati.universe.AssetIntersectionAnalytic;
import com.teltavo.ati.universe.AssetUnionAnalytic;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * A container for concrete analytics
 *
 * The class includes a static helper method that constructs the default catalog of Teltavo Analytics.
 *
 */
public class Catalog {
    /**
     * Maps each item's name, as returned by CatalogItem.getName when the item was added, to the
     * item. A HashMap keeps one entry per distinct name, so the entry count can be lower than the
     * number of addItem calls. Its iteration order, seen through getItems, does not follow
     * insertion order. The map is created once with the catalog, and within this class only
     * addItem changes it.
     */
    private final Map<String, CatalogItem> items = Maps.newHashMap();
    /**
     * Free text set once in the constructor and only returned by getDescription; no method uses it
     * for lookups.
     */
    private final String description;
    /**
     * Label of the catalog, set once; it plays no part in item lookup, which goes by item names
     * only.
     */
    private final String name;

    /**
     * Create an empty catalog
     */
    public Catalog(final String name, final String description) {
        // No validation is done, so a null name or description is stored as is and later returned
        // unchanged by the getters.
        this.name = name;
        this.description = description;
    }

    /**
     * Create a catalog with the default Teltavo Analytics catalog items.
     *
     * @return A fully populated catalog.
     */
    public static Catalog createTeltavoCatalog() {
        // The name and description given here are what getName and getDescription report for the
        // default catalog; the items map starts empty and is filled by the calls below.
        final Catalog retVal = new Catalog("TeltavoAnalytics", "Catalog of Analytics provided by Teltavo");

        // Each line reads a static CATALOG_ITEM field, which under Java rules initializes that
        // analytic class on first access, and then puts the item under its own name. The order of
        // these calls does not change what getItems returns, except that when two items report the
        // same name, the one added later is the one kept.
        retVal.addItem(AssetAbsoluteValueAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetActiveHoldingsAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetArithmeticOperationAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetBelongingAnalytic.CATALOG_ITEM);
        // This class comes from the universe package, as its import shows, even though it sits
        // among the asset-prefixed items; the catalog treats all items alike whatever package they
        // come from.
        retVal.addItem(AssetComplementAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetComparisonOperationAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetConstDoubleOperator.CATALOG_ITEM);
        retVal.addItem(AssetCountAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMADAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMaxAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMeanAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMedianAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMinAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetPercentileAnalytic.CATALOG_ITEM);
        // Imported from the performanceattribution.currency package; its item lives in the same
        // flat map as every other item, so its name must not match any other item's name, or one
        // of the two will be lost.
        retVal.addItem(AssetCurrencyExcessReturn.CATALOG_ITEM);
        retVal.addItem(AssetFactorContributionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetFactorExposureAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetFactorMcfrAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetFactorReturnShockingAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetGeometricMeanAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetHarmonicMeanAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetHoldingsAdjustedWeights.CATALOG_ITEM);
        retVal.addItem(AssetIdAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetIntersectionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetInterQuantileFilter.CATALOG_ITEM);
        retVal.addItem(AssetLocalCurrencyAggregator.CATALOG_ITEM);
        retVal.addItem(AssetLocalCurrencySymbol.CATALOG_ITEM);
        retVal.addItem(AssetLocalExcessReturnAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetLogAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMcarAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMcfrAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetMcsrAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetDoubleAsSummaryDouble.CATALOG_ITEM);
        retVal.addItem(AssetMctrAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetImpliedAlphasAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetLookupAsAssetDouble.CATALOG_ITEM);
        retVal.addItem(AssetPredictedBetasAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetRemovalAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetRetentionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetSetAsAssetDoubleAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetSpecificRiskAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetSpecificReturn.CATALOG_ITEM);
        retVal.addItem(AssetSquareRootAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetStandardDeviationAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetStandardDeviationFilter.CATALOG_ITEM);
        retVal.addItem(AssetSumOfSquaresAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetSymbolFilterAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetTotalRiskAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetUnionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetValueEqualSelectionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetValueGreaterThanSelectionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetValueLessThanSelectionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetValueNotEqualSelectionAnalytic.CATALOG_ITEM);
        retVal.addItem(AssetValueRangeSelectionAnalytic.CATALOG_ITEM);

        // The blank-line breaks between blocks are only visual; every block writes into the same
        // map, and a later block can replace an entry from an earlier one if the names match.
        retVal.addItem(AttributeAsPortfolioLookup.CATALOG_ITEM);
        retVal.addItem(AttributeFilledHoldings.CATALOG_ITEM);
        retVal.addItem(AttributeFilteredHoldings.CATALOG_ITEM);
        retVal.addItem(AttributeLookupAsBaseCurrencyAssetDouble.CATALOG_ITEM);
        retVal.addItem(AttributeLookupAsSharesAssetDouble.CATALOG_ITEM);
        retVal.addItem(AttributionSchemeAnalytic.CATALOG_ITEM);

        // BooleanWrapper comes from the top-level analytics package, like RiskScalingTypeWrapper
        // further down; all items share one namespace regardless of package.
        retVal.addItem(BooleanWrapper.CATALOG_ITEM);
        retVal.addItem(BayesianRiskSummaryAnalytic.CATALOG_ITEM);
        retVal.addItem(BucketizedTextClassification.CATALOG_ITEM);
        retVal.addItem(ClassificationLookup.CATALOG_ITEM);
        retVal.addItem(ClassificationLevelAttribute.CATALOG_ITEM);
        retVal.addItem(ClassificationSchemeLookup.CATALOG_ITEM);
        // This reads the same field as the previous line; if getName returns the same name again,
        // put replaces the entry with that same item and the map is left as it was.
        retVal.addItem(ClassificationSchemeLookup.CATALOG_ITEM);
        retVal.addItem(CombineClassifications.CATALOG_ITEM);
        retVal.addItem(CompositeAssetConstituentsResolver.CATALOG_ITEM);
        retVal.addItem(CompositeEffectAnalytic.CATALOG_ITEM);
        retVal.addItem(CompositeAwareAnalytic.CATALOG_ITEM);
        retVal.addItem(CoefficientOfDeterminationAnalytic.CATALOG_ITEM);
        retVal.addItem(CorrelationAnalytic.CATALOG_ITEM);
        retVal.addItem(CurrencyValueAttributeLookup.CATALOG_ITEM);
        retVal.addItem(CurrencyExchangeRateReturn.CATALOG_ITEM);
        retVal.addItem(CurrencyRiskFreeRate.CATALOG_ITEM);
        retVal.addItem(DefaultCommonFactorsScheme.CATALOG_ITEM);
        retVal.addItem(DoubleAttributeLookup.CATALOG_ITEM);
        retVal.addItem(ScalarOperator.CATALOG_ITEM);
        retVal.addItem(DoubleWrapper.CATALOG_ITEM);
        retVal.addItem(ExpectedReturnAnalytic.CATALOG_ITEM);
        retVal.addItem(ExposureStandardizationAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorAttributeValueAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorGroupReturnAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAAssetStringDoubleWrapper.CATALOG_ITEM);
        retVal.addItem(FactorPABayesianRiskAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPADoubleOperator.CATALOG_ITEM);
        retVal.addItem(FactorPAInfoRatioAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAMarketTimingContributionAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAPortfolioContributionAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAPortfolioExposureAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAPortfolioWeightAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAPowerAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAPredictedRiskAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPARealizedRiskAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAScaleAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPATstatAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAVarianceAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorRiskModelLookup.CATALOG_ITEM);
        retVal.addItem(FactorReturnAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAAssetMarketTimingAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorPAStockSelectionContributionAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorShockingAnalytic.CATALOG_ITEM);
        retVal.addItem(FactorVarianceAnalytic.CATALOG_ITEM);
        retVal.addItem(HistoricalStressFactorReturnAnalytic.CATALOG_ITEM);
        retVal.addItem(InformationRatioAnalytic.CATALOG_ITEM);
        retVal.addItem(LongAssetCountAnalytic.CATALOG_ITEM);
        retVal.addItem(LongAssetValueAnalytic.CATALOG_ITEM);
        retVal.addItem(NormalizeAttributeByClassificationLevel.CATALOG_ITEM);
        retVal.addItem(MergedClassificationAnalytic.CATALOG_ITEM);
        retVal.addItem(PortfolioHoldings.CATALOG_ITEM);
        retVal.addItem(PortfolioLookup.CATALOG_ITEM);
        retVal.addItem(PortfolioReferenceValue.CATALOG_ITEM);
        retVal.addItem(PredictedActiveIRAnalytic.CATALOG_ITEM);
        retVal.addItem(PredictedRiskSummaryAnalytic.CATALOG_ITEM);
        retVal.addItem(RealizedRiskSummaryAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorExposureAnalytic.CATALOG_ITEM);
        retVal.addItem(ReturnsPACurrencyDoubleWrapper.CATALOG_ITEM);
        retVal.addItem(ReturnsPAWeightInvert.CATALOG_ITEM);
        retVal.addItem(ReturnsPAAssetStringDoubleWrapper.CATALOG_ITEM);
        retVal.addItem(ReturnsPADoubleOperator.CATALOG_ITEM);
        retVal.addItem(ReturnsPAWeightInvert.CATALOG_ITEM);
        retVal.addItem(ReturnsPABenchmarkSectorReturn.CATALOG_ITEM);
        retVal.addItem(ReturnsPAScaleAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorExposureAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorMCFRAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorMCTRAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorPowerAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorScaleAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorValueAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorVolatilityAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFreeRateLookup.CATALOG_ITEM);
        retVal.addItem(ScalarOperator.CATALOG_ITEM);
        retVal.addItem(SchemeFromClassification.CATALOG_ITEM);
        retVal.addItem(SelectClassificationNodeAssets.CATALOG_ITEM);
        retVal.addItem(SelectClassificationLevel.CATALOG_ITEM);
        retVal.addItem(ShortAssetCountAnalytic.CATALOG_ITEM);
        retVal.addItem(ShortAssetValueAnalytic.CATALOG_ITEM);
        retVal.addItem(SpecificVarianceAnalytic.CATALOG_ITEM);
        retVal.addItem(StringAttributeLookup.CATALOG_ITEM);
        retVal.addItem(StringWrapper.CATALOG_ITEM);
        retVal.addItem(SummaryDoubleAsAssetDouble.CATALOG_ITEM);
        retVal.addItem(TotalRiskWithAlphaFactorAnalytic.CATALOG_ITEM);
        retVal.addItem(TotalValueAnalytic.CATALOG_ITEM);
        retVal.addItem(TotalVarianceAnalytic.CATALOG_ITEM);
        retVal.addItem(TransferCoefficientAnalytic.CATALOG_ITEM);
        retVal.addItem(TstatAnalytic.CATALOG_ITEM);
        retVal.addItem(ValueAtRiskAnalytic.CATALOG_ITEM);
        retVal.addItem(WeightedTotalValueAnalytic.CATALOG_ITEM);

        // These later blocks add items after the main run above; because the map is keyed by name,
        // appending a new analytic at the end has the same effect as inserting it anywhere else in
        // the list.
        retVal.addItem(RiskFactorTstatAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorReturnAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskScalingTypeWrapper.CATALOG_ITEM);

        // Items here follow the same rule as every other item: each must report a name that no
        // other item uses, or whichever of the two is added later replaces the other.
        retVal.addItem(SummaryRsquareAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFactorVIFAnalytic.CATALOG_ITEM);
        retVal.addItem(RiskFreeRateLookup.CATALOG_ITEM);
        retVal.addItem(ClassificationFromScheme.CATALOG_ITEM);
        retVal.addItem(SelectClassificationNodeToAttribute.CATALOG_ITEM);
        retVal.addItem(SelectClassificationSchemeNode.CATALOG_ITEM);

        // These items are registered the same way as all the others; the catalog only stores them
        // and calls nothing on them beyond getName.
        retVal.addItem(TradingEffectAnalytic.CATALOG_ITEM);
        retVal.addItem(NullValueAnalytic.CATALOG_ITEM);
        retVal.addItem(NullAssetStringAnalytic.CATALOG_ITEM);

        // A new analytic joins the default catalog only when an import and a line like this one
        // are added; without them, getItemByName returns null for that analytic's name.
        retVal.addItem(WeightedMovingAverage.CATALOG_ITEM);

        // The catalog is returned mutable, so callers can still add or replace items with addItem
        // after creation. Each call to createTeltavoCatalog builds a separate catalog with its own
        // map.
        return retVal;
    }

    /**
     * Add an analytic definition to the catalog, keyed by its name.
     *
     * @param item
     *            The item to add
     * @return The Catalog with the item added
     */
    public Catalog addItem(final CatalogItem item) {
        // Calls item.getName() before storing, so a null item throws NullPointerException and
        // nothing is added. HashMap.put overwrites on an equal key: adding item A named "X" and
        // then item B named "X" leaves one entry, and getItemByName("X") returns B. A null name is
        // accepted by HashMap and stored under the null key. The name is read only at insertion,
        // so if an item's name later changes, its entry stays under the old key.
        items.put(item.getName(), item);
        // Returning this lets calls be chained, as in new Catalog(n, d).addItem(a).addItem(b);
        // createTeltavoCatalog uses separate statements instead, with the same result.
        return this;
    }

    /**
     * @return The name of the catalog.
     */
    public String getName() {
        // Returns the constructor argument unchanged, which may be null.
        return name;
    }

    /**
     * @return The catalog description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Lookup the catalog item by name.
     *
     * @param name
     *            The name of the item to retrieve
     * @return The catalog item with the given name.
     */
    public CatalogItem getItemByName(final String name) {
        // HashMap.get returns null when no item was added under that name, so callers must handle
        // a null result rather than expect an exception. Matching uses String.equals, so it is
        // exact and case-sensitive: "Foo" does not find an item named "foo". Passing null finds
        // the item stored under a null name, if there is one.
        return items.get(name);
    }

    /**
     * @return A collection containing all of the items in the catalog.
     */
    public Collection<CatalogItem> getItems() {
        // HashMap.values() returns a live view backed by the map, not a copy. Items added
        // afterwards show up in it, and removing through the view or its iterator removes the
        // entry from the catalog. Iteration order is unspecified, and the size equals the number
        // of distinct names, not the number of addItem calls. Adding items while iterating the
        // view typically throws ConcurrentModificationException.
        return items.values();
    }
}
