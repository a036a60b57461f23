/*
 * Registers a stock-selection contribution analytic that takes portfolio holdings and a factor
 * risk model but never computes anything itself. Its evaluate always throws, so its values must
 * come from a precomputed PA task. The two inputs are only handed to the base class as
 * dependencies and are not kept in fields. The catalog entry describes those inputs so the
 * analytic can be found and built by reflection.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.FactorPAHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class FactorPAStockSelectionContributionAnalytic extends AbstractAnalytic<Map<String, Double>, FactorPAHolder> implements PAFactorAnalytic
{
    /**
     * The catalog item for this analytic
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
       
    /**
     * Constructor for a FactorPAStockSelectionContributionAnalytic
     * 
     * @param holdings The portfolio holdings
     * @param factorRiskModel The factor risk model
     */
    public FactorPAStockSelectionContributionAnalytic(AssetDoubleAnalytic holdings, FactorRiskModelAnalytic factorRiskModel)
    {
        // Holdings come first, then the risk model, matching the order of the catalog parameters
        // and of the constructor lookup; nothing else is stored.
        super(Lists.newArrayList(new Analytic[] { holdings, factorRiskModel }));
    }
    
    public final CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }
    
    public final Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder perfatt)
    {
        // Every direct evaluation fails with this error, whatever the holder.
        throw new EvaluationException("Only available via precomputed PA task", context.getBaseContext(), this);
    }
    
    /**
     * Create the catalog item for this analytic
     * 
     * @return A catalog item for this analytic
     */
    private static final CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        
        String msg = "The portfolio for which the contributions are to be computed";
        // The portfolio parameter stands for the holdings argument, and the risk model parameter
        // below stands for the second argument.
        parameters.add(ParameterDefinition.createPortfolioParameter(msg));
        
        parameters.add(ParameterDefinition.createRiskModelParameter("The factor risk model"));
        
        // Create the catalog item
        CatalogItem cItem = null;
        
        try
        {
            // The lookup must match the two-argument constructor's exact parameter types; on
            // failure the trace is printed and CATALOG_ITEM is null.
            final Constructor<FactorPAStockSelectionContributionAnalytic> ctor = FactorPAStockSelectionContributionAnalytic.class.getConstructor(
                AssetDoubleAnalytic.class, 
                FactorRiskModelAnalytic.class);
            // The declared output type is CLASSIFICATION_NODE_DOUBLE, unlike the STRING_DOUBLE
            // type of the other factor PA analytics in this package.
            cItem = new CatalogItem("fbpaStockSelectionContribution", "Analytic returning stock selection contribution at the asset level", ctor, 
                ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        
        return cItem;
    }
}
