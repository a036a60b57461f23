/*
 * Resolves a classification by name from the base context so other analytics can use it. The name
 * comes from a string analytic evaluated without assets, and the restricted asset set is passed
 * along to the context lookup. A name the context cannot resolve raises EntityNotFoundException
 * instead of returning null.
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
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

/**
 * Returns the named classification for processing by other analytics.
 */
public final class ClassificationLookup extends AbstractAnalytic<Classification, Set<Asset>> implements ClassificationAnalytic
{
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * String analytic that gives the name of the classification to fetch.
     */
    private final SummaryStringAnalytic clsName;

    public ClassificationLookup(SummaryStringAnalytic clsName)
    {
        super(Lists.<SummaryStringAnalytic> newArrayList(clsName));
        this.clsName = clsName;
    }

    public ClassificationLookup(String clsName)
    {
        this(new StringWrapper(clsName));
    }

    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    /**
     * Returns the name as rendered by the parameter's toString for the given context, with quotes
     * removed by AnalyticParameterUtils.stripQuotes. Unlike evaluate, it does not evaluate the
     * analytic.
     */
    public String getClassificationName(BaseContext context)
    {
        return AnalyticParameterUtils.stripQuotes(clsName.toString(context));
    }

    @Override
    public Classification evaluate(EvaluationContext context, Set<Asset> restrictedAssets)
    {
        // The local variable shadows the field, hence this.clsName for the analytic itself.
        String clsName = context.evaluate(this.clsName, null);
        Classification clf = context.getBaseContext().getClassification(clsName, restrictedAssets);
        // A null from the context becomes an exception, so callers never receive a null
        // classification.
        if (clf == null)
        {
            throw new EntityNotFoundException(clsName, context.getBaseContext(), this);
        }
        return clf;
    }

    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        parameters.add(new ParameterDefinition(ParameterType.STRING, "clsName", "the name of the classification to be returned"));

        CatalogItem cItem = null;
        try
        {
            Constructor<ClassificationLookup> ctor = ClassificationLookup.class.getConstructor(SummaryStringAnalytic.class);

            // Registered under the catalog name "classification". If the constructor lookup fails,
            // the item stays null.
            cItem = new CatalogItem("classification", "Analytic returning the named classification from the context", ctor, ParameterType.CLASSIFICATION, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        return cItem;
    }

}
