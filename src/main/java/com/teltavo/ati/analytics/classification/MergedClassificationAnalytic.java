/*
 * Stands for a merged classification, identified by the name of its merged scheme, but never
 * computes one itself. evaluate() always throws an EvaluationException saying the result is only
 * available from a precomputed RA or PA task. Other code can still read the scheme name through
 * getMergedSchemeName, which evaluates the name analytic in the given context. The catalog entry
 * mergedClassification maps its one STRING parameter onto the SummaryStringAnalytic constructor.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

/**
 * Merged classification analytic; it cannot be evaluated directly and is
 * only available via a precomputed task.
 *
 */
public final class MergedClassificationAnalytic extends AbstractAnalytic<Classification, Set<Asset>>
        implements ClassificationAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final SummaryStringAnalytic mergedSchemeName;

    public MergedClassificationAnalytic(SummaryStringAnalytic mergedClassificationSchemeName) {
        // The name analytic is the only input registered with the base class.
        super(Lists.newArrayList(mergedClassificationSchemeName));
        this.mergedSchemeName = mergedClassificationSchemeName;
    }

    public MergedClassificationAnalytic(String mergedClassificationSchemeName) {
        this(new StringWrapper(mergedClassificationSchemeName));
    }

    public String getMergedSchemeName(EvaluationContext context) {
        // The string analytic is evaluated with a null helper argument, as the other name lookups
        // in this package do.
        return context.evaluate(mergedSchemeName, null);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Classification evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
        // The restricted asset set is ignored and every call ends here, so callers must get this
        // classification from a precomputed task.
        throw new EvaluationException("Only available via precomputed RA or PA task", context.getBaseContext(), this);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.STRING, "mergedSchemeName", "the name of the merged classifiction scheme name"));

        CatalogItem cItem = null;
        try {
            Constructor<MergedClassificationAnalytic> ctor = MergedClassificationAnalytic.class.getConstructor(new Class[] { SummaryStringAnalytic.class });
            cItem = new CatalogItem("mergedClassification", "Analytic returning the merged classification", ctor, ParameterType.CLASSIFICATION, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }


}
