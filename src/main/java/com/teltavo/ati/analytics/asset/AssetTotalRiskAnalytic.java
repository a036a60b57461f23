/*
 * Computes a factor-risk-model total risk for each holding, measuring every asset as a stand-alone
 * position of weight 1. evaluate reads the holdings and resolves composite holdings into their
 * constituents. It narrows the risk model's asset set from those resolved holdings and reads the
 * expand flag. When the flag is false, each composite gets one figure from its expanded
 * composition, and each non-composite holding gets its own figure. When it is true, every resolved
 * constituent gets a figure instead. Composites the expander reports as skipped are logged as
 * warnings rather than failing the evaluation.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Computes the total risk of each holding in the given portfolio
 */
public final class AssetTotalRiskAnalytic extends AbstractAssetDoubleAnalytic {

    public static final CatalogItem           CATALOG_ITEM      = createCatalogItem();
    /**
     * Name of the boolean catalog parameter, used as its key in createCatalogItem.
     */
    public static final String                IS_EXPAND_COMPOSITE = "isExpandComposite";
    private static final Logger               LOG               = Logger.getLogger(AssetTotalRiskAnalytic.class);

    private final FactorRiskModelAnalytic     frmAnalytic;
    private final AssetDoubleAnalytic         holdings;
    private final BooleanWrapper              isExpandCompositeA;

    public AssetTotalRiskAnalytic( FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings, BooleanWrapper isExpandComposite ) {
        // All three inputs are registered with the superclass as dependencies, in the same order
        // as the catalog's parameter list.
        super( Lists.newArrayList( (Analytic) factorRiskModel, holdings, isExpandComposite ) );
        this.frmAnalytic = factorRiskModel;
        this.holdings = holdings;
        this.isExpandCompositeA = isExpandComposite;
    }

    public AssetTotalRiskAnalytic( FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic holdings, Boolean isExpandComposite ) {
        // Convenience form that wraps a plain Boolean; the catalog reflects on the BooleanWrapper
        // constructor instead.
        this( factorRiskModel, holdings, new BooleanWrapper( isExpandComposite ) );
    }

    @Override
    public Map<Asset, Double> evaluate( EvaluationContext context, Set<Asset> restrictedAssets ) {

        Map<Asset, Double> totalRisk = Maps.newHashMap();
        // Evaluated without restriction, so every holding, composites included, is available to
        // computeCompositeRisk.
        Map<Asset, Double> holdings = context.evaluate( this.holdings, null );

        //resolve composite holdings to their constituents
        AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver( this.holdings );

        // The restriction passed to the risk model is derived from the resolved constituents
        // together with the caller's set, so the model covers the assets whose risk may be
        // computed.
        Map<Asset, Double> resolvedHoldings = context.evaluate( portfolioAnalytic, null );
        restrictedAssets = AssetMctrAnalytic.getFrmRestrictedAssets( resolvedHoldings, restrictedAssets );

        FactorRiskModel frm = context.evaluate( frmAnalytic, restrictedAssets );
        boolean isExpandComposite = context.evaluate( isExpandCompositeA, null ).booleanValue();

        // In expand mode composites get no figure of their own; only the constituents from
        // resolvedHoldings appear in the result.
        if ( !isExpandComposite )
            totalRisk.putAll( computeCompositeRisk( context, holdings, frm ) );
        totalRisk.putAll( computeRisk( context, resolvedHoldings, frm, isExpandComposite ) );
        return totalRisk;
    }

    /**
     * Remove composite assets because they need a special handle. 
     */
    protected static Map<Asset, Double> removeCompositeAssets( EvaluationContext context, AssetDoubleAnalytic holdings ) {

        Map<Asset, Double> simpleAssetHoldings = Maps.newHashMap( context.evaluate( holdings, null ) );

        Iterator<Map.Entry<Asset, Double>> it = simpleAssetHoldings.entrySet().iterator();
        while ( it.hasNext() ) {
            Map.Entry<Asset, Double> asset = it.next();
            if ( asset.getKey() instanceof CompositeAsset ) {
                it.remove();
            }
        }

        return simpleAssetHoldings;
    }

    /**
     * Chooses the asset universe by mode: all resolved constituents when expanding, otherwise the
     * original holdings minus composites. Holding amounts are ignored here; only the keys matter.
     */
    private Map<Asset, Double> computeRisk( EvaluationContext context, Map<Asset, Double> resolvedHoldings, FactorRiskModel frm, boolean isExpandComposite ) {

        Map<Asset, Double> holdings = Maps.newHashMap();
        Map<Asset, Double> totalRisk = Maps.newHashMap();

        if ( isExpandComposite ) {
            holdings.putAll( resolvedHoldings );
        } else {
            holdings.putAll( removeCompositeAssets( context, this.holdings ) );
        }

        //create 100% holdings for each asset, and pass it to computeTotalRisk to get its risk
        for ( Asset asset : holdings.keySet() ) {

            // Each asset is measured alone at weight 1.0, e.g. holdings {A:500, B:200} lead to
            // computeTotalRisk on {A:1.0} and on {B:1.0} separately, so the figure does not depend
            // on position size.
            Map<Asset, Double> tempHoldings = Maps.newHashMap();
            tempHoldings.put( asset, 1D );
            totalRisk.put( asset, FactorRiskModelAnalytics.computeTotalRisk( frm, tempHoldings ) );
        }

        return totalRisk;
    }

    /**
     * Only CompositeAsset keys are processed. Each is expanded as of the context date into a
     * composition attribute, and the total risk of that composition is computed directly. A new
     * expander is built for each composite from the context's prices name, roll-forward day count
     * and returns strategy.
     */
    private Map<Asset, Double> computeCompositeRisk( EvaluationContext context, Map<Asset, Double> holdings, FactorRiskModel frm ) {

        Map<Asset, Double> totalRisk = Maps.newHashMap();
        IDataController dc = context.getBaseContext().getController();
        Map<CompositeAsset, RuntimeException> skippedAssets = Maps.newHashMap();
        LocalDate date = context.getBaseContext().getDate();

        for ( Asset asset : holdings.keySet() ) {
            if ( asset instanceof CompositeAsset ) {

                CompositeAsset cAsset = (CompositeAsset) asset;

                AnalyticsContext analyticContext = context.getBaseContext();
                CompositeAssetExpander expander = new CompositeAssetExpander(
                        new CompositeRollForwardHelper(
                                dc,
                                analyticContext.getPricesName(),
                                analyticContext.getNumberOfDataRollForwardDays(),
                                analyticContext.getReturnsStrategy() ) );

                // The expander may record a failure for this composite in skippedAssets; a null
                // attribute means no figure is stored for it.
                Attribute<Double> att = expander.getExpandedCompositionAttribute( cAsset, date, skippedAssets );
                if ( att == null )
                    continue;
                totalRisk.put( asset, FactorRiskModelAnalytics.computeTotalRisk( frm, att ) );
            }
        }

        // Logged once after the loop, covering every composite recorded as skipped for this date.
        logSkippedComposite( skippedAssets, date );
        return totalRisk;
    }

    private void logSkippedComposite( Map<CompositeAsset, RuntimeException> skippedAssets, LocalDate date ) {
        for ( Map.Entry<CompositeAsset, RuntimeException> entry : skippedAssets.entrySet() ) {
            CompositeAsset a = entry.getKey();
            // A FutureAsset is treated here as a kind of composite; the label only changes the
            // warning text.
            String assetType = a instanceof FutureAsset ? "future" : "composite";
            String message = String.format( "Skipped to compute risk for %s asset [%s] on  %s : %s", assetType, a.getSymbol(), date, entry.getValue().getMessage() );
            LOG.warn( message );
        }
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "The risk model used to compute asset total risk values";
        parameters.add( ParameterDefinition.createRiskModelParameter( msg ) );

        msg = "The holdings for which total risk values are to be computed";
        parameters.add( ParameterDefinition.createHoldingsParameter( msg ) );

        msg = "Whether to show the risk of a composite or the composite's constituents(equity assets)";
        parameters.add( ParameterDefinition.createBooleanParameter( IS_EXPAND_COMPOSITE, msg ) );

        CatalogItem cItem = null;

        try {

            // The reflected constructor takes a BooleanWrapper, matching the primary constructor.
            // If the lookup fails, the stack trace is printed and the catalog item is null.
            Constructor<AssetTotalRiskAnalytic> ctor =
                    AssetTotalRiskAnalytic.class.getConstructor( FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, BooleanWrapper.class );

            cItem = new CatalogItem(
                    "assetTotalRisk",
                    "Analytic returning the total risk for each asset of a given portfolio holdings as measured by a factor risk model",
                    ctor,
                    ParameterType.ASSET_DOUBLE,
                    parameters );

        } catch ( NoSuchMethodException ex ) {

            ex.printStackTrace();

        }

        return cItem;
    }

}
