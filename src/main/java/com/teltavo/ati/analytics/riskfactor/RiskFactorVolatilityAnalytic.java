/*
 * Computes the volatility of each factor in a factor risk model as the square root of that
 * factor's own covariance entry, keyed by factor name. The model is read from the decomposition
 * holder when one is passed, and otherwise from the child risk model analytic through the context;
 * both calls receive an empty set. A static catalog item, built by reflection from the
 * one-argument constructor, describes the single risk model parameter.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An analytic which returns the volatility of each factor of a factor risk model.
 * 
 */
public final class RiskFactorVolatilityAnalytic extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder> implements RiskFactorAnalytic {

    /** The catalog item describing this analytic */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * The same object is handed to the superclass as the only child analytic.
     */
    private final FactorRiskModelAnalytic frmAnalytic;
    
    public RiskFactorVolatilityAnalytic(FactorRiskModelAnalytic factorRiskModel) {
        super(Lists.<Analytic<?, ?>> newArrayList(factorRiskModel));
        
        this.frmAnalytic = factorRiskModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Double> evaluate(final EvaluationContext context, RiskDecompositionHolder decompHolder) {
        // use the decomposition's risk model when one is given
        FactorRiskModel frm = decompHolder == null ? context.evaluate(frmAnalytic, Collections.emptySet()) : 
            decompHolder.getDecompositionRiskModel(context, Collections.emptySet());
        
        // Either source may yield null, so this throws NullPointerException naming the analytic
        // before any factor is read.
        Preconditions.checkNotNull(frm, "No such risk model: " + frmAnalytic);
          
        Map<String, Double> values = Maps.newHashMap();
        // Keys follow the model's factor names; a repeated name keeps only the last value written.
        for (String factor : frm.getFactorNames()) {
            // The diagonal covariance is the factor's variance: 0.04 gives a volatility of 0.2,
            // while a negative entry makes Math.sqrt return NaN.
            double volatility = Math.sqrt(frm.getCovariance(factor, factor));
            values.put(factor, volatility);
        }
        
        return values;
    }

    /**
     * Create the {@link CatalogItem} representing this analytic.
     * 
     * @return the created {@link CatalogItem}.
     */
    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();
        
        String msg = "The risk model to use when computing the factor volatility values";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));

        // Stays null if the constructor lookup below fails, and is then returned as CATALOG_ITEM.
        CatalogItem cItem = null;
        try {
            Constructor<RiskFactorVolatilityAnalytic> ctor = RiskFactorVolatilityAnalytic.class.getConstructor(FactorRiskModelAnalytic.class);

            cItem = new CatalogItem("factorVolatility", "Analytic returning the factor volatility for each factor of a given factor risk model", ctor,
                    ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex) {
            // Failure is only printed, not rethrown, so class initialisation still completes.
            ex.printStackTrace();
        }
        
        return cItem;
    }
    
}
