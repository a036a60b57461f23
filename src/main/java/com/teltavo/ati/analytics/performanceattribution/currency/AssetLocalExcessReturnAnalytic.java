/*
 * Declares an asset-to-double analytic for returns based on local prices; its evaluate always
 * throws EvaluationException, so it yields no values when evaluated directly.
 * CurrencyAnalyticsUtils multiplies it by portfolio holdings or by scaled benchmark holdings
 * before grouping by currency. The static catalog item registers the public no-argument
 * constructor as localExcessReturn, with type ASSET_DOUBLE and no parameters.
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
 * A convenient analytic for retrieving the asset return based on the local price.
 **/
public final class AssetLocalExcessReturnAnalytic extends AbstractAssetDoubleAnalytic {

    /**
     * The ATI catalog item for this ATI production.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * This constructor must stay public and parameterless, since createCatalogItem looks it up
     * reflectively with getConstructor().
     */
    public AssetLocalExcessReturnAnalytic() {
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
        // If the lookup fails, the trace is printed and null is returned, so CATALOG_ITEM would be
        // null.
        CatalogItem cItem = null;
        try {
            final Constructor<AssetLocalExcessReturnAnalytic> ctor = AssetLocalExcessReturnAnalytic.class.getConstructor();
            cItem = new CatalogItem("localExcessReturn", "Analytic returning the asset return based on the local price", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (final NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
