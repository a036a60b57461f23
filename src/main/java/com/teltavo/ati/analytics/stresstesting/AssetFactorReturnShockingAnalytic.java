/*
 * Computes, for each asset, the return change implied by shocking one factor of a risk model.
 * Holdings are first expanded into their constituent assets, and the risk model is then evaluated
 * over that asset set. Every factor gets a return proportional to its covariance with the shocked
 * factor. FactorRiskModelAnalytics.computeAssetFactorReturns then maps those factor returns back
 * to asset returns.
 */
package com.teltavo.ati.analytics.stresstesting;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public final class AssetFactorReturnShockingAnalytic extends AbstractAssetDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final FactorRiskModelAnalytic frmAnalytic;
	private final AssetDoubleAnalytic holdings;
	private final SummaryStringAnalytic factorName;
	private final SummaryDoubleAnalytic shockingValue;

	public AssetFactorReturnShockingAnalytic(AssetDoubleAnalytic holdings, FactorRiskModelAnalytic factorRiskModel,
			SummaryStringAnalytic factorName, SummaryDoubleAnalytic shockingValue) {
		super(Lists.newArrayList(holdings, factorRiskModel, factorName, shockingValue));

		this.frmAnalytic = factorRiskModel;
		this.holdings = holdings;
		this.factorName = factorName;
		this.shockingValue = shockingValue;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
		// Composite assets are resolved into their constituents, so the risk model below is
		// requested for the assets that actually hold the positions.
		Map<Asset, Double> expandedPortfolio = context.evaluate(new CompositeAssetConstituentsResolver(holdings),
				restrictedAssets);
		FactorRiskModel frm = context.evaluate(frmAnalytic, expandedPortfolio.keySet());
		return evaluateShockingFromeExistingFactor(context, expandedPortfolio, frm);

	}

	private Map<Asset, Double> evaluateShockingFromeExistingFactor(EvaluationContext context,
			Map<Asset, Double> expandedPortfolio, FactorRiskModel frm) {
		List<String> factorNames = getFactorNames(frm);
		double shock = context.evaluate(shockingValue, null);
		String factorName = context.evaluate(this.factorName, null);
		int factorIdx = frm.getFactorIndex(factorName);

		// Factor j receives shock * cov(f, j) / var(f), which gives the shocked factor f exactly
		// the shock. Example: shock 0.02 and var 0.04 give scale 0.5. A factor with covariance
		// 0.01 then gets 0.005, and the shocked factor gets 0.5 * 0.04 = 0.02. A zero variance
		// gives a non-finite scale.
		double scale = shock / frm.getCovariance(factorIdx, factorIdx);

		// Sized by the model's factor count and filled by each factor's index, so entry positions
		// are the model's factor indices.
		RealVector factorReturns = new ArrayRealVector(frm.getFactorCount());
		for (String name : factorNames) {
			int index = frm.getFactorIndex(name);
			factorReturns.setEntry(index, scale * frm.getCovariance(factorIdx, index));
		}

		return FactorRiskModelAnalytics.computeAssetFactorReturns(frm, factorReturns, expandedPortfolio.keySet());
	}

	/**
	 * Lists factor names by their index in the model. When entries arrive in ascending index
	 * order, each add appends, leaving factor i's name at position i. add(index, ...) throws
	 * IndexOutOfBoundsException for an index larger than the list's current size.
	 */
	private List<String> getFactorNames(FactorRiskModel frm) {
		Map<String, Integer> inds = frm.getFactorIndices();
		List<String> names = Lists.newArrayListWithCapacity(inds.size());
		for (Map.Entry<String, Integer> entry : inds.entrySet()) {
			names.add(entry.getValue(), entry.getKey());
		}
		return names;

	}

	/**
	 * The parameter definitions follow the order of the reflected constructor's arguments:
	 * portfolio, risk model, factor name, shock value.
	 */
	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		String msg = "The portfolio for which the return change is to be computed";
		parameters.add(ParameterDefinition.createPortfolioParameter(msg));

		msg = "The primary risk model used to shock the factor return";
		parameters.add(ParameterDefinition.createRiskModelParameter(msg));
		msg = "The shocking factor name";
		parameters.add(ParameterDefinition.createStringParameter("factorName", msg));

		msg = "shocking factor return value";
		parameters.add(ParameterDefinition.createDoubleParameter("shockingValue", msg));

		CatalogItem cItem = null;
		try {
			Constructor<AssetFactorReturnShockingAnalytic> ctor = AssetFactorReturnShockingAnalytic.class.getConstructor(
					AssetDoubleAnalytic.class, FactorRiskModelAnalytic.class, SummaryStringAnalytic.class,
					SummaryDoubleAnalytic.class);
			cItem = new CatalogItem("assetFactorShocking",
					"Analytic return the asset factor return changes corresponding to a factor return shocking ",
					ctor, ParameterType.ASSET_DOUBLE, parameters);

		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}
}
