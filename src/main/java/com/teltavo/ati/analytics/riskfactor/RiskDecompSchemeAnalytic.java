/*
 * Exposes the classification scheme of a risk decomposition as an analytic with no arguments of
 * its own. Evaluation asks the holder passed as helper for its scheme in the current context. A
 * static catalog entry, built reflectively from the public no-argument constructor, registers it
 * as risk-decomp-scheme with a classification-scheme result type.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.model.classification.ClassificationScheme;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Returns the classification scheme of the risk decomposition held by the helper.
 */
public final class RiskDecompSchemeAnalytic extends AbstractAnalytic<ClassificationScheme, RiskDecompositionHolder> {
    /**
     * Built once at class load; it stays null if the constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    public RiskDecompSchemeAnalytic() {
        super(Lists.<Analytic<?, ?>> newArrayList());
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public ClassificationScheme evaluate(EvaluationContext context, RiskDecompositionHolder decomp) {
        // The helper is dereferenced directly, so callers must supply a holder.
        return decomp.getDecompositionScheme(context);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        CatalogItem cItem = null;
        try {
            // getConstructor finds only public constructors, so this one must stay public.
            Constructor<RiskDecompSchemeAnalytic> ctor = RiskDecompSchemeAnalytic.class.getConstructor();
            cItem = new CatalogItem("risk-decomp-scheme", "Analytic returning classification scheme of a risk decomposition", ctor,
                ParameterType.CLASSIFICATION_SCHEME, parameters);
        } catch (NoSuchMethodException ex) {
            // The failure is only printed, and the catalog item is left null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
