/*
 * Turns one named level of a classification into a classification of its own. evaluate() gets the
 * level name from a string analytic and evaluates the input classification for the received asset
 * set. It checks that the name is one of the scheme's levels, then hands a one-element level list
 * to ClassificationUtils.squeezeClassification. The convenience constructors wrap a literal level
 * name in a StringWrapper; the name-only form also wraps the classification name in a
 * ClassificationLookup. The catalog entry classificationLevel maps its two parameters onto the
 * ClassificationAnalytic, SummaryStringAnalytic constructor.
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
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

public final class SelectClassificationLevel
        extends AbstractAnalytic<Classification, Set<Asset>>
        implements ClassificationAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final ClassificationAnalytic clsA;
    private final SummaryStringAnalytic levelNameA;

    public SelectClassificationLevel(ClassificationAnalytic cls, SummaryStringAnalytic levelName) {
        super(Lists.newArrayList(cls, levelName));
        clsA = cls;
        levelNameA = levelName;
    }

    public SelectClassificationLevel(ClassificationAnalytic cls, String levelName) {
        this(cls, new StringWrapper(levelName));
    }

    public SelectClassificationLevel(String clsName, String levelName) {
        this(new ClassificationLookup(clsName), new StringWrapper(levelName));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Classification evaluate(EvaluationContext context, Set<Asset> assets) {
        // Lists.newArrayList given one string builds a one-element list, so squeezeClassification
        // always receives exactly one level.
        List<String> levels = Lists.newArrayList(context.evaluate(levelNameA, null));
        // The classification is used directly afterwards, so its evaluation must not yield null.
        Classification clsf = context.evaluate(clsA, assets);
        // The name must equal an entry of the scheme's levels. For example, a name of 'Sector' on
        // a scheme whose levels lack it produces "'Sector' is not a level in classification 'X'",
        // where X is the classification's name.
        if (!clsf.getClassificationScheme().getLevels().contains(levels.get(0))) {
            String msg = String.format("'%s' is not a level in classification '%s'", levels.get(0), clsf.getName());
            throw new EvaluationException(msg, context.getBaseContext(), this);
        }
        return ClassificationUtils.squeezeClassification(levels, clsf);
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "cls", "the classification"));
        parameters.add(new ParameterDefinition(ParameterType.STRING, "clsLevel", "the name of the classification level to be returned"));

        CatalogItem cItem = null;
        try {
            Constructor<SelectClassificationLevel> ctor = SelectClassificationLevel.class.getConstructor(new Class[] { ClassificationAnalytic.class, SummaryStringAnalytic.class });
            cItem = new CatalogItem("classificationLevel", "Analytic that turns a level of a classification into its own classification", ctor, ParameterType.CLASSIFICATION, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
