/*
 * Extracts the classification scheme that a classification belongs to. evaluate() evaluates the
 * wrapped classification analytic through the context without an asset set and returns that
 * classification's scheme. The catalog entry schemeFromClassification maps its single
 * CLASSIFICATION parameter onto the constructor taking a ClassificationAnalytic.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Analytic to get the scheme from a classification wrapped in a cls analytic.
 * 
 */
public final class SchemeFromClassification
        extends AbstractAnalytic<ClassificationScheme, Void>
        implements ClassificationSchemeAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final ClassificationAnalytic classification;

    public SchemeFromClassification(ClassificationAnalytic classification) {
        super(Lists.newArrayList(classification));
        this.classification = classification;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public ClassificationScheme evaluate(EvaluationContext context, Void helper) {
        // The classification is evaluated with a null asset set because this analytic's own helper
        // type is Void and carries no assets.
        Classification clf = context.evaluate(classification, null);
        // A null classification gives a null scheme instead of an exception, so callers must
        // handle null.
        return clf == null ? null : clf.getClassificationScheme();
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "cls", "the classification"));

        CatalogItem cItem = null;
        try {
            // This lookup relies on the public constructor taking a ClassificationAnalytic; if
            // that constructor is not found, the catalog item stays null.
            Constructor<SchemeFromClassification> ctor = SchemeFromClassification.class.getConstructor(ClassificationAnalytic.class);
            cItem = new CatalogItem("schemeFromClassification", "Analytic returning the classification scheme from the classification", ctor, ParameterType.CLASSIFICATION_SCHEME, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
