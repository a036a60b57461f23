package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.BooleanWrapper;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.datacontroller.util.CompositeAssetExpander;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.CompositeRollForwardHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Analytic for returning the specific risk for each asset that is in a given portfolio holdings, as measured by a factor risk model.
 * Composite assets either get a specific risk as a whole or are expanded into their constituents.
 */
public final class AssetSpecificRiskAnalytic extends AbstractAssetDoubleAnalytic {
    
    /** The catalog item information. It is what the ATI method is based on */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /** For logging error */
    private static final Logger LOG = Logger.getLogger(AssetSpecificRiskAnalytic.class);

    /** The analytic computing the FRM */
    private final FactorRiskModelAnalytic frmAnalytic;
    
    /** The analytic computing the asset holdings */
    private final AssetDoubleAnalytic holdings;
    
    /** True if composite asset should be expand, false otherwise */
    private final BooleanWrapper isExpandCompositeStr;

    /**
     * Default constructor specifying the dependencies
     * 
     * @param factorRiskModel The risk model to use for the computation.
     * @param holdings The holdings for which specific risk values are to be computed.
     * @param isExpandCompositeStr Whether composite assets are expanded into their constituents.
     */
    public AssetSpecificRiskAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings, BooleanWrapper isExpandCompositeStr) {
        // The expand flag is itself a dependency analytic, evaluated in each context, not a fixed
        // value.
        super(Lists.newArrayList((Analytic)factorRiskModel, (Analytic)holdings, (Analytic)isExpandCompositeStr));
        this.frmAnalytic = factorRiskModel;
        this.holdings = holdings;
        this.isExpandCompositeStr = isExpandCompositeStr;
    }

    /**
     * Constructor taking a plain boolean flag.
     *
     * @param factorRiskModel The risk model to use for the computation.
     * @param holdings The holdings for which specific risk values are to be computed.
     * @param isExpandComposite Whether composite assets are expanded into their constituents.
     */
    public AssetSpecificRiskAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings, Boolean isExpandComposite) {
       // This overload is for callers in code. The catalog binds the BooleanWrapper constructor
       // instead.
       this(factorRiskModel, holdings, new BooleanWrapper(isExpandComposite));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
    	Map<Asset, Double> specificRisk = Maps.newHashMap();

    	// Unresolved holdings, used for the risk of the composite assets as a whole
    	Map<Asset, Double> holdings = context.evaluate(this.holdings, null);

        // The resolved holdings drive the FRM restriction, so the model covers the constituents of
        // composites. The unresolved holdings evaluated above are kept for the risk of each
        // composite as a whole.
        AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(this.holdings);
        Map<Asset, Double> resolvedHoldings = context.evaluate(portfolioAnalytic, null);

        // Compute the final restricted assets
        Set<Asset> frmRestrictedAssets = AssetMctrAnalytic.getFrmRestrictedAssets(resolvedHoldings, restrictedAssets);

        // Retrieve the FRM
        FactorRiskModel frm = context.evaluate(frmAnalytic, frmRestrictedAssets);

        // The flag is evaluated unrestricted, like the holdings.
        boolean isExpandComposite = context.evaluate(isExpandCompositeStr, null);

        // Composite risks are computed only when composites are not expanded. They are added
        // before the results of computeRisk, so on a shared key the computeRisk value wins.
        if (!isExpandComposite) {
            specificRisk.putAll(computeCompositeRisk(context, holdings, frm));
        }
        specificRisk.putAll(computeRisk(context, resolvedHoldings, frm, isExpandComposite));

        return specificRisk;
    }

    /**
     * Compute the specific risk for each asset, 0.0 where the risk model has none
     * @param resolvedHoldings The holdings for which specific risk values are to be computed
     * @param frm
     *
     * @return Map<Asset, Double>
     */
    private Map<Asset, Double> computeRisk(EvaluationContext context,
                                           Map<Asset, Double> resolvedHoldings, FactorRiskModel frm, boolean isExpandComposite)
    {
        Map<Asset, Double> holdings = Maps.newHashMap();
        Map<Asset, Double> specificRisk = Maps.newHashMap();
        // When expanding, resolvedHoldings supplies the assets. Otherwise resolvedHoldings is
        // unused, and the non-composite assets come from the unresolved holdings analytic.
        if (isExpandComposite) {
            holdings.putAll(resolvedHoldings);
        }
        else {
            // Keep only the non-composite assets of the holdings
            holdings.putAll(AssetTotalRiskAnalytic.removeCompositeAssets(context, this.holdings));
        }

        Attribute<Double> attr = frm.getSpecificRisks();
        for ( Asset asset : holdings.keySet() )
        {
            Double val = attr.get( asset );
            // Assets with no specific risk in the model get 0.0 rather than being left out, so
            // every asset in the chosen holdings appears in the result.
            if ( val != null )
            {
            	specificRisk.put( asset, val );
            }
            else
            {
            	specificRisk.put( asset, 0.0 );
            }
        }
        return specificRisk;
    }

    /**
     * Compute the specific risk of each composite asset as a whole
     * @param holdings The holdings for which specific risk values are to be computed
     * @param frm
     *
     * @return Map<Asset, Double>
     */
    private Map<Asset, Double> computeCompositeRisk(EvaluationContext context,
                                                    Map<Asset, Double> holdings, FactorRiskModel frm)
    {
        Map<Asset, Double> specificRisk = Maps.newHashMap();
        IDataController dc = context.getBaseContext().getController();
        // This is filled during expansion and logged once after the loop.
        Map<CompositeAsset, RuntimeException> skippedAssets = Maps.newHashMap();
        LocalDate date = context.getBaseContext().getDate();
        for ( Asset asset : holdings.keySet() )
        {
            if(asset instanceof CompositeAsset)
            {
                AnalyticsContext analyticContext = context.getBaseContext();
                // A new expander is built for each composite from the context's prices name,
                // roll-forward days and returns strategy.
                CompositeAssetExpander expander =
                  new CompositeAssetExpander( new CompositeRollForwardHelper( dc,
                                                                              analyticContext.getPricesName(),
                                                                              analyticContext.getNumberOfDataRollForwardDays(),
                                                                              analyticContext.getReturnsStrategy() ) );
                CompositeAsset cAsset = (CompositeAsset)asset;
                Attribute<Double> att = expander.getExpandedCompositionAttribute( cAsset, date, skippedAssets );
                // A composite whose composition cannot be expanded is left out of the result
                // entirely, unlike plain assets, which get 0.0.
                if ( att == null ) continue;
                specificRisk.put( cAsset, FactorRiskModelAnalytics.computeSpecificRisk( frm, att ) );
            }
        }
        // One warning is logged for each entry recorded in skippedAssets. Nothing is thrown, so
        // evaluation carries on without those composites.
        logSkippedComposite(skippedAssets, date);
        return specificRisk;
    }

    private void logSkippedComposite(Map<CompositeAsset, RuntimeException> skippedAssets, LocalDate date)
    {
        for (Map.Entry<CompositeAsset, RuntimeException> entry : skippedAssets.entrySet() )
        {
            CompositeAsset compositeAsset = entry.getKey();
            // Futures are labelled separately from other composites in the warning text.
            String assetType = compositeAsset instanceof FutureAsset ? "future" : "composite";
            String message =
              String.format("Skipped to compute specific risk for %s asset [%s] on  %s : %s",
                            assetType, compositeAsset.getSymbol(), date, entry.getValue().getMessage());
            LOG.warn(message);
        }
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
        String msg = "The risk model used to compute asset specific risk values";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        
        msg = "The holdings for which specific risk values are to be computed";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));

        msg = "Whether to show the risk of a composite or the composite's constituents(equity assets)";
        parameters.add(ParameterDefinition.createBooleanParameter("isExpandComposite", msg));

        // Create the final catalog item
        CatalogItem cItem = null;
        try {
            // The catalog binds the BooleanWrapper constructor, matching the "isExpandComposite"
            // boolean parameter. If this lookup fails, CATALOG_ITEM is null.
            Constructor<AssetSpecificRiskAnalytic> ctor =
              AssetSpecificRiskAnalytic.class.getConstructor(FactorRiskModelAnalytic.class,
                                                             AssetDoubleAnalytic.class, BooleanWrapper.class );
            cItem = new CatalogItem("assetSpecificRisk",
                                    "Analytic returning the specific risk for each asset of a given portfolio holdings as measured by a factor risk model", 
                                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
