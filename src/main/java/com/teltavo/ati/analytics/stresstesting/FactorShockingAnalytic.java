/*
 * Breaks down, factor by factor, the change in portfolio return implied by shocking one factor,
 * then rolls the figures up a classification tree. The portfolio is expanded into its
 * constituents. The RiskDecompositionHolder passed in supplies both the risk model and the
 * classification scheme. Each factor's value is its implied return times the portfolio's holding
 * in that factor. Parent nodes then receive the sum of their children, so the result map is keyed
 * by both factor names and node names.
 */
package com.teltavo.ati.analytics.stresstesting;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.RealVector;

public final class FactorShockingAnalytic extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
		implements RiskFactorAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final AssetDoubleAnalytic holdings;
	private final SummaryStringAnalytic factorName;
	private final SummaryDoubleAnalytic shockValue;

	public FactorShockingAnalytic(AssetDoubleAnalytic holdings, SummaryStringAnalytic factorName,
			SummaryDoubleAnalytic shockingValue) {
		super(Lists.newArrayList(holdings, factorName, shockingValue));
		this.holdings = holdings;
		this.factorName = factorName;
		this.shockValue = shockingValue;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder helper) {

		// Holdings are expanded with a null asset restriction, and the expanded asset set then
		// selects the decomposition risk model.
		Map<Asset, Double> expandedPortfolio = context.evaluate(new CompositeAssetConstituentsResolver(holdings), null);
		FactorRiskModel frm = helper.getDecompositionRiskModel(context, expandedPortfolio.keySet());
		return evaluateShockingFromeExistingFactor(context, expandedPortfolio, frm, helper);

	}

	/**
	 * Position i holds factor i's name only when the indices are visited in ascending order, and
	 * the loop below reads names by that position.
	 */
	private List<String> getFactorNames(FactorRiskModel frm) {
		Map<String, Integer> inds = frm.getFactorIndices();
		List<String> names = Lists.newArrayListWithCapacity(inds.size());
		for (Map.Entry<String, Integer> entry : inds.entrySet()) {
			names.add(entry.getValue(), entry.getKey());
		}
		return names;

	}

	private Map<String, Double> evaluateShockingFromeExistingFactor(EvaluationContext context,
			Map<Asset, Double> expandedPortfolio, FactorRiskModel frm, RiskDecompositionHolder helper) {
		List<String> factorNames = getFactorNames(frm);
		double shock = context.evaluate(shockValue, null);
		String factorName = context.evaluate(this.factorName, null);
		int factorIdx = frm.getFactorIndex(factorName);

		// The contribution of factor j is shock * cov(f, j) / var(f) * h_j. Example: shock 0.02,
		// var 0.04, cov 0.01 and holding 0.6 give 0.5 * 0.01 * 0.6 = 0.003.
		double scale = shock / frm.getCovariance(factorIdx, factorIdx);

		Map<String, Double> result = Maps.newHashMap();

		RealVector factorHoldings = FactorRiskModelAnalytics.computeFactorHoldings(frm, expandedPortfolio);

		// The loop runs over the dimension of the factor holdings and reads the name list by the
		// same index, so both must follow the model's factor indices.
		for (int index = 0; index < factorHoldings.getDimension(); index++) {
			String name = factorNames.get(index);
			result.put(name, scale * frm.getCovariance(factorIdx, index) * factorHoldings.getEntry(index));
		}

		// The roll-up runs after every factor value is stored, because non-leaf totals read those
		// values from the map.
		ClassificationScheme factorScheme = helper.getDecompositionScheme(context);
		setNonLeafNodeFactorReturn(result, factorScheme.getRoot());
		return result;
	}

	/**
	 * Works post-order: children are filled first, then the node gets the sum of its children's
	 * entries. Children missing from the map add nothing, so a node with no known children gets
	 * 0.0. Example: children at 0.003 and -0.001 give 0.002. A node named like a factor overwrites
	 * that factor's entry.
	 */
	private void setNonLeafNodeFactorReturn(Map<String, Double> factorReturn, ClassificationNode node) {

		if (node.isLeaf()) {
			return;
		}

		double totalCont = 0.0;
		for (ClassificationNode n : node.getChildren()) {
			setNonLeafNodeFactorReturn(factorReturn, n);
			Double nContribution = factorReturn.get(n.getName());
			if (nContribution != null) {
				totalCont += nContribution;
			}
		}
		factorReturn.put(node.getName(), totalCont);
	}

	/**
	 * Declares portfolio, factor name and shock value in the order of the reflected constructor's
	 * arguments. The result type is CLASSIFICATION_NODE_DOUBLE.
	 */
	private static CatalogItem createCatalogItem() {

		List<ParameterDefinition> parameters = Lists.newArrayList();
		String msg = "The portfolio for which the return change is to be computed";
		parameters.add(ParameterDefinition.createPortfolioParameter(msg));

		msg = "The name of the factor to be shocked";
		parameters.add(ParameterDefinition.createStringParameter("factorName", msg));

		msg = "The amount of factor return to be shocked";
		parameters.add(ParameterDefinition.createDoubleParameter("shockValue", msg));

		CatalogItem cItem = null;
		try {
			Constructor<FactorShockingAnalytic> ctor = FactorShockingAnalytic.class.getConstructor(
					AssetDoubleAnalytic.class, SummaryStringAnalytic.class, SummaryDoubleAnalytic.class);
			cItem = new CatalogItem("factorShocking",
					"Analytic return the total factor return changes corresponding to a factor shocking ",
					ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);

		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}

		return cItem;
	}
}
