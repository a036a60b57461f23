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
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the market implied alpha scores for the assets spanning the specified benchmark using the specified risk model
 */
public final class AssetImpliedAlphasAnalytic extends AbstractAssetDoubleAnalytic
{
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();	
	private final FactorRiskModelAnalytic frmAnalytic;
	private final AssetDoubleAnalytic benchmark;
	private final SummaryDoubleAnalytic aversionCoeff;
	private final SummaryDoubleAnalytic referenceSize;
	
	/**
	 * Creates a new {@link AssetImpliedAlphasAnalytic} instance
	 * @param factorRiskModel The risk model to use when computing market implied alpha scores
	 * @param benchmark The benchmark to use when computing market implied alpha scores
	 * @param aversion The aversion coefficient to use when computing market implied alpha scores
	 * @param referenceSize The reference size to use to scale the specified benchmark
	 */
	public AssetImpliedAlphasAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic benchmark, 
									  SummaryDoubleAnalytic aversion, SummaryDoubleAnalytic referenceSize)
	{	
		super(Lists.<Object>newArrayList(factorRiskModel, benchmark, aversion, referenceSize));
		frmAnalytic = factorRiskModel;
		this.benchmark = benchmark;
		this.aversionCoeff = aversion;	
		this.referenceSize = referenceSize;
	}
	
	/**
	 * {@link AbstractAnalytic#evaluate(EvaluationContext, Object)}
	 */
	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets)
	{		
		// Reference sizes below 1e-07, including zero and negatives, are rejected before any
		// benchmark or risk model work is done.
		Double refSize = context.evaluate(referenceSize, null);
		if (refSize < 1e-07)
			throw new EvaluationException("reference size must be greater than 0", context.getBaseContext(), this);
		
		// The benchmark goes through CompositeAssetConstituentsResolver and is evaluated with a
		// null restriction, so the full benchmark is always used.
		AssetDoubleAnalytic benchmarkAnalytic = new CompositeAssetConstituentsResolver(this.benchmark);
		Map<Asset, Double> benchmark = context.evaluate(benchmarkAnalytic, null); 
				
		// With a restriction, the risk model is requested for the benchmark assets plus the
		// restricted ones. For example, benchmark {A, B} and restriction {B, C} give {A, B, C}.
		// Sets.union returns a live view, so it is copied into an immutable set. Without a
		// restriction, null is passed and the model is not narrowed.
		Set<Asset> frmAssets = benchmark.keySet();
		if (restrictedAssets != null)
			frmAssets = ImmutableSet.copyOf(Sets.union(frmAssets, restrictedAssets));
		else
			frmAssets = null;
				
		FactorRiskModel frm = context.evaluate(frmAnalytic, frmAssets);			
		// Alphas are computed over every asset of the loaded model, so the result can hold assets
		// outside restrictedAssets.
		return FactorRiskModelAnalytics.computeImpliedAlpha(frm, benchmark, context.evaluate(aversionCoeff, null), refSize, frm.getAllAssets());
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
	 * Used by the ATI catalog to instantiate an {@link AssetImpliedAlphasAnalytic}
	 * @return The catalog definition
	 */
	private static CatalogItem createCatalogItem()
	{
		// The parameters are listed in the same order as the constructor arguments: risk model,
		// benchmark, aversion, reference size.
		List<ParameterDefinition> parameters = Lists.newArrayList();
		
		String msg = "The risk model to use when computing the asset's MCAR values";
		parameters.add(ParameterDefinition.createRiskModelParameter(msg));		
				
		msg = "The benchmark to use in order to compute the asset implied alphas";
		parameters.add(ParameterDefinition.createBenchmarkParameter(msg));
		
		msg = "The aversion coefficient";
		parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "aversionCoefficient", msg));
		
		msg = "The reference value in order to scale the specified benchmark";		
		parameters.add(ParameterDefinition.createReferenceSizeParameter(msg));
		
		CatalogItem cItem = null;
		
		try 
		{
			Constructor<AssetImpliedAlphasAnalytic> ctor = AssetImpliedAlphasAnalytic.class.
					getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class, SummaryDoubleAnalytic.class);
			
			cItem = new CatalogItem("impliedAlphas", "Analytic returning the market implied alphas for the assets spanning the specified benchmark computed using the specified factor risk model", 
					ctor, ParameterType.ASSET_DOUBLE, parameters);
		}
		catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
		
		return cItem;
	}	
}
