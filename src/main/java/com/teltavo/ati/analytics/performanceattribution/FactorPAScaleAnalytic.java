/*
 * Rescales a string-keyed map of factor values. The wrapped analytic is evaluated with the
 * incoming holder and the scaling analytic with no holder, and the resulting map is scaled by the
 * reciprocal of that scalar. Both inputs are fixed at construction, and nothing is kept between
 * calls.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.FactorPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class FactorPAScaleAnalytic extends AbstractAnalytic<Map<String, Double>, FactorPAHolder> implements PAFactorAnalytic
{
    /**
     * The catalog item of this analytic
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    /**
     * The analytic to scale
     */
    private final PAFactorAnalytic holdings;
    /**
     * The scaling factor
     */
    private final SummaryDoubleAnalytic scaleFactor;


    /**
     * Constructor for a FactorPAScaleAnalytic
     * 
     * @param valuesToScale The values to scale
     * @param scalingFactor The scaling factor
     */
    public FactorPAScaleAnalytic(PAFactorAnalytic valuesToScale, SummaryDoubleAnalytic scalingFactor)
    {
        // Arguments go to the base class in the order used by the catalog parameters and the
        // reflective constructor lookup.
        super(Lists.newArrayList(new Object[] { valuesToScale, scalingFactor }));
        this.holdings = valuesToScale;
        this.scaleFactor = scalingFactor;
    }
    
    /**
     * The scale analytic is evaluated with a null holder, so it cannot draw on the factor holder.
     * A scale value of 4 gives a multiplier of 0.25, while a value of 0 gives an infinite
     * multiplier under Java double division.
     */
    public final Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder helper)
    {
        // the values are divided by the scaling factor
        return Analytics.scale(context.evaluate(holdings, helper), 1.0D / context.evaluate(scaleFactor, null));
    }
    
    public final CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }
    
    /**
     * Create the catalog item for this analytic
     * 
     * @return A catalog item for this analytic
     */
    private static final CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        
        String msg = "Return based PA analytic values to scale";
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "valuesToScale", msg));
        
        msg = "The value to use in order to scale the FactorPA analytic values";
        parameters.add(ParameterDefinition.createDoubleParameter("scaleValue", msg));
        
        // Create the catalog item
        CatalogItem cItem = null;
        
        try
        {
            // The lookup must match the two-argument constructor exactly; on failure the trace is
            // printed and CATALOG_ITEM is null.
            final Constructor<FactorPAScaleAnalytic> ctor = FactorPAScaleAnalytic.class.getConstructor(PAFactorAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("fbpaScaling", "Analytic to scale specified string-double factor pa values", ctor, ParameterType.STRING_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        
        return cItem;
    }
}
