/*
 * Converts a portfolio into per-asset values in the base currency. evaluate gets the portfolio
 * from its analytic and takes currency holdings for a WeightBasedPortfolio, or plain holdings for
 * any other portfolio. It converts them with Analytics.computeBaseCurrencyAttribute, using the
 * base context's prices, exchange rates and base currency. A missing price or exchange rate
 * becomes an evaluation exception that carries the context and this analytic. The String and
 * SummaryStringAnalytic constructors wrap the name in a PortfolioLookup and delegate to the
 * PortfolioAnalytic constructor, which is the one the catalog registers.
 */
package com.teltavo.ati.holdings;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.AssetPriceNotFoundException;
import com.teltavo.analytics.CurrencyConversionException;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.MissingExchangeRateEvaluationException;
import com.teltavo.ati.table.MissingPriceEvaluationException;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PortfolioHoldings extends AbstractAssetDoubleAnalytic
{
   /**
    * Assigned only in the static block below, and null if the constructor lookup fails.
    */
   public static final CatalogItem CATALOG_ITEM;
   private final PortfolioAnalytic folioAnalytic;

   static
   {
      List<ParameterDefinition> parameters = Lists.newArrayList();
      parameters.add(ParameterDefinition.createPortfolioHoldingsParameter("The portfolio to be converted to analytics holdings"));
      CatalogItem cItem = null;

      try
      {
         // Only the PortfolioAnalytic constructor is registered. The name-based constructors are
         // reached only by calling them directly.
         Constructor<PortfolioHoldings> ctor = PortfolioHoldings.class.getConstructor(new Class[]{PortfolioAnalytic.class});
         cItem = new CatalogItem("portfolioAsCurrency", "Analytic returning the given portfolio converted to base currency", ctor, ParameterType.ASSET_DOUBLE, parameters);
      }
      catch (NoSuchMethodException ex)
      {
         ex.printStackTrace();
      }

      CATALOG_ITEM = cItem;
   }

   public PortfolioHoldings(String portName)
   {
      this(new PortfolioLookup(portName));
   }

   public PortfolioHoldings(SummaryStringAnalytic portName)
   {
      this(new PortfolioLookup(portName));
   }

   public PortfolioHoldings(PortfolioAnalytic folio)
   {
      // The portfolio analytic is the single entry passed to the superclass.
      super(Lists.newArrayList(new PortfolioAnalytic[]{folio}));
      this.folioAnalytic = folio;
   }

   @Override
   public CatalogItem getCatalogItem()
   {
      return CATALOG_ITEM;
   }

   @Override
   public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet)
   {
      Map<Asset, Double> portfolioHoldings = null;
      // Unlike the other holdings analytics here, this passes the caller's restrictedSet on to the
      // portfolio analytic.
      AbstractPortfolio pf = context.evaluate(folioAnalytic, restrictedSet);
      AnalyticsContext ac = context.getBaseContext();

      try
      {
         Attribute<?> holdings;
         // A weight-based portfolio supplies getCurrencyHoldings rather than getHoldings as the
         // input to the conversion.
         if (pf instanceof WeightBasedPortfolio)
         {
            WeightBasedPortfolio wbf = (WeightBasedPortfolio)pf;
            holdings = wbf.getCurrencyHoldings();
         }
         else
         {
            holdings = pf.getHoldings();
         }

         boolean isSkipeMissingPriceAsset = true;
         // The constant true flag is passed as the last argument. Prices, rates and base currency
         // all come from the same base context.
         portfolioHoldings = Analytics.computeBaseCurrencyAttribute(holdings, ac.getPrices(), context.getBaseContext().getExchangeRates(), context.getBaseContext().getBaseCurrency(), isSkipeMissingPriceAsset);
         return portfolioHoldings;
      }
      catch (AssetPriceNotFoundException e)
      {
         // The price failure is rethrown with the base context and this analytic attached, so
         // callers can tell which analytic lacked a price.
         throw new MissingPriceEvaluationException(e, context.getBaseContext(), this);
      }
      catch (CurrencyConversionException e)
      {
         // Exchange-rate failures are wrapped in the same way, but with the exception type for a
         // missing exchange rate.
         throw new MissingExchangeRateEvaluationException(e, context.getBaseContext(), this);
      }
   }
}
