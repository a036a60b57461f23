/*
 * Builds a time-series asset property table giving, for each asset in a return-based
 * performance-attribution table's universe, its sector names under that table's merged
 * classification and its description. A helper first creates a PA table with a single
 * active-weight column over a combined GICS sector, industry-group and industry classification.
 * Only two results of that table are used: its merged classification scheme name and its set of
 * assets across the entire period. Both tables share one context and one set of time-series
 * parameters, so the property table covers the same assets and date range as the PA table. The
 * result is printed with another example's printer.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.analytics.asset.NullAssetStringAnalytic;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLevelAttribute;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.CombineClassifications;
import com.teltavo.ati.analytics.classification.MergedClassificationAnalytic;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.performanceattribution.PortfolioWeightAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPADoubleOperator;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.PATableConfiguration;
import com.teltavo.ati.table.TSAssetPropTableConfiguration;
import com.teltavo.ati.table.TSAssetStringColumn;
import com.teltavo.ati.table.TSReturnsPAColumn;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSAssetPropertyTable;
import com.teltavo.ati.table.timeseries.TSReturnBasedPAAssetTable;
import com.teltavo.ati.table.timeseries.reducer.AverageValueReducer;
import com.teltavo.ati.table.timeseries.reducer.EntityWeightReducer;
import com.teltavo.ati.table.timeseries.reducer.LastSymbolReducer;
import com.teltavo.ati.table.timeseries.reducer.PeriodMapDataReducer;
import com.teltavo.ati.table.timeseries.reducer.StringSetReducer;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Create a time series asset property table for the assets and the
 * merged classification of a return based PA table.
 */
public final class TSAssetPropTableExampleDB {
    /**
     * Holds only the static entry point, so no instances are needed.
     */
    private TSAssetPropTableExampleDB() {}

    public static void main(String[] args) throws IOException, TimeSeriesException {
        IDataController controller = ExampleUtil.getDataController();
        String portfolioName = "Portfolio Example";
        String benchmarkID = "market.Sample Benchmark";
        String modelName = "US2TeltavoMH";

        TimeSeriesContext context = new TimeSeriesContext(controller, "USD",
            "market.Price", "Exchange Rate", "market.Description",
            AssetReturnStrategy.GROSS_RETURN);
        context.setParameter("portfolioId", portfolioName);

        String sectorLevel = "Sectors";
        // Frequency.ENTIRE is used in the single parameter object that both tables receive.
        ReportTsParameters tsp = new ReportTsParameters(Frequency.ENTIRE);
        tsp.setTradingDayElementId(modelName);
        tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
        tsp.setStartDate(new LocalDate("2009-05-31"));
        tsp.setEndDate(new LocalDate("2009-06-3"));

        TSReturnBasedPAAssetTable dummyTable = createDummyReturnsPATable(
            portfolioName, benchmarkID, context, tsp);

        // Looking the classification up by the PA table's merged scheme name ties the sector
        // column to the scheme that table built, not to a plain GICS lookup.
        String mergedClassification = dummyTable.getMergedClassificationSchemeName();
        ClassificationAnalytic clsf = new MergedClassificationAnalytic(mergedClassification);
        List<TSAssetStringColumn> stringColumns = Lists.newArrayList();

        // "Sectors" matches the level name selected in the helper's combined classification.
        AssetStringAnalytic sectorNames = new ClassificationLevelAttribute(
            clsf, sectorLevel);
        // Sector names are reduced by a StringSetReducer with a ";" separator, wrapped in
        // PeriodMapDataReducer so the reduction applies per period.
        stringColumns.add(new TSAssetStringColumn("sector", sectorNames, null,
            new PeriodMapDataReducer<>(
                new StringSetReducer(";", Integer.valueOf(512)))));

        // The attribute name comes from the context, i.e. the "market.Description" given to its
        // constructor.
        AssetStringAnalytic descriptionAnalytic = new StringAttributeLookup(context.getAssetDescriptionsName());
        stringColumns.add(new TSAssetStringColumn("desc", new NullAssetStringAnalytic(descriptionAnalytic), null,
            new PeriodMapDataReducer<>(new LastSymbolReducer())));

        // The asset universe comes from the PA table and is passed with the portfolio and
        // benchmark ids to the property table configuration.
        Set<Asset> assetUniverse = dummyTable.getAssetsInEntirePeriod();
        TSAssetPropTableConfiguration config = new TSAssetPropTableConfiguration(stringColumns,
            portfolioName, benchmarkID, assetUniverse);
        TSAssetPropertyTable table = TableFactory.createTimeSeriesAssetPropertyTable(config, context, tsp, true);
        TSReturnsPAAssetTableExampleDB.printTable(table);
    }

    /**
     * Creates the PA table used only for its merged classification name and its asset set; each
     * call builds a new table from scratch.
     */
    private static TSReturnBasedPAAssetTable createDummyReturnsPATable(String portfolioName,
            String benchmarkID, TimeSeriesContext context, ReportTsParameters tsp) throws TimeSeriesException {
        // This list goes to the configuration while still empty; the Active Weight column is added
        // to the same list object afterwards, before the table is created.
        List<TSReturnsPAColumn> columns = Lists.newArrayList();

        ClassificationAnalytic clsf = new ClassificationLookup("GICS");
        String sectorLevel = "Sectors";
        String indgLevel = "Industry Groups";
        String indLevel = "Industries";
        ClassificationAnalytic sectors = new SelectClassificationLevel(clsf, sectorLevel);
        ClassificationAnalytic indgrp = new SelectClassificationLevel(clsf, indgLevel);
        ClassificationAnalytic ind = new SelectClassificationLevel(clsf, indLevel);
        // Sectors are combined with industry groups, and that result with industries, giving one
        // classification spanning three GICS levels.
        clsf = new CombineClassifications(new CombineClassifications(sectors, indgrp), ind);

        AssetDoubleAnalytic scaledBenchmark = AnalyticsUtils.getBenchmarkScaledToPortfolio(
            portfolioName,
            benchmarkID);
        PortfolioHoldings pf = new PortfolioHoldings(portfolioName);

        // The benchmark here is passed as a literal equal to the benchmarkID argument.
        PATableConfiguration config = new PATableConfiguration(clsf, true, columns,
            portfolioName, "market.Sample Benchmark");

        ReturnBasedPAAnalytic portfolioWeight = new PortfolioWeightAnalytic(pf);
        ReturnBasedPAAnalytic benchmarkWeight = new PortfolioWeightAnalytic(scaledBenchmark);
        // Active weight is portfolio weight minus benchmark weight, e.g. 0.05 minus 0.03 gives
        // 0.02.
        ReturnBasedPAAnalytic activeWeight = new ReturnsPADoubleOperator(portfolioWeight, benchmarkWeight,
            ArithmeticOperator.SUBTRACT);
        // Weights are reduced with EntityWeightReducer wrapping an AverageValueReducer; this is
        // the table's only column.
        columns.add(new TSReturnsPAColumn("Active Weight", activeWeight, null,
            new EntityWeightReducer(new AverageValueReducer(Double.valueOf(0.0))), null));

        return TableFactory.createTimeSeriesReturnsPAAssetTable(config, context, tsp, true);
    }
}
