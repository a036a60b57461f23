package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * An analytic which takes a {@code RiskFactorAnalytic} and scales the result
 * according to a scaling factor.
 * 
 */
public final  class RiskFactorScaleAnalytic 
       extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
       implements RiskFactorAnalytic {

    /** The catalog item describing this analytic */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
        
    /* Fields */
    private final RiskFactorAnalytic analytic;
    /**
     * Kept so that evaluate can call it directly. It is evaluated with a null input, so it never
     * sees the decomposition holder.
     */
    private final SummaryDoubleAnalytic scaleFactor;
    
    /** 
     * Construct a new instance.
     * 
     * @param analytic  the {@code RiskFactorAnalytic} to scale
     * @param scalingFactor a {@link SummaryDoubleAnalytic} describing the scaling factor.
     */
    public RiskFactorScaleAnalytic(
        final RiskFactorAnalytic analytic,
        final SummaryDoubleAnalytic scalingFactor) {
        
        // Both inputs are registered as dependencies, in the same order as the constructor's
        // arguments.
        super(Lists.<Analytic<?,?>>newArrayList(analytic, scalingFactor));
        this.analytic = analytic;
        this.scaleFactor = scalingFactor;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Double> evaluate(
        final EvaluationContext context, 
        final RiskDecompositionHolder decompHolder) {
                
    	
    	// Results go into a new map, so the wrapped analytic's map is left unmodified. The keys
    	// carry over unchanged.
    	Map<String, Double> scaledValue = Maps.newHashMap();
    	// get scaling factor
    	Double scale = context.evaluate(scaleFactor, null);
    	
    	// evaluate the analytic and scale the values
    	// and return
    	Map<String, Double> analyticValue = context.evaluate(analytic, decompHolder);    	
    	for (Map.Entry<String, Double> entry : analyticValue.entrySet()) {
    		// Each value is divided by the scale, not multiplied: 0.6 with a scale of 2 gives 0.3.
    		// A zero scale gives Infinity or NaN, and a null scale throws NullPointerException on
    		// unboxing.
    		scaledValue.put(entry.getKey(), entry.getValue() / scale);
    	}
    	return scaledValue;
    			    
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    /**
     * Create the {@link CatalogItem} representing this analytic.
     * 
     * @return the created {@link CatalogItem}.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        
        // Parameters are listed in the constructor's argument order: the analytic to scale, then
        // the scale value.
        String msg = "Risk factor analytic to scale";
        parameters.add(ParameterDefinition.createRiskFactorParameter(msg));
        
        msg = "The value to use in order to scale the risk factor analytic";
        parameters.add(ParameterDefinition.createDoubleParameter("scaleValue", msg));
        
        CatalogItem cItem = null;
        try {
            // The argument types must match the public constructor exactly. Otherwise the stack
            // trace is printed and CATALOG_ITEM is left null.
            Constructor<RiskFactorScaleAnalytic> ctor = 
                RiskFactorScaleAnalytic.class.getConstructor(RiskFactorAnalytic.class, 
                		SummaryDoubleAnalytic.class);
            
            cItem = new CatalogItem(
                "factorScale", 
                "Analytic to scale a specified risk factor analytic", 
                ctor, 
                ParameterType.CLASSIFICATION_NODE_DOUBLE, 
                parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        
        return cItem;
    }
    
}
