/*
 * Turns a classification scheme with a single level below its root into a map from each leaf
 * node's name to that node's weight under the root, for use as risk factor values. The scheme
 * comes from a child analytic that evaluate resolves through the context with a null argument, and
 * the decomposition holder it receives is not used. A static catalog item, built by reflection
 * from the one-argument constructor, describes the single scheme parameter.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * An analytic which returns the weights of the leaf nodes of a classification
 * scheme as risk factor values.
 * 
 */
public final class RiskFactorValueAnalytic extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder> implements RiskFactorAnalytic {

    /** The catalog item describing this analytic */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * The same object is handed to the superclass as the only child analytic.
     */
    private final ClassificationSchemeAnalytic valueScheme;
    
    public RiskFactorValueAnalytic(ClassificationSchemeAnalytic scheme) {
        super(Lists.<Analytic<?, ?>> newArrayList(scheme));
        
        this.valueScheme = scheme;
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

        Map<String, Double> values = Maps.newHashMap();
        ClassificationScheme scheme = context.evaluate(valueScheme, null);
        
        Preconditions.checkNotNull(scheme, "No such classification scheme: " + valueScheme);
        // Exactly one non-root level is required; any other count throws IllegalArgumentException
        // before any values are read.
        Preconditions.checkArgument(scheme.getNonRootLevels().size() == 1, "scheme has more than one level");
        
        ClassificationNode root = scheme.getRoot();
        
     
        // Leaf names become the keys, so leaves that share a name collapse into one entry, keeping
        // the weight of the last one visited.
        for (ClassificationNode node : ClassificationUtils.getAllLeafNodes(scheme)) {
            // Each weight is measured relative to the root rather than to the leaf's parent.
            values.put(node.getName(), root.getWeight(node));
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
        
        String msg = "The classification scheme to use when containing the risk factor values";
        parameters.add(ParameterDefinition.createClassificationSchemeParameter(msg));

        // If the constructor lookup fails, the exception is only printed and null is returned,
        // which leaves CATALOG_ITEM null.
        CatalogItem cItem = null;
        try {
            // The lookup must name the public constructor's exact parameter type, or
            // NoSuchMethodException is thrown.
            Constructor<RiskFactorValueAnalytic> ctor = RiskFactorValueAnalytic.class.getConstructor(ClassificationSchemeAnalytic.class);

            cItem = new CatalogItem("riskFactorValue", "Analytic returning classification scheme values", ctor,
                    ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        
        return cItem;
    }
    
}
