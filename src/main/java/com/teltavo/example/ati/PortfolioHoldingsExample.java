package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.asset.filtering.AssetRemovalAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetRetentionAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.AttributeFilteredHoldings;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.holdings.SpecificHoldings;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;

/**
 * Defines a series of analytics based on Portfolio holdings How to create basic
 * portfolio holdings: How to filter holdings based on constraints: How to use
 * the basic Portfolio analytics: value of a holdings Basic portfolio summary
 * analytics: total value, long/short value, cash value Calculating weights
 * Converting between cash values and weights
 */
public final class PortfolioHoldingsExample {
	/**
	 * Three portfolios are used: a dollar one, a long/short one that holds "Cash", and a
	 * weight-based one.
	 */
	private static final String CASH_PORTFOLIO_ID = "CompositeAccount";
	private static final String PORTFOLIO_ID = "pf1";
	private static final String WEIGHT_PORTFOLIO_ID = "pf4";
	private static final String PRICE_GROUP = "nonTrivialPrices";

	private static final IDataController DATA = SampleDataController.getInstance();
	/**
	 * Evaluation runs one day after the sample date, and every helper below shares this context.
	 */
	private static final EvaluationContext EVALUATION_CONTEXT = new EvaluationContext(new AnalyticsContext(
					DATA, SampleDataController.DATE.plusDays(1), "USD", "price", "exchangeRates", "desc",
					AssetReturnStrategy.GROSS_RETURN, 1));

	private PortfolioHoldingsExample() {
	}

	public static void main(String[] args) {
		// Create a basic portfolio
		AssetDoubleAnalytic portfolio = new PortfolioHoldings(PORTFOLIO_ID);
		System.out.println("\n  Portfolio[" + PORTFOLIO_ID + "] Holdings($):");
		printAnalyticResult(portfolio);

		// Summarize the basic portfolio
		System.out.println("\n  Summary Values:");
		SummaryDoubleAnalytic netValue = new TotalValueAnalytic(portfolio);
		System.out.println("    Net Value($): " + netValue.evaluate(EVALUATION_CONTEXT, null));

		// The portfolio serves as both the values and the weights here.
		SummaryDoubleAnalytic weightedNetValue = new WeightedTotalValueAnalytic(portfolio, portfolio);
		System.out.println("    Weighted Net Value: " + weightedNetValue.evaluate(EVALUATION_CONTEXT, null));

		// Convert $ holdings to weights
		// For example weightedNetValue should be the same value of total of
		// scaledAssetValues
		System.out.println("\n  Scaled Values:");
		AssetDoubleAnalytic scaledAssetValues = new AssetArithmeticOperationAnalytic(portfolio, netValue,
						ArithmeticOperator.DIVIDE);
		double totalValue = printAnalyticResult(scaledAssetValues);
		System.out.println("    TOTAL: " + totalValue);

		// Create a long/short portfolio
		AssetDoubleAnalytic longShortPortfolio = new PortfolioHoldings(CASH_PORTFOLIO_ID);

		System.out.println("\n  Portfolio[" + CASH_PORTFOLIO_ID + "] Holdings($):");
		printAnalyticResult(longShortPortfolio);

		Map<String, Double> cashHolding = Maps.newHashMap();
		// The next three blocks select Cash in two different ways and then remove it, so their
		// outputs can be compared against each other.
		cashHolding.put("Cash", 1.0);
		SpecificHoldings cashAdHoc = new SpecificHoldings(cashHolding);

		System.out.println("\n  Cash in Portfolio($):");
		AttributeFilteredHoldings cashInPortfolio = new AttributeFilteredHoldings(longShortPortfolio, cashAdHoc);
		printAnalyticResult(cashInPortfolio);

		System.out.println("\n  Alternate Cash in Portfolio($):");
		AssetDoubleAnalytic filter = new AssetRetentionAnalytic(longShortPortfolio, new NamedAssetUniverse(
						Sets.newHashSet("Cash")));
		printAnalyticResult(filter);

		System.out.println("\n  Non Cash Assets in Portfolio($):");
		filter = new AssetRemovalAnalytic(longShortPortfolio, new NamedAssetUniverse(Sets.newHashSet("Cash")));
		printAnalyticResult(filter);

		/*
		 * Weights to Shares Conversion Starting from portfolios of assets with
		 * weights there are two options for getting to shares: 1. Scale the
		 * weights of the portfolio to $ then divide by price 2. Divide the
		 * portfolio weights by total of value 3. Multiple the result of step 2
		 * by a reference value 4. Divide the result of step 3 by price (done in
		 * the steps below)
		 */
		System.out.println("\n  Weights-To-Shares Conversion: ");
		System.out.println("  -----------------------------");

		// Create a portfolio with assets weights
		AssetDoubleAnalytic weightPortfolio = new PortfolioHoldings(WEIGHT_PORTFOLIO_ID);
		// Print out asset weights
		System.out.println("\n  Weight-based Portfolio(%):");
		printAnalyticResult(weightPortfolio);

		// Get reference value of the portfolio
		double referenceSize = 1000000.0;

		// Scale the portfolio weights to $ to get currency holdings
		double netWeight = new TotalValueAnalytic(weightPortfolio).evaluate(EVALUATION_CONTEXT, null);
		// Dividing the weights by netWeight / referenceSize rescales them so they sum to
		// referenceSize. For example, with weights summing to 100 the factor is 100 / 1,000,000 =
		// 0.0001, and a weight of 25 becomes 250,000. A netWeight of zero makes the factor zero.
		SummaryDoubleAnalytic scalingFactor = new DoubleWrapper(netWeight / referenceSize);
		// scale weights to $ to get holdings values
		AssetDoubleAnalytic currencyPortfolio = new AssetArithmeticOperationAnalytic(weightPortfolio,
						scalingFactor, ArithmeticOperator.DIVIDE);

		// Divide each asset by it's price to get it's shares
		AssetDoubleAnalytic priceGroup = new AttributeLookupAsBaseCurrencyAssetDouble(PRICE_GROUP);
		// Shares come from dividing dollar holdings by the nonTrivialPrices attribute, so each
		// printed row reads holding = shares * price.
		AssetDoubleAnalytic sharesPortfolio = new AssetArithmeticOperationAnalytic(currencyPortfolio,
						priceGroup, ArithmeticOperator.DIVIDE);

		System.out.println("\n  Currency Holding($)      =   Shares * Price ");
		compareAnalyticResults(currencyPortfolio, sharesPortfolio, priceGroup);

		// When netWeight is nonzero, this total comes back to referenceSize.
		totalValue = new TotalValueAnalytic(currencyPortfolio).evaluate(EVALUATION_CONTEXT, null);
		System.out.println("\n  Currency Portfolio TOTAL($): " + totalValue);
	}

	/**
	 * Evaluates over every asset the data controller knows and returns the sum of the printed
	 * values. An empty result gives 0.0, and a null value fails when unboxed.
	 */
	private static double printAnalyticResult(AssetDoubleAnalytic analytic) {
		double total = 0.0;

		Map<Asset, Double> values = EVALUATION_CONTEXT.evaluate(analytic, DATA.getAssetSet());

		for (Map.Entry<Asset, Double> entry : values.entrySet()) {
			total += entry.getValue();
			System.out.println("    " + entry.getKey().getSymbol() + " = " + entry.getValue());
		}

		return total;
	}

	/**
	 * Rows follow the assets of a1. If an asset is absent from a2 or a3, "null" is printed in
	 * place of its number, since String.format renders null arguments that way.
	 */
	private static void compareAnalyticResults(AssetDoubleAnalytic a1, AssetDoubleAnalytic a2,
					AssetDoubleAnalytic a3) {

		Map<Asset, Double> v1 = EVALUATION_CONTEXT.evaluate(a1, DATA.getAssetSet());
		Map<Asset, Double> v2 = EVALUATION_CONTEXT.evaluate(a2, DATA.getAssetSet());
		Map<Asset, Double> v3 = EVALUATION_CONTEXT.evaluate(a3, DATA.getAssetSet());

		for (Map.Entry<Asset, Double> entry : v1.entrySet()) {
			Asset asset = entry.getKey();
			System.out.println(String.format("     %s_Holding[%8.2f] = %8.2f * %4.2f", asset.getSymbol(),
							entry.getValue(), v2.get(asset), v3.get(asset)));
		}
	}
}
