/*
 * Filters per-asset values to those strictly between a lower and an upper bound, and can
 * optionally clamp the rejected values onto a boundary instead of dropping them. evaluate first
 * computes the asset values and both bounds through the evaluation context and stores the bounds
 * in the leftBoundary and rightBoundary fields. It then runs every asset through keepAsset.
 * keepAsset reads those fields and ignores its comparisonValue argument, so it gives meaningful
 * results only after evaluate has set them. The winsorising flag is optional: the three-argument
 * constructor leaves it null, and evaluate treats null as false.
 */
package com.teltavo.ati.analytics.asset.filtering;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.BooleanWrapper;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This AssetValueRangeSelectionAnalytic returns the values which are strictly between the left and right boundary. If winsorising is true, 
 * those values not greater than the left boundary will be replaced by the left boundary, and the other outliers will be replaced by the right boundary.
 */
public class AssetValueRangeSelectionAnalytic extends AbstractAssetDoubleAnalytic implements AssetValueSelectionStrategy
{

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic holdings;
    /**
     * Scalar analytics, evaluated without an asset set, that produce the two boundaries.
     */
    private final SummaryDoubleAnalytic lowerBound, upperBound;
    private final BooleanWrapper winsorising;

    /**
     * Hold the boundaries from the most recent evaluate call. They are mutable state shared
     * between evaluate and keepAsset, so one instance holds only one pair at a time.
     */
    private double leftBoundary, rightBoundary;

    public AssetValueRangeSelectionAnalytic(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic lowerBound, SummaryDoubleAnalytic upperBound)
    {
        this(holdings, lowerBound, upperBound, null);
    }

    public AssetValueRangeSelectionAnalytic(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic lowerBound, SummaryDoubleAnalytic upperBound, BooleanWrapper winsorising)
    {
        // The input list includes winsorising even when it is null.
        super(Lists.<Analytic<?,?>> newArrayList(holdings, lowerBound, upperBound, winsorising));
        this.holdings = holdings;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.winsorising = winsorising;
    }

    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    @Override
    public boolean keepAsset(Asset asset, double assetValue, double comparisonValue)
    {
        // Both ends are exclusive: with bounds 0 and 10, the values 0 and 10 are rejected and 5 is
        // kept. If the lower bound is not below the upper bound, nothing passes.
        return assetValue > leftBoundary && assetValue < rightBoundary;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets)
    {
        Map<Asset, Double> portfolioValues = context.evaluate(holdings, assets);
        Map<Asset, Double> filteredValues = Maps.newHashMap();

        // The bounds must be stored before the loop because keepAsset reads these fields.
        leftBoundary = context.evaluate(lowerBound, null);
        rightBoundary = context.evaluate(upperBound, null);

        // Without a winsorising input there is no clamping, so rejected values are simply left out
        // of the result.
        boolean isWinsorising = winsorising == null ? false : context.evaluate(winsorising, null);

        for (Map.Entry<Asset, Double> entry : portfolioValues.entrySet())
        {
            Asset asset = entry.getKey();
            Double value = entry.getValue();

            // keepAsset ignores the third argument here, so 0 is only a placeholder.
            if (keepAsset(asset, value, 0))
            {
                filteredValues.put(asset, value);
            }
            else if (isWinsorising)
            {// Winsorising the outliers.
                // With bounds 0 and 10, a value of -3 or exactly 0 becomes 0. Every other rejected
                // value, such as 10 or 12, becomes 10.
                if (value <= leftBoundary)
                {
                    filteredValues.put(asset, leftBoundary);
                }
                else
                { // value >= rightBoundary
                    filteredValues.put(asset, rightBoundary);
                }
            }
        }
        return filteredValues;
    }

    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "Asset attribute or holdings to filter.";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));

        msg = "Lower boundary value (not inclusive) to use as filtering criteria.";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "lowerBound", msg));

        msg = "Upper boundary value (not inclusive) to use as filtering criteria.";
        parameters.add(new ParameterDefinition(ParameterType.DOUBLE, "upperBound", msg));

        msg = "Set true to replace the outliers with the boundary value. Optional and default to false.";
        parameters.add(new ParameterDefinition(ParameterType.BOOLEAN, "winsorising", msg, true, null));

        CatalogItem cItem = null;
        try
        {
            // The catalog is wired to the four-argument constructor, not the three-argument one.
            // If that lookup fails, the item stays null.
            Constructor<AssetValueRangeSelectionAnalytic> ctor = AssetValueRangeSelectionAnalytic.class.getConstructor(AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class, SummaryDoubleAnalytic.class, BooleanWrapper.class);
            cItem = new CatalogItem("assetValueBetween", "Analytic to include those values of a user specified asset-double attribute "
                    + "or asset holdings within the interquantile range Q1 - m(IQR) and Q3 + m(IQR).", ctor, ParameterType.ASSET_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        return cItem;
    }

}
