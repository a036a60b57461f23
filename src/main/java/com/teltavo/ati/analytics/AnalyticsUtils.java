/*
 * Builds, and with one exception never evaluates, trees of analytic objects for portfolio and
 * benchmark risk, beta, weights, exposure, contribution and attribution figures, so callers
 * receive a description of a calculation rather than a number. Most methods compose a few building
 * blocks: portfolio holdings, a benchmark looked up as a base-currency attribute, reference sizes,
 * and generic arithmetic nodes that take two analytics and an ArithmeticOperator. Active figures
 * are built on the portfolio minus the benchmark rescaled to the portfolio's size. Risk figures
 * follow one shape: a variance raised to the power 0.5 and then divided by a reference size. No
 * state is shared between calls: each call returns fresh nodes, and hasPortfolioShortAssets is the
 * only method that evaluates a tree, through an EvaluationContext.
 */
package com.teltavo.ati.analytics;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AssetAbsoluteValueAnalytic;
import com.teltavo.ati.analytics.asset.AssetActiveHoldingsAnalytic;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetHoldingsAdjustedWeights;
import com.teltavo.ati.analytics.asset.AssetImpliedAlphasAnalytic;
import com.teltavo.ati.analytics.asset.AssetLookupAsAssetDouble;
import com.teltavo.ati.analytics.asset.AssetMcarAnalytic;
import com.teltavo.ati.analytics.asset.AssetMctrAnalytic;
import com.teltavo.ati.analytics.asset.AssetPredictedBetasAnalytic;
import com.teltavo.ati.analytics.asset.AttributeLookupAsBaseCurrencyAssetDouble;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.asset.CurrencyValueAttributeLookup;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.asset.filtering.AssetRemovalAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetRetentionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetSymbolFilterAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueGreaterThanSelectionAnalytic;
import com.teltavo.ati.analytics.asset.filtering.AssetValueLessThanSelectionAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.teltavo.ati.analytics.classification.ClassificationSchemeLookup;
import com.teltavo.ati.analytics.performanceattribution.ItfEffect;
import com.teltavo.ati.analytics.performanceattribution.ReturnBasedPAAnalytic;
import com.teltavo.ati.analytics.performanceattribution.ReturnsPADoubleOperator;
import com.teltavo.ati.analytics.performanceattribution.TotalEffectAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskfactor.RiskDecompositionAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorExposureAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorMCTRAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorPowerAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorScaleAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.AssetCountAnalytic;
import com.teltavo.ati.analytics.summary.CoefficientOfDeterminationAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.analytics.summary.FactorReturnAnalytic;
import com.teltavo.ati.analytics.summary.FactorVarianceAnalytic;
import com.teltavo.ati.analytics.summary.LongAssetCountAnalytic;
import com.teltavo.ati.analytics.summary.LongAssetValueAnalytic;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.ShortAssetCountAnalytic;
import com.teltavo.ati.analytics.summary.ShortAssetValueAnalytic;
import com.teltavo.ati.analytics.summary.SpecificVarianceAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.analytics.summary.TotalVarianceAnalytic;
import com.teltavo.ati.analytics.summary.WeightedTotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Static-only factory; every public method returns a new analytic tree, and the same inputs always
 * give a structurally equal but separately built tree.
 */
public final class AnalyticsUtils
{
    /**
     * Appended to a risk model ID to form an attribute name, so a model ID of RM1 gives the lookup
     * name "RM1.Historical Beta".
     */
    public static final String HISTORICAL_BETA_SUFFIX = ".Historical Beta";
    public static final String NO_RISK_MODEL_ID = "";
    
    // A holding must be strictly greater than this value to be considered long,
    // and strictly less than it to be considered short.
    private static final double LONG_SHORT_THRESHOLD = 0.0;
    
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private AnalyticsUtils()
    {
        // empty
    }
    
    /**
     * Collects the named entities an analytic tree depends on by checking the root and each
     * analytic from getAnalyticDependents against known lookup types. The instanceof chain is
     * ordered, so an analytic matching several branches is recorded only under the first.
     * Analytics matching no branch add nothing. The ImmutableSet keeps insertion order (dependents
     * first, then the root) and drops references equal under EntityReference.equals.
     */
    public static ImmutableSet<EntityReference> getEntityReferences(Analytic<?, ?> analyticObj, BaseContext context)
    {
        ImmutableSet.Builder<EntityReference> references = ImmutableSet.builder();
        // The dependents are copied into a new list so that appending the root does not modify
        // whatever collection getAnalyticDependents returns.
        List<Analytic<?, ?>> analytics = Lists.newArrayList(analyticObj.getAnalyticDependents());
        // The root is added last so it is inspected too; a tree that is itself a single lookup
        // still yields its reference.
        analytics.add(analyticObj);
        for (Analytic<?, ?> analytic : analytics)
        {
            if (analytic instanceof ClassificationLookup)
            {
                references.add(new EntityReference(EntityReference.Entity.CLASSIFICATION, ((ClassificationLookup)analytic).getClassificationName(context)));
            }
            else if (analytic instanceof AttributeLookupAsBaseCurrencyAssetDouble)
            {
                references.add(new EntityReference(EntityReference.Entity.ATTRIBUTE, ((AttributeLookupAsBaseCurrencyAssetDouble)analytic).getAttributeName(context)));
            }
            else if (analytic instanceof PortfolioLookup)
            {
                references.add(new EntityReference(EntityReference.Entity.PORTFOLIO, ((PortfolioLookup)analytic).getPortfolioName(context)));
            } 
            else if (analytic instanceof FactorRiskModelLookup)
            {
                references.add(new EntityReference(EntityReference.Entity.RISK_MODEL, ((FactorRiskModelLookup)analytic).getModelName(context)));
            }
            else if (analytic instanceof DoubleAttributeLookup || analytic instanceof CurrencyValueAttributeLookup || analytic instanceof StringAttributeLookup)
            {
                // These three lookup types expose no name accessor in this code, so the attribute
                // name is taken from the analytic's context-dependent string form with any
                // surrounding quotes removed.
                references.add(new EntityReference(EntityReference.Entity.ATTRIBUTE, AnalyticParameterUtils.stripQuotes(analytic.toString(context))));
            }
            else if (analytic instanceof ClassificationSchemeLookup)
            {
                references.add(new EntityReference(EntityReference.Entity.CLASSIFICATION_SCHEME, ((ClassificationSchemeLookup)analytic).getClassificationSchemeName(context)));
            }
            else if (analytic instanceof AssetLookupAsAssetDouble)
            {
                // An asset lookup can contribute two references: an attribute one only when it
                // carries a non-null attribute name, and an asset one in every case.
                AssetLookupAsAssetDouble assetLookup = (AssetLookupAsAssetDouble)analytic;
                String attributeName = assetLookup.getAttributeName(context);
                if (attributeName != null)
                {
                    references.add(new EntityReference(EntityReference.Entity.ATTRIBUTE, attributeName));
                }
                references.add(new EntityReference(EntityReference.Entity.ASSET, assetLookup.getAssetName(context)));
            }
        }
        return references.build();
    }

    /**
     * Portfolio reference size is the value produced by PortfolioReferenceValue for the portfolio;
     * nearly every per-value figure below divides by it.
     */
    public static SummaryDoubleAnalytic getPortfolioReferenceSize(String portfolioID)
    {
        return new PortfolioReferenceValue(new PortfolioLookup(portfolioID));
    }

    /**
     * Divides holdings by the base-currency price attribute named by pricesID, so a holding of
     * 1000 at a price of 20 gives 50 shares.
     */
    public static AssetDoubleAnalytic getPortfolioShares(String portfolioID, String pricesID)
    {
        return new AssetArithmeticOperationAnalytic(new PortfolioHoldings(portfolioID), new AttributeLookupAsBaseCurrencyAssetDouble(pricesID), ArithmeticOperator.DIVIDE);
    }

    /**
     * Divides holdings by the portfolio reference size, so a holding of 250 in a portfolio with
     * reference size 1000 gives a weight of 0.25.
     */
    public static AssetDoubleAnalytic getPortfolioWeights(String portfolioID)
    {
        return new AssetArithmeticOperationAnalytic(new PortfolioHoldings(portfolioID), getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
    }

    /**
     * MCTR comes from the risk model and raw portfolio holdings; callers such as
     * getPortfolioPercentageRisk divide it by total risk themselves.
     */
    public static AssetMctrAnalytic getMctr(String riskModelID, String portfolioID)
    {
        return new AssetMctrAnalytic(new FactorRiskModelLookup(riskModelID), new PortfolioHoldings(portfolioID));
    }

    /**
     * Historical betas are not computed here; they are read as a double attribute whose name is
     * the risk model ID plus HISTORICAL_BETA_SUFFIX.
     */
    public static AssetDoubleAnalytic getHistoricalBeta(String riskModelID)
    {
        return new DoubleAttributeLookup(riskModelID + HISTORICAL_BETA_SUFFIX);
    }

    /**
     * Predicted betas are computed against the benchmark rescaled to the portfolio's size and then
     * multiplied by the portfolio reference size. Note the argument order (portfolio, benchmark,
     * risk model), which differs from most other methods here.
     */
    public static  AssetDoubleAnalytic getScaledAssetPredictedBetas(String portfolioID, String benchmarkID, String riskModelID)
    {
        AssetDoubleAnalytic unscaledBeta = new AssetPredictedBetasAnalytic(new FactorRiskModelLookup(riskModelID), getBenchmarkScaledToPortfolio(portfolioID, benchmarkID));
        return new AssetArithmeticOperationAnalytic(unscaledBeta, getPortfolioReferenceSize(portfolioID), ArithmeticOperator.MULTIPLY);
    }

    /**
     * Unlike getScaledAssetPredictedBetas, this uses the benchmark at its own base-currency values
     * with no rescaling and no multiplication by a reference size.
     */
    public static AssetDoubleAnalytic getPredictedBetas(String riskModelID, String benchmarkID)
    {
        return new AssetPredictedBetasAnalytic(new FactorRiskModelLookup(riskModelID), getBenchmarkAsBaseCurrency(benchmarkID));
    }
    
    /**
     * The aversion coefficient is wrapped as a constant summary value; the reference size passed
     * is the benchmark's total value, matching the unscaled benchmark holdings.
     */
    public static AssetDoubleAnalytic getBenchmarkImpliedAlphas(String riskModelID, String benchmarkID, double aversionCoefficient)
    {
        return new AssetImpliedAlphasAnalytic(new FactorRiskModelLookup(riskModelID), getBenchmarkAsBaseCurrency(benchmarkID), new DoubleWrapper(aversionCoefficient), getBenchmarkReferenceSize(benchmarkID));
    }

    /**
     * Same construction as the benchmark version but driven by portfolio holdings, with the
     * portfolio reference size as the scale.
     */
    public static AssetDoubleAnalytic getPortfolioImpliedAlphas(String riskModelID,  String portfolioID, double aversionCoefficient)
    {
        return new AssetImpliedAlphasAnalytic(new FactorRiskModelLookup(riskModelID), new PortfolioHoldings(portfolioID), new DoubleWrapper(aversionCoefficient), getPortfolioReferenceSize(portfolioID));
    }
    
    /**
     * The benchmark enters unscaled while the portfolio reference size is the scale; no positivity
     * check is done on that reference size here, unlike the overload that takes an explicit size.
     */
    public static AssetDoubleAnalytic getMcar(String riskModelID, String portfolioID, String benchmarkID)
    {
        return new AssetMcarAnalytic(new FactorRiskModelLookup(riskModelID), new PortfolioHoldings(portfolioID), getBenchmarkAsBaseCurrency(benchmarkID), getPortfolioReferenceSize(portfolioID));
    }
    
    /**
     * Returns an analytic to calculate MCAR, scaled to the specified reference size.
     * The reference size must be positive or an exception will result.
     * 
     * @param riskModelID The risk model to use.
     * @param portfolioID The portfolio to use.
     * @param benchmarkID The benchmark to use.
     * @param referenceSize The positive reference size to scale the MCAR
     * @return The scaled MCAR.
     */
    public static AssetDoubleAnalytic getMcar(String riskModelID, String portfolioID, String benchmarkID, double referenceSize)
    {
        // Because the test is referenceSize > 0, NaN is rejected as well as zero and negatives;
        // the failure is an IllegalArgumentException raised before any analytic is built.
        Preconditions.checkArgument(referenceSize > 0, "MCAR reference size cannot be negative or zero.");
        return new AssetMcarAnalytic(new FactorRiskModelLookup(riskModelID), new PortfolioHoldings(portfolioID), getBenchmarkAsBaseCurrency(benchmarkID), new DoubleWrapper(referenceSize));
    }
    
    // get benchmark risk, no need to rescale
    public static SummaryDoubleAnalytic getBenchmarkRisk(String riskModelID, String benchmarkID)
    {
        // Risk is the square root of the benchmark's total variance divided by the benchmark's
        // total value: a variance of 400 gives 20, and a total value of 1000 makes the result
        // 0.02.
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID);
        AssetDoubleAnalytic pfh = getBenchmarkAsBaseCurrency(benchmarkID);
        SummaryDoubleAnalytic pfhRef = getBenchmarkReferenceSize(benchmarkID);
        return new ScalarOperator(new ScalarOperator(new TotalVarianceAnalytic(frm, pfh), new DoubleWrapper(Double.valueOf(0.5)), ArithmeticOperator.POWER),
                                    pfhRef, ArithmeticOperator.DIVIDE);
    }

    /**
     * Takes the square root of the variance of the benchmark rescaled to the portfolio and, unlike
     * getBenchmarkRisk, divides by no reference size, so the result stays in the units of the
     * rescaled holdings.
     */
    public static SummaryDoubleAnalytic getBenchmarkRiskScaledToPortfolio(String portfolioID, String riskModelID, String benchmarkID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID); 
        AssetDoubleAnalytic pfh = getBenchmarkScaledToPortfolio(portfolioID,benchmarkID);
        return new ScalarOperator(new TotalVarianceAnalytic(frm, pfh), new DoubleWrapper(Double.valueOf(0.5)), ArithmeticOperator.POWER);
    }
    
    public static AssetDoubleAnalytic getPortfolioPercentageRisk(String riskModelID, String portfolioID)
    {
        // Weights are expanded through CompositeAssetConstituentsResolver before being multiplied
        // in, so composite assets contribute through their constituents.
        AssetDoubleAnalytic resolvedWeights = new CompositeAssetConstituentsResolver(getPortfolioWeights(portfolioID));
        // Per asset: MCTR divided by total portfolio risk, then multiplied by the resolved weight.
        // For example, MCTR 0.15, total risk 0.10 and weight 0.2 give 1.5 × 0.2 = 0.3.
        AssetDoubleAnalytic portfolioPercentageRisk = new AssetArithmeticOperationAnalytic(new AssetArithmeticOperationAnalytic(getMctr(riskModelID, portfolioID), getPortfolioTotalRisk(riskModelID, portfolioID), ArithmeticOperator.DIVIDE), resolvedWeights, ArithmeticOperator.MULTIPLY);
        return portfolioPercentageRisk;
    }

    /**
     * A null benchmarkID returns plain portfolio holdings, which is how every active-* method here
     * falls back to portfolio-only figures; otherwise the active holdings are built from the
     * holdings and the benchmark rescaled to the portfolio's size.
     */
    public static AssetDoubleAnalytic getActiveHoldings(String portfolioID, String benchmarkID)
    {
        PortfolioHoldings holdings = new PortfolioHoldings(portfolioID);
        return benchmarkID == null ? holdings : new AssetActiveHoldingsAnalytic(holdings, getBenchmarkScaledToPortfolio(portfolioID, benchmarkID));
    }

    public static AssetDoubleAnalytic getLongHoldings(AssetDoubleAnalytic holdings)
    {
        // The threshold is exclusive, so a holding of exactly zero is neither long nor short and
        // appears in neither selection.
        return new AssetValueGreaterThanSelectionAnalytic(holdings, new DoubleWrapper(LONG_SHORT_THRESHOLD));
    }

    public static AssetDoubleAnalytic getShortHoldings(AssetDoubleAnalytic holdings)
    {
        return new AssetValueLessThanSelectionAnalytic(holdings, new DoubleWrapper(LONG_SHORT_THRESHOLD));
    }

    /**
     * Computes a summary beta of the holdings against market betas scaled to the portfolio, then
     * returns holdings minus holdings × beta. A holding of 100 with a summary beta of 0.8 leaves a
     * residue of 20. The holdings argument feeds both the beta and the subtraction, while
     * portfolioID supplies only the reference size and the scaling of the betas.
     */
    public static AssetDoubleAnalytic getResidueHoldings(String riskModelID, AssetDoubleAnalytic holdings, String portfolioID, String marketPortfolio)
    {
        SummaryDoubleAnalytic refValue = getPortfolioReferenceSize(portfolioID);
        AssetDoubleAnalytic predBeta = getScaledAssetPredictedBetas(portfolioID, marketPortfolio, riskModelID);
        SummaryDoubleAnalytic beta = getSummaryBeta(holdings, predBeta, refValue);
        AssetDoubleAnalytic marketHoldings = new AssetArithmeticOperationAnalytic(holdings, beta, ArithmeticOperator.MULTIPLY);
        return new AssetArithmeticOperationAnalytic(holdings, marketHoldings, ArithmeticOperator.SUBTRACT);
    }

    public static SummaryDoubleAnalytic getNumAssetsWithoutReturns(String portfolioID)
    {
        // The base-currency return analytic here serves only as the set filter for
        // AssetRemovalAnalytic; the count covers the holdings that remain after removal.
        AssetDoubleAnalytic assetReturns = new AssetBaseCurrencyReturn();
        PortfolioHoldings pf = new PortfolioHoldings(portfolioID);
        return new AssetCountAnalytic(new AssetRemovalAnalytic(pf, assetReturns));
    }

    /**
     * Rescales benchmark values by dividing by the ratio of the benchmark total to the portfolio
     * reference size. With a benchmark total of 2000 and a portfolio reference of 1000 the ratio
     * is 2, so a benchmark position of 300 becomes 150 and the rescaled benchmark totals 1000.
     */
    public static AssetDoubleAnalytic getBenchmarkScaledToPortfolio(String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic benchmark = getBenchmarkAsBaseCurrency(benchmarkID);
        SummaryDoubleAnalytic benchmarkRefSize = getBenchmarkReferenceSize(benchmarkID);
        SummaryDoubleAnalytic portRefSize = getPortfolioReferenceSize(portfolioID);        
        return new AssetArithmeticOperationAnalytic(benchmark, new ScalarOperator(benchmarkRefSize, portRefSize, ArithmeticOperator.DIVIDE), ArithmeticOperator.DIVIDE);
    }

    public static AssetDoubleAnalytic getActivePortfolioWeights(String portfolioID, String benchmarkID)
    {
        // Active holdings divided by the portfolio reference size. With a null benchmark this
        // equals getPortfolioWeights.
        return new AssetArithmeticOperationAnalytic(getActiveHoldings(portfolioID, benchmarkID), getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getActivePortfolioRisk(String riskModelID, String portfolioID, String benchmarkID)
    {
        // Active risk is the square root of the total variance of the active holdings divided by
        // the portfolio reference size; an active variance of 25 with a reference of 1000 gives 5
        // / 1000 = 0.005.
        SummaryDoubleAnalytic activePortfolioRisk = new ScalarOperator(new ScalarOperator(
                new TotalVarianceAnalytic(new FactorRiskModelLookup(riskModelID), getActiveHoldings(portfolioID, benchmarkID)), new DoubleWrapper(Double.valueOf(.5)), 
                ArithmeticOperator.POWER),getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
        return activePortfolioRisk;
    }

    public static AssetDoubleAnalytic getActivePortfolioPercentageRisk(String riskModelID, String portfolioID, String benchmarkID)
    {
        // Mirrors getPortfolioPercentageRisk: per asset, MCAR divided by active risk, times the
        // composite-resolved active weight.
        AssetDoubleAnalytic resolvedActiveWeights = new CompositeAssetConstituentsResolver(getActivePortfolioWeights(portfolioID, benchmarkID));
        return new AssetArithmeticOperationAnalytic(new AssetArithmeticOperationAnalytic(getMcar(riskModelID, portfolioID, benchmarkID), getActivePortfolioRisk(riskModelID, portfolioID, benchmarkID), ArithmeticOperator.DIVIDE), resolvedActiveWeights, ArithmeticOperator.MULTIPLY);
    }

    public static SummaryDoubleAnalytic getBenchmarkReferenceSize(String benchmarkID)
    {
        // Benchmark reference size is the summed base-currency benchmark values, whereas the
        // portfolio's comes from PortfolioReferenceValue.
        return new TotalValueAnalytic(getBenchmarkAsBaseCurrency(benchmarkID));
    }

    public static AssetDoubleAnalytic getBenchmarkWeights(String benchmarkID)
    {
        // Benchmark values divided by their own total, so the resulting weights sum to 1 whenever
        // the total is non-zero.
        return new AssetArithmeticOperationAnalytic(getBenchmarkAsBaseCurrency(benchmarkID), getBenchmarkReferenceSize(benchmarkID), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioTotalRisk(String riskModelID, String portfolioID)
    {
        // Square root of the portfolio's total variance over the portfolio reference size; a
        // variance of 10000 and a reference of 1000 give 100 / 1000 = 0.1.
        return new ScalarOperator(new ScalarOperator(
                new TotalVarianceAnalytic(new FactorRiskModelLookup(riskModelID), new PortfolioHoldings(portfolioID)), new DoubleWrapper(Double.valueOf(.5)), ArithmeticOperator.POWER),
                getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioSpecificRisk(String riskModelID, String portfolioID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID); 
        AssetDoubleAnalytic pah = new PortfolioHoldings(portfolioID);
        // Same square-root-over-reference shape as total risk, applied to the specific variance
        // alone.
        SummaryDoubleAnalytic portfolioTotalSpecificRisk = new ScalarOperator(new ScalarOperator(new SpecificVarianceAnalytic(frm,pah), new DoubleWrapper(Double.valueOf(.5)), ArithmeticOperator.POWER),
                                                                                                                     getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
        return portfolioTotalSpecificRisk;
    }

    public static SummaryDoubleAnalytic getActivePortfolioSpecificRisk(String riskModelID, String portfolioID, String benchmarkID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID);
        AssetDoubleAnalytic activePortfolio = getActiveHoldings(portfolioID, benchmarkID);
        // Specific risk of the active holdings, still scaled by the portfolio reference size
        // rather than the benchmark's.
        return new ScalarOperator(new ScalarOperator(new SpecificVarianceAnalytic(frm, activePortfolio), new DoubleWrapper(Double.valueOf(.5)), ArithmeticOperator.POWER), getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioFactorRisk(String riskModelID, String portfolioID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID); 
        AssetDoubleAnalytic pah = new PortfolioHoldings(portfolioID);
        // Factor component of risk, with the same square-root-over-reference shape.
        return new ScalarOperator(new ScalarOperator(new FactorVarianceAnalytic(frm,pah), new DoubleWrapper(Double.valueOf(.5)), ArithmeticOperator.POWER),
                                                                                                                     getPortfolioReferenceSize(portfolioID),ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getActivePortfolioFactorRisk(String riskModelID, String portfolioID, String benchmarkID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID); 
        SummaryDoubleAnalytic pfRef = getPortfolioReferenceSize(portfolioID);
        AssetDoubleAnalytic activePf = getActiveHoldings(portfolioID,benchmarkID);
        // Factor risk of the active holdings, scaled by the portfolio reference size.
        return new ScalarOperator(new ScalarOperator(
                        new FactorVarianceAnalytic(frm, activePf), new DoubleWrapper(Double.valueOf(.5)), ArithmeticOperator.POWER),pfRef,ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getActivePortfolioFactorVariancePercent(String riskModelID, String portfolioID, String benchmarkID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID);
        AssetDoubleAnalytic pah =getActiveHoldings(portfolioID, benchmarkID);
        // Both variances share the same risk model and holdings nodes, so the ratio is of like
        // quantities and needs no reference size. A factor variance of 300 against a total of 400
        // gives 0.75.
        return new ScalarOperator(new FactorVarianceAnalytic(frm, pah), new TotalVarianceAnalytic(frm, pah), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioTotalFactorVariancePercent(String riskModelID, String portfolioID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID); 
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        // Fraction of the portfolio's total variance that is factor variance; the specific share
        // comes from getPortfolioTotalSpecificVariancePercent.
        return new ScalarOperator(new FactorVarianceAnalytic(frm, pfh), new TotalVarianceAnalytic(frm, pfh), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getActivePortfolioSpecificVariancePercent(String riskModelID, String portfolioID, String benchmarkID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID); 
        AssetDoubleAnalytic pah = getActiveHoldings(portfolioID,benchmarkID);
        // Fraction of active total variance that is specific variance; under the same inputs it
        // pairs with getActivePortfolioFactorVariancePercent.
        return new ScalarOperator(new SpecificVarianceAnalytic(frm,pah), new TotalVarianceAnalytic(frm, pah), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioTotalSpecificVariancePercent(String riskModelID, String portfolioID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID); 
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        // Portfolio specific variance over total variance, using one risk model lookup for both.
        return new ScalarOperator(new SpecificVarianceAnalytic(frm,pfh), new TotalVarianceAnalytic(frm, pfh), ArithmeticOperator.DIVIDE);
    }

    public static RiskFactorAnalytic getRiskFactorNetExposure(String riskModelID, String portfolioID)
    {
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        // Factor exposures of the holdings are scaled by the portfolio reference size; the
        // exposure node is given only the holdings.
        return new RiskFactorScaleAnalytic(new RiskFactorExposureAnalytic(pfh), getPortfolioReferenceSize(portfolioID));
    }
    
    public static RiskFactorMCTRAnalytic getRiskFactorMCTR(String portfolioID)
    {
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID); 
        // Built from holdings alone; no risk model lookup is attached here.
        return new RiskFactorMCTRAnalytic(pfh);
    }

    public static RiskFactorAnalytic getRiskFactorActiveExposure(String portfolioID, String benchmarkID)
    {
        // Same as net exposure but on active holdings; a null benchmark makes it identical to net
        // exposure without the risk model argument.
        return new RiskFactorScaleAnalytic(new RiskFactorExposureAnalytic(getActiveHoldings(portfolioID, benchmarkID)), getPortfolioReferenceSize(portfolioID));
    }
    
    public static RiskFactorMCTRAnalytic getRiskFactorMCAR(String portfolioID, String benchmarkID)
    {
       // MCAR per factor is produced by the MCTR analytic applied to active holdings rather than
       // raw holdings.
       AssetDoubleAnalytic pah = getActiveHoldings(portfolioID, benchmarkID);
       return new RiskFactorMCTRAnalytic(pah);
    }

    public static SummaryDoubleAnalytic getSummaryPortfolioActivePredictedBeta(String riskModelID, String portfolioID, String benchmarkID)
    {
        // Uses the benchmark as the market portfolio for the betas.
        return getSummaryPortfolioActivePredictedBetaWithMarket(riskModelID, portfolioID, benchmarkID, benchmarkID);
    }
    
    public static SummaryDoubleAnalytic getSummaryPortfolioActivePredictedBetaWithMarket(String riskModelID, String portfolioID, String benchmarkID, String customMarketPortfolioId)
    {
        AssetDoubleAnalytic activeHoldings = getActiveHoldings(portfolioID, benchmarkID);
        // A null market ID falls back to the benchmark, so passing null here gives the same tree
        // as getSummaryPortfolioActivePredictedBeta.
        AssetDoubleAnalytic predBeta = getScaledAssetPredictedBetas(portfolioID, customMarketPortfolioId == null ? benchmarkID : customMarketPortfolioId, riskModelID);
        // The reference value is built inline; it is the same construction that
        // getPortfolioReferenceSize returns.
        return getSummaryBeta(activeHoldings, predBeta, new PortfolioReferenceValue(new PortfolioLookup(portfolioID)));
    }

    public static  SummaryDoubleAnalytic getSummaryActiveHistoricalBeta(String riskModelID, String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic activeHoldings = getActiveHoldings(portfolioID, benchmarkID);
        AssetDoubleAnalytic beta = getHistoricalBeta(riskModelID);
        // Combines active holdings with historical-beta attribute values through getSummaryBeta,
        // so composites are resolved before weighting.
        return getSummaryBeta(activeHoldings, beta, new PortfolioReferenceValue(new PortfolioLookup(portfolioID)));
    }

    public static SummaryDoubleAnalytic getSummaryPortfolioHistoricalBeta(String riskModelID, String portfolioID)
    {
        AssetDoubleAnalytic historicalBeta = getHistoricalBeta(riskModelID);
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        // Portfolio-level betas go through getSummaryPortfolioBeta, which uses adjusted weights
        // instead of the composite-resolving path used for active betas.
        return getSummaryPortfolioBeta(pfh, historicalBeta, new PortfolioReferenceValue(new PortfolioLookup(portfolioID)));
    }

    public static SummaryDoubleAnalytic getSummaryPortfolioPredictedBeta(String riskModelID, String portfolioID, String benchmarkID)
    {
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        // Betas are scaled to the portfolio, as in the active predicted beta, but aggregated with
        // adjusted portfolio weights.
        AssetDoubleAnalytic predBeta = getScaledAssetPredictedBetas(portfolioID, benchmarkID, riskModelID);
        return getSummaryPortfolioBeta(pfh, predBeta, new PortfolioReferenceValue(new PortfolioLookup(portfolioID)));
    }

    public static SummaryDoubleAnalytic getRSquared(String riskModelID, String portfolioID, String benchmarkID)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID);
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic benchmark = getBenchmarkAsBaseCurrency(benchmarkID);
        
        // The benchmark enters at its own base-currency values, not rescaled to the portfolio.
        return new CoefficientOfDeterminationAnalytic(frm, pfh, benchmark);
    }
    
    public static RiskFactorAnalytic getPercentageOfVarianceCovDistribution(String riskModelID, String portfolioID)
    {
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        // Delegates to the holdings-based overload so that portfolio and active variants share one
        // construction.
        return getPercentageOfVarianceCovDistribution(riskModelID, pfh);
    }

    public static RiskFactorAnalytic getPercentageOfActiveVarianceCovDistribution(String riskModelID, String portfolioID, String benchmarkID)
    {
        return getPercentageOfVarianceCovDistribution(riskModelID,getActiveHoldings(portfolioID, benchmarkID));        
    }
    
    /**
     * Decomposes variance by risk factor with the flag set to true and scales each factor value by
     * total variance from the same holdings; getPercentageOfVariance differs only by passing
     * false.
     */
    public static RiskFactorAnalytic getPercentageOfVarianceCovDistribution(String riskModelID, AssetDoubleAnalytic holdings)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID);
        return new RiskFactorScaleAnalytic(new RiskDecompositionAnalytic(holdings, true),new TotalVarianceAnalytic(frm,holdings));
    }

    public static RiskFactorAnalytic getPercentageOfVariance(String riskModelID, String portfolioID)
    {
        return getPercentageOfVariance(riskModelID, new PortfolioHoldings(portfolioID));
    }
    
    public static RiskFactorAnalytic getPercentageOfActiveVariance(String riskModelID, String portfolioID, String benchmarkID)
    {
        return getPercentageOfVariance(riskModelID, getActiveHoldings(portfolioID, benchmarkID));
    }
    
    private static RiskFactorAnalytic getPercentageOfVariance(String riskModelID, AssetDoubleAnalytic pfh)
    {
        FactorRiskModelLookup frm = new FactorRiskModelLookup(riskModelID);
        // The flag is false here, in contrast to the covariance distribution above, which passes
        // true.
        return new RiskFactorScaleAnalytic(new RiskDecompositionAnalytic(pfh, false), new TotalVarianceAnalytic(frm, pfh));
    }

    public static RiskFactorAnalytic getStandardDeviation(String portfolioID)
    {
        PortfolioHoldings portfolio = new PortfolioHoldings(portfolioID);
        SummaryDoubleAnalytic pfRef = getPortfolioReferenceSize(portfolioID);
        // Delegates with raw holdings and the portfolio reference size; the active variant swaps
        // in active holdings only.
        return getStandardDeviation(portfolio, pfRef);
    }

    public static RiskFactorAnalytic getActiveStandardDeviation(String portfolioID, String benchmarkID) 
    {
        AssetDoubleAnalytic holdings = getActiveHoldings(portfolioID, benchmarkID);
        SummaryDoubleAnalytic pfRef = getPortfolioReferenceSize(portfolioID);
        return getStandardDeviation(holdings, pfRef);
    }
    
    public static RiskFactorAnalytic getPercentageOfContributionToVariance(String portfolioID)
    {
        // Delegates to getContributionToVariance unchanged, so the two methods build the same
        // tree.
        return getContributionToVariance(portfolioID);
    }
    
    public static RiskFactorAnalytic getPercentageOfActiveContributionToVariance(String portfolioID, String benchmarkID)
    {
        // Active holdings with the portfolio reference size; the square of that size is applied in
        // the private helper.
        return getContributionToVariance(getActiveHoldings(portfolioID, benchmarkID), getPortfolioReferenceSize(portfolioID));
    }

    public static RiskFactorAnalytic getContributionToVariance(String portfolioID)
    {
        AssetDoubleAnalytic holdings = new PortfolioHoldings(portfolioID);
        // Raw holdings with the portfolio reference size.
        return getContributionToVariance(holdings, getPortfolioReferenceSize(portfolioID));
    }
    

    public static SummaryDoubleAnalytic getPortfolioLongAssetValuePercent(String portfolioID)
    {
        LongAssetValueAnalytic longAssetValue = new LongAssetValueAnalytic(new PortfolioHoldings(portfolioID));
        SummaryDoubleAnalytic portfolioReferenceValue = getPortfolioReferenceSize(portfolioID);
        // Long asset value divided by the portfolio reference size; 700 long on a reference of
        // 1000 gives 0.7.
        return new ScalarOperator(longAssetValue, portfolioReferenceValue, ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioShortAssetValuePercent(String portfolioID)
    {
        ShortAssetValueAnalytic shortAssetValue = new ShortAssetValueAnalytic(new PortfolioHoldings(portfolioID));
        SummaryDoubleAnalytic portfolioReferenceValue = getPortfolioReferenceSize(portfolioID);
        // Short asset value over the reference size, computed the same way as the long percentage.
        return new ScalarOperator(shortAssetValue, portfolioReferenceValue, ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioNetValue(String portfolioID)
    {
        // Net value is the sum over all holdings, so long and short positions offset each other.
        return new TotalValueAnalytic(new PortfolioHoldings(portfolioID));
    }

    public static SummaryDoubleAnalytic getPortfolioLongShortRatio(String portfolioID)
    {
        LongAssetValueAnalytic longValue = new LongAssetValueAnalytic(new PortfolioHoldings(portfolioID)); 
        ShortAssetValueAnalytic shortValue = new ShortAssetValueAnalytic(new PortfolioHoldings(portfolioID));
        // Long value divided by short value, each from its own holdings node; the sign of the
        // result follows whatever sign ShortAssetValueAnalytic yields.
        return new ScalarOperator(longValue, shortValue, ArithmeticOperator.DIVIDE);
    }

    /**
     * @deprecated Use getPortfolioCashValue(String) instead.
     */
    @Deprecated
    public static SummaryDoubleAnalytic getPortfolioCashValue(String portfolioID, AnalyticsContext context)
    {
        // The context argument is ignored; the result is the same as the single-argument overload.
        return getPortfolioCashValue(portfolioID);
    }
    
    public static SummaryDoubleAnalytic getPortfolioCashValue(String portfolioID)
    {
        PortfolioHoldings pfh = new PortfolioHoldings(portfolioID);
        // Restricts holdings to symbols fitting the cash pattern; their sum is the cash value.
        AssetDoubleAnalytic assetSymbolFilter = getValueOfCashAsset(pfh);
        return new TotalValueAnalytic(assetSymbolFilter);
    }

    public static AssetDoubleAnalytic getValueOfCashAsset(AssetDoubleAnalytic assetValues)
    {
        // The pattern is CSH_ followed by one or more uppercase letters and two underscores, so a
        // symbol such as CSH_ABC__ fits it; lowercase letters or a missing suffix do not.
        return new AssetSymbolFilterAnalytic(assetValues, "CSH_[A-Z]+__");
    }

    public static SummaryDoubleAnalytic getPortfolioCashValuePercent(String portfolioID)
    {
        SummaryDoubleAnalytic portfolioCashValue = getPortfolioCashValue(portfolioID);
        SummaryDoubleAnalytic portfolioReferenceValue = getPortfolioReferenceSize(portfolioID);
        // Cash value over the portfolio reference size; 50 of cash on a reference of 1000 gives
        // 0.05.
        return new ScalarOperator(portfolioCashValue, portfolioReferenceValue, ArithmeticOperator.DIVIDE);
    }
    
    /**
     * @deprecated Use getPortfolioCashValuePercent(String) instead.
     */
    @Deprecated
    public static SummaryDoubleAnalytic getPortfolioCashValuePercent(String portfolioID, AnalyticsContext context)
    {
        // The context argument is ignored, as in the deprecated cash value overload.
        return getPortfolioCashValuePercent(portfolioID);
    }

    public static boolean hasPortfolioShortAssets(String portfolioID, AnalyticsContext context)
    {
        // A null context throws NullPointerException with this message before any evaluation.
        Preconditions.checkNotNull(context, "AnalyticsContext for AnalyticsUtils.hasPortfolioShortAssets() cannot be null.");
        EvaluationContext contextEval = new EvaluationContext(context);
        // The only place in this class that evaluates a tree; the result is a count of short
        // assets, with null passed as the evaluate method's second argument.
        Double assetCount = contextEval.evaluate(new ShortAssetCountAnalytic(new PortfolioHoldings(portfolioID)), null);
        // Strictly greater than zero, so a count of 0 gives false.
        return assetCount > 0;
    }
    
    public static AssetDoubleAnalytic getPortfolioShortHoldings(String portfolioID)
    {
        // Short selection over raw holdings, using the exclusive zero threshold.
        return getShortHoldings(new PortfolioHoldings(portfolioID));
    }
    
    public static AssetDoubleAnalytic getPortfolioLongHoldings(String portfolioID)
    {
        // Long selection over raw holdings, using the exclusive zero threshold.
        return getLongHoldings(new PortfolioHoldings(portfolioID));
    }
    
    public static AssetDoubleAnalytic getPortfolioShortShares(String portfolioID, String pricesID)
    {
        // Shares are price-derived, so the sign follows the holding's sign, and an asset with zero
        // shares is excluded.
        return new AssetValueLessThanSelectionAnalytic(getPortfolioShares(portfolioID, pricesID), new DoubleWrapper(0.0));
    }
    
    public static AssetDoubleAnalytic getPortfolioLongShares(String portfolioID, String pricesID)
    {
        // Keeps only assets with strictly positive share counts.
        return new AssetValueGreaterThanSelectionAnalytic(getPortfolioShares(portfolioID, pricesID), new DoubleWrapper(0.0));
    }
    
    public static AssetDoubleAnalytic getPortfolioShortWeights(String portfolioID)
    {
        // Keeps only assets with strictly negative weights.
        return new AssetValueLessThanSelectionAnalytic(getPortfolioWeights(portfolioID), new DoubleWrapper(0.0));
    }
    
    public static AssetDoubleAnalytic getPortfolioLongWeights(String portfolioID)
    {
        // Keeps only assets with strictly positive weights.
        return new AssetValueGreaterThanSelectionAnalytic(getPortfolioWeights(portfolioID), new DoubleWrapper(0.0));
    }

    /**
     * Get the total number of assets in the portfolio.
     * 
     * @param portfolioID The portfolio whose assets are counted.
     * @return The evaluated result is the number of long plus short assets in the portfolio specified.
     */
    public static SummaryDoubleAnalytic getPortfolioTotalAssets(String portfolioID)
    {
        // Long count plus short count, so zero holdings are counted in neither: 7 long and 3 short
        // give 10.
        return new ScalarOperator(
                new LongAssetCountAnalytic(new PortfolioHoldings(portfolioID)), 
                new ShortAssetCountAnalytic(new PortfolioHoldings(portfolioID)), 
                ArithmeticOperator.ADD);
    }
    
    /**
     * Get the expected return for a set of alphas.
     * 
     * The returned analytic will evaluate to a SummaryDouble corresponding to the sum of the product of the supplied asset alpha and portfolio weights.
     * @param portfolioID The portfolio whose weights are used.
     * @param alphas The asset alphas.
     * @return The evaluated result is the expected return for the supplied asset alphas.
     */
    public static SummaryDoubleAnalytic getPortfolioExpectedReturn(String portfolioID, AssetDoubleAnalytic alphas)
    {
        // The alphas analytic supplies one value per asset; for alphas 0.02 and 0.01 with weights
        // 0.6 and 0.4 the result is 0.012 + 0.004 = 0.016.
        return new WeightedTotalValueAnalytic(alphas, getPortfolioWeights(portfolioID));
    }
    
    public static SummaryDoubleAnalytic getPositiveRelativeContributorsWeight(String portfolioID, String benchmarkID)
    {
        PortfolioHoldings pf = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        // Per-asset contribution in value terms: holding multiplied by base-currency return.
        AssetDoubleAnalytic pfAssetReturn = new AssetArithmeticOperationAnalytic(pf, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic scaledBh = getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
        // Benchmark return is a single summary value: the rescaled benchmark weighted by the same
        // returns, so it is in the same value units as the per-asset contributions.
        SummaryDoubleAnalytic benchmarkReturn = new WeightedTotalValueAnalytic(scaledBh, dailyReturn);

        // The shared private helper does the selection and the division by the portfolio reference
        // size.
        return getPositiveRelativeContributorsWeight(pfAssetReturn, benchmarkReturn, pf, getPortfolioReferenceSize(portfolioID));
    }

    public static SummaryDoubleAnalytic getNegativeRelativeContributorsWeight(String portfolioID, String benchmarkID)
    {
        PortfolioHoldings pf = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        AssetDoubleAnalytic pfAssetReturn = new AssetArithmeticOperationAnalytic(pf, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic scaledBh = getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
        SummaryDoubleAnalytic benchmarkReturn = new WeightedTotalValueAnalytic(scaledBh, dailyReturn);

        // Same inputs as the positive variant; only the comparison inside the helper differs.
        return getNegativeRelativeContributorsWeight(pfAssetReturn, benchmarkReturn, pf, getPortfolioReferenceSize(portfolioID));
    }
    
    public static SummaryDoubleAnalytic getPositiveRelativeContributorsAssetCount(String portfolioID, String benchmarkID)
    {
        PortfolioHoldings pf = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        AssetDoubleAnalytic pfAssetReturn = new AssetArithmeticOperationAnalytic(pf, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic scaledBh = getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
        SummaryDoubleAnalytic benchmarkTotalReturn  = new WeightedTotalValueAnalytic(scaledBh, dailyReturn);

        // Selects assets whose contribution exceeds the benchmark's total return: with a benchmark
        // return of 5, an asset contributing 8 is selected and one contributing 5 is not.
        AssetDoubleAnalytic assetContribution = new AssetValueGreaterThanSelectionAnalytic(pfAssetReturn, benchmarkTotalReturn);
        return new AssetCountAnalytic(assetContribution);
    }

    public static SummaryDoubleAnalytic getNegativeRelativeContributorsAssetCount(String portfolioID, String benchmarkID)
    {
        PortfolioHoldings pf = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        AssetDoubleAnalytic pfAssetReturn = new AssetArithmeticOperationAnalytic(pf, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic scaledBh = getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
        SummaryDoubleAnalytic benchmarkTotalReturn  = new WeightedTotalValueAnalytic(scaledBh, dailyReturn);
        
        // Strictly less than the benchmark total return, so an asset exactly equal to it is
        // counted in neither count.
        AssetDoubleAnalytic assetContribution = new AssetValueLessThanSelectionAnalytic(pfAssetReturn, benchmarkTotalReturn);
        return new AssetCountAnalytic(assetContribution);
    }
    
    public static SummaryDoubleAnalytic getOutPerfomersWeight(String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic portfolioHolding = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        // Active holdings multiplied by returns; a positive product marks an out-performer,
        // whether from an overweight with a positive return or an underweight with a negative one.
        AssetDoubleAnalytic assetReturn = new AssetArithmeticOperationAnalytic(activeHoldings, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic assetContribution = new AssetValueGreaterThanSelectionAnalytic(assetReturn, DoubleWrapper.ZERO);
        // Values come from raw portfolio holdings for the selected assets, so the weight reflects
        // what the portfolio holds, not the active amount.
        AssetDoubleAnalytic relativeContributiorsWeight = new AssetRetentionAnalytic(portfolioHolding, assetContribution);
        // Sum of the retained holdings over the reference size; retained holdings of 300 on a
        // reference of 1000 give 0.3.
        return new ScalarOperator(new TotalValueAnalytic(relativeContributiorsWeight), getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getUnderPerfomersWeight(String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic portfolioHolding = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        AssetDoubleAnalytic assetReturn = new AssetArithmeticOperationAnalytic(activeHoldings, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic assetContribution = new AssetValueLessThanSelectionAnalytic(assetReturn, DoubleWrapper.ZERO);
        // Mirrors the out-performer weight with a strict less-than-zero selection.
        AssetDoubleAnalytic relativeContributiorsWeight = new AssetRetentionAnalytic(portfolioHolding, assetContribution);
        return new ScalarOperator(new TotalValueAnalytic(relativeContributiorsWeight), getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getOutPerfomersAssetCount(String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic portfolioWeight = AnalyticsUtils.getPortfolioWeights(portfolioID);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        AssetDoubleAnalytic assetReturn = new AssetArithmeticOperationAnalytic(activeHoldings, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic assetContribution = new AssetValueGreaterThanSelectionAnalytic(assetReturn, DoubleWrapper.ZERO);
        // Retains portfolio weights rather than holdings for the selected assets; only the number
        // of retained assets is returned.
        AssetDoubleAnalytic relativeContributiorsWeight = new AssetRetentionAnalytic(portfolioWeight, assetContribution);
        return new AssetCountAnalytic(relativeContributiorsWeight);
    }

    public static SummaryDoubleAnalytic getUnderPerfomersAssetCount(String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic portfolioWeight = AnalyticsUtils.getPortfolioWeights(portfolioID);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        AssetDoubleAnalytic assetReturn = new AssetArithmeticOperationAnalytic(activeHoldings, dailyReturn, ArithmeticOperator.MULTIPLY);
        AssetDoubleAnalytic assetContribution = new AssetValueLessThanSelectionAnalytic(assetReturn, DoubleWrapper.ZERO);
        // Counts assets whose active return product is strictly negative.
        AssetDoubleAnalytic relativeContributiorsWeight = new AssetRetentionAnalytic(portfolioWeight, assetContribution);
        return new AssetCountAnalytic(relativeContributiorsWeight);
    }
    
    public static SummaryDoubleAnalytic getOverWeightContribution(String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        // Strictly positive active holdings are overweights; a zero active holding is excluded.
        AssetDoubleAnalytic positiveWeight = new AssetValueGreaterThanSelectionAnalytic(activeHoldings, DoubleWrapper.ZERO);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        // Overweight amounts weighted by returns, then divided by the reference size: an
        // overweight of 100 at a 2% return on a reference of 1000 gives 0.002.
        return new ScalarOperator(
                new WeightedTotalValueAnalytic(positiveWeight, dailyReturn),
                getPortfolioReferenceSize(portfolioID),
                ArithmeticOperator.DIVIDE);
    }
    
    public static SummaryDoubleAnalytic getUnderWeightContribution(String portfolioID, String benchmarkID)
    {
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        // Strictly negative active holdings are underweights; their return-weighted sum is usually
        // negative for positive returns.
        AssetDoubleAnalytic negativeWeight = new AssetValueLessThanSelectionAnalytic(activeHoldings, DoubleWrapper.ZERO);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        return new ScalarOperator(
                new WeightedTotalValueAnalytic(negativeWeight, dailyReturn),
                getPortfolioReferenceSize(portfolioID),
                ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioOverWeightStkSelectionContribution(String portfolioID, String benchmarkID, String riskModelID)
    {
        AssetDoubleAnalytic holdings = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        AssetDoubleAnalytic positiveHoldings = new AssetValueGreaterThanSelectionAnalytic(activeHoldings,DoubleWrapper.ZERO);
        // Keeps the positive active values only for assets that also appear in the portfolio
        // holdings.
        AssetDoubleAnalytic overWeightInPf = new AssetRetentionAnalytic(positiveHoldings, holdings);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        FactorReturnAnalytic factorContribution = new FactorReturnAnalytic(new FactorRiskModelLookup(riskModelID),overWeightInPf);
        // Stock selection part: the return-weighted sum minus the factor return of the same
        // positions, leaving what the factors do not explain.
        SummaryDoubleAnalytic stkContribution = new ScalarOperator(new WeightedTotalValueAnalytic(overWeightInPf,dailyReturn),
                                                               factorContribution,ArithmeticOperator.SUBTRACT);  
        // Divided by the portfolio reference size to express the amount as a fraction of the
        // portfolio.
        return new ScalarOperator(stkContribution,
                   getPortfolioReferenceSize(portfolioID),ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getPortfolioUnderWeightStkSelectionContribution(String portfolioID, String benchmarkID, String riskModelID)
    {
        AssetDoubleAnalytic holdings = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        AssetDoubleAnalytic negativeHoldings = new AssetValueLessThanSelectionAnalytic(activeHoldings, DoubleWrapper.ZERO);
        // Keeps negative active values only for assets held by the portfolio, mirroring the
        // overweight version.
        AssetDoubleAnalytic undWeightInPf = new AssetRetentionAnalytic(negativeHoldings, holdings);
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        FactorReturnAnalytic factorContribution = new FactorReturnAnalytic(new FactorRiskModelLookup(riskModelID),undWeightInPf);
        SummaryDoubleAnalytic stkContribution = new ScalarOperator(new WeightedTotalValueAnalytic(undWeightInPf,dailyReturn),
                                                                                   factorContribution,ArithmeticOperator.SUBTRACT); 
        return new ScalarOperator(stkContribution,
                             getPortfolioReferenceSize(portfolioID),ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getBenchmarkNoPortfolioHeldStkSelectionContribution(String portfolioID, String benchmarkID, String riskModelID)
    {
        AssetDoubleAnalytic holdings = new PortfolioHoldings(portfolioID);
        AssetDoubleAnalytic activeHoldings = AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID);
        // Removes assets present in the portfolio holdings, leaving the active values of
        // benchmark-only assets.
        AssetDoubleAnalytic nonPfHoldings = new AssetRemovalAnalytic( activeHoldings,holdings);
        
        
        AssetDoubleAnalytic dailyReturn =  new AssetBaseCurrencyReturn();
        FactorReturnAnalytic factorContribution = new FactorReturnAnalytic(new FactorRiskModelLookup(riskModelID),nonPfHoldings);
        
        // Return-weighted sum minus the factor return, as in the other stock selection figures.
        SummaryDoubleAnalytic stkContribution = new ScalarOperator(new WeightedTotalValueAnalytic(nonPfHoldings,dailyReturn),
                                                                                    factorContribution, ArithmeticOperator.SUBTRACT);
        return new ScalarOperator(stkContribution,
                           getPortfolioReferenceSize(portfolioID), ArithmeticOperator.DIVIDE);
    }
    /**
     * An empty list yields a TotalEffectAnalytic over the holdings and rescaled benchmark with no
     * ItfEffect entries. Otherwise the effects are folded left with ADD, so three effects become
     * (e0 + e1) + e2 and a single effect is returned as-is. The portfolio and benchmark IDs are
     * used only in the empty case, and a null list throws NullPointerException at isEmpty.
     */
    public static ReturnBasedPAAnalytic getTotalEffect(String portfolioID, String benchmarkID, List<ReturnBasedPAAnalytic> effectsToSum)
    {
        if (effectsToSum.isEmpty())
        {
            AssetDoubleAnalytic pf = new PortfolioHoldings(portfolioID);
            AssetDoubleAnalytic bh = getBenchmarkScaledToPortfolio(portfolioID, benchmarkID);
            List<ItfEffect> emptyList = Lists.newArrayList();
            return new TotalEffectAnalytic(pf, bh, emptyList);
        }
        ReturnBasedPAAnalytic sum = effectsToSum.get(0);
        for (int i = 1; i < effectsToSum.size(); i++)
        {
            sum =  new ReturnsPADoubleOperator( sum, effectsToSum.get(i),ArithmeticOperator.ADD);
        }
        return sum;
    }

    public static SummaryDoubleAnalytic getActiveShare(String portfolioID, String benchmarkID)
    {
        // Composites are resolved before taking absolute values so that offsetting exposures
        // inside a composite are compared at constituent level.
        AssetDoubleAnalytic activeHoldings = new CompositeAssetConstituentsResolver(AnalyticsUtils.getActiveHoldings(portfolioID, benchmarkID));
        // Half the sum of absolute active holdings, since each overweight is matched by an
        // underweight; active holdings of +100, −60 and −40 give 0.5 × 200 = 100.
        SummaryDoubleAnalytic scaledActivedShare = new ScalarOperator(new DoubleWrapper(Double.valueOf(.5)),
                new TotalValueAnalytic(new AssetAbsoluteValueAnalytic(activeHoldings)), ArithmeticOperator.MULTIPLY);
        // Divided by the reference size; 100 on a reference of 1000 gives an active share of 0.1.
        return new ScalarOperator(scaledActivedShare, getPortfolioReferenceSize(portfolioID),ArithmeticOperator.DIVIDE);
    }

    public static SummaryDoubleAnalytic getNumCommonAssets(String portfolioID, String benchmarkID, boolean expandComposit)
    {
        AssetDoubleAnalytic portfolioHoldings = new PortfolioHoldings(portfolioID);
        // Only when the flag is set are composites replaced by constituents, so the count can
        // differ with the flag for portfolios holding composite assets.
        if (expandComposit) 
        {
            portfolioHoldings = new CompositeAssetConstituentsResolver(portfolioHoldings);
        }
        AssetDoubleAnalytic benchamrk = getBenchmarkAsBaseCurrency(benchmarkID);
        // Retains portfolio holdings for assets that also appear in the benchmark, and the count
        // is taken on that overlap.
        AssetDoubleAnalytic retainingHoldings =  new AssetRetentionAnalytic(portfolioHoldings,benchamrk);
        return new AssetCountAnalytic(retainingHoldings);
    }

    public static SummaryDoubleAnalytic getCommonAssetsWeight(String portfolioID, String benchmarkID)
    {
        SummaryDoubleAnalytic refValue = getPortfolioReferenceSize(portfolioID);
        // Unlike getNumCommonAssets, composites are always resolved here.
        AssetDoubleAnalytic portfolioHoldings = new CompositeAssetConstituentsResolver(new PortfolioHoldings(portfolioID));
        AssetDoubleAnalytic benchamrk = getBenchmarkAsBaseCurrency(benchmarkID);
        AssetDoubleAnalytic retainingHoldings =  new AssetRetentionAnalytic(portfolioHoldings,benchamrk);
        SummaryDoubleAnalytic retainingHoldingWeight = new TotalValueAnalytic(retainingHoldings);
        // Overlap holdings over the reference size; 600 held in common on a reference of 1000
        // gives 0.6.
        return new ScalarOperator(retainingHoldingWeight, refValue, ArithmeticOperator.DIVIDE );
    }
    
    public static SummaryDoubleAnalytic getAssetCoverage(AssetDoubleAnalytic expandedPortfolioWeights, AssetDoubleAnalytic filteredAttribute )
    {
        // Keeps the weights of assets that the filtered attribute also covers and sums them;
        // weights of 0.3 and 0.5 on covered assets give a coverage of 0.8.
        AssetDoubleAnalytic retainingHoldings =  new AssetRetentionAnalytic(expandedPortfolioWeights,filteredAttribute);
        return new TotalValueAnalytic(retainingHoldings);
    }

    private static AssetDoubleAnalytic getBenchmarkAsBaseCurrency(String benchmarkID)
    {
        // The benchmark ID is used directly as the name of a base-currency attribute, so
        // getEntityReferences reports a benchmark as an ATTRIBUTE reference.
        return new AttributeLookupAsBaseCurrencyAssetDouble(benchmarkID);
    }

    private static RiskFactorAnalytic getContributionToVariance(AssetDoubleAnalytic holding, SummaryDoubleAnalytic pfRef)
    {
        // Throws NullPointerException when holdings are null; pfRef has no such check.
        Preconditions.checkNotNull(holding, "ContributionToVariance's Holdings cannot be null.");
        // Squaring the reference size matches variance units: a reference of 1000 scales by
        // 1,000,000.
        SummaryDoubleAnalytic totalValSq = new ScalarOperator(pfRef, pfRef, ArithmeticOperator.MULTIPLY);
        return new RiskFactorScaleAnalytic(new RiskDecompositionAnalytic(holding, true), totalValSq);
    }

    private static RiskFactorAnalytic getStandardDeviation(AssetDoubleAnalytic holding, SummaryDoubleAnalytic pfRef)
    {
        SummaryDoubleAnalytic half = new DoubleWrapper(0.5);
        RiskFactorAnalytic variance = new RiskDecompositionAnalytic(holding, false);
        // Each factor's variance component is raised to the power 0.5 before scaling by the
        // reference size, giving a per-factor standard deviation.
        RiskFactorScaleAnalytic standardDeviation = new RiskFactorScaleAnalytic(new RiskFactorPowerAnalytic(variance, half), pfRef);  
        return standardDeviation;
    }
    
    private static SummaryDoubleAnalytic getSummaryPortfolioBeta(AssetDoubleAnalytic portfolioHoldings, AssetDoubleAnalytic beta, SummaryDoubleAnalytic refValue)
    {
        // Adjusted weights are derived from holdings, the reference value and the betas, and are
        // then used to weight the betas in a sum of products.
        AssetDoubleAnalytic adjustedWeights = new AssetHoldingsAdjustedWeights(portfolioHoldings, refValue, beta);
        return new WeightedTotalValueAnalytic(beta, adjustedWeights);
    }

    private static SummaryDoubleAnalytic getSummaryBeta(AssetDoubleAnalytic holdings, AssetDoubleAnalytic beta, SummaryDoubleAnalytic refValue)
    {
        // Composites are resolved so that betas apply at constituent level.
        AssetDoubleAnalytic resolvedHoldings = new CompositeAssetConstituentsResolver(holdings);
        SummaryDoubleAnalytic pfhPredBeta = new WeightedTotalValueAnalytic(resolvedHoldings, beta); 
        // Sum of holdings × beta divided by the reference: holdings 600 at beta 1.2 and 400 at
        // beta 0.5 give (720 + 200) / 1000 = 0.92.
        return new ScalarOperator(pfhPredBeta, refValue, ArithmeticOperator.DIVIDE);
    }
 
    private static SummaryDoubleAnalytic getNegativeRelativeContributorsWeight(AssetDoubleAnalytic pfAssetReturn, SummaryDoubleAnalytic benchmarkTotalReturn,
            AssetDoubleAnalytic portfolioHolding, SummaryDoubleAnalytic refSize)
    {
        // Strict less-than against the benchmark total; portfolio holdings of the selected assets
        // are summed and divided by refSize.
        AssetDoubleAnalytic assetContribution = new AssetValueLessThanSelectionAnalytic(pfAssetReturn, benchmarkTotalReturn);
        AssetDoubleAnalytic contributiorsWeight = new AssetRetentionAnalytic(portfolioHolding, assetContribution);
        return new ScalarOperator(new TotalValueAnalytic(contributiorsWeight), refSize, ArithmeticOperator.DIVIDE);
    }

    private static SummaryDoubleAnalytic getPositiveRelativeContributorsWeight(AssetDoubleAnalytic pfAssetReturn, SummaryDoubleAnalytic benchmarkTotalReturn,
            AssetDoubleAnalytic portfolioHolding, SummaryDoubleAnalytic refSize)
    {
        // Strict greater-than against the benchmark total; otherwise identical to the negative
        // helper.
        AssetDoubleAnalytic assetContribution = new AssetValueGreaterThanSelectionAnalytic(pfAssetReturn, benchmarkTotalReturn);
        AssetDoubleAnalytic contributiorsWeight = new AssetRetentionAnalytic(portfolioHolding, assetContribution);
        return new ScalarOperator(new TotalValueAnalytic(contributiorsWeight), refSize, ArithmeticOperator.DIVIDE);
    }   
}
