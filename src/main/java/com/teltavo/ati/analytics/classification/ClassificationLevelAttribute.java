/*
 * Produces a text attribute that maps each asset to the name of its node at one level of a
 * classification. evaluate resolves the level name and the classification, restricted to the
 * requested assets, and matches the level against the scheme's levels ignoring case. It then
 * labels each constituent of every node at that level with the node's name. An unknown level stops
 * evaluation with an EvaluationException that lists the scheme's levels. The two extra
 * constructors wrap plain strings so callers can name the classification or the level directly.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a classification level into a text attribute. 
 */
public final class ClassificationLevelAttribute extends AbstractAnalytic<Map<Asset, String>, Set<Asset>> implements AssetStringAnalytic
{
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final ClassificationAnalytic clsA;
    /**
     * Evaluated without assets to give the requested level name.
     */
    private final SummaryStringAnalytic levelNameA;

    public ClassificationLevelAttribute(ClassificationAnalytic cls, SummaryStringAnalytic levelName)
    {
        super(Lists.<Analytic<?,?>> newArrayList(cls, levelName));
        this.clsA = cls;
        this.levelNameA = levelName;
    }

    public ClassificationLevelAttribute(ClassificationAnalytic cls, String levelName)
    {
        this(cls, new StringWrapper(levelName));
    }

    public ClassificationLevelAttribute(String clsName, String levelName)
    {
        this(new ClassificationLookup(clsName), new StringWrapper(levelName));
    }

    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, String> evaluate(EvaluationContext context, Set<Asset> assets)
    {
        String level = context.evaluate(levelNameA, null);
        Classification clsf = context.evaluate(clsA, assets);

        // Replaces the user's spelling with the scheme's own, so "sector" becomes "Sector" if that
        // is how the level is defined.
        String levelName = getCaseInsensitiveLevel(level, clsf);
        if (levelName == null)
        {
            // The message shows the requested name, the full list of level names and the
            // classification's name.
            String msg = String.format("'%s' is not a level. Only see %s in classification '%s'", level, clsf.getClassificationScheme().getLevels(), clsf.getName());
            throw new EvaluationException(msg, context.getBaseContext(), this);
        }
        Map<Asset, String> result = Maps.newHashMap();

        for (ClassificationNode node : ClassificationUtils.getAllNodesAtLevel(levelName, clsf))
        {
            String nodeName = node.getName();
            // A node whose constituents come back null adds nothing, so its assets are missing
            // from the result.
            Attribute<Double> assetAttr = ClassificationUtils.getNodeConstituents(clsf, node);
            if (assetAttr != null)
            {
                for (Asset a : assetAttr.keySet())
                {
                    // An asset that appears under more than one node at this level keeps the name
                    // of the last node visited, because later puts overwrite earlier ones.
                    result.put(a, nodeName);
                }
            }
        }

        return result;
    }

    /**
     * Returns the first level, in the scheme's order, that equals the argument ignoring case.
     * Returns null when none matches, including when level is null.
     */
    private String getCaseInsensitiveLevel(String level, Classification clsf)
    {
        List<String> levelNames = clsf.getClassificationScheme().getLevels();
        for (String levelName : levelNames)
        {
            if (levelName.equalsIgnoreCase(level))
            {
                return levelName;
            }
        }
        return null;
    }

    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "cls", "the classification"));
        // The parameter order matches the constructor's (classification, level) order.
        parameters.add(new ParameterDefinition(ParameterType.STRING, "clsLevel", "the name of the classification level to be returned"));

        CatalogItem cItem = null;
        try
        {
            Constructor<ClassificationLevelAttribute> ctor = ClassificationLevelAttribute.class.getConstructor(ClassificationAnalytic.class, SummaryStringAnalytic.class);
            cItem = new CatalogItem("classificationLevelAttribute", "Analytic that turns a level of a classification into a text attribute", ctor, ParameterType.ASSET_STRING, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            // If the lookup fails, CATALOG_ITEM ends up null.
            ex.printStackTrace();
        }
        return cItem;
    }
}
