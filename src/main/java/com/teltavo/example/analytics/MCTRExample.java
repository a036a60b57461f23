/*
 * Converts the share portfolio to base-currency values, then prints MCTR per asset and per factor.
 * Last, it prints each asset's active weight in percent against the benchmark.
 */
package com.teltavo.example.analytics;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;

import java.util.Map;

public class MCTRExample extends BaseExample
{
	public static void main(String[] args)
	{
		setUp();
		Currency base = new Currency("USD", "US dollar");
		// Every price is 1 USD and the only exchange rate is USD at 1.0, so the base currency
		// matches the currency the prices are in.
		Attribute<Double> baseCurrencyHoldings = Analytics.computeBaseCurrencyAttribute(folio.getHoldings(), prices, exchangeRates, base);
		// The asset set passed in is the one from the converted holdings, so only assets in that
		// attribute are covered.
		Map<Asset, Double> mctr = FactorRiskModelAnalytics.computeMCTR(frm, baseCurrencyHoldings, baseCurrencyHoldings.getAssets());
		System.out.println("Asset MCTR: \n");
		for (Map.Entry<Asset, Double> e : mctr.entrySet())
		{
			System.out.println(e.getKey().getSymbol() + ":" + e.getValue());
		}
		
		// These results are keyed by factor name, not by asset.
		Map<String, Double> fmctr = FactorRiskModelAnalytics.computeFactorMCTR(frm, baseCurrencyHoldings, baseCurrencyHoldings.getAssets());
		System.out.println("\nFactor MCTR:\n");
		for (Map.Entry<String, Double> e : fmctr.entrySet())
		{
			System.out.println(e.getKey() + ":" + e.getValue());
		}	
		
		Map<Asset, Double> percentActiveWeights = Analytics.computeActiveWeightInPercent(folio, benchmark, prices, exchangeRates, base);
		System.out.println("Asset Percent Active Weights: \n");
		for (Map.Entry<Asset, Double> e : percentActiveWeights.entrySet())
		{
			System.out.println(e.getKey().getSymbol() + ":" + e.getValue());
		}		
	}
}
