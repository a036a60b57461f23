/*
 * Computes, for each asset, a weighted and optionally decayed sum of a named attribute over the
 * dates that have data for it within a calendar-day window ending at the context date. evaluate
 * asks the data controller for those dates and walks them from latest to earliest. For each date
 * it builds a fresh analytics context that copies the caller's currency, data-set names, returns
 * strategy, roll-forward days, parameters and variables, then evaluates the base-currency
 * attribute and the optional weight there. Each date's values are added into one running total
 * with a scale factor, so with neither a weight nor a coefficient the result is the plain mean
 * over the dates.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.AttributeUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

public class WeightedMovingAverage extends AbstractAssetDoubleAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final SummaryStringAnalytic attName;
    private final SummaryDoubleAnalytic numCalendarDays;
    /**
     * Optional; when null, every date's attribute values enter the total unweighted.
     */
    private final AssetDoubleAnalytic weightedAttribute;
    /**
     * Optional decay factor; when null, alpha is 1.0 and no decay is applied.
     */
    private final SummaryDoubleAnalytic expCoefficient;


    public WeightedMovingAverage(final SummaryStringAnalytic attName,
            final SummaryDoubleAnalytic numCalendarDays,
            final AssetDoubleAnalytic weightedAttribute, final SummaryDoubleAnalytic expCoefficient) {
        super(Lists.newArrayList(attName, numCalendarDays, weightedAttribute, expCoefficient));
        this.attName = attName;
        this.numCalendarDays = numCalendarDays;
        this.weightedAttribute = weightedAttribute;
        this.expCoefficient = expCoefficient;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
        AnalyticsContext ac = context.getBaseContext();
        String attName = context.evaluate(this.attName, null);
        Double numCalendarDays = context.evaluate(this.numCalendarDays, null);
        IDataController dc = ac.getController();
        // The window is numCalendarDays days ending at and including the context date; a
        // fractional count is truncated by intValue.
        List<LocalDate> dates = getDates(dc, attName, ac.getDate(), numCalendarDays.intValue());
        // Values are read through a base-currency lookup, so every date contributes in the
        // context's base currency.
        AssetDoubleAnalytic att = new AttributeLookupAsBaseCurrencyAssetDouble(attName);
        Map<Asset, Double> total = Maps.newHashMap();
        // Running product of alpha; it is multiplied before use, so even the latest date is
        // already scaled by alpha once.
        double expScaler = 1.0;
        // Walks from the latest date so that it gets the smallest power of alpha, e.g. with alpha
        // 0.5 and three dates the factors are 0.5, 0.25 and 0.125.
        for (int i = dates.size() - 1; i >= 0; i--) {
            LocalDate date = dates.get(i);
            // A separate context per date makes the attribute and weight evaluate as of that date
            // while every other setting matches the caller.
            AnalyticsContext baseContext = new AnalyticsContext(dc, date, ac.getBaseCurrencyName(),
                    ac.getPricesName(), ac.getExchangeRatesName(), ac.getAssetDescriptionsName(),
                    ac.getReturnsStrategy(), ac.getNumberOfDataRollForwardDays());
            baseContext.setParameters(ac.getParameters());
            baseContext.setVariables(ac.getVariables());
            EvaluationContext eval = new EvaluationContext(baseContext, context.getPriceChecker());
            // Evaluated against the caller's context, not the per-date one, so alpha is the same
            // for every date.
            Double alpha = expCoefficient == null ? Double.valueOf(1.0) : context.evaluate(expCoefficient, null);
            Map<Asset, Double> attValue = getAttribute(att, restrictedSet, eval);
            Map<Asset, Double> weightedAtt;
            double scaler;
            if (weightedAttribute != null) {
                Map<Asset, Double> weight = getAttribute(weightedAttribute, restrictedSet, eval);
                // A summary weight arrives as a constant map that reports itself empty, so its
                // single value is read with get and applied as a scalar.
                if (weight instanceof SummaryAssetDoubleMap) {
                    weightedAtt =
                            Analytics.scale(attValue, weight.get((Asset) null).doubleValue());
                } else {
                    weightedAtt = AttributeUtils.computePointwiseProduct(attValue, weight);
                }
                scaler = 1.0;
            } else {
                weightedAtt = attValue;
                // With no weight and no coefficient each date gets 1/n; e.g. four dates with
                // values 2, 4, 6, 8 each get 0.25, giving a total of 5.
                scaler = expCoefficient == null ? 1.0 / dates.size() : 1.0;
            }
            // If the coefficient evaluates to null, expScaler is left unchanged for this date.
            expScaler = alpha == null ? expScaler : expScaler * alpha;
            AttributeUtils.computeScaledAdditionInPlace(total, weightedAtt, expScaler * scaler);
        }
        return total;
    }

    private List<LocalDate> getDates(IDataController dc, String attName, LocalDate endDate,
            final int numCalendarDate) {
        // The start is endDate minus (n - 1) days, so n = 30 covers exactly 30 calendar days; only
        // dates the controller returns are used.
        SortedSet<LocalDate> dates =
                dc.getAttributeDateRange(attName, endDate.minusDays(numCalendarDate - 1), endDate);
        return Lists.newArrayList(dates);
    }

    private Map<Asset, Double> getAttribute(AssetDoubleAnalytic analytic,
            Set<Asset> restrictedSet, EvaluationContext eval) {
        Map<Asset, Double> doubleAtt = eval.evaluate(analytic, restrictedSet);
        // A null result on any single date aborts the whole evaluation rather than skipping that
        // date.
        if (doubleAtt == null) {
            throw new IllegalArgumentException(String.format("Cannot find attribute value for %s on %s", attName, eval.getBaseContext().getDate()));
        }
        return doubleAtt;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.STRING, "attName", "The name of the attribute"));
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "timeWindowSize", "timeWindowSize in calendar days"));
        // Weight and coefficient are declared optional with null defaults, matching the null
        // handling in evaluate.
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "weight", "The weight, default to 1", true, null));
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "expCoeff", "Exponentioal moving average weight, default to 1", true, null));
        CatalogItem cItem = null;
        try {
            Constructor<WeightedMovingAverage> ctor = WeightedMovingAverage.class.getConstructor(SummaryStringAnalytic.class, SummaryDoubleAnalytic.class, AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("weightedMovingAverage",
                    "Analytic returning the weighted moving average attribute", ctor,
                    ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
