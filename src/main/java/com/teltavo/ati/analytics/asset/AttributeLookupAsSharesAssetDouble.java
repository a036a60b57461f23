/*
 * Looks up a named per-asset attribute from the analytics context and returns its values converted
 * through Analytics.computeShareAttribute. An evaluated name of "Cash", in any letter case, yields
 * one base-currency cash asset with value 1 and unit SHARES. Otherwise the attribute for the
 * restricted assets is used. It is re-fetched as a benchmark whenever it carries the BENCHMARK
 * tag, or replaced by a portfolio's holdings when missing, and unknown names raise
 * EntityNotFoundException. The catalog registers this analytic as "shareAttribute".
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
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AttributeLookupAsSharesAssetDouble extends AbstractAssetDoubleAnalytic {

    public static final CatalogItem       CATALOG_ITEM = createCatalogItem();
    
    private final SummaryStringAnalytic   attName;

    public AttributeLookupAsSharesAssetDouble( String attName ) {
        // Wraps a literal name so evaluation always goes through a SummaryStringAnalytic.
        this( new StringWrapper( attName ) );
    }

    public AttributeLookupAsSharesAssetDouble( SummaryStringAnalytic attName ) {
        super( Lists.newArrayList( new SummaryStringAnalytic[] { attName } ) );
        this.attName = attName;
    }

    @Override
    public CatalogItem getCatalogItem() {

        return CATALOG_ITEM;

    }

    public String getAttributeName( BaseContext context ) {
        // Renders the name in the given context with its quotes stripped; evaluate uses the
        // evaluated name as it is.
        return AnalyticParameterUtils.stripQuotes( attName.toString( context ) );
    }

    @Override
    public Map<Asset, Double> evaluate( EvaluationContext context, Set<Asset> restrictedSet ) {
        AnalyticsContext ac = context.getBaseContext();
        String attName = context.evaluate( this.attName, null );

        if ( "Cash".equalsIgnoreCase( attName ) ) {

            // The synthetic cash entry is tagged SHARES and is returned without passing through
            // computeShareAttribute.
            Attribute<Double> cashbm = Attribute.getDoubleInstance( attName, "cash benchmark with base currency", ac.getPrices().getDate(), UnitType.SHARES );
            cashbm.put( AssetFactory.getCashAsset( Converter.getCurrencyAssetID( ac.getBaseCurrency() ) ), 1.0 );
            return cashbm;

        }

        Attribute<?> att = ac.getAttribute( attName, restrictedSet );

        // Any benchmark-tagged attribute is re-fetched through getBenchmark, whatever its date.
        if ( att != null && isBenchmark( att ) ) {
            att = ac.getBenchmark( attName, restrictedSet );
        }

        // Reached for a missing attribute or a null benchmark result; the name is then tried as a
        // portfolio whose holdings become the attribute.
        if ( att == null ) {
            AbstractPortfolio af = context.getBaseContext().getPortfolio( attName );
            if ( af == null || af.getHoldings() == null ) {
                throw new EntityNotFoundException( attName, ac, this );
            }
            att = af.getHoldings();
        }

        return getShareAssetDouble( att, ac );
    }

    private boolean isBenchmark( Attribute<?> att ) {
        return att.containsTag( "BENCHMARK" );
    }

    private Map<Asset, Double> getShareAssetDouble( Attribute<?> att, AnalyticsContext ac ) {

        UnitType unit = att.getUnitType();
        Map<Asset, Double> ret;

        try {
            // The CURRENCY, SHARES, NUMBER and PRICE units are converted with the context's
            // prices, exchange rates and base currency; any other unit, such as TEXT, raises
            // InvalidAttributeUnitException.
            if( unit == UnitType.CURRENCY || unit == UnitType.SHARES || unit == UnitType.NUMBER  ||  unit == UnitType.PRICE ){
                boolean isSkipeMissingPriceAsset = true;
                Attribute<Double> currencyVals = Analytics.computeShareAttribute( att, ac.getPrices(), ac.getExchangeRates(), ac.getBaseCurrency(), isSkipeMissingPriceAsset );
                ret = Attribute.cast( currencyVals, Double.class );
            }else{
                throw new InvalidAttributeUnitException( att, unit, ac, this );
            }
        } catch ( AssetPriceNotFoundException e ) {

            // Price and exchange-rate failures from the conversion are rethrown as evaluation
            // exceptions tied to the context and this analytic.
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

            // The catalog builds instances through the SummaryStringAnalytic constructor to match
            // the single STRING parameter. If the lookup fails, the trace is printed and
            // CATALOG_ITEM is null.
            Constructor<AttributeLookupAsSharesAssetDouble> ctor =
                    AttributeLookupAsSharesAssetDouble.class.getConstructor(  SummaryStringAnalytic.class );

            cItem = new CatalogItem(
                    "shareAttribute",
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
