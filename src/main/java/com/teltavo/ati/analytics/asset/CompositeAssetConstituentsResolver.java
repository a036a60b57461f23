/*
 * Builds a holdings map in which composite assets from a source analytic are replaced by their
 * constituents. evaluate takes the source's holdings from the context, wraps them in a dated
 * double Attribute and passes that to a CompositeAssetExpander built from the base context's
 * controller, price set name, roll-forward day count and returns strategy. Composites the expander
 * skips are collected and logged as warnings instead of failing the call. Missing prices or
 * exchange rates are rethrown as evaluation exceptions, and null or near-zero weights are removed
 * from the expanded result.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.AssetPriceNotFoundException;
import com.teltavo.analytics.CurrencyConversionException;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.MissingExchangeRateEvaluationException;
import com.teltavo.ati.table.MissingPriceEvaluationException;
import com.teltavo.datacontroller.util.CompositeAssetExpander;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.timeseries.CompositeRollForwardHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * AssetDoubleAnalytic that resolves the assetSource holdings, which may contain composite assets,
 * to its holdings.
 *
 */
public final class CompositeAssetConstituentsResolver extends AbstractAssetDoubleAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private static final Logger LOG = Logger.getLogger(CompositeAssetConstituentsResolver.class);

    private final AssetDoubleAnalytic assetSource;

    /**
     * Creates a CompositeAssetConstituentsResolver resolver.
     * 
     * @param assetSource the analytic providing the holdings to resolve
     */
    public CompositeAssetConstituentsResolver(final AssetDoubleAnalytic assetSource) {
        // The source goes to the superclass as a one-element list and is also kept in a field for
        // evaluate.
        super(Lists.newArrayList(assetSource));
        this.assetSource = assetSource;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
        LOG.debug("Resolving composite assets " + this.hashCode() + ", " + this.toString());
        Map<Asset, Double> resolvedHoldings = null;
        try {
            // The source is evaluated with null, not with restrictedAssets, so the caller's
            // restriction is not passed on to it.
            Map<Asset, Double> components = context.evaluate(assetSource, null);
            AnalyticsContext analyticContext = context.getBaseContext();
            final CompositeAssetExpander expander = new CompositeAssetExpander(new CompositeRollForwardHelper(analyticContext.getController(), analyticContext
                    .getPricesName(), analyticContext.getNumberOfDataRollForwardDays(), analyticContext.getReturnsStrategy()));
            // The expander is given this empty map; any entries in it afterwards are skipped
            // composites, each stored with the exception that caused the skip.
            Map<CompositeAsset, RuntimeException> skippedAssets = Maps.newHashMap();
            final LocalDate date = context.getBaseContext().getDate();
            final Attribute<Double> att = getDoubleAttributeInstance(components, date);
            // The expanded output is filtered before it is returned; for example, a constituent
            // weight of 1e-20 is removed while -0.3 is kept.
            resolvedHoldings = removeZeroHoldings(expander.getExpandedAttribute(att, skippedAssets));
            logSkippedComposite(skippedAssets, date);
            return resolvedHoldings;
        } catch (AssetPriceNotFoundException e) {
            // Price and currency failures from the source or the expander are rethrown with the
            // base context and this analytic attached.
            throw new MissingPriceEvaluationException(e, context.getBaseContext(), this);
        } catch (CurrencyConversionException e) {
            throw new MissingExchangeRateEvaluationException(e, context.getBaseContext(), this);
        }
    }

    private void logSkippedComposite(Map<CompositeAsset, RuntimeException> skippedAssets, LocalDate date) {
        for (Map.Entry<CompositeAsset, RuntimeException> entry : skippedAssets.entrySet()) {
            CompositeAsset a = entry.getKey();
            // Future assets get their own label in the warning, and only each stored exception's
            // message is logged, not its stack trace.
            String assetType = (a instanceof FutureAsset) ? "future" : "composite";
            String message = String.format("Skipped %s asset [%s] on  %s : %s", assetType, a.getSymbol(), date, entry.getValue().getMessage());
            LOG.warn(message);
        }
    }

    private Attribute<Double> getDoubleAttributeInstance(Map<Asset, Double> components, final LocalDate date) {
        final String symbol = "Anonymous";
        final UnitType unitType = UnitType.NUMBER;
        final Set<Tag> tags = null;
        // The holdings are wrapped as a double attribute named "Anonymous" with unit NUMBER and
        // the evaluation date, with null passed for both the second argument and the tags.
        return Attribute.getDoubleInstance(symbol, null, date, unitType, components.entrySet(), tags);
    }

    private Map<Asset, Double> removeZeroHoldings(Map<Asset, Double> holdings) {
        // A TreeMap is returned, so the cleaned holdings iterate in the keys' sort order rather
        // than the expander's order.
        Map<Asset, Double> cleaned = Maps.newTreeMap();
        for (Map.Entry<Asset, Double> entry : holdings.entrySet()) {
            Asset asset = entry.getKey();
            Double value = entry.getValue();
            // Null weights and weights whose magnitude is at most 1e-16 are dropped, so 1e-17 and
            // -1e-17 are removed while 2e-16 is kept.
            if (value != null && Math.abs(value) > 1e-16) {
                cleaned.put(asset, value);
            }
        }
        return cleaned;
    }

    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The asset analytics potentially containing composite assets";
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "assetAnalytic", msg));

        CatalogItem cItem = null;

        try {
            // The catalog creates instances through this public one-argument constructor; if it
            // cannot be found, the stack trace is printed and null is returned.
            Constructor<CompositeAssetConstituentsResolver> ctor = CompositeAssetConstituentsResolver.class.getConstructor(AssetDoubleAnalytic.class);

            cItem = new CatalogItem("compositeAssetResolver",
                    "Analytic returning a user specified attribute or portfolio with its composite assets resolved to their constituents", ctor,
                    ParameterType.ASSET_DOUBLE, parameters);

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
