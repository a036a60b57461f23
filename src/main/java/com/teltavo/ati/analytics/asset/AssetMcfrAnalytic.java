package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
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

/**
 * Computes the MCFR values for the specified portfolio using the specified risk model.
 */
public final class AssetMcfrAnalytic extends AbstractAssetDoubleAnalytic
{
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();	
	private final FactorRiskModelAnalytic frmAnalytic;
	private final AssetDoubleAnalytic holdings;
	
	/**
	 * Creates a new {@link AssetMcfrAnalytic} instance
	 * @param factorRiskModel The risk model to use when computing MCFR values     	 
	 * @param holdings The holdings for which MCFR are computed
	 */
	public AssetMcfrAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings)
	{	
		// Dependencies are listed in constructor argument order.
		super(Lists.<Analytic>newArrayList(factorRiskModel, holdings));
		frmAnalytic = factorRiskModel;
		this.holdings = holdings;
	}
	
	/**
	 * {@link AbstractAnalytic#evaluate(EvaluationContext, Object)}
	 */
	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets)
	{		
		// Holdings go through CompositeAssetConstituentsResolver and are evaluated with a null
		// restriction, so the full portfolio is always used.
		AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(this.holdings);
		Map<Asset, Double> holdings = context.evaluate(portfolioAnalytic, null);
		
		// The risk model restriction comes from AssetMctrAnalytic's helper, so both analytics
		// request the model over the same assets for the same inputs.
		Set<Asset> frmRestrictedAssets = AssetMctrAnalytic.getFrmRestrictedAssets(holdings, restrictedAssets);
		
		FactorRiskModel frm = context.evaluate(frmAnalytic, frmRestrictedAssets);		
		// Unlike MCAR, the result is limited to frmRestrictedAssets rather than all model assets.
		// No benchmark or reference size is involved.
		return FactorRiskModelAnalytics.computeMCFR(frm, holdings, frmRestrictedAssets);
	}

	
	/**
	 * {@link Analytic#getCatalogItem()}
	 */
	@Override
	public CatalogItem getCatalogItem()
	{
		return CATALOG_ITEM;
	}
	
	/**
	 * Used by the ATI catalog to instantiate an {@link AssetMcfrAnalytic}
	 * @return The catalog definition
	 */
	private static CatalogItem createCatalogItem()
	{
		// The parameters are listed in the same order as the constructor arguments: risk model,
		// then holdings.
		List<ParameterDefinition> parameters = Lists.newArrayList();
		
		String msg = "The risk model to use when computing the asset's MCFR values";
		parameters.add(ParameterDefinition.createRiskModelParameter(msg));		
		
		msg = "The holdings for which MCFR values are to be computed";
		parameters.add(ParameterDefinition.createHoldingsParameter(msg));			
		
		CatalogItem cItem = null;
		
		try 
		{
			Constructor<AssetMcfrAnalytic> ctor = AssetMcfrAnalytic.class.
					getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
			
			cItem = new CatalogItem("mcfr", "Analytic returning the marginal contribution to factor risk for each asset of a given portfolio holdings as measured by a factor risk model", 
					ctor, ParameterType.ASSET_DOUBLE, parameters);
		}
		catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
		
		return cItem;
	}
}
