/*
 * Provides the classification scheme of a return-based performance attribution, taken from the
 * ReturnsPAHolder supplied at evaluation. The classification argument is recorded only as a child
 * node; evaluate does not read it and asks the holder instead.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.model.classification.ClassificationScheme;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * This is a marker Analytic for a Performance Attribution table classification. 
 *
 */
public final class AttributionSchemeAnalytic extends AbstractAnalytic<ClassificationScheme,ReturnsPAHolder> {
    public static final CatalogItem CATALOG_ITEM= createCatalogItem();
 
    public AttributionSchemeAnalytic(ClassificationAnalytic cls) {
        // The single classification child is what the catalog's cls parameter supplies.
        super(Lists.<ClassificationAnalytic> newArrayList(cls));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public ClassificationScheme evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // The scheme comes entirely from the holder for this context; the cls child plays no part
        // in the result.
        return perfatt.getAttributionScheme(context);
    }
    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters= Lists.newArrayList();
        // Parameter type CLASSIFICATION under the name cls lines up with the one-argument
        // constructor looked up below.
        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "cls", "the classification"));
        CatalogItem cItem= null;
        try {
            Constructor<AttributionSchemeAnalytic> ctor = AttributionSchemeAnalytic.class.getConstructor(ClassificationAnalytic.class);
            // Declared result type is CLASSIFICATION_SCHEME, matching the generic result type of
            // this class.
            cItem= new CatalogItem("attributionScheme", "Analytic returning classification scheme of a performance attribution", ctor, ParameterType
                .CLASSIFICATION_SCHEME, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
