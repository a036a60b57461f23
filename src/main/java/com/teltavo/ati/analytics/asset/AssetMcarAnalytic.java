/*
 * Computes each asset's marginal contribution to active risk. It first checks that the reference
 * size is positive, then evaluates the benchmark and holdings through
 * CompositeAssetConstituentsResolver wrappers. Next it evaluates the factor risk model, restricted
 * to the union of their assets plus the caller's non-composite assets. Finally it hands everything
 * to FactorRiskModelAnalytics.computeMCAR over all of the model's assets. The four inputs are
 * fixed at construction, in the same order as the catalog's parameter definitions.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the MCAR values for the specified portfolio using the specified risk model.
 */
public final class AssetMcarAnalytic extends AbstractAssetDoubleAnalytic
{
	/**
	 * Built once when the class initialises; it is null if the reflective constructor lookup
	 * fails.
	 */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();	
	private final FactorRiskModelAnalytic frmAnalytic;
	private final AssetDoubleAnalytic holdings;
	private final AssetDoubleAnalytic benchmark;
	private final SummaryDoubleAnalytic referenceSize;
	
	/**
	 * Creates a new {@link AssetMcarAnalytic} instance
	 * @param factorRiskModel The risk model to use when computing MCAR values     	 
	 * @param holdings The holdings for which MCAR are computed
	 * @param benchmark The benchmark to use in order to compute the active holding values
	 * @param referenceSize The reference size to use to scale the specified benchmark
	 */
	public AssetMcarAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings, 
							AssetDoubleAnalytic benchmark, SummaryDoubleAnalytic referenceSize)
	{	
		// Children are registered in the order risk model, holdings, benchmark, reference size,
		// which is also the catalog parameter order.
		super(Lists.<Object>newArrayList(factorRiskModel, holdings, benchmark, referenceSize));
		frmAnalytic = factorRiskModel;
		this.holdings = holdings;
		this.benchmark = benchmark;
		this.referenceSize = referenceSize;
	}
	
	/**
	 * {@link AbstractAnalytic#evaluate(EvaluationContext, Object)}
	 */
	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets)
	{		
		// Evaluated with a null asset set as a single value; unboxing for the comparison below
		// throws NullPointerException if the value is null.
		Double refSize = context.evaluate(referenceSize, null);
		// The threshold rejects zero, negative and very small sizes before any model work is done;
		// for example, 5e-08 fails while 0.001 passes.
		if (refSize < 1e-07)
			throw new EvaluationException("reference size must be greater than 0", context.getBaseContext(), this);
		
		// Both inputs are wrapped and then evaluated with a null asset set, so the
		// restrictedAssets argument does not narrow the benchmark or holdings themselves.
		AssetDoubleAnalytic benchmarkAnalytic = new CompositeAssetConstituentsResolver(this.benchmark);
		AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(this.holdings);
		
		Map<Asset, Double> benchmark = context.evaluate(benchmarkAnalytic, null); 
		Map<Asset, Double> holdings = context.evaluate(portfolioAnalytic, null);
		
		// Guava's union is a view over both key sets with duplicates merged; for example,
		// benchmark {A, B} and holdings {B, C} give {A, B, C}.
		Set<Asset> frmRestrictedAssets = Sets.union(benchmark.keySet(), holdings.keySet());
		// With a restriction, only the restricted assets that are not CompositeAsset instances are
		// added; for example, {C, D, P} with P composite turns {A, B, C} into {A, B, C, D}.
		// Without a restriction, the union is dropped and the risk model is evaluated with null.
		if(restrictedAssets != null)			
			frmRestrictedAssets = Sets.union(frmRestrictedAssets, Sets.newHashSet(Iterables.filter(restrictedAssets, new Predicate<Asset>() {
		        @Override
		        public boolean apply(Asset item) 
		        {
		            return !(item instanceof CompositeAsset);
		        }})));
		else
			frmRestrictedAssets = null;
		
		// The risk model is evaluated with the restriction built above; the result is then
		// computed over every asset the returned model reports, not just the union.
		FactorRiskModel frm = context.evaluate(frmAnalytic, frmRestrictedAssets);
		// The reference size passed on is the value already checked to be at least 1e-07.
		return FactorRiskModelAnalytics.computeMCAR(frm, holdings, benchmark, refSize, frm.getAllAssets());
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
	 * Used by the ATI catalog to instantiate an {@link AssetMcarAnalytic}
	 * @return The catalog definition
	 */
	private static CatalogItem createCatalogItem()
	{
		List<ParameterDefinition> parameters = Lists.newArrayList();
		
		// The parameter definitions are added in the same order as the constructor's arguments.
		String msg = "The risk model to use when computing the asset's MCAR values";
		parameters.add(ParameterDefinition.createRiskModelParameter(msg));		
		
		msg = "The holdings for which MCAR values are to be computed";
		parameters.add(ParameterDefinition.createHoldingsParameter(msg));	
		
		msg = "The benchmark to use to compute the active holdings that are needed in order to compute the assets MCAR values";
		parameters.add(ParameterDefinition.createBenchmarkParameter(msg));
				
		msg = "The value to use in order to scale the user specified benchmark.";				
		parameters.add(ParameterDefinition.createReferenceSizeParameter(msg));
		
		CatalogItem cItem = null;
		
		try 
		{
			// getConstructor needs these exact parameter types; any mismatch is caught below,
			// printed, and leaves CATALOG_ITEM null.
			Constructor<AssetMcarAnalytic> ctor = AssetMcarAnalytic.class.
					getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
			
			// "mcar" is the name under which the catalog exposes this analytic, with ASSET_DOUBLE
			// as its result type.
			cItem = new CatalogItem("mcar", "Analytic returning the marginal contribution to active risk for each asset of a given portfolio holdings as measured by a factor risk model" +
					" relative to a specfied benchmark", ctor, ParameterType.ASSET_DOUBLE, parameters);
		}
		catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
		
		return cItem;
	}
}
