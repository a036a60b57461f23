package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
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
 * The period (forward) return of each asset in base currency.
 **/
public final class AssetBaseCurrencyReturn extends AbstractAssetDoubleAnalytic {

    /**
     * The ATI catalog item for this ATI production. Time-series tables compare it by identity.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    public AssetBaseCurrencyReturn() {
        super(Lists.<Analytic<?, ?>> newArrayList());
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(final EvaluationContext context, final Set<Asset> restrictedSet) {
        // A point-in-time context has no period end, so the forward return comes only from the
        // precomputed PA task.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }

    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        CatalogItem cItem = null;
        try {
            final Constructor<AssetBaseCurrencyReturn> ctor = AssetBaseCurrencyReturn.class.getConstructor();
            cItem = new CatalogItem("base-currency-return", "Analytic returning the asset period return in base currency", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (final NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
