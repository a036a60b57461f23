/*
 * Computes the transfer coefficient between an alpha attribute and the active positions of a
 * portfolio against its benchmark, under a factor risk model. evaluate resolves benchmark and
 * portfolio into asset weights, evaluates the alphas and a reference size, and turns holdings and
 * benchmark into active holdings with Analytics.computeActiveHoldings. It then asks the risk model
 * for just the active assets before calling FactorRiskModelAnalytics.computeTransferCoefficient.
 * The five fields are the same analytics registered as children with the base class.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>TransferCoefficientAnalytic</code> computes the transfer coefficient of the active positions of a portfolio
 * against a benchmark, given an alpha attribute and a risk model.
 *
 */
public class TransferCoefficientAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final AssetDoubleAnalytic alphas;
    private final AssetDoubleAnalytic portfolio;
    private final AssetDoubleAnalytic benchmark;
    /**
     * Summary analytic giving the reference value passed to computeActiveHoldings alongside
     * holdings and benchmark.
     */
    private final SummaryDoubleAnalytic referenceSize;
    private final FactorRiskModelAnalytic riskModel;
    
    /**
     * Constructs an instance.
     * 
     * @param riskModel - risk model to calculate and use during the transfer coefficient 
     * @param alphas - alpha attribute
     * @param portfolio - portfolio to limit holding assets to include during the transfer coefficient
     * @param benchmark - benchmark to subtract holdings against
     * @param referenceSize  - reference size describing the overall initial holdings value 
     */
    public TransferCoefficientAnalytic(FactorRiskModelAnalytic riskModel, AssetDoubleAnalytic alphas, AssetDoubleAnalytic portfolio, AssetDoubleAnalytic benchmark, SummaryDoubleAnalytic referenceSize) {
        // Each argument is cast to Analytic<?, ?> so the varargs call infers a list of that type
        // from five differently typed analytics.
        super(Lists.newArrayList((Analytic<?, ?>)riskModel, (Analytic<?, ?>)alphas, (Analytic<?, ?>)portfolio, (Analytic<?, ?>)benchmark, (Analytic<?, ?>)referenceSize));
        this.riskModel = riskModel; 
        this.alphas = alphas;
        this.portfolio = portfolio;
        this.benchmark = benchmark;
        this.referenceSize = referenceSize;
    }

    
    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Double evaluate(EvaluationContext context, Void helper) {
        Map<Asset, Double> benchmark = context.evaluate(new CompositeAssetConstituentsResolver(this.benchmark), null);
        // Alphas are evaluated directly, not through a CompositeAssetConstituentsResolver as the
        // benchmark and portfolio are.
        Map<Asset, Double> alphaValues = context.evaluate(alphas, null);
        Map<Asset, Double> holdings = context.evaluate(new CompositeAssetConstituentsResolver(portfolio), null);
        double referenceValue = context.evaluate(referenceSize, null);
        // Active holdings come from the portfolio and benchmark maps plus the reference value;
        // their key set, not the portfolio's, becomes the asset set for the risk model, so this
        // step must precede the risk model evaluation.
        Map<Asset, Double> activePf = Analytics.computeActiveHoldings(holdings, benchmark, referenceValue);
        Set<Asset> restrictedSet = activePf.keySet();
        FactorRiskModel frm = context.evaluate(riskModel, restrictedSet);
        // The alpha map is passed as evaluated, without being restricted to the active asset set.
        return FactorRiskModelAnalytics.computeTransferCoefficient(frm, alphaValues, activePf);
    }

    /**
     * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createRiskModelParameter("the risk model to use in the transfer coefficient calculation"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "alphas", "the alpha attribute"));
        parameters.add(ParameterDefinition.createHoldingsParameter("the portfolio to use in the transfer coefficient calculation"));
        parameters.add(ParameterDefinition.createBenchmarkParameter("the benchmark to use in the transfer coefficient calculation"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "referenceSize", "the reference size to use in the transfer coefficient calculation"));
        CatalogItem cItem = null;
        try {
            // The reflected signature lists the risk model, alphas, portfolio, benchmark and
            // reference size in the same order as the parameters added above; a failed lookup
            // prints a stack trace and leaves CATALOG_ITEM null.
            Constructor<TransferCoefficientAnalytic> ctor = TransferCoefficientAnalytic.class.getConstructor(FactorRiskModelAnalytic.class, AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("transferCoefficient", "Analytic returning the transfer coefficient", ctor, ParameterType.DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
