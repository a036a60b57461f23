/*
 * Turns a named attribute into a portfolio for the analytics engine. The name comes from a string
 * analytic that is evaluated at run time, so one instance can resolve different attributes in
 * different contexts. If the name is "Cash" in any letter case, evaluate builds its own attribute
 * holding 1.0 of the base-currency cash asset. Otherwise it fetches the attribute from the base
 * context, limited to the restricted asset set. It rejects units other than number, shares or
 * currency, then hands the attribute to AttributeUtils for conversion. The static catalog entry
 * lets the catalog build instances through the SummaryStringAnalytic constructor.
 */
package com.teltavo.ati.analytics.portfolio;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.ati.table.InvalidAttributeUnitException;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.currency.Converter;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

/**
 * Analytic to handle attributeAsPortfolio.
 */
public final class AttributeAsPortfolioLookup extends AbstractAnalytic<AbstractPortfolio, Set<Asset>> implements PortfolioAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /**
     * Source of the attribute name, read by evaluate and by both toString forms.
     */
    private final SummaryStringAnalytic attName;

    /**
     * Create an anlytic to retrieve the named attribute as a portfolio
     * from the context object. Wraps a name string in a <code>StringWrapper</code>
     * before delegating to the main constructor.
     * 
     * @param attName		the attribute name
     */
    public AttributeAsPortfolioLookup(String attName) {
        this(new StringWrapper(attName));
    }

    /**
     * Create an analytic to retrieve the named attribute as a portfolio
     * from the context object.
     * 
     * @param attName	the name of the attribute
     */
    public AttributeAsPortfolioLookup(SummaryStringAnalytic attName) {
    	// The name analytic is the only element of the argument list handed to the superclass.
    	super(Lists.newArrayList(attName));
        this.attName = attName;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    /**
     * @see com.teltavo.ati.analytics.portfolio.PortfolioAnalytic#evaluate(
     * com.teltavo.ati.EvaluationContext, java.lang.Object)
     */
    @Override
    public AbstractPortfolio evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
        AbstractPortfolio folio = null;

        Attribute<?> attribute = null;
        // Evaluating with a null argument yields the attribute name; this local hides the field,
        // so the field must be reached as this.attName.
        String attName = context.evaluate( this.attName, null );
        // The comparison ignores case, so "cash", "CASH" and "Cash" all take this branch and never
        // consult the context's attributes or the restricted set.
        if( attName.equalsIgnoreCase("Cash") ) {
            // The attribute is created with NUMBER units and the price date, so the cash path
            // always passes the unit check below.
            Attribute<Double> cashbm = Attribute.getDoubleInstance(attName, "cash benchmark with base currency", context.getBaseContext().getPrices().getDate(), UnitType.NUMBER);
            // The weight of 1.0 is stored against the cash asset for the base currency's asset id,
            // which puts the resulting portfolio entirely in base-currency cash.
            cashbm.put( AssetFactory.getCashAsset( Converter.getCurrencyAssetID(context.getBaseContext().getBaseCurrency())), 1.0);
            attribute = cashbm;
        } else {
            attribute = context.getBaseContext().getAttribute(attName, restrictedSet);

            // A missing attribute is an error here rather than a null result, so this method never
            // returns a null portfolio from the lookup path.
            if( attribute == null )
                throw new EntityNotFoundException(attName, context.getBaseContext(), this);
        }

        UnitType unit = attribute.getUnitType();
        // These three units describe holding amounts; any other unit raises
        // InvalidAttributeUnitException instead of being converted.
        if( unit != UnitType.NUMBER && unit != UnitType.SHARES && unit != UnitType.CURRENCY )
            throw new InvalidAttributeUnitException(attribute, unit, context.getBaseContext(), this);

        // The evaluated name becomes the portfolio's name, and conversion uses the base currency
        // of the context.
        folio = AttributeUtils.getAttributeAsPortfolio(attName, attribute, context.getBaseContext().getBaseCurrency());

        return folio;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return attName.toString();
    }

    /**
     * @see com.teltavo.ati.analytics.Analytic#toString(com.teltavo.ati.BaseContext)
     */
    @Override
    public String toString(BaseContext context) {
        // Renders the name as the name analytic shows it in this context, whereas toString() needs
        // no context.
        return this.attName.toString( context );
    }

    /**
     * @return	the CatalogItem describer for this analytic
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add( new ParameterDefinition(ParameterType.STRING, "attributeName",
                    "the name of the attribute to be returned as a portfolio") );

        CatalogItem cItem = null;
        try {

            // Reflection binds the catalog entry to the SummaryStringAnalytic constructor, so that
            // constructor's signature must stay as it is for the catalog to build this analytic.
            Constructor<AttributeAsPortfolioLookup> ctor = AttributeAsPortfolioLookup.class.getConstructor(SummaryStringAnalytic.class);
            cItem = new CatalogItem("attributeAsPortfolio", "Analytic returning the named attribute as a portfolio", ctor, 
                ParameterType.PORTFOLIO, parameters);
        
        } catch( NoSuchMethodException ex ) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
