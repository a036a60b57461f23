package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.analytics.AnalyticsUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetConstDoubleOperator;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;

/**
 * CurrencyAnalytics Util class.
 */
public final class CurrencyAnalyticsUtils {

    /**
     * constant for Unknown Currency.
     */
    public static final String UNKNOWN_CURRENCY = "?";

    /**
     * Private constructor to prevent outside instantiation.
     */
    private CurrencyAnalyticsUtils() {

    }

    /**
     * Given a currency symbol attribute, this returns the weight attribute for a portfolio currency.
     *
     * @param assetCurrency
     *            the currency symbol attribute
     * @param portfolioID
     *            portfolio ID
     * @return the weight of each currency in the Portfolio.
     */
    public static CurrencyDoubleAnalytic getPortfolioCurrencyWeight(final AssetLocalCurrencySymbol assetCurrency, final String portfolioID) {
        // Holdings are the aggregated value, so the result is the sum of portfolio holdings per
        // currency symbol.
        final AssetDoubleAnalytic portfolioHoldings = new PortfolioHoldings(portfolioID);
        return new AssetLocalCurrencyAggregator(assetCurrency, portfolioHoldings);
    }

    /**
     * Given a currency symbol attribute, this returns the weight attribute for a Benchmark currency in a Portfolio.
     *
     * @param portfolioID
     *            portfolio ID
     * @param assetCurrency
     *            the currency symbol attribute
     * @param benchmarkID
     *            benchmark ID
     * @return the weight of each currency in the Benchmark.
     */
    public static CurrencyDoubleAnalytic getBenchmarkCurrencyWeight(final String portfolioID, final AssetLocalCurrencySymbol assetCurrency, final String benchmarkID) {
        // Unlike the portfolio variants, the portfolio ID comes first here. Holdings come from
        // getBenchmarkScaledToPortfolio and are summed per currency symbol.
        final AssetDoubleAnalytic benchmarHoldings = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
        return new AssetLocalCurrencyAggregator(assetCurrency, benchmarHoldings);
    }

    /**
     * Given A currency symbol attribute, this returns the cash weight attribute for the portfolio.
     *
     * @param assetCurrency
     *            the currency symbol attribute
     * @param portfolioID
     *            portfolio ID
     * @return the weight of each currency of cash in the portfolio.
     */
    public static CurrencyDoubleAnalytic getPortfolioCashWeight(final AssetLocalCurrencySymbol assetCurrency, final String portfolioID) {
        // Only values returned by getValueOfCashAsset for the portfolio holdings are summed per
        // currency symbol.
        return new AssetLocalCurrencyAggregator(assetCurrency, AnalyticsUtils.getValueOfCashAsset(new PortfolioHoldings(portfolioID)));
    }

    /**
     * Given A currency symbol attribute, this returns the cash weight attribute for the benchmark in a portfolio.
     *
     * @param portfolioID
     *            portfolio ID
     * @param assetCurrency
     *            the currency symbol attribute
     * @param benchmarkID
     *            benchmark ID
     * @return the weight of each currency of cash in the benchmark.
     */
    public static CurrencyDoubleAnalytic getBenchmarkCashWeight(final String portfolioID, final AssetLocalCurrencySymbol assetCurrency, final String benchmarkID) {
        // Same as the portfolio cash weight, but applied to the holdings from
        // getBenchmarkScaledToPortfolio.
        final AssetDoubleAnalytic benchmarHoldings = AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
        return new AssetLocalCurrencyAggregator(assetCurrency, AnalyticsUtils.getValueOfCashAsset(benchmarHoldings));
    }

    /**
     * Returns the risk free rate for each currency.
     *
     * @return the risk free rate for each currency.
     */
    public static CurrencyDoubleAnalytic getCurrencyRiskFreeRate() {
        // A new instance on each call. Its evaluation throws outside the precomputed PA task.
        return new CurrencyRiskFreeRate();
    }

    /**
     * Returns the return of the exchange rate of each currency against the given base currency.
     *
     * @param baseCurrency
     *            base currency symbol
     * @return the exchange rate return for each currency.
     */
    public static CurrencyDoubleAnalytic getCurrencyExcahgeRateReturn(final String baseCurrency) {
        // The symbol is wrapped in a StringWrapper because the constructor takes a
        // SummaryStringAnalytic.
        return new CurrencyExchangeRateReturn(new StringWrapper(baseCurrency));
    }

    /**
     * Retrieves the asset return based on the local currency.
     *
     * @param portfolioID
     *            portfolio ID
     *
     * @return the asset return based on the local currency
     */
    private static AssetDoubleAnalytic getPortfolioAssetLocalExcessReturnContributionInBaseCurrency(final String portfolioID) {
        // Per asset, the holding times the local excess return. Example: holding 0.4 and local
        // excess return 0.05 give 0.02.
        return new AssetArithmeticOperationAnalytic(new PortfolioHoldings(portfolioID), new AssetLocalExcessReturnAnalytic(), ArithmeticOperator.MULTIPLY);
    }

    /**
     * Retrieves the benchmark's asset return based on the local currency.
     *
     * @param portfolioID
     *            portfolio ID
     * @param benchmarkID
     *            benchmark ID
     *
     * @return the asset return based on the local currency
     */
    private static AssetDoubleAnalytic getBenchmarkAssetLocalExcessReturnContributionInBaseCurrency(final String portfolioID, final String benchmarkID) {
        // Same product as the portfolio variant, using the holdings from
        // getBenchmarkScaledToPortfolio.
        return new AssetArithmeticOperationAnalytic(AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID), new AssetLocalExcessReturnAnalytic(),
                ArithmeticOperator.MULTIPLY);
    }

    /**
     * Given a currency symbol attribute, this returns the asset return based on the local currency.
     *
     * @param assetCurrency
     *            the currency symbol attribute.
     * @param portfolioID
     *            portfolio ID
     * @return the asset return based on the local currency
     */
    public static CurrencyDoubleAnalytic getPortfolioLocalExcessReturnContribution(final AssetLocalCurrencySymbol assetCurrency, final String portfolioID) {
        // The per-asset contributions are summed per local currency symbol.
        final AssetDoubleAnalytic assetLocalExcessReturn = getPortfolioAssetLocalExcessReturnContributionInBaseCurrency(portfolioID);
        return new AssetLocalCurrencyAggregator(assetCurrency, assetLocalExcessReturn);
    }

    /**
     * Given a currency symbol attribute, this returns the Benchmark's asset return based on the local currency.
     *
     * @param portfolioID
     *            portfolio ID
     * @param assetCurrency
     *            the currency symbol attribute.
     * @param benchmarkID
     *            benchmark ID
     * @return the benchmark's asset return based on the local currency
     */
    public static CurrencyDoubleAnalytic getBenchmarkLocalExcessReturnContribution(final String portfolioID, final AssetLocalCurrencySymbol assetCurrency,
            final String benchmarkID) {
        final AssetDoubleAnalytic assetLocalExcessReturn = getBenchmarkAssetLocalExcessReturnContributionInBaseCurrency(portfolioID, benchmarkID);
        return new AssetLocalCurrencyAggregator(assetCurrency, assetLocalExcessReturn);
    }

    /**
     * Given a currency symbol attribute, this returns the return change in the currency exchange rate for each currency.
     *
     * @param assetCurrency
     *            the currency symbol attribute.
     * @param portfolioID
     *            portfolio ID
     * @return the return change in the currency exchange rate for each currency
     */
    public static CurrencyDoubleAnalytic getPortfolioCurrencyExcessReturnContribution(final AssetLocalCurrencySymbol assetCurrency, final String portfolioID) {
        // Per asset, the holding times the currency excess return, then summed per symbol.
        // Example: holdings 0.3 and 0.2 in one currency with returns 0.01 and 0.02 give 0.003 +
        // 0.004 = 0.007.
        final AssetDoubleAnalytic currencyExcessReturn = new AssetArithmeticOperationAnalytic(new PortfolioHoldings(portfolioID), new AssetCurrencyExcessReturn(),
                ArithmeticOperator.MULTIPLY);
        return new AssetLocalCurrencyAggregator(assetCurrency, currencyExcessReturn);
    }

    /**
     * Given a currency symbol attribute, this returns the return change in the currency exchange rate for each currency for the benchmark.
     *
     * @param portfolioID
     *            portfolio ID
     * @param assetCurrency
     *            the currency symbol attribute.
     * @param benchmarkID
     *            benchmark ID
     * @return the return change in the currency exchange rate for each currency
     */
    public static CurrencyDoubleAnalytic getBenchmarkCurrencyExcessReturnContribution(final String portfolioID, final AssetLocalCurrencySymbol assetCurrency,
            final String benchmarkID) {
        // Same as the portfolio variant, but with the holdings from getBenchmarkScaledToPortfolio.
        final AssetDoubleAnalytic currencyExcessReturn = new AssetArithmeticOperationAnalytic(AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID),
                new AssetCurrencyExcessReturn(), ArithmeticOperator.MULTIPLY);
        return new AssetLocalCurrencyAggregator(assetCurrency, currencyExcessReturn);
    }

    /**
     * Given a currency symbol attribute, this returns the active currency effect.
     *
     * @param assetCurrency
     *            the currency symbol attribute.
     * @param portfolioID
     *            portfolio ID
     * @param benchmarkID
     *            benchmark ID
     * @return the active currency effect for each currency
     */
    public static CurrencyDoubleAnalytic getActiveCurrencyEffect(final AssetLocalCurrencySymbol assetCurrency, final String portfolioID, final String benchmarkID) {
        // A single benchmark return: the weighted total of base-currency returns over the
        // benchmark holdings, divided by the portfolio reference size. Example: a weighted total
        // of 5 and a reference size of 100 give 0.05.
        final SummaryDoubleAnalytic benchmarkReturn = new ScalarOperator(new WeightedTotalValueAnalytic(
                AnalyticsUtils.getBenchmarkScaledToPortfolio(portfolioID, benchmarkID), new AssetBaseCurrencyReturn()), AnalyticsUtils
                .getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);

        // Per asset, the currency excess return minus that benchmark return, times the active
        // holding, then summed per symbol. Example: (0.03 - 0.01) * 0.1 = 0.002.
        final AssetDoubleAnalytic currencyRelativeReturn = new AssetArithmeticOperationAnalytic(new AssetConstDoubleOperator(new AssetCurrencyExcessReturn(),
                benchmarkReturn, ArithmeticOperator.SUBTRACT), AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID), ArithmeticOperator.MULTIPLY);
        return new AssetLocalCurrencyAggregator(assetCurrency, currencyRelativeReturn);
    }

}
