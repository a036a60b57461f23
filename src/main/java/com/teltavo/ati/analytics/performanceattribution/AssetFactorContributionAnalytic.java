/*
 * Declares a factor-based attribution analytic for per-asset contributions of one named factor
 * group, registered in the catalog as fbpaAssetFactorContribution. Direct evaluation always
 * throws, so values come from the precomputed PA task. At runtime the node's own work is
 * getFactorGroupName, which resolves its string child against a context.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * For table level: this class is to derive all factor group contributions at the asset level.
 *
 */
public final class AssetFactorContributionAnalytic extends AbstractAnalytic<Map<String,Double>,FactorPAHolder> implements PAFactorAnalytic, IFactorGroupAnalytic {
    public static final CatalogItem CATALOG_ITEM= createCatalogItem();
    /**
     * Kept as a field as well as a child so getFactorGroupName can evaluate it without searching
     * the child list.
     */
    private final SummaryStringAnalytic factorGroupName;

    public AssetFactorContributionAnalytic(AssetDoubleAnalytic holdings, SummaryStringAnalytic factorGroupName) {
        // Children are holdings then group name, in the same order as the two catalog parameters.
        super(Lists.<Analytic> newArrayList(holdings, factorGroupName));
        this.factorGroupName= factorGroupName;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String,Double> evaluate(EvaluationContext context, FactorPAHolder perfatt) {
        // Same refusal as the other precomputed-only analytics: EvaluationException with the base
        // context and this node.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }
    
    @Override
    public String getFactorGroupName(BaseContext context) {
        // The group name is rendered against the given context, then passed through
        // AnalyticParameterUtils.stripQuotes before it is returned.
        return AnalyticParameterUtils.stripQuotes(factorGroupName.toString(context));
    }
    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters= Lists.newArrayList();
        String msg= "The portfolio for which the contributions are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        msg= "The factor group name or style factor name";
        parameters.add(ParameterDefinition.createStringParameter("factorGroupName", msg));
        CatalogItem cItem= null;
        try {
            // Must match the public two-argument constructor; a mismatch gives a printed stack
            // trace and a null catalog item.
            Constructor<AssetFactorContributionAnalytic> ctor= AssetFactorContributionAnalytic.class.getConstructor(AssetDoubleAnalytic.class, SummaryStringAnalytic.class);
            cItem= new CatalogItem("fbpaAssetFactorContribution", "Analytic returning the factor contribution at the asset level", ctor, ParameterType
                .CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
