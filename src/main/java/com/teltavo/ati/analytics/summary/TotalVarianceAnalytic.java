/*
 * Computes the total predicted variance of a holdings-based attribute, covering both systematic
 * and specific parts, under a factor risk model. evaluate first resolves the attribute into asset
 * weights via a CompositeAssetConstituentsResolver, then evaluates the risk model with those
 * assets as its helper, and passes both to FactorRiskModelAnalytics.computeTotalVariance. The
 * result is a variance, not a volatility: no square root is taken.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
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

/**
 * <code>TotalVarianceAnalytic</code> computes the total variance in a portfolio including both specific and 
 * systematic variance for an attribute of a portfolio.
 */
public final class TotalVarianceAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic values;
    private final FactorRiskModelAnalytic frmAnalytic;

    /**
     * Constructs an instance.
     * 
     * @param factorRiskModel risk model to use when calculating total variance
     * @param values holdings based attribute to calculate for
     */
    public TotalVarianceAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic values) {
        // The risk model and values are registered as children in the same order as the catalog
        // parameters.
        super(Lists.newArrayList(new Analytic[] {factorRiskModel, values}));
        this.values = values;
        this.frmAnalytic = factorRiskModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        // Evaluated with a null helper; the resulting map's keys decide which assets the risk
        // model is asked for, so this step must come first.
        Map<Asset, Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(values), null);
        // Passing holdings.keySet() as the helper asks the risk model analytic for the held
        // assets.
        FactorRiskModel frm = context.evaluate(frmAnalytic, holdings.keySet());
        return FactorRiskModelAnalytics.computeTotalVariance(frm, holdings);
    }

    /**
     * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model to use when computing the attribute or portfolio total variance";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        msg = "The holding values to calculate total variance for";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        CatalogItem cItem = null;
        try {
            // The reflected signature must match the public constructor above, or the lookup
            // fails, the stack trace is printed and CATALOG_ITEM is null.
            Constructor<TotalVarianceAnalytic> ctor =
                    TotalVarianceAnalytic.class.getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
            cItem = new CatalogItem("totalVariance", "Analytic returning the double value "
                    + "corresponding to the total variance for the user-specified AssetDoubleAnalytics instance", ctor,
                    ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
