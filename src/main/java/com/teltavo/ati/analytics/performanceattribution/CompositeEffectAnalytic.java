/*
 * Declares a return-based composite-effect analytic over portfolio and benchmark holdings and
 * registers it in the catalog as rb-composite-effect. It carries the same ReturnBasedPAAnalytic
 * and ItfEffect markers as the allocation effect but takes no level parameter, and it is annotated
 * DSL_UNSUPPORTED.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.DSL_UNSUPPORTED;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * This is a marker Analytic for a Performance Attribution table classification. 
 * We do not have implementation right now, but leave this holder here for future implementation.
 */
@DSL_UNSUPPORTED // should be removed once it is implemented.
public final class CompositeEffectAnalytic extends AbstractAnalytic<Map<String,Double>,ReturnsPAHolder> implements ReturnBasedPAAnalytic, ItfEffect {
    /**
     * Created during class initialization by createCatalogItem; null if the constructor lookup
     * below fails.
     */
    public static final CatalogItem CATALOG_ITEM= createCatalogItem();
 
    public CompositeEffectAnalytic(AssetDoubleAnalytic holdings, AssetDoubleAnalytic benchmark) {
        // Two children, holdings then benchmark, matching the portfolio and benchmark catalog
        // parameters in that order.
        super(Lists.<AssetDoubleAnalytic> newArrayList(holdings, benchmark));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String,Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // TODO: implement Composite Effect calculation:
        return Maps.newHashMap();
    }
    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters= Lists.newArrayList();
        String msg= "The portfolio for which the Composite effects are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        msg= "The benchmark to be used for attribution";
        parameters.add(ParameterDefinition.createBenchmarkParameter(msg));
        CatalogItem cItem= null;
        try {
            // The reflective lookup must match the two AssetDoubleAnalytic parameters of the
            // public constructor exactly; NoSuchMethodException is only printed, leaving the
            // catalog item null.
            Constructor<CompositeEffectAnalytic> ctor = CompositeEffectAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class);
            // Result type is CLASSIFICATION_NODE_DOUBLE, the same as the allocation effect in this
            // package.
            cItem= new CatalogItem("rb-composite-effect", "Analytic returning the composite effect for the given portfolio and benchmark", ctor, ParameterType
                .CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
