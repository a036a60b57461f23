/*
 * Reduces a per-asset double analytic to one portfolio-level number by passing its evaluated map
 * to Analytics.computeNetValue; the catalog describes this as summing the values.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

public final class TotalValueAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    /**
     * The only child analytic, and the sole element of the list given to the base class.
     */
    private final AssetDoubleAnalytic values;

    /**
     * Constructs an instance.
     * 
     * @param values the holding based attribute to consider when calculating the total value
     */
    public TotalValueAnalytic(AssetDoubleAnalytic values) {
        super(Lists.newArrayList(new AssetDoubleAnalytic[] {values}));
        this.values = values;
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
        // Unlike the variance analytics in this package, the values are evaluated directly with a
        // null helper, without being passed through a CompositeAssetConstituentsResolver.
        return Analytics.computeNetValue(context.evaluate(values, null));
    }

    /**
     * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the double values this analytic will sum up"));
        CatalogItem cItem = null;
        try {
            // The catalog builds instances through this single-argument constructor, whose
            // argument matches the one ASSET_DOUBLE parameter named values; a failed lookup prints
            // a stack trace and leaves CATALOG_ITEM null.
            Constructor<TotalValueAnalytic> ctor = TotalValueAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
            cItem = new CatalogItem("totalValue", "Analytic returning the double value "
                    + "corresponding to the net value for the user-specified AssetDoubleAnalytics instance", ctor, ParameterType.DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
