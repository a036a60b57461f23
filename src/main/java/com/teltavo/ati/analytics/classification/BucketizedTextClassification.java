/*
 * Builds a classification whose buckets come from the distinct values of a text attribute.
 * evaluate computes each asset's text value and wraps the results in a temporary string attribute
 * named "internal attribute". It then creates a unique-bucket classification input that refers to
 * that same name and builds the classification from the two. Nothing is kept between calls: each
 * evaluate builds a new classification.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.BucketizedClassification;
import com.teltavo.model.classification.BucketizedClassificationInput;
import com.teltavo.model.classification.Classification;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Creates an in-memory classification from a string-attribute, using the unique values of 
 * the attribute as names of the buckets.
 */
public final class BucketizedTextClassification extends AbstractAnalytic<Classification, Set<Asset>> implements ClassificationAnalytic
{
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Supplies the per-asset text values used as bucket names.
     */
    private final AssetStringAnalytic textAtt;

    public BucketizedTextClassification(AssetStringAnalytic textAtt)
    {
        super(Lists.<AssetStringAnalytic> newArrayList(textAtt));
        this.textAtt = textAtt;
    }

    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    @Override
    public Classification evaluate(EvaluationContext context, Set<Asset> assets)
    {
        Map<Asset, String> textValues = context.evaluate(textAtt, assets);
        // The same name is passed to the classification input below, so the two strings must stay
        // identical.
        String internalName = "internal attribute";
        // The attribute is dated with today's date from new LocalDate(), not a date taken from the
        // context. Its final argument is an empty asset set.
        Attribute<String> sourceAtt = Attribute.getStringInstance(internalName, null, new LocalDate(), UnitType.TEXT, textValues.entrySet(), Collections.<Asset>emptySet());

        // Every classification built here gets the fixed name "Classification", whichever text
        // attribute was used.
        BucketizedClassificationInput clsfDef = BucketizedClassificationInput.getBucketizedClassificationInputUniqueBuckets("Classification", "Classification based on text attribute", internalName, "", null, null, Collections.<Asset>emptySet());
        return new BucketizedClassification(clsfDef, sourceAtt, null, true);
    }

    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        // A single parameter, matching the one-argument constructor looked up below.
        parameters.add(new ParameterDefinition(ParameterType.ASSET_STRING, "textAtt", "text attribute with the group names"));

        CatalogItem cItem = null;
        try
        {
            Constructor<BucketizedTextClassification> ctor = BucketizedTextClassification.class.getConstructor(AssetStringAnalytic.class);
            cItem = new CatalogItem("bucketizedTextClassification", "Analytic that creates a classification from a text attribute", ctor, ParameterType.CLASSIFICATION, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            // If the lookup fails, CATALOG_ITEM ends up null.
            ex.printStackTrace();
        }
        return cItem;
    }

}
