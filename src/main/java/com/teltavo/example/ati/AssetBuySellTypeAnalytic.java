package com.teltavo.example.ati;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic that creates a text attribute, classifying trades given as a change from the initial holdings to the final holdings, by assigning
 * <ul>
 * <li>buy <i>new</i> assets,
 * <li>buy additional shares of existing holdings,
 * <li>sell some shares,
 * <li>sell <i>all</i> shares,
 * <li>sell <i>short</i> shares of a new asset,
 * <li>cover a <i>short</i> position, and
 * <li>hold unchanged holdings.
 * </ul>
 * <p>
 * The initial and final holdings must be specified as asset-double analytics.
 */
public final class AssetBuySellTypeAnalytic extends AbstractAnalytic<Map<Asset, String>, Set<Asset>>
        implements AssetStringAnalytic {
    /**
     * Built once when the class loads; createCatalogItem looks up the two-argument constructor by
     * reflection.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final AssetDoubleAnalytic initialHoldings;
    private final AssetDoubleAnalytic finalHoldings;

    public AssetBuySellTypeAnalytic(AssetDoubleAnalytic initialHoldings, AssetDoubleAnalytic finalHoldings) {
        // Both inputs are handed to the superclass in initial, final order.
        super(Lists.<Analytic>newArrayList(new Analytic[] { initialHoldings, finalHoldings }));
        this.initialHoldings = initialHoldings;
        this.finalHoldings = finalHoldings;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, String> evaluate(EvaluationContext context, Set<Asset> assets) {
        // Both holdings are evaluated over the same asset set, which may be null.
        Map<Asset, Double> initialValues = context.evaluate(this.initialHoldings, assets);
        Map<Asset, Double> finalValues = context.evaluate(this.finalHoldings, assets);

        // Set of assets we actually want values for
        Set<Asset> baseSet = assets;
        // With no asset set given, the result covers the union of assets that have an initial or a
        // final value.
        if (baseSet == null) {
            baseSet = Sets.newHashSet(initialValues.keySet());
            baseSet.addAll(finalValues.keySet());
        }

        // Assets whose initial and final holdings are both zero get no entry, so this map can be
        // smaller than baseSet.
        Map<Asset, String> buySellType = Maps.newHashMap();

        for (Asset a : baseSet) {
            // Get this asset's initial/final values.
            Double initialValue = initialValues.get(a);
            Double finalValue = finalValues.get(a);
            // We don't really care if the asset was in the portfolio.
            // If there's no value, use zero as the holdings. For a holding to be considered buy or sell, one of these values must be non
            // zero anyway.
            if (initialValue == null) {
                // A missing value counts as a zero holding, so absence from either side behaves
                // like a flat position.
                initialValue = 0.0;
            }
            if (finalValue == null) {
                finalValue = 0.0;
            }
            // All tests use the fuzzy comparator, so values within its tolerance of zero count as
            // zero. For example, 0 to -100 is SELL SHORT, 100 to 0 is SELL ALL, -50 to 0 is COVER
            // SHORT, 100 to 60 is SELL, 100 to 150 is BUY, and -100 to -50 is also BUY.
            if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(initialValue, 0.0) == 0) {
                if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(finalValue, 0.0) < 0) {
                    // A negative final value from no holdings is a short sale
                    buySellType.put(a, "SELL SHORT");
                } else if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(finalValue, 0.0) > 0) {
                    buySellType.put(a, "BUY NEW");
                }
                // If both values are zero, the asset gets no type
            } else if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(finalValue, 0.0) == 0) {
                if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(initialValue, 0.0) > 0) {
                    buySellType.put(a, "SELL ALL");
                } else if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(initialValue, 0.0) < 0) {
                    buySellType.put(a, "COVER SHORT");
                }
            } else if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(initialValue,
                    finalValue) > 0) {
                // Reached only when both values are non-zero, so this also covers flipping from
                // long to short, for example 100 to -50.
                buySellType.put(a, "SELL");
            } else if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(initialValue,
                    finalValue) < 0) {
                buySellType.put(a, "BUY");
            } else {
                buySellType.put(a, "HOLD");
            }
        }
        return buySellType;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "initial", "initial holdings"));
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "final", "final holdings"));

        CatalogItem cItem = null;
        try {
            // The parameter classes must match the public constructor exactly; if the signature
            // changes, the lookup fails, the stack trace is printed and CATALOG_ITEM stays null.
            Constructor<AssetBuySellTypeAnalytic> ctor = AssetBuySellTypeAnalytic.class.getConstructor(new Class[] {
                    AssetDoubleAnalytic.class, AssetDoubleAnalytic.class });
            cItem = new CatalogItem("buy-sell-type", "Analytic that creates a text attribute, classifying trades given as initial/final holdings", ctor,
                    ParameterType.ASSET_STRING, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
