/*
 * Builds a classification from a classification scheme by attaching a numeric attribute to each
 * leaf node. evaluate resolves the scheme, collects its leaf names, and asks the data controller
 * for attributes with those names on the context date, restricted to the given assets. Names the
 * controller does not return are then looked up as factor exposures of the factor model named by
 * the part of the scheme name before its last dot. All lookups are keyed by upper-cased name, so
 * leaf names match attributes regardless of case. A leaf that still has no match is mapped to
 * null.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Creates an in-memory classification from a user-specified classification scheme, using the attributes named by its leaves,
 * or factor exposures of the factor model named by the scheme's prefix for those attributes not found.
 */
public final class ClassificationFromScheme extends AbstractAnalytic<Classification, Set<Asset>> implements ClassificationAnalytic
{
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Evaluated with a null asset set to obtain the scheme.
     */
    private final ClassificationSchemeAnalytic schemeA;

    public ClassificationFromScheme(ClassificationSchemeAnalytic scheme)
    {
        super(Lists.<Object> newArrayList(scheme));
        this.schemeA = scheme;
    }
    
    public ClassificationFromScheme(String schemeName)
    {
        // Resolves the scheme by name through a ClassificationSchemeLookup.
        this(new ClassificationSchemeLookup(schemeName));
    }

    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Classification evaluate(EvaluationContext context, Set<Asset> assets)
    {
        ClassificationScheme scheme = context.evaluate(schemeA, null);
        // Because this is a set, several leaves with the same name cause only one lookup.
        Set<String> attributeNames = Sets.newHashSet();

        for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(scheme))
        {
            attributeNames.add(leaf.getName());
        }
        IDataController dc = context.getBaseContext().getController();
        LocalDate date = context.getBaseContext().getDate();

        Map<String, Attribute<Double>> attributeMap = Maps.newHashMap();
        for (Attribute<?> att : dc.getAttributes(attributeNames, date, assets))
        {
            // Upper-casing the key makes "Energy" and "ENERGY" the same entry, and a later
            // attribute with the same upper-cased name replaces an earlier one.
            attributeMap.put(att.getName().toUpperCase(), Attribute.cast(att, Double.class));
        }
        // missing attributes probably mean that factor exposures should be used
        if (attributeMap.size() < attributeNames.size())
        {
            Set<String> factorNames = Sets.newHashSet();
            for (String s : attributeNames)
            {
                // Compares in upper case, matching how the map was keyed.
                if (!attributeMap.containsKey(s.toUpperCase()))
                {
                    factorNames.add(s);
                }
            }
            addAttributesFromFactorExposure(scheme, assets, dc, date, factorNames, attributeMap);
        }

        Map<ClassificationNode, Attribute<Double>> constituentMap = Maps.newHashMap();
        for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(scheme))
        {
            // Leaves that are still unmatched get a null attribute here rather than being skipped.
            constituentMap.put(leaf, attributeMap.get(leaf.getName().toUpperCase()));
        }

        // Dated with the context date, with an empty asset set as the final argument.
        Classification cls = new Classification(scheme.getName(), scheme.getDescription(), date, scheme, constituentMap, Collections.<Asset> emptySet());
        return cls;
    }

    /**
     * Adds factor exposures to attributeMap in place. It changes nothing when the scheme name has
     * no dot.
     */
    private void addAttributesFromFactorExposure(ClassificationScheme scheme, Set<Asset> restrictSet, IDataController dc, LocalDate date, Set<String> factorNames, Map<String, Attribute<Double>> attributeMap)
    {
        String schemeName = scheme.getName();
        int dotIndex = schemeName.lastIndexOf('.');
        if (dotIndex < 0)
        {
            return; // scheme name has no factor model prefix
        }
        // Takes everything before the last dot: a scheme named "MODEL.INDUSTRY" gives the factor
        // model "MODEL", and "A.B.C" gives "A.B".
        String frmName = scheme.getName().substring(0, dotIndex);

        for (Attribute<Double> att : dc.getFactorExposures(frmName, factorNames, date, restrictSet).values())
        {
            // Uses the same upper-case keying as the attribute lookup, so the leaf loop in
            // evaluate finds these entries.
            attributeMap.put(att.getName().toUpperCase(), Attribute.cast(att, Double.class));
        }
    }

    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION_SCHEME, "scheme", "the classification scheme"));

        try
        {
            // Only the scheme-analytic constructor is registered in the catalog; the String
            // overload is not.
            Constructor<ClassificationFromScheme> ctor = ClassificationFromScheme.class.getConstructor(ClassificationSchemeAnalytic.class);
            return new CatalogItem("classificationFromScheme", "Analytic that creates a classification from a classification scheme", ctor, ParameterType.CLASSIFICATION, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            // Execution then falls through to return null, which leaves CATALOG_ITEM null.
            ex.printStackTrace();
        }
        return null;
    }

}
