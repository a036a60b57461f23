/*
 * Finds the default common-factors classification scheme for a risk model. The risk model input
 * must be a FactorRiskModelLookup. evaluate() reads its model name from the base context and asks
 * ClassificationUtils, through the context's controller, for the default classification scheme
 * name tied to that model. It then evaluates a fresh ClassificationSchemeLookup for that name
 * through the same context. The catalog entry has one risk-model parameter, built by
 * ParameterDefinition.createRiskModelParameter.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.timeseries.ClassificationUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

public final class DefaultCommonFactorsScheme
        extends AbstractAnalytic<ClassificationScheme, Void>
        implements ClassificationSchemeAnalytic {
    
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    
    private final FactorRiskModelAnalytic frmAnalytic;

    public DefaultCommonFactorsScheme(FactorRiskModelAnalytic frma) {
        // The risk model analytic is registered as the sole input before the type check runs,
        // because the super call has to come first.
        super(Lists.newArrayList(frma));
        // checkArgument throws IllegalArgumentException for any other FactorRiskModelAnalytic, and
        // for null, since instanceof is false for null.
        Preconditions.checkArgument(frma instanceof FactorRiskModelLookup); 
        frmAnalytic = frma;  // only a FactorRiskModelLookup is accepted; evaluate() casts to it.
    }
    
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public ClassificationScheme evaluate(EvaluationContext context, Void helper) {
        
        // Get the name of the risk model.
        String modelName = ((FactorRiskModelLookup) frmAnalytic).getModelName(context.getBaseContext());
        
        // Get the classification scheme name.
        String schemeName = ClassificationUtils.getDefaultClassificationNameForRiskModel(context.getBaseContext().getController(), modelName);
        
        // Return the classification scheme.
        ClassificationSchemeAnalytic classfAnalytic = new ClassificationSchemeLookup(schemeName);
        // Evaluating through the context, rather than asking the base context directly, means a
        // missing scheme surfaces as the EntityNotFoundException thrown by
        // ClassificationSchemeLookup.
        return context.evaluate(classfAnalytic, null);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model to use when determining the common factors classification name";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));

        CatalogItem cItem = null;
        try {
            Constructor<DefaultCommonFactorsScheme> ctor = DefaultCommonFactorsScheme.class.getConstructor(new Class[] {FactorRiskModelAnalytic.class });
            cItem = new CatalogItem("defaultCommonFactorsClassificationScheme",
                                    "Analytic returning the default common factors classification scheme for the provided risk model", 
                                    ctor, ParameterType.CLASSIFICATION_SCHEME, parameters);

        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
