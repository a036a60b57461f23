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
 * <code>SpecificVarianceAnalytic</code> computes the total specific variance in a portfolio given a holdings based attribute
 * and a risk model.
 *
 */
public final class SpecificVarianceAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    /**
     * Built once when the class initializes. It stays null if the public two-argument constructor
     * below cannot be found by reflection.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic values;
    private final FactorRiskModelAnalytic frmAnalytic;

    /**
     * Constructs an instance responsible for calculating the total specific variance giving a holding based attribute(values)
     * and a risk model.
     * 
     * @param factorRiskModel risk model to use when calculating total specific variance
     * @param values the holdings based attribute to calculate the total specific variance for
     */
    public SpecificVarianceAnalytic(FactorRiskModelAnalytic factorRiskModel, AssetDoubleAnalytic values) {
        // Dependencies are listed in constructor-argument order. The catalog parameters and the
        // reflective constructor lookup follow the same order.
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
        // Holdings are resolved first because their key set is what the risk model is evaluated
        // against on the next line.
        Map<Asset, Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(values), null);
        // The model is requested only for the resolved held assets, so it is scoped to that key
        // set.
        FactorRiskModel frm = context.evaluate(frmAnalytic, holdings.keySet());
        // The same 1d argument is passed when TotalRiskWithAlphaFactorAnalytic computes its
        // specific-variance term.
        return FactorRiskModelAnalytics.computeTotalSpecificVariance(frm, holdings, 1d);
    }

    /**
     * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model to use when computing the attribute or portfolio specific variance";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        msg = "The holding values to calculate specific variance for";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        CatalogItem cItem = null;
        try {
            // This lookup must match the public constructor's parameter types exactly. If they
            // drift apart, the catalog item is left null.
            Constructor<SpecificVarianceAnalytic> ctor =
                    SpecificVarianceAnalytic.class.getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class);
            cItem = new CatalogItem("specificVariance", "Analytic returning the double value "
                    + "corresponding to the specific variance for the user-specified AssetDoubleAnalytics instance", ctor,
                    ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
