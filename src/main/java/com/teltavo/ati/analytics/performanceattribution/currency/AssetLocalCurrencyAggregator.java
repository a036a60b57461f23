/*
 * Groups asset-level values by each asset's currency symbol and sums them into a
 * Currency-to-Double map. The constructor stores a symbol analytic and a value analytic, and also
 * passes both, in that order, to the base class as its arguments. The catalog item lists matching
 * parameters in the same order. CurrencyAnalyticsUtils builds these aggregators over holdings,
 * cash values and return contributions.
 */
package com.teltavo.ati.analytics.performanceattribution.currency;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.currency.Currency;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A {@link CurrencyDoubleAnalytic} that aggregates a given asset to value mapping based on the asset's local currency.
 */
public class AssetLocalCurrencyAggregator extends AbstractCurrencyDoubleAnalytic {

    /**
     * The ATI catalog item for this ATI production.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Supplies each asset's currency symbol; assets it has no entry for are grouped under
     * UNKNOWN_CURRENCY.
     */
    private final AssetStringAnalytic assetCurrency;
    /**
     * Supplies the per-asset values to be summed; its key set decides which assets are counted at
     * all.
     */
    private final AssetDoubleAnalytic valueToGroup;

    /**
     * Creates an instance of this producer.
     *
     * @param currencyAnalytic
     *            the asset local currency analytic
     * @param valueToGroup
     *            the value to be aggregated based on the local currency symbol
     */
    public AssetLocalCurrencyAggregator(final AssetStringAnalytic currencyAnalytic, final AssetDoubleAnalytic valueToGroup) {
        super(Lists.<Analytic<?, ?>> newArrayList(currencyAnalytic, valueToGroup));
        this.assetCurrency = currencyAnalytic;
        this.valueToGroup = valueToGroup;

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
        String msg = "The asset local currency symbol";
        parameters.add(ParameterDefinition.createStringAttributeParameter("assetCurrency", msg));
        msg = "The asset value to be aggregated based on currency";
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "localCurrencyAttr", msg));
        // If the lookup fails, the trace is printed and the CatalogItem is still built, with a
        // null constructor.
        Constructor<AssetLocalCurrencyAggregator> ctor = null;
        try {
            ctor = AssetLocalCurrencyAggregator.class.getConstructor(AssetStringAnalytic.class, AssetDoubleAnalytic.class);
        } catch (final NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return new CatalogItem("assetLocalCurrencyAggr", "Analytic aggregating the local currency attribute based on the currency", ctor,
                ParameterType.CURRENCY_DOUBLE, parameters);
    }

    @Override
    public Map<Currency, Double> evaluate(final EvaluationContext context, final Void helper) {
        // Both inputs are evaluated through the context, each with a null helper, before any
        // grouping starts.
        final Map<Asset, String> assetSymbol = context.evaluate(assetCurrency, null);
        final Map<Asset, Double> localCurrencyAttr = context.evaluate(valueToGroup, null);
        final Map<String, Double> valueByLocalCurrencySymbol = Maps.newHashMap();
        // Iterating the value map rather than the symbol map means assets with a symbol but no
        // value are ignored. Example: A is USD with 0.2, B is USD with 0.3, and C has no symbol
        // with 0.1; the result is USD 0.5 and UNKNOWN_CURRENCY 0.1.
        for (final Entry<Asset, Double> e : localCurrencyAttr.entrySet()) {
            final Asset asset = e.getKey();
            String currencySymbol = assetSymbol.get(asset);
            if (currencySymbol == null) {
                currencySymbol = CurrencyAnalyticsUtils.UNKNOWN_CURRENCY;
            }
            // The first value for a symbol is stored as is, and later ones are added to the
            // running total.
            Double v = valueByLocalCurrencySymbol.get(currencySymbol);
            if (v == null) {
                valueByLocalCurrencySymbol.put(currencySymbol, e.getValue());
            } else {
                valueByLocalCurrencySymbol.put(currencySymbol, v + e.getValue());
            }
        }
        final Map<Currency, Double> valueByLocalCurrency = Maps.newHashMap();
        for (final Entry<String, Double> e : valueByLocalCurrencySymbol.entrySet()) {
            // Each symbol string is used for both Currency constructor arguments, so one Currency
            // is made per distinct symbol.
            valueByLocalCurrency.put(new Currency(e.getKey(), e.getKey()), e.getValue());
        }
        return valueByLocalCurrency;
    }
}
