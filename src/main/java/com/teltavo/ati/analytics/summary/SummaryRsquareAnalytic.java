/*
 * Declares the adjusted R-squared analytic for a named model purely as a catalog and expression
 * node: evaluate always throws, so a value can only come from wherever results are pre-calculated
 * and cached. The model name child is a string analytic, and the String constructor wraps the name
 * in a StringWrapper so ${key} placeholders in it can be substituted.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.log4j.Logger;

/************************************************************************************************************
************************* 
 
Analytic for the adjusted R-squared of a custom model; the value must be pre-calculated and cached

*************************************************************************************************************
***********************/


public final class SummaryRsquareAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	public static final String RMM_STAT_NAME = "Adj R-squared";
	
	private static final Logger LOG = Logger.getLogger(SummaryRsquareAnalytic.class);

	/**
	 * The model name is kept only in the child list given to the base class; this class holds no
	 * field for it.
	 */
	public SummaryRsquareAnalytic(SummaryStringAnalytic modelName) {
		super(Lists.newArrayList(new SummaryStringAnalytic[] {modelName}));
	}
	
	public SummaryRsquareAnalytic(String modelName) {
		this(new StringWrapper(modelName));
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	  /**
     * {@inheritDoc}
     */
    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        // The message is built from the catalog name, so it reads "adjustedRsquared should be
        // pre-calculated and cached"; the exception carries the base context and this analytic.
        String msg = getCatalogItem().getName() + " should be pre-calculated and cached";
        throw new EvaluationException(msg, context.getBaseContext(), this);
    }

	/**
     * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The model for which R-squred values are to be computed";
        parameters.add(ParameterDefinition.createStringParameter("modelName", msg));
        CatalogItem cItem = null;
        try {
            // The catalog builds instances through the SummaryStringAnalytic constructor, matching
            // the single string parameter defined above.
            Constructor<SummaryRsquareAnalytic> ctor = SummaryRsquareAnalytic.class.getConstructor(SummaryStringAnalytic.class);
            cItem = new CatalogItem("adjustedRsquared", "Analytic returning r-squared of a custom model", ctor, ParameterType.DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex) { 
            LOG.error("Cannot create CatalogItem", ex);
        }
    return cItem;
}

}
