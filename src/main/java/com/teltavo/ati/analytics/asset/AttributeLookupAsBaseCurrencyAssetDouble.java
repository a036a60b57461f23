/*
 * Looks up a named per-asset attribute from the analytics context and returns its values as
 * base-currency doubles. The name analytic is evaluated first, and "Cash" in any letter case
 * yields a single base-currency cash asset with value 1. Otherwise the attribute is fetched for
 * the restricted assets. A benchmark-tagged attribute dated differently from the context is
 * replaced by a benchmark lookup, and a missing attribute is replaced by a portfolio's holdings.
 * The attribute's unit type then decides the conversion, and price or exchange-rate failures are
 * rethrown as evaluation exceptions carrying this analytic.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.AssetPriceNotFoundException;
import com.teltavo.analytics.CurrencyConversionException;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.ati.table.InvalidAttributeUnitException;
import com.teltavo.ati.table.MissingExchangeRateEvaluationException;
import com.teltavo.ati.table.MissingPriceEvaluationException;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Converter;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AttributeLookupAsBaseCurrencyAssetDouble extends AbstractAssetDoubleAnalytic {

    public static final CatalogItem       CATALOG_ITEM = createCatalogItem();
    
    private final SummaryStringAnalytic   attName;

    public AttributeLookupAsBaseCurrencyAssetDouble( String attName ) {
        // Wraps a literal name so that both constructors store a SummaryStringAnalytic.
        this( new StringWrapper( attName ) );
    }

    public AttributeLookupAsBaseCurrencyAssetDouble( SummaryStringAnalytic attName ) {
        super( Lists.newArrayList( new SummaryStringAnalytic[] { attName } ) );
        this.attName = attName;
    }

    public String getAttributeName( BaseContext context ) {
        // Renders the name analytic in the given context and strips its quotes; evaluate instead
        // uses the evaluated name without stripping.
        return AnalyticParameterUtils.stripQuotes( attName.toString( context ) );
    }

    @Override
    public CatalogItem getCatalogItem() {

        return CATALOG_ITEM;

    }

    @Override
    public Map<Asset, Double> evaluate( EvaluationContext context, Set<Asset> restrictedSet ) {
        AnalyticsContext ac = context.getBaseContext();
        String attName = context.evaluate( this.attName, null );
        // The match ignores case, so "cash" or "CASH" also produce the synthetic one-asset
        // attribute. It is dated at the prices date with unit NUMBER, and it bypasses the
        // restricted set and the unit conversion below.
        if ( "Cash".equalsIgnoreCase( attName ) ) {

            Attribute<Double> cashbm = Attribute.getDoubleInstance( attName, "cash benchmark with base currency", ac.getPrices().getDate(), UnitType.NUMBER );
            cashbm.put( AssetFactory.getCashAsset( Converter.getCurrencyAssetID( ac.getBaseCurrency() ) ), 1.0 );
            return cashbm;

        }

        Attribute<?> att = ac.getAttribute( attName, restrictedSet );

        // Only a benchmark whose date differs from the context date is re-fetched through
        // getBenchmark; a same-date benchmark is used as found.
        if ( att != null && isBenchmark( att ) && ! ac.getDate().equals( att.getDate() ) ) {
            att = ac.getBenchmark( attName, restrictedSet );
        }
        // Covers both a missing attribute and a benchmark lookup that returned null. The name is
        // then tried as a portfolio, and if that also fails, EntityNotFoundException is raised.
        if ( att == null ) {
            AbstractPortfolio af = ac.getPortfolio( attName );
            if ( af == null || af.getHoldings() == null ) {
                throw new EntityNotFoundException( attName, ac, this );
            }
            att = af.getHoldings();
        }

        return getBaseCurrencyAssetDouble( att, ac );
    }

    private boolean isBenchmark( Attribute<?> att ) {
        return att.containsTag( "BENCHMARK" );
    }

    /**
     * TEXT units are rejected before any conversion. PRICE values are CurrencyValue entries
     * converted to the base currency with the exchange rates. CURRENCY and SHARES values go
     * through computeBaseCurrencyAttribute with prices and rates. Any other unit is cast to
     * doubles without conversion.
     */
    private Map<Asset, Double> getBaseCurrencyAssetDouble( Attribute<?> att, AnalyticsContext ac ){

        UnitType unit = att.getUnitType();
        Map<Asset, Double> ret;

        if ( unit == UnitType.TEXT )
            throw new InvalidAttributeUnitException( att, unit, ac, this );

        try {
            if ( unit == UnitType.PRICE ) {

                Attribute<CurrencyValue> currValAtt = Attribute.cast( att, CurrencyValue.class );
                ret = Converter.convertToDouble( currValAtt, ac.getBaseCurrency(), ac.getExchangeRates() );

            } else if ( unit == UnitType.CURRENCY || unit == UnitType.SHARES ) {

                boolean isSkipeMissingPriceAsset = true;
                Attribute<Double> currencyVals = Analytics.computeBaseCurrencyAttribute( att, ac.getPrices(), ac.getExchangeRates(), ac.getBaseCurrency(), isSkipeMissingPriceAsset );
                ret = Attribute.cast( currencyVals, Double.class );

            } else {

                ret = Attribute.cast( att, Double.class );
            }

        } catch ( AssetPriceNotFoundException e ) {

            // Library conversion failures are wrapped with the context and this analytic, so
            // callers receive evaluation exceptions.
            throw new MissingPriceEvaluationException( e, ac, this );

        } catch ( CurrencyConversionException e ) {

            throw new MissingExchangeRateEvaluationException( e, ac, this );

        }

        return ret;
    }



    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        parameters.add( new ParameterDefinition(
                ParameterType.STRING,
                "attName",
                "The name of the attribute to be returned as base currency double analytic" ) );

        CatalogItem cItem = null;

        try {

            // The catalog builds instances through the SummaryStringAnalytic constructor, matching
            // the single STRING parameter; a failed lookup leaves the catalog item null.
            Constructor<AttributeLookupAsBaseCurrencyAssetDouble> ctor =
                    AttributeLookupAsBaseCurrencyAssetDouble.class.getConstructor(  SummaryStringAnalytic.class );

            cItem = new CatalogItem(
                    "attribute",
                    "Analytic returning the named attribute from the context converted to base currency values as double",
                    ctor,
                    ParameterType.ASSET_DOUBLE,
                    parameters );

        }

        catch (NoSuchMethodException ex) {

            ex.printStackTrace();

        }

        return cItem;

    }

}
