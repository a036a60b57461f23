/*
 * Turns an asset-keyed double analytic into a string-keyed one for factor-based attribution: it
 * evaluates the wrapped analytic and re-keys the result by asset symbol. A summary-level double
 * analytic is first lifted to asset level with SummaryDoubleAsAssetDouble. A summary-shaped result
 * is passed on as a single-value SummaryStringDoubleMap. Only the asset-level constructor is
 * registered in the catalog.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.SummaryAssetDoubleMap;
import com.teltavo.ati.analytics.asset.SummaryDoubleAsAssetDouble;
import com.teltavo.ati.analytics.asset.SummaryStringDoubleMap;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.FactorPAHolder;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * This is a generic class to wrap a given legal FactorPAAsset Analytic as a FactorPAAssetStringDouble Analytic. 
 *
 */
public final class FactorPAAssetStringDoubleWrapper extends AbstractAnalytic<Map<String,Double>,FactorPAHolder> implements PAFactorAnalytic {
    public static final CatalogItem CATALOG_ITEM= createCatalogItem();

    /**
     * Always the asset-level form, because the summary constructor converts before delegating.
     */
    private final AssetDoubleAnalytic assetDoubleAnalytic;

    public FactorPAAssetStringDoubleWrapper(AssetDoubleAnalytic assetDoubleAnalytic) {
        super(Lists.<AssetDoubleAnalytic> newArrayList(assetDoubleAnalytic));
        this.assetDoubleAnalytic= assetDoubleAnalytic;
    }

    public FactorPAAssetStringDoubleWrapper(SummaryDoubleAnalytic summaryDoubleAnalytic) {
        // Lets a single portfolio-wide number be used where an asset-level input is required.
        this(new SummaryDoubleAsAssetDouble(summaryDoubleAnalytic));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String,Double> evaluate(EvaluationContext context, FactorPAHolder perfatt) {
        // The wrapped analytic is evaluated through the context with a null holder, so the
        // FactorPAHolder passed in is not used.
        Map<Asset,Double> v = context.evaluate(assetDoubleAnalytic, null);
 
        // A summary map holds its one value under the null key, which is why get(null) is used
        // next.
        if (v instanceof SummaryAssetDoubleMap)
        	//If we are returning a summary asset result, then it contains one value, so we just return that within a string/double map
        	return new SummaryStringDoubleMap(v.get(null));
        else {
        	//Otherwise create a new map and copy the entries, replacing the asset with the symbol
        	Map<String,Double> result = Maps.newHashMap();
        	// Assets that share a symbol collapse into one key, with the later entry in iteration
        	// order overwriting the earlier; an empty input gives an empty map. Example: {A1 with
        	// symbol X -> 0.2, A2 with symbol Y -> 0.5} becomes {X -> 0.2, Y -> 0.5}.
        	for(Map.Entry<Asset, Double> entry : v.entrySet()) {
        		result.put(entry.getKey().getSymbol(), entry.getValue());
        	}
        	return result;
        }         
    }

    
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters= Lists.newArrayList();
        String msg= "The portfolio for which the contributions are to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        CatalogItem cItem= null;
        try {
            // The catalog entry binds to the AssetDoubleAnalytic constructor only; the
            // SummaryDoubleAnalytic overload can only be called from code.
            Constructor<FactorPAAssetStringDoubleWrapper> ctor = FactorPAAssetStringDoubleWrapper.class.getConstructor(AssetDoubleAnalytic.class);
            cItem= new CatalogItem("fbpaAssetStringDoubleWrapper", "Analytic returning the portfolio contribution for the given portfolio", ctor, ParameterType
                .CLASSIFICATION_NODE_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
