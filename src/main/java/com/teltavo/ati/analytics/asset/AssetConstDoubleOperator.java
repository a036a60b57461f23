/*
 * Applies one constant to every value of an asset-double input, using add, subtract, multiply or
 * divide as chosen by operator text at evaluation time. evaluate first gets the per-asset values,
 * the constant and the operator text from the context. Add and subtract both go through
 * Analytics.computeSubtraction over an explicit asset set, with add passing the negated constant.
 * Multiply and divide go through Analytics.scale over the whole evaluated map, with divide passing
 * the reciprocal. Any other operator text raises an EvaluationException.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AssetConstDoubleOperator extends AbstractAssetDoubleAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic holdings;
    private final SummaryDoubleAnalytic scaleFactor;
    private final SummaryStringAnalytic operatorA;
    
    /**
     * The inputs are stored as given and passed to the superclass in catalog order: holdings,
     * scaleValue, operator.
     */
    public AssetConstDoubleOperator(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic scalingFactor,
                                    SummaryStringAnalytic operator) {
        super(Lists.newArrayList((Analytic<?, ?>) holdings, 
                (Analytic<?, ?>) scalingFactor,
                (Analytic<?, ?>) operator));
        this.holdings = holdings;
        this.scaleFactor = scalingFactor;
        this.operatorA = operator;
    }

    public AssetConstDoubleOperator(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic scalingFactor, String operator) {
        this(holdings, scalingFactor, new StringWrapper(operator));
    }
    
    /**
     * The enum is turned into text and wrapped, so evaluate always parses the operator from a
     * string whichever constructor was used.
     */
    public AssetConstDoubleOperator(AssetDoubleAnalytic holdings, SummaryDoubleAnalytic scalingFactor, ArithmeticOperator operator) {
        this(holdings, scalingFactor, operator.toString());
    }
    
    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets) {
        Map<Asset, Double> v = context.evaluate(holdings, assets);
        // When no asset restriction is given, the keys of the evaluated map become the asset set
        // for the shift branches.
        Set<Asset> baseAssets = assets == null ? v.keySet() : assets;
        // The constant and the operator are summary values, so both are evaluated with a null
        // asset set.
        Double scale = context.evaluate(scaleFactor, null);
        String operator = context.evaluate(this.operatorA, null);
        Map<Asset, Double> result;
        // Addition is done as subtraction of the negated constant, so both shift directions share
        // one helper; the Double is unboxed for the negation.
        if (ArithmeticOperator.ADD.equals(ArithmeticOperator.getOperator(operator))) {
        	result = Analytics.computeSubtraction(v, -scale, baseAssets);
        } else if (ArithmeticOperator.SUBTRACT.equals(ArithmeticOperator.getOperator(operator))) {
        	result = Analytics.computeSubtraction(v, scale, baseAssets);
        } else if (ArithmeticOperator.MULTIPLY.equals(ArithmeticOperator.getOperator(operator))) {
            // The multiply and divide branches take no asset set, so they act on every entry of
            // the evaluated map.
            result = Analytics.scale(v, scale);
        } else if (ArithmeticOperator.DIVIDE.equals(ArithmeticOperator.getOperator(operator))) {
            // Division becomes scaling by the reciprocal; for example, a constant of 4 gives a
            // factor of 0.25. A constant of 0 gives a factor of Infinity under double arithmetic.
            result = Analytics.scale(v, 1.0 / scale);
        } else {
            // This is reached when the text parses to an operator none of the branches above
            // handles.
            throw new EvaluationException(String.format("%s is not supported in AssetConstDoubleOperator", operator), 
                                          context.getBaseContext(), this);
        }
        return result;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    /**
     * The holdings, constant and operator parameters are declared in the constructor's argument
     * order. A failed constructor lookup prints the stack trace and leaves the catalog item null.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "Asset attribute or holdings to scale";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        msg = "The value to use in order to shift/scale the user specified holdings";
        parameters.add(ParameterDefinition.createDoubleParameter("scaleValue", msg));
        parameters.add(ParameterDefinition.createStringParameter("operator", "the double operator"));
        CatalogItem cItem = null;
        try {
            Constructor<AssetConstDoubleOperator> ctor = AssetConstDoubleOperator.class.getConstructor(
                    AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class, SummaryStringAnalytic.class);
            
            cItem = new CatalogItem(
                    "assetConstScaling", 
                    "Analytic to shift or scale the value of a specified asset-double attribute",
                    ctor,
                    ParameterType.ASSET_DOUBLE, 
                    parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
