/*
 * Computes, for each factor of a factor risk model, the return a portfolio would have earned from
 * that factor over a historical stress window, as the factor holding times the factor's period
 * return. evaluate expands the portfolio into constituents, gets the model and the factor
 * holdings, and builds period returns from two cumulative-return snapshots. Holdings are then
 * matched to returns, and a missing return fails the evaluation unless the factor is a currency,
 * country or preset factor with a small portfolio weight. Leaf contributions are finally summed up
 * the factor classification tree so that every non-leaf group node also carries a total.
 */
package com.teltavo.ati.analytics.stresstesting;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.teltavo.timeseries.EntityRollForward;
import com.teltavo.timeseries.SinglePeriod;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.RealVector;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Factor return contribution in the historical stress testing
 */
public final class HistoricalStressFactorReturnAnalytic extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder> implements RiskFactorAnalytic 
{
    /**
     * Built once by createCatalogItem; it is null if the reflective constructor lookup there
     * fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private static final Logger LOG = Logger.getLogger(HistoricalStressFactorReturnAnalytic.class);
    
    /** The filter tolerance used to filter out the zero exposures in computing factor changes */
    private static final double ZERO_HOLDING_TOL = 1e-10;
    
    /** the tolerance is applied to the currency or country factors which do not have historical returns.
     * If there is no return available for a currency or country factor, and the weight of the current 
     * portfolio associated by the factor is not more than the specified tolerance, the factor return 
     * will be ignored.
     */
    private static final double MAX_FACTOR_IGNORE_TOL = 0.10;
    

    /**
     * Portfolio whose composite assets are expanded into constituents before the factor holdings
     * are computed.
     */
    private final AssetDoubleAnalytic holdings;
    /**
     * Exclusive start of the stress window; the cumulative returns on this date are the base the
     * period return is measured from.
     */
    private final LocalDate preTradingDate;
    /**
     * Inclusive end of the stress window, the date of the second cumulative-return snapshot.
     */
    private final LocalDate lastTradingDate;
    /**
     * Optional; when null, evaluate uses the sum of all factor holdings as the reference value.
     */
    private final SummaryDoubleAnalytic refValue;
    /**
     * When set, this same set object is handed to getFactorPeriodReturn, which adds the model's
     * currency and country factors to it, so it grows across evaluations.
     */
    private Set<String> exceptionIgnoredFactors;
    /**
     * A factor with no return is skipped only when its portfolio weight is at or below this, for
     * example 0.08 passes the default 0.10 but 0.12 does not.
     */
    private double maxFactorIngnoreTol = MAX_FACTOR_IGNORE_TOL;
     
   
    /**
     * Takes the window from the period: its previous trading day as the exclusive start and its
     * last trading day as the inclusive end.
     */
    public HistoricalStressFactorReturnAnalytic(AssetDoubleAnalytic holdings, SinglePeriod sp, SummaryDoubleAnalytic referenceValue)
    {
    	this(holdings, sp.getPreviousTradingDay(), sp.getLastTradingDayOfPeriod(), referenceValue);
    }
    
    /**
     * The argument list passed to the superclass holds all four inputs, including the two dates.
     */
    public HistoricalStressFactorReturnAnalytic(AssetDoubleAnalytic holdings, LocalDate preTradingDate, LocalDate lastTradingDate, SummaryDoubleAnalytic referenceValue)
    {                
        super(Lists.newArrayList(new Object[]{holdings, preTradingDate, lastTradingDate, referenceValue}));
        
        this.holdings = holdings;
        this.preTradingDate = preTradingDate;
        this.lastTradingDate = lastTradingDate;
        this.refValue = referenceValue; 
    }
    
    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    /**
     * The returned map is keyed by factor name and by the name of each non-leaf node of the
     * decomposition scheme.
     */
    @Override
    public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder helper)
    {
        // The constituent keys also decide which risk model the helper returns, so the expansion
        // must come first.
        Map<Asset, Double> expandedPortfolio = context.evaluate(new CompositeAssetConstituentsResolver(holdings), null);
        FactorRiskModel frm = helper.getDecompositionRiskModel(context, expandedPortfolio.keySet());
        IDataController dc = context.getBaseContext().getController();
    
        // get holding value (exposures for each factor)
        RealVector factorHoldings = FactorRiskModelAnalytics.computeFactorHoldings(frm, expandedPortfolio);
        
        // get the reference value
        double referenceValue = refValue != null ? context.evaluate(refValue, null) : Analytics.getSumOfElements(factorHoldings);

        //get the factor returns during (previous trading day, last trading day]
        AnalyticsContext baseContext = context.getBaseContext();
        // Starts as a fresh empty set, so without preset factors only the currency and country
        // factors found below become eligible to be ignored.
        Set<String> currencyAndContryFactors = Sets.newHashSet(); 
        if (this.exceptionIgnoredFactors != null)
        {
            currencyAndContryFactors = exceptionIgnoredFactors;
        }
        // This call also fills currencyAndContryFactors, which getFactorContribution reads next,
        // so the two calls must keep this order.
        FactorAttribute factorReturns = getFactorPeriodReturn(dc, frm, baseContext.getBaseCurrency(), preTradingDate, lastTradingDate, baseContext, currencyAndContryFactors); 
        
        Map<String, Double> contribution = getFactorContribution(frm, factorReturns, factorHoldings, baseContext, currencyAndContryFactors, referenceValue, expandedPortfolio);

        ClassificationScheme factorScheme = helper.getDecompositionScheme(context);
        // Runs after the leaf contributions exist, because each group total is read from its
        // children's entries.
        setNonLeafNodeFactorReturn(contribution, factorScheme.getRoot());
        return contribution;
    }

    /**
     * Set the factors that are expected to be ignored
     * @param exceptionIgnoredFactors
     */
    protected void setExceptionIgnoredFactors(Set<String> exceptionIgnoredFactors)
    {
        this.exceptionIgnoredFactors = exceptionIgnoredFactors;
    }
 
    /**
     * Set the tolerance value for judging whether the factor weight is acceptable or not
     * @param tolerance
     */
    protected void  setMaxFactorIngnoreTolerance(double tolerance)
    {
        this.maxFactorIngnoreTol = tolerance;
    }
    
    /**
     * Get the factor period return between the preTradingDay and the lastTradingDay.
     * The currency and country factors found in the factor schemes are added to currencyAndContryFactors.
     */
    private FactorAttribute getFactorPeriodReturn(IDataController dc, FactorRiskModel frm, Currency baseCurrency, 
            LocalDate preTradingDay, LocalDate lastTradingDay, AnalyticsContext context, Set<String> currencyAndContryFactors)       
    {
        FactorAttribute fret = null;
        // The returns are built from cumulative-return attributes named after the model, so a
        // model tagged as statistical is rejected before any lookup.
        if (frm.getTags().contains(Tag.STATISTICAL_MODEL))
        {
            throw new EvaluationException("Statistical model is not supported in the historical stress testing", context, this);
        }
       
        String name = frm.getName() + ".Cumulative Returns";
        // Each lookup may roll forward up to the context's allowed number of days, so a date
        // without data can use data from a nearby date.
        FactorAttribute fattStart = EntityRollForward.getFactorAttribute(dc, name, preTradingDay, context.getNumberOfDataRollForwardDays()).getRollForwardObject();
        FactorAttribute fattEnd = EntityRollForward.getFactorAttribute(dc, name, lastTradingDay, context.getNumberOfDataRollForwardDays()).getRollForwardObject();
        String schemeName = frm.getName() + ".Common Factors";
        ClassificationScheme factorSchemeStart = EntityRollForward
                .getClassificationScheme(dc, schemeName, preTradingDay, context.getNumberOfDataRollForwardDays()).getRollForwardObject();
        ClassificationScheme factorSchemeEnd = EntityRollForward
                .getClassificationScheme(dc, schemeName, lastTradingDay, context.getNumberOfDataRollForwardDays()).getRollForwardObject();
 
        if (fattEnd == null)
        {
            throw new EvaluationException(String.format("no FactorAttribute %s for factor cumulative returns on %s", name, lastTradingDay), context, this);
        }
        if (fattStart ==null)
        {
            throw new EvaluationException(String.format("no FactorAttribute %s for factor cumulative returns on %s", name, preTradingDay), context, this);
        }

        // The scheme at the context's own date is read as well, so factors in the current model
        // that do not appear in either historical scheme are still found.
        ClassificationScheme factorSchemeCurrent = EntityRollForward.getClassificationScheme(dc, schemeName, context.getDate(), context.getNumberOfDataRollForwardDays()).getRollForwardObject();
        Set<String>  currencyFactors = new HashSet<String>();
        // Currency factors are gathered from all three schemes into one set, because the converter
        // needs the full currency list to build the period returns.
        addFactors(factorSchemeStart, getCurrencyFactorGroupName(frm), currencyFactors);
        addFactors(factorSchemeEnd, getCurrencyFactorGroupName(frm), currencyFactors);
        addFactors(factorSchemeCurrent, getCurrencyFactorGroupName(frm), currencyFactors);
        // The base-currency factor name is the model name plus the currency ID, for example a
        // model named M with base currency X gives M.X.
        fret = Converter.calculateFactorReturnsNew(frm.getName() + "." + "Factor Period Return", fattStart, fattEnd, frm.getName() + "." + baseCurrency.getID(), currencyFactors);
        currencyAndContryFactors.addAll(currencyFactors);
        // Country factors are added only to the shared set and not to currencyFactors, so the
        // converter never sees them.
        addFactors(factorSchemeStart, getCountryFactorGroupName(frm), currencyAndContryFactors);
        addFactors(factorSchemeEnd, getCountryFactorGroupName(frm), currencyAndContryFactors);
        addFactors(factorSchemeCurrent, getCountryFactorGroupName(frm), currencyAndContryFactors);
        
        return fret;
    }
    

    private String getCurrencyFactorGroupName(FactorRiskModel frm)
    {
      return  frm.getName() + ".Currency";
    }

    private String getCountryFactorGroupName(FactorRiskModel frm)
    {
        return frm.getName() + ".Country";
    }
    
    
    /**
     * A scheme or group node that is absent adds nothing; only the direct children of the named
     * node are added, not deeper descendants.
     */
    private void addFactors(ClassificationScheme factorScheme, String factorNodeName, Set<String> currencyFactors)
    {
        if (factorScheme != null)
        {
            ClassificationNode currencyNode = ClassificationUtils.getClassificationNodeByName(factorNodeName, factorScheme.getRoot());
            if (currencyNode != null)
            {
                for(ClassificationNode currencyFactor : currencyNode.getChildren())
                {
                    currencyFactors.add(currencyFactor.getName()); 
                }
            }
        }
    }
    
    private Map<String, Double> getFactorContribution(FactorRiskModel frm, Map<String, Double> factorReturns, RealVector factorHoldings, 
            AnalyticsContext context, Set<String> countryAndCurrencyFactors, double referenceValue, Map<Asset, Double> expandedPortfolio)
    {
        // A TreeMap keeps the factor names in sorted order.
        Map<String, Double> contribution = Maps.newTreeMap();
        Map<String, Integer> indices = frm.getFactorIndices();
        
        for(Map.Entry<String, Integer> e : indices.entrySet())
        {
            String factorName = e.getKey();
            int index = e.getValue();
            
            // Each factor's position in the holdings vector comes from the model's factor index
            // map.
            double holdingValue = factorHoldings.getEntry(index);
            Double factorReturn = factorReturns.get(factorName);
            if (factorReturn != null)
            {    
                // Example: a factor return of 0.02 on a holding of 500,000 gives 10,000. The
                // result is not divided by the reference value.
                contribution.put(factorName, factorReturn * holdingValue);
            }
            else
            {    
                // A factor the portfolio does not hold needs no return, so it gets an explicit
                // 0.0.
                if (Math.abs(factorHoldings.getEntry(index)) < ZERO_HOLDING_TOL)
                {
                    contribution.put(factorName, 0.0);
                }
                else
                {  
                    boolean ignore = false; 
                    // Only factors in the shared set may be skipped; any other held factor with no
                    // return always raises an error.
                    if (countryAndCurrencyFactors.contains(factorName))
                    {
                        double factorWeight = getCurrencOrCountryFactorRelatedAssetWeight(frm, factorName, expandedPortfolio, referenceValue);
                        if (factorWeight <= maxFactorIngnoreTol)
                        {
                            LOG.warn(String.format("Cannot find the historical factor return during (%s, %s) for the current model factor %s, but ignore this factor return because its weight %s is not more than %s.",
                                    preTradingDate, lastTradingDate, factorName, 
                                    NumberFormat.getPercentInstance().format(factorWeight),
                                    NumberFormat.getPercentInstance().format(maxFactorIngnoreTol)));    
                            // An ignored factor gets no entry at all, not a zero, so it adds
                            // nothing when the group totals are summed.
                            ignore = true;
                        }
                    }
                    
                    if (!ignore)
                    {
                        throw new EvaluationException(String.format("Cannot find the historical factor return during (%s, %s) for the current model factor %s; Cannot ignore this factor.",
                                preTradingDate, lastTradingDate, e.getKey()), context, this);
                    }    
                }
            }
        }
        
        return contribution;
    }

    /**
     * Returns the share of the reference value held in assets exposed to the factor. For example,
     * assets worth 5,000 and 3,000 with nonzero exposure against a reference of 100,000 give 0.08.
     */
    private double getCurrencOrCountryFactorRelatedAssetWeight(FactorRiskModel frm, String factorName, Map<Asset, Double> expandedPortfolio, double referenceValue)
    {
        double totalWeight = 0.0;
        for (Map.Entry<Asset, Double> e : expandedPortfolio.entrySet())
        {   
            Asset a = e.getKey();
            double exposure = frm.getFactorExposure(factorName, a);
            if (!FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.isZero(exposure))
            {
                // The asset's portfolio value is added, not its exposure, so the exposure only
                // decides whether the asset counts.
                totalWeight = totalWeight + e.getValue();
            }
        }
        
        return totalWeight/referenceValue;
    }
    
    /**
     * Depth-first: every child is filled in before its parent is summed, so totals at every level
     * include all nested leaves.
     */
    private void setNonLeafNodeFactorReturn(Map<String, Double> contribution, ClassificationNode node)
    {
        if (node.isLeaf())
        {
            return;
        }
        else
        {
            // a non-leaf node gets the sum of its children's contributions
            double totalCont = 0.0;
            for(ClassificationNode n : node.getChildren())
            {   
                setNonLeafNodeFactorReturn(contribution, n);
                // A child with no entry, such as an ignored factor or a factor not in this model,
                // adds nothing. Example: children with 10,000 and -4,000 give the parent 6,000.
                Double nContribution = contribution.get(n.getName());
                if (nContribution != null)
                {    
                    totalCont += nContribution;
                }
            } 
            
            // Writes the group total under the node's name, replacing any value already stored
            // under that name.
            contribution.put(node.getName(), totalCont);
        }
    }


    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg =  "The portfolio for which the return change is to be computed";
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        msg = "The previous trading day of the historical event";
        parameters.add(ParameterDefinition.createParameter(ParameterType.DATE, "prevTradingDay", msg));
        msg = "The last trading day of the historical event";
        parameters.add(ParameterDefinition.createParameter(ParameterType.DATE, "lastTradingDay", msg));
        msg = "The reference value of the holdings. If null, the total value of the holdings is used as the reference value";
        // Marks the reference value as optional with a null default, which leaves the refValue
        // field null.
        parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "referenceValue", "Reference value of the holding", true, null));
        
        CatalogItem cItem = null;
        try
        {
            // The lookup needs the four-argument constructor, whose parameter types must match
            // this list exactly.
            Constructor<HistoricalStressFactorReturnAnalytic> ctor = HistoricalStressFactorReturnAnalytic.class.getConstructor(AssetDoubleAnalytic.class, LocalDate.class, LocalDate.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem("historicalStressing", "Analytic return the factor return from a historical stressing test", ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex)
        {
           // On failure the stack trace is printed and null is returned instead of an exception
           // being thrown.
           ex.printStackTrace();
        }
        return cItem;
    }
    
}
