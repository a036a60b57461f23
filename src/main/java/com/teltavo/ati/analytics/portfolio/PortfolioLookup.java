package com.teltavo.ati.analytics.portfolio;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

/**
 * Analytic to lookup a portfolio from the context, or if one isn't found
 * with the name, to evaluate a benchmark as a portfolio to satisfy the request.
 * The context lookup is tried first.  Otherwise the benchmark evaluation
 * is tried.
 */
public final class PortfolioLookup extends AbstractAnalytic<AbstractPortfolio, Set<Asset>> implements PortfolioAnalytic {

    /**
     * Built during class initialization by reflection. It is null if the SummaryStringAnalytic
     * constructor cannot be found.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final SummaryStringAnalytic folioName;

    /**
     * Construct an analytic that will return a portfolio from the context
     * by the specified name. First checks the passed evaluation context for 
     * the portfolio. If not found, checks to see if the name is a benchmark and
     * then converts that benchmark into a portfolio.
     * 
     * Wraps a string of the passed name before delegating to the main constructor.
     *  
     * @param folioName		the name of the portfolio
     */
    public PortfolioLookup(String folioName) {
        // Catalog-built instances never pass through this String overload. They use the
        // SummaryStringAnalytic constructor.
        this(new StringWrapper(folioName));
    }

    /**
     * Construct an analytic that will return a portfolio from the context
     * by the specified name. First checks the passed evaluation context for 
     * the portfolio. If not found, checks to see if the name is a benchmark and
     * then converts that benchmark into a portfolio.
     * 
     * @param folioName		the name of the portfolio
     */
    public PortfolioLookup( SummaryStringAnalytic folioName ) {
    	super(Lists.newArrayList( folioName ));
        this.folioName = folioName;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }
    
    /**
     * Gets the name of the portfolio by this analytic depending on  the context.
     * 
     * @param context		the context to evaluate the portfolio name
     * @return	the name of the portfolio
     */
    public String getPortfolioName( BaseContext context ) {
    	// This strips quotes from the context-rendered string. evaluate uses the value from
    	// context.evaluate as is, so a quoted name can differ between the two.
    	return AnalyticParameterUtils.stripQuotes( this.folioName.toString( context ) );
    }

    /**
     * @see com.teltavo.ati.analytics.portfolio.PortfolioAnalytic#evaluate(
     * com.teltavo.ati.EvaluationContext, java.lang.Object)
     */
    @Override
    public AbstractPortfolio evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
        // Evaluated on every call, so the name can change with the context.
        String folioName = context.evaluate( this.folioName, null );
             	
        // try to get the portfolio from the context object
        AbstractPortfolio af = context.getBaseContext().getPortfolio( folioName );
        // A context portfolio takes priority. If a portfolio and a benchmark share a name, the
        // portfolio is returned.
        if( af == null ) {
            // else check benchmarks
        	af = evaluateForBenchmarkAsPortfolio(context, restrictedSet, folioName);
        	
            // still nothing. must not exist
            if( af == null )
                throw new EntityNotFoundException(folioName, context.getBaseContext(), this);
        }

        // Never null here: both failed lookups end in EntityNotFoundException.
        return af;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return folioName.toString();
    }

    /**
     * @see com.teltavo.ati.analytics.Analytic#toString(com.teltavo.ati.BaseContext)
     */
    @Override
    public String toString(BaseContext context) {
        // Unlike getPortfolioName, quotes are kept.
        return this.folioName.toString( context );
    }

    /**
     * If the name passed is a benchmark with a number, shares or currency unit,
     * it is converted to a portfolio; otherwise null is returned.
     */
    private AbstractPortfolio evaluateForBenchmarkAsPortfolio(
    		EvaluationContext context, Set<Asset> restrictedSet,
    		String folioName) {
        // The benchmark lookup is limited by restrictedSet, while the portfolio lookup above is
        // not.
        Attribute<?> attribute = context.getBaseContext().getBenchmark( folioName, restrictedSet );
        if( attribute == null )
        	return null;

        UnitType unit = attribute.getUnitType();
        // Same three units accepted by attributeAsPortfolio.
        boolean isValidUnit = unit == UnitType.NUMBER || unit == UnitType.SHARES || unit == UnitType.CURRENCY;
        
        // A benchmark with another unit yields null rather than InvalidAttributeUnitException. The
        // caller then reports it as not found.
        if( !isValidUnit)
            return null;
        
        // The requested name becomes the portfolio's name.
        return AttributeUtils.getAttributeAsPortfolio(folioName, attribute, context.getBaseContext().getBaseCurrency());
	}

	/**
     * @return	the CatalogItem describer for this analytic
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add( new ParameterDefinition(ParameterType.STRING, "folioName",
                    "the name of the portfolio to be returned") );

        CatalogItem cItem = null;
        try {
            // The catalog's single STRING parameter maps to this constructor.
            Constructor<PortfolioLookup> ctor = PortfolioLookup.class.getConstructor(SummaryStringAnalytic.class);
            cItem = new CatalogItem("portfolio", "Analytic returning the named portfolio from the context", ctor,
                    ParameterType.PORTFOLIO, parameters);
        } catch( NoSuchMethodException ex ) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
