/*
 * Builds a classification by combining two input classifications, top and bottom, with
 * ClassificationUtils.combineClassifications. Both inputs are evaluated through the context
 * against the same asset set that this analytic receives. The string constructor builds
 * ClassificationLookup inputs from two names. The catalog entry combineClassification maps its two
 * CLASSIFICATION parameters, in order, onto the two-argument ClassificationAnalytic constructor.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

public final class CombineClassifications
        extends AbstractAnalytic<Classification, Set<Asset>>
        implements ClassificationAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final ClassificationAnalytic topCls;
    private final ClassificationAnalytic bottomCls;

    public CombineClassifications(ClassificationAnalytic topCls, ClassificationAnalytic bottomCls) {
        // Both inputs are registered with the base class in top, bottom order, which is the same
        // order the catalog parameters use.
        super(Lists.newArrayList(topCls, bottomCls));
        this.topCls = topCls;
        this.bottomCls = bottomCls;
    }

    public CombineClassifications(String topCls, String bottomCls) {
        this(new ClassificationLookup(topCls), new ClassificationLookup(bottomCls));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Classification evaluate(EvaluationContext context, Set<Asset> assets) {
        // Java evaluates arguments left to right, so the top classification is evaluated before
        // the bottom one; swapping the arguments changes which input combineClassifications
        // receives first.
        return ClassificationUtils.combineClassifications(context.evaluate(topCls, assets),
                                                          context.evaluate(bottomCls, assets));
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "topCls", "the name of the top-level classification"));
        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "bottomCls", "the name of the bottom-level classification"));

        CatalogItem cItem = null;
        try {
            // The Class array must match the public constructor's parameter types exactly, or
            // getConstructor throws NoSuchMethodException and the catalog item stays null.
            Constructor<CombineClassifications> ctor = CombineClassifications.class.getConstructor(new Class[] {ClassificationAnalytic.class,
                                                                                        ClassificationAnalytic.class});
            cItem = new CatalogItem("combineClassification", "Analytic that combines two classification", ctor, ParameterType.CLASSIFICATION, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
