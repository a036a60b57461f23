/*
 * Splits a portfolio's factor exposures and factor return contributions across the nodes of a
 * classification tree. The constructor can first take a beta-scaled market portfolio out of the
 * holdings. It then derives factor holdings from the residual, and contributions from those
 * holdings and the factor returns. The first getter call walks the scheme tree and caches per-node
 * results in two shared maps. Later calls reuse those results until reset clears both maps.
 */
package com.teltavo.analytics;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.linear.RealVector;

public class ContributionDecomposition {
	private final FactorRiskModel frm;
	private final Map<String, Double> contributions = new HashMap<>();
	private final Map<String, Double> weights = new HashMap<>();
	private Map<Asset, Double> marketHoldings;
	private Map<Asset, Double> residualHoldings;
	private double predBeta;
	private final double referenceSize;
	private final RealVector factorContributions;
	private final RealVector factorWeights;
	/**
	 * Set only when a market portfolio is supplied, and it makes getExposures add a Market Timing
	 * entry.
	 */
	private boolean computeMarketTiming = false;
	
	public ContributionDecomposition(FactorRiskModel frm, Map<Asset, Double> curHoldings,
			Map<Asset, Double> mktPortfolio, RealVector factorReturns, double referenceSize) {
		Preconditions.checkNotNull(frm, "factor risk model cannot be null");
		Preconditions.checkNotNull(curHoldings, "holdings cannot be null");
		Preconditions.checkNotNull(factorReturns, "factor returns cannot be null");
		this.frm = frm;
		this.referenceSize = referenceSize;
		setHoldings(mktPortfolio, curHoldings);
		this.factorWeights = FactorRiskModelAnalytics.computeFactorHoldings(this.frm, residualHoldings);
		this.factorContributions = Analytics.computeFactorContributions(factorWeights, factorReturns);
	}
	
	private void setHoldings(Map<Asset, Double> mktPortfolio, Map<Asset, Double> curHoldings) {
		if (mktPortfolio!=null) {
			// The market portfolio, scaled by the predicted beta of the current holdings, is
			// subtracted from those holdings, so factor holdings are computed on the residual
			// only.
			this.predBeta = FactorRiskModelAnalytics.computePredictedBeta(frm, mktPortfolio, curHoldings);
			this.marketHoldings = Analytics.scale(mktPortfolio, predBeta);
			this.residualHoldings = Analytics.computeSubtraction(curHoldings, marketHoldings);
			computeMarketTiming = true;
		} else {
			// Without a market portfolio the holdings are used whole, and predBeta keeps its
			// default of zero.
			this.marketHoldings = Maps.newHashMap();
			this.residualHoldings = curHoldings;
		}
	}

	public Map<String, Double> getContributions(ClassificationScheme scheme) {
		check(scheme);
		return Collections.unmodifiableMap(this.contributions);
	}

	private void check(ClassificationScheme scheme) {
		// An empty weights map is the only sign that nothing has been computed. So the tree is
		// walked once, and a different scheme passed later is ignored until reset.
		if(weights.isEmpty()) {
			computeWeightsAndContributions(scheme.getRoot());
		}
	}
	
	public Map<String, Double> getExposures(ClassificationScheme scheme) {
		check(scheme);
		if (computeMarketTiming) {
			// Written into the shared weights map, so the entry persists and each call overwrites
			// it with the same value; contributions get no matching entry.
			this.weights.put("Market Timing", predBeta * referenceSize);
		}
		return Collections.unmodifiableMap(this.weights);
	}
	
	public void reset() {
		this.weights.clear();
		this.contributions.clear();
	}

	private void computeWeightsAndContributions(final ClassificationNode node) {
		// Recursion runs children before their parent sums them: children weighted 0.2 and 0.3
		// give the parent 0.5.
		if (node.isLeaf()) {
			processLeaf(node);
			return;
		}
		double childWeight = 0.;
		double childContrb = 0.;
		for (final ClassificationNode child : node.getChildren()) {
			computeWeightsAndContributions(child);
			final String childName = child.getName();
			childWeight += this.getMapValue(this.weights, childName);
			childContrb += this.getMapValue(this.contributions, childName);
		}
		
		this.weights.put(node.getName(), childWeight);
		this.contributions.put(node.getName(), childContrb);
	}

	private void processLeaf(final ClassificationNode child) {
		final String name = child.getName();
		// Leaf names must be factor names in the risk model, because the name selects the index
		// read from both vectors.
		final int index = this.frm.getFactorIndex(name);
		
		this.weights.put(name, factorWeights.getEntry(index));
		this.contributions.put(name, factorContributions.getEntry(index));
	}
	
	/**
	 * A child with no entry counts as zero in the parent's sums.
	 */
	private double getMapValue(final Map<String, Double> map, final String key) {
		final Double value = map.get(key);
		return value == null ? 0. : value.doubleValue();
	}

	public Map<Asset, Double> getResidualHoldings() {
		return residualHoldings;
	}

	public double getPredBeta() {
		return predBeta;
	}
}
