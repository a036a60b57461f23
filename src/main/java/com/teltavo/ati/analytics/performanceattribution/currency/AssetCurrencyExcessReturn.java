/*
 * Declares an asset-to-double analytic that takes no argument analytics and whose evaluate always
 * throws EvaluationException, so it yields no values when evaluated directly.
 * CurrencyAnalyticsUtils combines it as an operand, multiplying it by holdings before grouping by
 * currency. The static catalog item records the public no-argument constructor under the name
 * assetCurrencyExcessReturn, with type ASSET_DOUBLE and an empty parameter list.
 */
package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ATI producer of asset Currency excess return mapping intended to be used with the Performance Attribution task.
 */
public final class AssetCurrencyExcessReturn extends AbstractAssetDoubleAnalytic {

    /**
     * The ATI catalog item for this ATI production.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Constructor with no parameters.
     */
    public AssetCurrencyExcessReturn() {
        // An empty argument list, matching the empty parameter list in the catalog item.
        super(Lists.<Analytic<?, ?>> newArrayList());
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(final EvaluationContext context, final Set<Asset> restrictedSet) {
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    /**
     * Creates catalog item.
     *
     * @return catalog item
     */
    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        CatalogItem cItem = null;
        // If the no-argument constructor cannot be found, the stack trace is printed and null is
        // returned, and that null becomes CATALOG_ITEM.
        try {
            final Constructor<AssetCurrencyExcessReturn> ctor = AssetCurrencyExcessReturn.class.getConstructor();
            cItem = new CatalogItem("assetCurrencyExcessReturn", "Analytic returning the asset's currency excess return", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        }
        return cItem;
    }
}
