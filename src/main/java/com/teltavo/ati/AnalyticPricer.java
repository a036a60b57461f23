/*
 * Assigns each analytic an integer evaluation cost in test time units, with one strategy per
 * constant. Every constant overrides the abstract cost method: NO_COST charges nothing, while
 * LOADING_COST charges by the analytic's runtime type. EvaluationContext's single-argument
 * constructor wraps NO_COST in a PriceChecker.
 */
package com.teltavo.ati;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetBelongingAnalytic;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.asset.CurrencyValueAttributeLookup;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.ClassificationSchemeLookup;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.holdings.SpecificHoldings;
import com.teltavo.ati.universe.NamedAssetUniverse;

/**
 * A pricer for Analytics.  Returns the cost to evaluate the given analytic in test time units. 
 */
public enum AnalyticPricer {
	
	/**
	 * Stub pricer -- everything has no cost.
	 */
	NO_COST() {
		@Override
		public int getEvaluationCost(Analytic<?, ?> a) {
			return 0;
		}
	},
	
	/**
	 * Charges loading cost for loading attributes, classifications, & models, and 0 otherwise.
	 */
	LOADING_COST() {
		@Override
		public int getEvaluationCost(Analytic<?, ?> a) {
			// These eleven lookup and holdings types cost 1. This test runs first, so an analytic
			// that also matches the next test is still charged 1.
			if (a instanceof AttributeLookupAsBaseCurrencyAssetDouble 
				|| a instanceof CompositeAssetConstituentsResolver 
				|| a instanceof ClassificationSchemeLookup 
				|| a instanceof CurrencyValueAttributeLookup 
				|| a instanceof DoubleAttributeLookup 
				|| a instanceof NamedAssetUniverse 
				|| a instanceof PortfolioHoldings 
				|| a instanceof PortfolioLookup 
				|| a instanceof SpecificHoldings 
				|| a instanceof StringAttributeLookup 
				|| a instanceof AssetBelongingAnalytic) {
				
				return 1;
			}
			// Risk model and classification lookups are the most expensive, at 10 each.
			if (a instanceof FactorRiskModelLookup || a instanceof ClassificationLookup) {
				return 10;
			}
			// Any other type costs 0. A null analytic also lands here, since instanceof is false
			// for null.
			return 0;
		}
	};
	
	public abstract int getEvaluationCost(Analytic<?, ?> a);
}
