/*
 * Registers a Brinson-style allocation-effect analytic for a portfolio and benchmark at a given
 * nesting level, as a catalog entry plus a node whose evaluate always throws. The catalog entry is
 * built once when the class loads and points at the three-argument constructor, so catalog-built
 * nodes get a SummaryStringAnalytic level, while the String overload wraps its argument first. Per
 * the exception message, values for this node come from the precomputed PA task rather than from
 * evaluate.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * This is a marker Analytic for a Performance Attribution table classification property. For example in a three-level
 * Brinson attribution, selection effect is a property used on asset and the classification node that ties the asset 
 * to its property is what provides the actual group.
 * 
 * This class is pure syntactic sugar. 
 *
 */
public final class AllocationEffectAnalytic extends AbstractAnalytic<Map<String,Double>,ReturnsPAHolder> implements ReturnBasedPAAnalytic, ItfEffect {
    /**
     * Built by createCatalogItem during class initialization; it stays null if the reflective
     * constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM= createCatalogItem();
 
    public AllocationEffectAnalytic(AssetDoubleAnalytic holdings, AssetDoubleAnalytic benchmark, SummaryStringAnalytic level) {
        // Child order holdings, benchmark, level matches the order of the three catalog parameters
        // below.
        super(Lists.<Analytic> newArrayList(holdings, benchmark, level));
    }

    public AllocationEffectAnalytic(AssetDoubleAnalytic holdings, AssetDoubleAnalytic benchmark, String level) {
        // A plain level string is wrapped so both constructors end up with the same three
        // children.
        this(holdings, benchmark, new StringWrapper(level));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String,Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // Any direct evaluation fails with an EvaluationException carrying the base context and
        // this node.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }
    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters= Lists.newArrayList();
        String msg= "The portfolio for which the allocation effects are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        msg= "The benchmark to be used for attribution";
        parameters.add(ParameterDefinition.createBenchmarkParameter(msg));
        msg= "The nested level of the attribution";
        parameters.add(ParameterDefinition.createStringParameter("level", msg));
        CatalogItem cItem= null;
        try {
            // The lookup must name the SummaryStringAnalytic overload exactly; if the signature
            // changes, NoSuchMethodException is caught, its trace printed, and null returned.
            Constructor<AllocationEffectAnalytic> ctor = AllocationEffectAnalytic.class.getConstructor(AssetDoubleAnalytic.class,
                                                                                                      AssetDoubleAnalytic.class, SummaryStringAnalytic.class);
            // Results are typed as classification-node doubles, and rb-allocation-effect is the
            // identifier under which the catalog exposes this analytic.
            cItem= new CatalogItem("rb-allocation-effect", "Analytic returning the allocation effect for the given portfolio and benchmark", ctor, ParameterType
                .CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
