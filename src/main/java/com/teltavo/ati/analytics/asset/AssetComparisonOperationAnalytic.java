/*
 * Compares two asset-to-double inputs with a comparison operator and returns indicator values.
 * evaluate evaluates both operands and the operator text through the context. It then chooses one
 * of four paths, depending on whether each operand came back as a SummaryAssetDoubleMap, which is
 * treated as a single scalar read under the null key. Two scalars give a SummaryAssetDoubleMap
 * holding 1.0 or 0.0. Any path with a per-asset map gives a HashMap that holds 1.0 only for assets
 * where the comparison is true, so false assets are left out rather than stored as 0.0.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ComparisonOperator;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AssetComparisonOperationAnalytic extends AbstractAssetDoubleAnalytic {
    /**
     * Built once during class initialisation; it is null if the reflective constructor lookup in
     * createCatalogItem fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    
    private final AssetDoubleAnalytic vector1;
    private final AssetDoubleAnalytic vector2;
    private final SummaryStringAnalytic operatorStr;
    
    public AssetComparisonOperationAnalytic(AssetDoubleAnalytic vector1, AssetDoubleAnalytic vector2, SummaryStringAnalytic operator) {
        // The inputs go to the superclass in the same order as the catalog parameters: values1,
        // values2, operator.
        super(Lists.newArrayList((Analytic<?, ?>)vector1, (Analytic<?, ?>)vector2, (Analytic<?, ?>)operator));
        // A null argument fails here with a NullPointerException, so evaluate can rely on all
        // three fields being set.
        this.vector1 = Preconditions.checkNotNull(vector1);
        this.vector2 = Preconditions.checkNotNull(vector2);
        this.operatorStr = Preconditions.checkNotNull(operator);
	}

    public AssetComparisonOperationAnalytic(AssetDoubleAnalytic vector1, AssetDoubleAnalytic vector2, ComparisonOperator comp) {
    	// The enum is stored as its toString text and parsed again by
    	// ComparisonOperator.getOperator in evaluate, so the two forms must round-trip.
    	this(vector1, vector2, comp.toString());
	}

    public AssetComparisonOperationAnalytic(AssetDoubleAnalytic vector1, AssetDoubleAnalytic vector2, String operator) {
        // The constant string is wrapped so it can be evaluated through the context like any other
        // SummaryStringAnalytic.
        this(vector1, vector2, new StringWrapper(operator));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    @Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
	    // Both operands are evaluated over the same requested asset set.
	    Map<Asset, Double> vec1 = context.evaluate(this.vector1, assets);
	    Map<Asset, Double> vec2 = context.evaluate(this.vector2, assets);
	    // The operator is a summary value, so it is evaluated with a null asset set and then
	    // parsed into a ComparisonOperator.
	    ComparisonOperator operator = ComparisonOperator.getOperator(context.evaluate(this.operatorStr, null));
        // The concrete map type is what marks a result as a scalar; an ordinary map that holds
        // only a null key is still treated as a vector.
        boolean vec2scalar = vec2 instanceof SummaryAssetDoubleMap;
	    boolean vec1scalar = vec1 instanceof SummaryAssetDoubleMap;
	    Map<Asset, Double> r = null;
	    if (vec1scalar && vec2scalar) { 
	        r =  scalarOperation(vec1.get((Asset) null), vec2.get((Asset) null), operator);
	    }
	    else if (!vec1scalar && !vec2scalar) {  // neither is a SummaryAssetDoubleMap
	        r =  vectorOperation(vec1, vec2, operator);
	    }
	    else if (vec1scalar) {
	        // The overload taking the scalar first keeps it as the left operand, so the operand
	        // order given by the caller is preserved.
	        r =  scalarVectorOperation(vec1.get((Asset) null), vec2, operator);
	    }
	    else {
	        // The scalar is on the right here, matching the (Map, Double) overload.
	        r =  scalarVectorOperation(vec1, vec2.get((Asset) null), operator);
	    }
	    return r;
	}
    
    /**
     * The boolean is wrapped in a SummaryAssetDoubleMap so that a later comparison can detect the
     * result as a scalar again.
     */
    private Map<Asset, Double> scalarOperation(Double scalar1, Double scalar2, ComparisonOperator operator) {
        boolean b = ComparisonOperator.performOperation(scalar1, scalar2, operator);
        return new SummaryAssetDoubleMap( b ? 1.0 : 0.0);
    }

	/**
	 * Each asset's value is compared against the scalar, with the asset's value on the left; only
	 * assets where the comparison is true are kept, each with 1.0.
	 */
	private Map<Asset, Double> scalarVectorOperation(Map<Asset, Double> vec, Double scalar, ComparisonOperator operator) {
	    Map<Asset, Double> resultValues = Maps.newHashMap();
	    for (Map.Entry<Asset, Double> entry : vec.entrySet() ){
	        Double v = entry.getValue();
	        boolean b = ComparisonOperator.performOperation(v, scalar, operator);
	        if (b) {
	            resultValues.put(entry.getKey(), 1.0);
	        }
	    }
	    return resultValues;
	}

	/**
	 * This mirrors the overload above but puts the scalar on the left, so a scalar minus vector
	 * ordering, for example, is not flipped.
	 */
	private Map<Asset, Double> scalarVectorOperation(Double scalar, Map<Asset, Double> vec, ComparisonOperator operator) {
	    Map<Asset, Double> resultValues = Maps.newHashMap();
	    for (Map.Entry<Asset, Double> entry : vec.entrySet() ){
	        Double v = entry.getValue();
	        boolean b = ComparisonOperator.performOperation(scalar, v, operator);
	        if (b) {
	            resultValues.put(entry.getKey(), 1.0);
	        }
	    }
	    return resultValues;
	}

    /**
     * OR works over the union of keys and reads a missing side as 0.0; every other operator works
     * only over assets present in both maps. For example, with vec1 {A:1} and vec2 {B:1}, OR
     * compares A as (1.0, 0.0) and B as (0.0, 1.0), while any other operator compares nothing and
     * returns an empty map.
     */
    private Map<Asset, Double> vectorOperation(Map<Asset, Double> vec1, Map<Asset, Double> vec2, ComparisonOperator operator) {
        Map<Asset, Double> resultValues = Maps.newHashMap();
        if (ComparisonOperator.OR == operator) {
            // Copying the key set first keeps addAll, and retainAll below, from changing the
            // evaluated input maps.
            Set<Asset> iterateValues = Sets.newHashSet(vec1.keySet());
            iterateValues.addAll(vec2.keySet());
            for (Asset a : iterateValues) {
                // containsKey is used so that only absent assets default to 0.0; an asset present
                // with a null value passes that null on.
                Double d1 = vec1.containsKey(a) ? vec1.get(a) : Double.valueOf(0.0);
                Double d2 = vec2.containsKey(a) ? vec2.get(a) : Double.valueOf(0.0);
                boolean b = ComparisonOperator.performOperation(d1, d2, operator);
                if (b) {
                    resultValues.put(a, 1.0);
                }
            }
            
        } else {
            Set<Asset> iterateValues = Sets.newHashSet(vec1.keySet());
            iterateValues.retainAll(vec2.keySet());
            for (Asset a : iterateValues) {
                Double d1 = vec1.get(a);
                Double d2 = vec2.get(a);
                boolean b = ComparisonOperator.performOperation(d1, d2, operator);
                if (b) {
                    resultValues.put(a, 1.0);
                }
            }
        }
        return resultValues;
    }

    /**
     * The parameter definitions are listed in the same order as the reflective constructor's
     * arguments. If NoSuchMethodException is thrown, the stack trace is printed and null is
     * returned.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "the first double values this analytic will use for the operation";
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values1", msg));
        msg = "the second double values this analytic will use for the operation";
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values2", msg));
        msg = "The operator to apply";
        parameters.add(ParameterDefinition.createStringParameter("operator", msg));
        CatalogItem cItem = null;
        try {
            Constructor<AssetComparisonOperationAnalytic> ctor = AssetComparisonOperationAnalytic.class.getConstructor(
                    AssetDoubleAnalytic.class, 
                    AssetDoubleAnalytic.class, 
                    SummaryStringAnalytic.class);
            
            cItem = new CatalogItem(
                    "assetComparisonOperator", 
                    "Analytic to apply a comparison operation to two specified asset-double attributes or set of holdings",
                    ctor,
                    ParameterType.ASSET_DOUBLE, 
                    parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
