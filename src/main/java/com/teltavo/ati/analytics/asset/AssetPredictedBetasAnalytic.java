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
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic which can compute the predicted betas for assets against a given benchmark and using a given FRM model. 
 */
public final class AssetPredictedBetasAnalytic extends AbstractAssetDoubleAnalytic {
    
    /** The catalog item information. It is what the ATI method is based on */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /** The analytic computing the FRM */
    private final FactorRiskModelAnalytic frmAnalytic;
    
    /** The analytic computing the benchmark */
    private final AssetDoubleAnalytic benchmark;

    /**
     * Default constructor specifying the dependencies
     * 
     * @param factorRiskModel The risk model to use for the computation.
     * @param benchmark The benchmark used for the computation.
     */
    public AssetPredictedBetasAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic benchmark) {
        super(Lists.newArrayList((Analytic)factorRiskModel, (Analytic)benchmark));
        
        this.frmAnalytic = factorRiskModel;
        this.benchmark = benchmark;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
        // Resolve the benchmark into the constituents of its composite assets
        AssetDoubleAnalytic benchmarkAnalytic = new CompositeAssetConstituentsResolver(benchmark);
        // Betas are measured against the whole benchmark, so it is evaluated without restriction.
        Map<Asset, Double> benchmarkCoef = context.evaluate(benchmarkAnalytic, null);
        
        // The FRM must cover the whole benchmark as well as the restricted assets
        Set<Asset> frmAssets = benchmarkCoef.keySet();
        if (restrictedAssets != null) {
            // Unlike the MCTR restriction, composite restricted assets are kept here. The union is
            // copied into an immutable set, so the FRM request is fixed at this point. The
            // restriction only widens what the FRM must cover; it is not passed on to
            // computePredictedBetas.
            frmAssets = ImmutableSet.copyOf(Sets.union(frmAssets, restrictedAssets));
        }
        else {
            // Null asks for an unrestricted FRM rather than one limited to the benchmark.
            frmAssets = null;
        }
        
        // Retrieve the FRM
        FactorRiskModel frm = context.evaluate(frmAnalytic, frmAssets);
        
        // Compute the predicted betas
        return FactorRiskModelAnalytics.computePredictedBetas(frm, benchmarkCoef);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    /**
     * Creates the catalog item for this analytic class
     * 
     * @return A <code>CatalogItem</code> object.
     */
    private static CatalogItem createCatalogItem() {
        // Create the parameters for the implementing analytic constructor
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model to use when computing the asset's predicted beta values";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        
        msg = "The benchmark to use in order to compute the asset predicted betas";
        parameters.add(ParameterDefinition.createBenchmarkParameter(msg));
        
        // Create the final catalog item
        CatalogItem cItem = null;
        try {
            // This must match the public constructor's parameter types. Otherwise CATALOG_ITEM is
            // null.
            Constructor<AssetPredictedBetasAnalytic> ctor = AssetPredictedBetasAnalytic.class.getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
            cItem = new CatalogItem("predictedBeta", "Analytic returning the predicted betas for the assets spanning the specified benchmark computed using the specified factor risk model", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
