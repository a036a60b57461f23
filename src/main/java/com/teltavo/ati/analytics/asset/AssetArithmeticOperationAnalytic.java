/*
 * Combines two asset-double results, or an asset-double result and a scalar, with an arithmetic
 * operator that is itself an analytic evaluated at run time. The convenience constructors all lead
 * to the one taking a SummaryStringAnalytic, which is also the one the catalog entry reflects on.
 * evaluate tells scalars from vectors by the SummaryAssetDoubleMap type and picks one of the
 * private helpers, while the toString forms rebuild an infix expression with brackets chosen from
 * operator precedence.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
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

/**
 * Analytic to be used for performing arithmetic operations on asset-double
 * holdings. The two input vectors can either be asset-double holdings
 * 
 * Vectors may be of the same length or operands can include scalars.
 *
 */
public final class AssetArithmeticOperationAnalytic extends AbstractAssetDoubleAnalytic {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final AssetDoubleAnalytic vector1, vector2;
	private final SummaryStringAnalytic operatorStr;

	/**
	 * The operands and operator go to the superclass in this order before the null checks, so a
	 * null argument still reaches the superclass list first.
	 */
	public AssetArithmeticOperationAnalytic(AssetDoubleAnalytic vector1, AssetDoubleAnalytic vector2, SummaryStringAnalytic operator) {
		super(Lists.newArrayList(vector1, vector2, operator));
		this.vector1 = Preconditions.checkNotNull(vector1);
		this.vector2 = Preconditions.checkNotNull(vector2);
		this.operatorStr = Preconditions.checkNotNull(operator);
	}

	public AssetArithmeticOperationAnalytic(AssetDoubleAnalytic vector1, AssetDoubleAnalytic vector2, ArithmeticOperator operator) {
		// The operator enum becomes its string and then a StringWrapper, so every route stores the
		// operator as an analytic.
		this(vector1, vector2, operator.toString());
	}

	public AssetArithmeticOperationAnalytic(AssetDoubleAnalytic vector1, AssetDoubleAnalytic vector2, String operator) {
		this(vector1, vector2, new StringWrapper(operator));
	}

	public AssetArithmeticOperationAnalytic(AssetDoubleAnalytic vector1, SummaryDoubleAnalytic d, ArithmeticOperator operator) {
		// A summary double becomes the second operand by being wrapped in
		// SummaryDoubleAsAssetDouble; the toString forms bracket it when it wraps a
		// ScalarOperator.
		this(vector1, new SummaryDoubleAsAssetDouble(d), operator);
	}

	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
		Map<Asset, Double> vec1 = context.evaluate(vector1, assets);
		Map<Asset, Double> vec2 = context.evaluate(vector2, assets);
		// The operator is evaluated on every call with no asset restriction, then parsed by
		// ArithmeticOperator.getOperator.
		ArithmeticOperator operator = ArithmeticOperator.getOperator(context.evaluate(operatorStr, null));

		// A SummaryAssetDoubleMap marks a scalar result whose value is read with the null key; the
		// four branches below keep the left operand on the left, so scalar 10 and vector {A:2}
		// call performOperation(10, 2, operator) for A.
		boolean vec1scalar = vec1 instanceof SummaryAssetDoubleMap;
		boolean vec2scalar = vec2 instanceof SummaryAssetDoubleMap;
		Map<Asset, Double> result = null;
		if (vec1scalar && vec2scalar)
			result = scalarOperation(vec1.get(null), vec2.get(null), operator);
		else if (!vec1scalar && !vec2scalar)
			result = vectorOperation(vec1, vec2, operator);
		else if (vec1scalar)
			result = scalarVectorOperation(vec1.get(null), vec2, operator);
		else
			result = scalarVectorOperation(vec1, vec2.get(null), operator);
		return result;
	}

	/**
	 * Two scalars give a scalar again, wrapped as a SummaryAssetDoubleMap so callers can test for
	 * it the same way.
	 */
	private Map<Asset, Double> scalarOperation(Double scalar1, Double scalar2, ArithmeticOperator operator) {
		Double opResult = ArithmeticOperator.performOperation(scalar1, scalar2, operator);
		return new SummaryAssetDoubleMap(opResult);
	}

	/**
	 * Vector on the left: each asset's value is the first argument and the scalar the second, and
	 * the result has exactly the vector's keys.
	 */
	private Map<Asset, Double> scalarVectorOperation(Map<Asset, Double> vec, Double scalar, ArithmeticOperator operator) {
		Map<Asset, Double> resultValues = Maps.newHashMap();
		for (Map.Entry<Asset, Double> entry : vec.entrySet()) {
			Double value = entry.getValue();
            Double opResult = ArithmeticOperator.performOperation(value, scalar, operator);
            resultValues.put(entry.getKey(), opResult);
		}
		return resultValues;
	}

	/**
	 * Mirror of the overload above with the scalar as the first argument, which matters for
	 * order-sensitive operators such as subtraction.
	 */
	private Map<Asset, Double> scalarVectorOperation(Double scalar, Map<Asset, Double> vec, ArithmeticOperator operator) {
		Map<Asset, Double> resultValues = Maps.newHashMap();
		for (Map.Entry<Asset, Double> entry : vec.entrySet()) {
			Double value = entry.getValue();
            Double opResult = ArithmeticOperator.performOperation(scalar, value, operator);
            resultValues.put(entry.getKey(), opResult);
		}
		return resultValues;
	}

	private Map<Asset, Double> vectorOperation(Map<Asset, Double> vec1, Map<Asset, Double> vec2, ArithmeticOperator operator) {
		Map<Asset, Double> resultValues = Maps.newHashMap();
		
		// ADD and SUBTRACT run over the union of keys with a missing side read as 0; every other
		// operator runs over the intersection only, so an asset present in one map is dropped. For
		// {A:1,B:2} and {B:5,C:3}, ADD yields A, B and C from (1,0), (2,5) and (0,3), while
		// another operator yields only B from (2,5).
		switch (operator) {
		case ADD:
		case SUBTRACT: {
			Set<Asset> iterateAssets = Sets.newHashSet(vec1.keySet());
			iterateAssets.addAll(vec2.keySet());
			
			for (Asset asset: iterateAssets) {
				Double left = vec1.containsKey(asset) ? vec1.get(asset) : 0d;
				Double right = vec2.containsKey(asset) ? vec2.get(asset) : 0d;
				Double opResult = ArithmeticOperator.performOperation(left, right, operator);
	            resultValues.put(asset, opResult);
			}
			
			break;
		}
		default: {
			Set<Asset> iterateValues = Sets.newHashSet(vec1.keySet());
			iterateValues.retainAll(vec2.keySet());

			for (Asset asset: iterateValues) {
				Double first = vec1.get(asset);
				Double second = vec2.get(asset);
				Double opResult = ArithmeticOperator.performOperation(first, second, operator);
	            resultValues.put(asset, opResult);
			}
			break;
		}
		}
		return resultValues;
	}
	
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "firstOperand", "the first operand"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "secondOperand", "the second operand"));
        
        String msg = "The operator to apply";
        parameters.add(ParameterDefinition.createStringParameter("operator", msg));

        CatalogItem cItem = null;
        try {
            // The reflected constructor must stay public with these three parameter types, in the
            // same order as the catalog parameters firstOperand, secondOperand and operator;
            // otherwise CATALOG_ITEM is null.
            Constructor<AssetArithmeticOperationAnalytic> ctor = AssetArithmeticOperationAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, SummaryStringAnalytic.class);
            cItem = new CatalogItem("assetArithmeticOperator", "Analytic to apply an arithmetic operation to a specified asset-double attribute or set of holdings", ctor, ParameterType.ASSET_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
    
    // Explicitly adding brackets on the output of toString() to indicate precedence
    @Override
    public String toString() {
        // The left operand is bracketed when it is a nested operation whose operator compares
        // below this one, or when it wraps a ScalarOperator.
        StringBuilder builder = new StringBuilder();
        // Double map operand
        if ((vector1 instanceof AssetArithmeticOperationAnalytic
                && ArithmeticOperator.comparePrecedence(((AssetArithmeticOperationAnalytic)vector1).getOperator(null), this.getOperator(null)) < 0)
                || isScalorOperatorOperand(vector1))
            builder.append('(').append(vector1.toString()).append(')');
        else
            builder.append(vector1.toString());
        // The right operand below is bracketed on equal precedence as well, so with two
        // subtractions of equal precedence a - (b - c) keeps its brackets while a nested left
        // operand prints as a - b - c without them.
        builder.append(" ").append(AnalyticParameterUtils.stripQuotes(operatorStr.toString())).append(" ");
        // Double map operand
        if ((vector2 instanceof AssetArithmeticOperationAnalytic
                && ArithmeticOperator.comparePrecedence(((AssetArithmeticOperationAnalytic)vector2).getOperator(null), this.getOperator(null)) <= 0)
                || isScalorOperatorOperand(vector2))
            builder.append('(').append(vector2.toString()).append(')');
        else
            builder.append(vector2.toString());
        return builder.toString();
    }
    
    @Override
    public String toString(BaseContext context) {
        // Same bracketing as toString(), but operands and the operator string are rendered through
        // the context and precedence is read with getOperator(context).
        StringBuilder builder = new StringBuilder();
        // Double map operand
        if ((vector1 instanceof AssetArithmeticOperationAnalytic
                && ArithmeticOperator.comparePrecedence(((AssetArithmeticOperationAnalytic)vector1).getOperator(context), this.getOperator(context)) < 0)
                || isScalorOperatorOperand(vector1))
            builder.append('(').append(vector1.toString(context)).append(')');
        else
            builder.append(vector1.toString(context));
        builder.append(" ").append(AnalyticParameterUtils.stripQuotes(operatorStr.toString(context))).append(" ");
        // Double map operand
        if ((vector2 instanceof AssetArithmeticOperationAnalytic
                && ArithmeticOperator.comparePrecedence(((AssetArithmeticOperationAnalytic)vector2).getOperator(context), this.getOperator(context)) <= 0)
                || isScalorOperatorOperand(vector2))
            builder.append('(').append(vector2.toString(context)).append(')');
        else
            builder.append(vector2.toString(context));
        return builder.toString();
    }
    
    public ArithmeticOperator getOperator(BaseContext context) {
        // A null context selects the context-free rendering; quotes are stripped before parsing so
        // a quoted operator string still maps to an operator.
        String operatorStr = context == null
                ? AnalyticParameterUtils.stripQuotes(this.operatorStr.toString())
                : AnalyticParameterUtils.stripQuotes(this.operatorStr.toString(context));
        return ArithmeticOperator.getOperator(operatorStr);
    }
    
    // Helper method to determine if an operand should be enclosed in brackets on a toString() call
    private boolean isScalorOperatorOperand(AssetDoubleAnalytic operand) {
        // True only for a SummaryDoubleAsAssetDouble that wraps a ScalarOperator; such operands
        // are always bracketed in the printed expression.
        if (!(operand instanceof SummaryDoubleAsAssetDouble))
            return false;
        SummaryDoubleAsAssetDouble summaryOperand = (SummaryDoubleAsAssetDouble)operand;
        if (summaryOperand.getSummaryDoubleAnalytic() instanceof ScalarOperator)
            return true;
        return false;
    }

}
