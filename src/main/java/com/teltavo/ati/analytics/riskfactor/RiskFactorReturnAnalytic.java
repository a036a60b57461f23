/*
 * Declares a catalog entry for the factor returns of a named custom risk model but refuses direct
 * evaluation. The model name is accepted as a string analytic and handed only to the superclass
 * argument list. evaluate always throws EvaluationException, so any factor return values have to
 * be obtained some other way before this analytic is evaluated.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class RiskFactorReturnAnalytic
    extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
    implements RiskFactorAnalytic {

    public static final String RMM_STAT_NAME = "Return";

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private static final Logger LOG = Logger.getLogger( RiskFactorReturnAnalytic.class );

    public RiskFactorReturnAnalytic(SummaryStringAnalytic modelName) {
    	// The model name is not kept in a field; it exists here only as the single superclass
    	// argument.
    	super(Lists.newArrayList(modelName));
    }
    
    public RiskFactorReturnAnalytic(String modelName) {
        // Wraps a plain name so that both constructors end in the same superclass call.
        this( new StringWrapper(modelName) );
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    /**
     * The exception message starts with the catalog item's name and carries the base context and
     * this analytic; the decomposition argument is never read.
     */
    @Override
    public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder decomp) {
    	// values are expected to be supplied from a cache; direct evaluation is not supported
        throw new EvaluationException( getCatalogItem().getName() + " should be " +
                "pre-calculated and cached", context.getBaseContext(), this);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The model for which factor return values are to be computed";
        // One string parameter, "modelName", matching the SummaryStringAnalytic constructor looked
        // up below.
        parameters.add( ParameterDefinition.createStringParameter("modelName", msg ) );
        
        CatalogItem cItem = null;
        try {
            Constructor<RiskFactorReturnAnalytic> ctor = RiskFactorReturnAnalytic.class.getConstructor(
                    SummaryStringAnalytic.class );
            // Registered as "customModelFactorReturn" with a result keyed by factor name.
            cItem = new CatalogItem( "customModelFactorReturn", "Analytic returning the factor return of a custom risk model",
                    ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters );
        } catch( NoSuchMethodException ex ) {
            LOG.error( "Canot create CatalogItem", ex );
        }

        return cItem;
    }
}
