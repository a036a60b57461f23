/*
 * Looks up a named factor attribute scheme in the analytics context and returns it as a map from
 * factor name to value. The scheme name is itself an analytic, evaluated on each call. The risk
 * decomposition argument is not read, so the result depends only on the context and the name.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class FactorAttributeValueAnalytic
    extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
    implements RiskFactorAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    
    private final SummaryStringAnalytic factorAttributeName;
    
    public FactorAttributeValueAnalytic(SummaryStringAnalytic fatt) {
    	super(Lists.newArrayList(fatt));
        factorAttributeName = fatt;
    }
    
    public FactorAttributeValueAnalytic(String fatt) {
        this(new StringWrapper(fatt));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder decomp) {
    	AnalyticsContext baseContext = context.getBaseContext();
    	// Evaluated with a null argument; the resulting string is the scheme name passed to
    	// getFactorAttribute.
    	String attName = context.evaluate( factorAttributeName, null );
    	FactorAttribute fAtt = baseContext.getFactorAttribute( attName );
        // An unknown name raises NullPointerException with the name in the message, for example
        // "No such factor attribute scheme: Sector".
        Preconditions.checkNotNull(fAtt, "No such factor attribute scheme: "+attName);
        
        // FactorAttribute is itself a Map of String to Double, so the looked-up object is returned
        // as is; this method builds no new map.
        return fAtt;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The factor attribute to use when containing the factor values";
        // A single string parameter, matching the SummaryStringAnalytic constructor looked up
        // below.
        parameters.add(ParameterDefinition.createStringParameter("factorAttribute", msg));

        CatalogItem cItem = null;
        try {
            Constructor<FactorAttributeValueAnalytic> ctor = FactorAttributeValueAnalytic.class
                .getConstructor(SummaryStringAnalytic.class);
            // Registered as "factorAttributeValue" with the classification-node-double result type
            // that the other risk factor analytics here also use.
            cItem = new CatalogItem( "factorAttributeValue", "Analytic returning factor attribute values",
                ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
