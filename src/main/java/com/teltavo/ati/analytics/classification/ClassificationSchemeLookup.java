/*
 * Resolves a classification scheme by name. The name comes from a string analytic, or from a
 * literal wrapped in a StringWrapper, and evaluate() asks the base context for the scheme with
 * that name. A missing scheme is reported as an EntityNotFoundException rather than returned as
 * null. The static catalog entry classificationScheme points at the SummaryStringAnalytic
 * constructor, which its single STRING parameter maps to.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.model.classification.ClassificationScheme;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Analytic to retrieve the classification scheme specified by the name
 * parameter.  Throws an {@link EntityNotFoundException} when no such scheme can be found.
 *
 */
public final class ClassificationSchemeLookup
        extends AbstractAnalytic<ClassificationScheme, Void>
        implements ClassificationSchemeAnalytic {

    /**
     * Built once at class initialisation; if the reflective constructor lookup fails, the stack
     * trace is printed and the field holds null.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final SummaryStringAnalytic schemeName;

    public ClassificationSchemeLookup(SummaryStringAnalytic schemeName) {
        // The name analytic is handed to the base class as this analytic's only input.
        super(Lists.newArrayList(schemeName));
        this.schemeName = schemeName;
    }

    public ClassificationSchemeLookup(String schemeName) {
        this(new StringWrapper(schemeName));
    }

    /**
     * Reads the name through toString(context) and strips quotes from it, whereas evaluate() gets
     * the name from context.evaluate with no stripping.
     */
    public String getClassificationSchemeName(BaseContext context) {
        return AnalyticParameterUtils.stripQuotes(schemeName.toString(context));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public ClassificationScheme evaluate(EvaluationContext context, Void helper) {
        String schemeName = context.evaluate(this.schemeName, null);
        ClassificationScheme scheme = context.getBaseContext().getClassificationScheme(schemeName);
        // A null from the base context means no scheme of that name exists, so the exception
        // carries the name, the base context and this analytic.
        if (scheme == null) {
            throw new EntityNotFoundException(schemeName, context.getBaseContext(), this);
        }
        return scheme;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.STRING, "schemeName", "the name of the classification scheme to be returned"));

        CatalogItem cItem = null;
        try {
            Constructor<ClassificationSchemeLookup> ctor = ClassificationSchemeLookup.class.getConstructor(SummaryStringAnalytic.class);
            cItem = new CatalogItem("classificationScheme", "Analytic returning the named classification scheme from the context", ctor, ParameterType.CLASSIFICATION_SCHEME, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
