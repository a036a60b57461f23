/*
 * Declares an asset-to-string analytic for currency symbols that takes no argument analytics and
 * has a set of assets as its helper type. Its evaluate always throws EvaluationException, so it
 * gives no mapping when evaluated directly. CurrencyAnalyticsUtils passes instances of it to
 * AssetLocalCurrencyAggregator as the symbol source. The static catalog item registers the public
 * no-argument constructor under the name assetCurrency, with type ASSET_STRING and no parameters.
 */
package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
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
 * An {@link AssetStringAnalytic} that generates currency symbol for an asset.
 */
public class AssetLocalCurrencySymbol extends AbstractAnalytic<Map<Asset, String>, Set<Asset>>implements AssetStringAnalytic {

    /**
     * The ATI catalog item for this ATI production.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Creates an instance of this producer.
     */
    public AssetLocalCurrencySymbol() {
        // No argument analytics, matching the empty catalog parameter list.
        super(Lists.<Analytic<?, ?>> newArrayList());

    }

    @Override
    public Map<Asset, String> evaluate(final EvaluationContext context, final Set<Asset> assets) {
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;

    }

    /**
     * Creates catalog item.
     *
     * @return analytic catalog item
     */
    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        // On NoSuchMethodException the trace is printed and the CatalogItem is built with a null
        // constructor.
        Constructor<AssetLocalCurrencySymbol> ctor = null;
        try {
            ctor = AssetLocalCurrencySymbol.class.getConstructor();
        } catch (final NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return new CatalogItem("assetCurrency", "Analytic returns a map from asset to its currency symbol", ctor, ParameterType.ASSET_STRING, parameters);
    }
}
