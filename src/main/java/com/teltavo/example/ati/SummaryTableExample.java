/*
 * Builds a one-row summary table for portfolio pf3 whose columns are built around a shared total
 * value analytic. The columns are total value, value-weighted implied alpha, predicted beta
 * divided by value, total risk as the square root of variance over value, and factor and specific
 * variance as shares of total variance. TableFactory evaluates the column list in the context, and
 * ExampleUtil prints the header and the single row. Columns print in the order they are added to
 * the list.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetImpliedAlphasAnalytic;
import com.teltavo.ati.analytics.asset.AssetPredictedBetasAnalytic;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.FactorVarianceAnalytic;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SpecificVarianceAnalytic;
import com.teltavo.ati.analytics.summary.SummaryAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.SummaryAnalyticColumn;
import com.teltavo.ati.table.SummaryTable;
import com.teltavo.ati.table.SummaryTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.List;

public final class SummaryTableExample {

    /**
     * Only the static main exists, so the private constructor keeps the class from being
     * instantiated.
     */
    private SummaryTableExample() {
    }

    /**
     * Entry point for example
     */
    public static void main(String[] args) {

        IDataController data = SampleDataController.getInstance();

        AnalyticsContext ctx = new AnalyticsContext(data, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);

        // Columns for table
        List<SummaryAnalyticColumn> columns = Lists.newArrayList();

        // Every column is computed over this one holdings analytic.
        PortfolioHoldings pfh3 = new PortfolioHoldings("pf3");

        // Total value column
        SummaryDoubleAnalytic pf3value = new TotalValueAnalytic(pfh3);
        // pf3value also serves as the reference size for implied alphas and as the denominator of
        // the beta and risk columns.
        SummaryAnalyticColumn pf3valueCol = new SummaryAnalyticColumn("pf3 value", pf3value);
        columns.add(pf3valueCol);

        FactorRiskModelAnalytic frmAnalytic = new FactorRiskModelLookup("TestModel");
        SummaryDoubleAnalytic aversionAnalytic = new DoubleWrapper(1.3);
        AssetDoubleAnalytic benchmark = new DoubleAttributeLookup("largeCap");

        // The implied alphas take the risk model, benchmark weights, an aversion of 1.3 and the
        // portfolio value as reference size.
        AssetDoubleAnalytic impliedAlpha = new AssetImpliedAlphasAnalytic(frmAnalytic, benchmark, aversionAnalytic, pf3value);

        // Value-weighted total of the implied alphas
        SummaryAnalytic<Double> pf3ImplAlpha = new WeightedTotalValueAnalytic(pfh3, impliedAlpha);

        SummaryAnalyticColumn pf3ImplAlphaCol = new SummaryAnalyticColumn("pf3 impl alpha", pf3ImplAlpha);
        columns.add(pf3ImplAlphaCol);

        AssetDoubleAnalytic predBeta = new AssetPredictedBetasAnalytic(frmAnalytic, benchmark);
        SummaryDoubleAnalytic pf3PredBeta = new WeightedTotalValueAnalytic(pfh3, predBeta);
        // Dividing the value-weighted total by portfolio value gives an average beta; a weighted
        // total of 1,100,000 over a value of 1,000,000 gives 1.1.
        SummaryAnalytic<Double> pf3PredBetaScaled = new ScalarOperator(pf3PredBeta, pf3value, ArithmeticOperator.DIVIDE);

        SummaryAnalyticColumn pf3PredBetaCol = new SummaryAnalyticColumn("pf3 pred beta", pf3PredBetaScaled);
        columns.add(pf3PredBetaCol);

        // Total risk
        SummaryDoubleAnalytic pf3TotalVariance = new TotalVarianceAnalytic(frmAnalytic, pfh3);
        // Variance is raised to 0.5, then divided by value; for example, a variance of 2.5e9 gives
        // 50,000, and over a value of 1,000,000 that gives 0.05.
        SummaryDoubleAnalytic pf3TotalRisk = new ScalarOperator(new ScalarOperator(pf3TotalVariance, new DoubleWrapper(0.5), ArithmeticOperator.POWER), pf3value, ArithmeticOperator.DIVIDE);
        SummaryAnalyticColumn pf3TotalRiskCol = new SummaryAnalyticColumn("pf3 total risk %", pf3TotalRisk);
        columns.add(pf3TotalRiskCol);

        // For pf3, factor and specific risk
        SummaryAnalyticColumn pf3FactorRiskCol = new SummaryAnalyticColumn("pf3 factor % risk", new ScalarOperator(new FactorVarianceAnalytic(frmAnalytic, pfh3), pf3TotalVariance, ArithmeticOperator.DIVIDE));
        // Factor variance over total variance gives the factor share; 2.0e9 over 2.5e9 gives 0.8.
        columns.add(pf3FactorRiskCol);

        SummaryAnalyticColumn pf3SpecificRiskCol = new SummaryAnalyticColumn("pf3 specific % risk", new ScalarOperator(new SpecificVarianceAnalytic(frmAnalytic, pfh3), pf3TotalVariance, ArithmeticOperator.DIVIDE));
        // The specific share is specific variance divided by the same total variance as the factor
        // share.
        columns.add(pf3SpecificRiskCol);

        SummaryTableConfiguration config = new SummaryTableConfiguration(columns);
        // A summary table has no row keys, so it yields a single row of values.
        SummaryTable table = TableFactory.createSummaryTable(config, ctx);

        // Print table
        ExampleUtil.printSummaryRow(table.getHeaderRow());
        // The single row prints its values in the same column order as the header above.
        ExampleUtil.printSummaryRow(table.getRow());
    }
}
