/*
 * Builds one IDataController preloaded with fixed sample data for tests: assets, currencies and
 * rates, prices and other per-asset attributes, holdings portfolios, market-cap and factor
 * classifications, and three factor risk models. getInstance creates an InMemoryDataController
 * subclass whose factor-exposure lookups are partly answered by this class's own builders. It then
 * saves the flat data itself and calls the private create* helpers, each of which builds objects
 * and saves them straight into the passed controller. The factor lists returned by the two
 * risk-model builders feed the classification builders, so those calls must keep their order.
 * Everything is stamped with DATE, and the public constants let tests look items up by the same
 * names.
 */
package com.teltavo.example.ati;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.ReferenceValueType;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.account.WeightBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CashAsset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.asset.FutureAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

/**
 * A static-only holder: every getInstance call builds a new controller from scratch, while the
 * Asset and Currency constants below are the same objects placed into every controller it builds.
 */
public final class SampleDataController {

   /**
    * The single as-of date for every attribute, portfolio, scheme and model built here; the only
    * other date used is DATE.minusDays(1), for the two beta snapshots.
    */
   public static final LocalDate DATE = new LocalDate("2009-01-01");

   /**
    * Risk model names: SIMPLE_RISKMODEL_ID has four factors, GLOBAL_RISKMODEL_ID adds two currency
    * factors, and CUSTOM_GLOBAL_RISKMODEL_ID reuses the global exposures and covariances and is
    * special-cased in the overridden getFactorExposure.
    */
   public static final String SIMPLE_RISKMODEL_ID = "TestModel";
   public static final String GLOBAL_RISKMODEL_ID = "GlobalRiskModel";
   public static final String CUSTOM_GLOBAL_RISKMODEL_ID = "Custom GlobalRiskModel";
   /**
    * These ids double as attribute names: each CompositeAsset below passes one as its second
    * argument, and getInstance saves a composition attribute under the same name.
    */
   public static final String DOW_COMPOSITE_ID = "DowComposite";
   /**
    * Holds the same text as SPDR_ETF_ID, so the SPDR_ETF asset and the sAndP5 share attribute
    * carry one name.
    */
   public static final String SPDR_COMPOSITE_ID = "S&P5";
   public static final String CUBES_COMPOSITE_ID = "CubesComposite";
   /**
    * Names the share portfolio of 100 DOW_ETF, 10 SPDR_ETF and -10 CASH;
    * RESOLVED_COMPOSITE_ACCOUNT_ID names the same holdings spelled out in simple assets.
    */
   public static final String COMPOSITE_ACCOUNT_ID = "CompositeAccount";
   public static final String NON_TRIVIAL_PRICES_ID = "nonTrivialPrices";
   public static final String RESOLVED_COMPOSITE_ACCOUNT_ID = "ResolvedCompositeAccount";
   public static final String COMPOSITE_BENCHMARK_ID = "DowAndSPDR_ETFsBenchmark";
   public static final String LONG_SHORT_PORTFOLIO_ID = "longShortHoldings";
   public static final String LONG_SHORT__EQUAL_PORTFOLIO_ID = "longShortEqualHoldings";
   public static final String LSC_PORTFOLIO_ID = "lscHoldings";
   public static final String HISTORICAL_BETA_ID = "Beta";
   public static final String BENCHMARK_ID = "Benchmark";
   public static final String DOW_ETF_ID = "DIA";
   public static final String DOW_EIF_ID = "DEIF";
   public static final String SPDR_ETF_ID = "S&P5";
   public static final String CUBES_ETF_ID = "QQQQ";
   public static final String LONG_SHORT_ID = "LONGSHORT";
   /**
    * No attribute built in this class is saved under this name, so UNRESOLVED_COMPOSITE points at
    * a composition absent from the data built here.
    */
   public static final String UNRESOLVED_COMPOSITE_ID = "Unresolved";
   /**
    * Same text as LONG_SHORT_ID, so LONG_SHORT_ETF's id and its composition name are one string,
    * matching the longshortComposite attribute.
    */
   public static final String LONG_SHORT_COMPOSITE_ID = "LONGSHORT";
   public static final String CUSTOM_COMPOSITE_ASSET_ID = "Custom Composite Asset";
   public static final String ALPHAS_ID = "Alphas";
   public static final String TICKER_ID = "ticker";

   /**
    * Name and description of the root node in the factor classification schemes;
    * createMarketIndustryCountryClassification writes the same two strings as literals.
    */
   public static final String ROOT = "Root";
   public static final String ROOT_NODE = "root node";
   public static final String FACTOR_CLASSIFICATION = "factor classification";
   public static final String FACTORS = "factors";
   public static final String CUSTOM = "Custom";
   /**
    * CUSTOM_CLS names the style/industry classification of the simple model, CUSTOM_CLSCH the
    * market-cap scheme, and TEST_MODEL_CLSCH the scheme under CUSTOM_CLS.
    */
   public static final String CUSTOM_CLS = "TestModelClassification";
   public static final String CUSTOM_CLSCH = "MarketCapBucketsScheme";
   public static final String TEST_MODEL_CLSCH = "TestModel.Common Factors";

   public static final String PORTFOLIO_WITH_COMPOSITE = "portfolioWithComposite";
   public static final String PORTFOLIO_WITH_FUT = "portfolioWithFuture";

   /**
    * Four currencies are saved, but only USD, EUR and GBP get an exchange rate, and only USD a
    * risk-free rate; DEM is used just by the two messed-up price attributes.
    */
   public static final Currency USD = new Currency("USD", "US Dollar");
   public static final Currency EUR = new Currency("EUR", "Euro");
   public static final Currency GBP = new Currency("GBP", "Pound Sterling");
   public static final Currency DEM = new Currency("DEM", "Deutsche Mark");

   /**
    * Each factor name is used both as an exposure attribute name and as a classification node
    * name, which is how nodes and their constituent attributes line up.
    */
   public static final String FACTOR1 = "factor1";
   public static final String FACTOR2 = "factor2";
   public static final String FACTOR3 = "factor3";
   public static final String FACTOR4 = "factor4";
   /**
    * Names the factor-returns FactorAttribute as well as the root node and only level of both
    * factor-returns schemes.
    */
   public static final String FACTOR_RETURNS = "factor returns";
   /**
    * Name and description of the tag attached to both factor-returns schemes.
    */
   public static final String TSET_MODEL_FACTOR_RETURNS_TAGS = "TestModelFactorReturnTags";


   /**
    * A1..A6 are the plain assets most data refers to; A6 has no entry in "price", beta, ticker,
    * desc or any factor exposure.
    */
   public static final Asset A1 = AssetFactory.getSimpleAsset("A1");
   public static final Asset A2 = AssetFactory.getSimpleAsset("A2");
   public static final Asset A3 = AssetFactory.getSimpleAsset("A3");
   public static final Asset A4 = AssetFactory.getSimpleAsset("A4");
   public static final Asset A5 = AssetFactory.getSimpleAsset("A5");
   public static final Asset A6 = AssetFactory.getSimpleAsset("A6");
   /**
    * Never saved through saveAssetSet or saveAsset; its only appearance is in unclassifiedAttr,
    * with CASH.
    */
   public static final Asset UNCLASSIFIED_ASSET = AssetFactory.getSimpleAsset("unClassified");
   public static final Asset CASH = new CashAsset("Cash");

   /**
    * A future whose last argument is DOW_COMPOSITE_ID; it is left out of the initial asset set and
    * saved on its own later, and is the only asset priced in EUR in "price".
    */
   public static final Asset DOW_EIF = new FutureAsset("DEIF", null, null, DOW_COMPOSITE_ID);

   /**
    * The second constructor argument is the composition name, matched by an attribute saved in
    * getInstance except for UNRESOLVED_COMPOSITE.
    */
   private static final Asset CUBES_ETF = new CompositeAsset(CUBES_ETF_ID, CUBES_COMPOSITE_ID);
   private static final Asset DOW_ETF = new CompositeAsset(DOW_ETF_ID, DOW_COMPOSITE_ID);
   private static final Asset UNRESOLVED_COMPOSITE = new CompositeAsset(UNRESOLVED_COMPOSITE_ID, UNRESOLVED_COMPOSITE_ID);
   private static final Asset SPDR_ETF = new CompositeAsset(SPDR_COMPOSITE_ID, SPDR_COMPOSITE_ID);
   private static final Asset LONG_SHORT_ETF = new CompositeAsset(LONG_SHORT_ID, LONG_SHORT_COMPOSITE_ID);
   /**
    * Uses BENCHMARK_ID as its composition name, so its composition is the Benchmark weights on
    * A1..A6, which sum to 1.0; it is saved only by the later saveAsset call.
    */
   private static final Asset CUSTOM_COMPOSITE = new CompositeAsset(CUSTOM_COMPOSITE_ASSET_ID, BENCHMARK_ID);

   private SampleDataController() {}

   /**
    * @return an Instance of the Data Controller class to use with the tests.
    */
   public static IDataController getInstance() {
      // The anonymous subclass overrides only the two exposure getters; every other lookup is the
      // plain in-memory behaviour over the data saved below.
      IDataController dc = new InMemoryDataController() {
         @Override
         public Attribute<Double> getFactorExposure(String frmName,
               String factorName, LocalDate date, Set<Asset> restrictSet) {
            // For the custom model, each factor name gets the same dummy values (A1 1.0, A2 0.5,
            // A3..A5 1.0), whatever the date or restriction set.
            if (CUSTOM_GLOBAL_RISKMODEL_ID.equals(frmName)) {
               return SampleDataController.getDummyAttribute(factorName);
            }
            // For the simple model, factor2 comes from running getExposures again rather than from
            // the stored model, giving A2 0.2, A3 0.9, A4 1.0, A5 0.98.
            if (SIMPLE_RISKMODEL_ID.equals(frmName) && FACTOR2.equals(factorName)) {
               return SampleDataController.getExposures().get(1);
            }
            // All other cases go to the in-memory lookup, passing null as the restriction set.
            return super.getFactorExposure(frmName, factorName, date, null);
         }

         // Routes each name through this.getFactorExposure so the two special cases above also
         // apply to batch calls.
         @Override
         public Map<String, Attribute<Double>> getFactorExposures(String frmName,
               Set<String> factorNames, LocalDate date, Set<Asset> restrictSet) {
            // An empty factorNames set yields an empty map; since the input is a Set, each key is
            // looked up once.
            Map<String, Attribute<Double>> result = Maps.newHashMap();
            for (String s : factorNames) {
               result.put(s, this.getFactorExposure(frmName, s, date, restrictSet));
            }
            return result;
         }
      };

      // CUSTOM_COMPOSITE, DOW_EIF and UNCLASSIFIED_ASSET are not in this set; the first two are
      // saved individually further down.
      Set<Asset> assets = Sets.newHashSet(A1, A2, A3, A4, A5, A6, CUBES_ETF, DOW_ETF, SPDR_ETF,
            LONG_SHORT_ETF,CASH,UNRESOLVED_COMPOSITE);
      dc.saveAssetSet(assets);

      Set<Currency> currencies = Sets.newHashSet(USD, EUR, GBP, DEM);
      dc.saveCurrencySet(currencies);

      // The rates map has no DEM entry, so any value in DEM has no rate to convert with.
      Map<Currency, Double> rates = new HashMap<Currency, Double>();
      rates.put(USD, 1.0);
      rates.put(EUR, 1.3);
      rates.put(GBP, 1.6);

      // Saved under the name "exchangeRates"; lookups need that exact string.
      dc.saveCurrencyAttribute(new CurrencyAttribute("exchangeRates", rates, DATE));

      // Only USD has a risk-free rate, 0.01.
      Map<Currency, Double> riskFreeRates = new HashMap<Currency, Double>();
      riskFreeRates.put(USD, 0.01);
      dc.saveCurrencyAttribute(new CurrencyAttribute("Risk-Free Rate", riskFreeRates, DATE));

      // Every priced asset is 1.0 USD here, except DOW_EIF at 1.0 EUR; A6, LONG_SHORT_ETF and
      // UNRESOLVED_COMPOSITE have no price. At 1.0 USD a share count equals its USD amount, so
      // pf3's 100+1300+1400+2000 shares are worth 4800 USD, the same as pf5's amounts.
      Attribute<CurrencyValue> price = Attribute.getInstance("price", "Price", DATE, UnitType.PRICE, CurrencyValue.class);
      price.put(CASH, new CurrencyValue(USD, 1.0));
      price.put(A1, new CurrencyValue(USD, 1.0));
      price.put(A2, new CurrencyValue(USD, 1.0));
      price.put(A3, new CurrencyValue(USD, 1.0));
      price.put(A4, new CurrencyValue(USD, 1.0));
      price.put(A5, new CurrencyValue(USD, 1.0));
      price.put(CUBES_ETF, new CurrencyValue(USD, 1.0));
      price.put(SPDR_ETF, new CurrencyValue(USD, 1.0));
      price.put(DOW_ETF, new CurrencyValue(USD, 1.0));
      price.put(CUSTOM_COMPOSITE, new CurrencyValue(USD, 1.0));
      price.put(DOW_EIF, new CurrencyValue(EUR, 1.0));
      dc.saveAttribute(price);

      // Prices differ per asset: A1..A5 at 10 times their index, A6 at 59, the ETFs at 60, 10, 70
      // and 80. For example pf1 under these prices is 1100×10 + 1300×20 + 700×30 + 600×50 = 88000
      // USD.
      Attribute<CurrencyValue> nonTrivialPrices = Attribute.getInstance("nonTrivialPrices", "Price", DATE, UnitType.PRICE, CurrencyValue.class);
      nonTrivialPrices.put(CASH, new CurrencyValue(USD, 1.0));
      nonTrivialPrices.put(A1, new CurrencyValue(USD, 10.0));
      nonTrivialPrices.put(A2, new CurrencyValue(USD, 20.0));
      nonTrivialPrices.put(A3, new CurrencyValue(USD, 30.0));
      nonTrivialPrices.put(A4, new CurrencyValue(USD, 40.0));
      nonTrivialPrices.put(A5, new CurrencyValue(USD, 50.0));
      nonTrivialPrices.put(A6, new CurrencyValue(USD, 59.0));
      nonTrivialPrices.put(DOW_ETF, new CurrencyValue(USD, 60.0));
      nonTrivialPrices.put(CUBES_ETF, new CurrencyValue(USD, 10.0));
      nonTrivialPrices.put(SPDR_ETF, new CurrencyValue(USD, 70.0));
      nonTrivialPrices.put(CUSTOM_COMPOSITE, new CurrencyValue(USD, 80.0));
      dc.saveAttribute(nonTrivialPrices);

      // A4 and A5 have no price here, and A6 is priced in DEM, which has no exchange rate.
      Attribute<CurrencyValue> messedUpPrices = Attribute.getInstance("messedUpPrices", "Price", DATE, UnitType.PRICE, CurrencyValue.class);
      messedUpPrices.put(CASH, new CurrencyValue(USD, 1.0));
      messedUpPrices.put(A1, new CurrencyValue(USD, 1.0));
      messedUpPrices.put(A2, new CurrencyValue(USD, 2.0));
      messedUpPrices.put(A3, new CurrencyValue(USD, 3.0));
      messedUpPrices.put(A6, new CurrencyValue(DEM, 5.0));
      dc.saveAttribute(messedUpPrices);

      // Every entry is in DEM, so no price in this attribute has a saved exchange rate.
      Attribute<CurrencyValue> messedUpPrices2 = Attribute.getInstance("messedUpPrices2", "Prices all in DEM", DATE, UnitType.PRICE, CurrencyValue.class);
      messedUpPrices2.put(CASH, new CurrencyValue(DEM, 1.0));
      messedUpPrices2.put(A1, new CurrencyValue(DEM, 1.0));
      messedUpPrices2.put(A2, new CurrencyValue(DEM, 2.0));
      messedUpPrices2.put(A3, new CurrencyValue(DEM, 3.0));
      messedUpPrices2.put(A4, new CurrencyValue(DEM, 1.0));
      messedUpPrices2.put(A5, new CurrencyValue(DEM, 4.0));
      messedUpPrices2.put(A6, new CurrencyValue(DEM, 5.0));
      dc.saveAttribute(messedUpPrices2);

      // Expected returns; A1 is highest at 0.18, A2 and A6 are negative, and the composites and
      // CASH carry their own values.
      Attribute<Double> alphas = Attribute.getInstance(ALPHAS_ID, "Expected Returns", DATE, UnitType.NUMBER, Double.class);
      alphas.put(A1, 0.18);
      alphas.put(A2, -0.05);
      alphas.put(A3, 0.08);
      alphas.put(A4, 0.105);
      alphas.put(A5, 0.056);
      alphas.put(A6, -0.003);
      alphas.put(CUBES_ETF, 0.1);
      alphas.put(DOW_ETF, -0.011);
      alphas.put(SPDR_ETF, 0.076);
      alphas.put(CASH, 0.003);
      dc.saveAttribute(alphas);

      // Weights over A1..A6 that sum to 1.0 (0.1+0.2+0.3+0.25+0.1+0.05); the tag marks it as a
      // benchmark.
      Attribute<Double> benchmark = Attribute.getInstance(BENCHMARK_ID, BENCHMARK_ID, DATE, UnitType.NUMBER, Double.class);
      benchmark.put(A1, 0.1);
      benchmark.put(A2, 0.2);
      benchmark.put(A3, 0.3);
      benchmark.put(A4, 0.25);
      benchmark.put(A5, 0.1);
      benchmark.put(A6, 0.05);
      benchmark.addTag(Tag.BENCHMARK);
      dc.saveAttribute(benchmark);

      // Saved after the attributes that price them; they were not part of the bulk asset set.
      dc.saveAsset(CUSTOM_COMPOSITE);
      dc.saveAsset(DOW_EIF);

      // Shares per unit of the composite named "S&P5", so SPDR_ETF resolves to 10 A1, 20 A2 ... 50
      // A5 plus 1 CASH.
      Attribute<Double> sAndP5 = Attribute.getInstance("S&P5", "S and P 5", DATE, UnitType.SHARES, Double.class);
      sAndP5.put(CASH, 1.0);
      sAndP5.put(A1, 10.0);
      sAndP5.put(A2, 20.0);
      sAndP5.put(A3, 30.0);
      sAndP5.put(A4, 40.0);
      sAndP5.put(A5, 50.0);
      dc.saveAttribute(sAndP5);

      // Saved twice under one name, for DATE and the day before; yesterday's values are each
      // today's plus 1.0 (A1 2.1 vs 1.1), so a result shows which date was read.
      Attribute<Double> beta = Attribute.getInstance(HISTORICAL_BETA_ID, "Historical Beta", DATE, UnitType.NUMBER, Double.class);
      beta.put(A1, 1.1);
      beta.put(A2, 1.2);
      beta.put(A3, 1.3);
      beta.put(A4, 1.4);
      beta.put(A5, 1.5);
      dc.saveAttribute(beta);

      Attribute<Double> betaYesterday = Attribute.getInstance(HISTORICAL_BETA_ID, "Historical Beta", DATE.minusDays(1), UnitType.NUMBER, Double.class);
      betaYesterday.put(A1, 2.1);
      betaYesterday.put(A2, 2.2);
      betaYesterday.put(A3, 2.3);
      betaYesterday.put(A4, 2.4);
      betaYesterday.put(A5, 2.5);
      dc.saveAttribute(betaYesterday);

      // The global model's beta is prefixed with its model name and covers only A1 and A2, again
      // with a day-earlier snapshot one higher.
      Attribute<Double> beta1 = Attribute.getInstance(GLOBAL_RISKMODEL_ID + ".Historical Beta", GLOBAL_RISKMODEL_ID + " Historical Beta", DATE, UnitType.NUMBER, Double.class);
      beta1.put(A1, 1.1);
      beta1.put(A2, 1.2);
      dc.saveAttribute(beta1);

      Attribute<Double> beta1Yesterday = Attribute.getInstance(GLOBAL_RISKMODEL_ID + ".Historical Beta", GLOBAL_RISKMODEL_ID + " Historical Beta", DATE.minusDays(1), UnitType.NUMBER, Double.class);
      beta1Yesterday.put(A1, 2.1);
      beta1Yesterday.put(A2, 2.2);
      dc.saveAttribute(beta1Yesterday);

      // Composition of CUBES_ETF; the weights 0.8 and 0.2 sum to 1.0.
      Attribute<Double> cubesComposite = Attribute.getInstance(CUBES_COMPOSITE_ID, "Cubes Components", DATE, UnitType.NUMBER, Double.class);
      cubesComposite.put(A1, 0.8);
      cubesComposite.put(A2, 0.2);
      dc.saveAttribute(cubesComposite);

      // Composition of DOW_ETF and of DOW_EIF's underlying; the weights sum to 1.0 and A1 is
      // present with an explicit 0.0.
      Attribute<Double> dowComposite = Attribute.getInstance(DOW_COMPOSITE_ID, "Dow Components", DATE, UnitType.NUMBER, Double.class);
      dowComposite.put(A1, 0.0);
      dowComposite.put(A2, 0.1);
      dowComposite.put(A3, 0.2);
      dowComposite.put(A4, 0.3);
      dowComposite.put(A5, 0.4);
      dc.saveAttribute(dowComposite);

      // Same holdings as compositeAcnt below, stored as a shares attribute; the negative CASH
      // offsets cash carried inside the SPDR_ETF composition.
      Attribute<Double> compositeBM = Attribute.getInstance(COMPOSITE_BENCHMARK_ID, "Benchmark of ETFs in Shares", DATE, UnitType.SHARES, Double.class);
      compositeBM.put(DOW_ETF, 100.0);
      compositeBM.put(SPDR_ETF, 10.0);
      compositeBM.put(CASH, -10.0);
      dc.saveAttribute(compositeBM);

      // Net weight is zero: A1 short 0.3, A2 long 0.3, and A3 an explicit 0.0.
      Attribute<Double> longshortComposite = Attribute.getInstance(LONG_SHORT_ID, "LONG SHORT COMPOSITE", DATE, UnitType.NUMBER, Double.class);
      longshortComposite.put(A1, -0.3);
      longshortComposite.put(A2, 0.3);
      longshortComposite.put(A3, 0.0);
      dc.saveAttribute(longshortComposite);

      // The resolved account's shares divided by their total of 1600 (100+210+320+430+540), e.g.
      // A2: 210/1600 = 0.13125; the values sum to 1.0.
      Attribute<Double> resolvedCompositeBM = Attribute.getInstance("ResolvedNormalizedCompositeBM",
            "Benchmark of Resolved ETFs in Number", DATE, UnitType.SHARES, Double.class);
      resolvedCompositeBM.put(A1, 0.0625);
      resolvedCompositeBM.put(A2, 0.13125);
      resolvedCompositeBM.put(A3, 0.2);
      resolvedCompositeBM.put(A4, 0.26875);
      resolvedCompositeBM.put(A5, 0.3375);
      dc.saveAttribute(resolvedCompositeBM);

      // A share benchmark with no A3 position; like Benchmark it carries the BENCHMARK tag.
      Attribute<Double> sharesBM = Attribute.getInstance("sharesBM", "Benchmark in Shares", DATE, UnitType.SHARES, Double.class);
      sharesBM.put(A1, 100.0);
      sharesBM.put(A2, 500.0);
      sharesBM.put(A4, 100.0);
      sharesBM.put(A5, 300.0);
      sharesBM.addTag(Tag.BENCHMARK);
      dc.saveAttribute(sharesBM);

      // Text attributes cover CASH and A1..A5 only.
      Attribute<String> ticker = Attribute.getInstance(TICKER_ID, "Ticker", DATE, UnitType.TEXT, String.class);
      ticker.put(CASH, "^CASH");
      ticker.put(A1, "ABC");
      ticker.put(A2, "DEF");
      ticker.put(A3, "GHI");
      ticker.put(A4, "JKL");
      ticker.put(A5, "MNO");
      dc.saveAttribute(ticker);

      Attribute<String> desc = Attribute.getInstance("desc", "Asset Description", DATE, UnitType.TEXT, String.class);
      desc.put(CASH, "Cash Asset");
      desc.put(A1, "Asset 1");
      desc.put(A2, "Asset 2");
      desc.put(A3, "Asset 3");
      desc.put(A4, "Asset 4");
      desc.put(A5, "Asset 5");
      dc.saveAttribute(desc);
      
      // Flags A2..A4 with 1.0; other assets have no entry.
      Attribute<Double> hardToSell = Attribute.getInstance("hardToSell", "Hard To Sell", DATE, UnitType.NUMBER, Double.class);
      hardToSell.put(A2, 1.0);
      hardToSell.put(A3, 1.0);
      hardToSell.put(A4, 1.0);
      dc.saveAttribute(hardToSell);

      // Values only for CASH and UNCLASSIFIED_ASSET, neither of which is in any market-cap bucket.
      Attribute<Double> unclassifiedAttr = Attribute.getInstance("unclassifiedAttr", "cash and unclassified asset attribute", DATE, UnitType.NUMBER, Double.class);
      unclassifiedAttr.put(CASH, 1.0);
      unclassifiedAttr.put(UNCLASSIFIED_ASSET, 3.0);
      dc.saveAttribute(unclassifiedAttr);

      // The same set object is handed to every portfolio built below, so it should hold only tags
      // common to all of them.
      Set<Tag> atags = new HashSet<Tag>();

      atags.add(Tag.HOLDINGS);
      // 100 DOW_ETF units, 10 SPDR_ETF units and -10 CASH; the resolved account below is what
      // these expand to.
      ShareBasedPortfolio compositeAcnt = new ShareBasedPortfolio(COMPOSITE_ACCOUNT_ID, "Composite Account", DATE, atags);
      compositeAcnt.addAsset(DOW_ETF, 100.0);
      compositeAcnt.addAsset(SPDR_ETF, 10.0);
      compositeAcnt.addAsset(CASH, -10.0);
      dc.savePortfolio(compositeAcnt);

      // Each share count is 100 × the DowComposite weight + 10 × the S&P5 share count, e.g. A2:
      // 100×0.1 + 10×20 = 210, A1: 100×0.0 + 10×10 = 100. Cash nets to 10×1 − 10 = 0, matching its
      // absence here.
      ShareBasedPortfolio resolvedCompositeAcnt = new ShareBasedPortfolio(RESOLVED_COMPOSITE_ACCOUNT_ID, "Composite Account", DATE, atags);
      resolvedCompositeAcnt.addAsset(A1, 100.0);
      resolvedCompositeAcnt.addAsset(A2, 210.0);
      resolvedCompositeAcnt.addAsset(A3, 320.0);
      resolvedCompositeAcnt.addAsset(A4, 430.0);
      resolvedCompositeAcnt.addAsset(A5, 540.0);
      dc.savePortfolio(resolvedCompositeAcnt);

      // USD amounts: long 300+600+700 = 1600, short 100+500 = 600, net 1000.
      CurrencyBasedPortfolio lsPort = new CurrencyBasedPortfolio(LONG_SHORT_PORTFOLIO_ID, "longShort", DATE, atags);
      lsPort.addAsset(A1,USD,-100.0);
      lsPort.addAsset(A2,USD,300.0);
      lsPort.addAsset(A3,USD,600.0);
      lsPort.addAsset(A4,USD,-500.0);
      lsPort.addAsset(A5,USD,700.0);
      dc.savePortfolio(lsPort);

      // Long 400 against short 100+300 = 400, so the net value is exactly zero.
      CurrencyBasedPortfolio lsePort = new CurrencyBasedPortfolio(LONG_SHORT__EQUAL_PORTFOLIO_ID, "longShortEqual", DATE, atags);
      lsePort.addAsset(A1,USD,-100.0);
      lsePort.addAsset(A2,USD,-300.0);
      lsePort.addAsset(A3,USD,400.0);
      dc.savePortfolio(lsePort);

      // Like lsPort with A1 short 200 and A4 short 400, plus 1000 USD in CUBES_ETF, whose
      // composition puts 80% in A1 and 20% in A2; net 2000.
      CurrencyBasedPortfolio lscPort = new CurrencyBasedPortfolio(LSC_PORTFOLIO_ID, "longShortComposite", DATE, atags);
      lscPort.addAsset(A1,USD,-200.0);
      lscPort.addAsset(A2,USD,300.0);
      lscPort.addAsset(A3,USD,600.0);
      lscPort.addAsset(A4,USD,-400.0);
      lscPort.addAsset(A5,USD,700.0);
      lscPort.addAsset(CUBES_ETF,USD,1000.0);
      dc.savePortfolio(lscPort);

      // The same holdings appear as pf1Equivalent and as pf1-as-attribute, so results can be
      // compared across the three forms.
      ShareBasedPortfolio pf1 = new ShareBasedPortfolio("pf1", "Pf1", DATE, atags);
      pf1.addAsset(A1, 1100.0);
      pf1.addAsset(A2, 1300.0);
      pf1.addAsset(A3, 700.0);
      pf1.addAsset(A5, 600.0);
      dc.savePortfolio(pf1);

      ShareBasedPortfolio pf2 = new ShareBasedPortfolio("pf2", "Pf2", DATE, atags);
      pf2.addAsset(A1, 1700.0);
      pf2.addAsset(A3, 1900.0);
      pf2.addAsset(A4, 2300.0);
      dc.savePortfolio(pf2);

      // Share counts equal to pf5's USD amounts; at the 1.0 USD "price" both come to 4800 USD.
      ShareBasedPortfolio pf3 = new ShareBasedPortfolio("pf3", "Pf3", DATE, atags);
      pf3.addAsset(CASH, 100.0);
      pf3.addAsset(A1, 1300.0);
      pf3.addAsset(A3, 1400.0);
      pf3.addAsset(A4, 2000.0);
      dc.savePortfolio(pf3);

      // The weights sum to 0.90, not 1.0; the reference value of 1.0 USD is the amount they apply
      // to.
      WeightBasedPortfolio pf4 = new WeightBasedPortfolio("pf4", "Pf4", DATE, atags);
      pf4.addAsset(A1, 0.22);
      pf4.addAsset(A2, 0.25);
      pf4.addAsset(A3, 0.15);
      pf4.addAsset(A4, 0.28);
      pf4.setSpecificReferenceValue(new CurrencyValue(USD, 1.0));
      dc.savePortfolio(pf4);

      CurrencyBasedPortfolio pf5 = new CurrencyBasedPortfolio("pf5", "Pf5", DATE, atags);
      pf5.addAsset(CASH, USD, 100.0);
      pf5.addAsset(A1, USD, 1300.0);
      pf5.addAsset(A3, USD, 1400.0);
      pf5.addAsset(A4, USD, 2000.0);
      dc.savePortfolio(pf5);
      
      // Id "SimpleAccount" with a null description, holding only A4 and A5 (1400 + 2600 = 4000
      // USD).
      CurrencyBasedPortfolio pf6 = new CurrencyBasedPortfolio("SimpleAccount", null, DATE, atags);
      pf6.addAsset(A4, USD, 1400.0);
      pf6.addAsset(A5, USD, 2600.0);
      dc.savePortfolio(pf6);

      ShareBasedPortfolio pf7 = new ShareBasedPortfolio("pf7", null, DATE, atags);
      pf7.addAsset(A1, 100.0);
      pf7.addAsset(A3, 200.0);
      pf7.addAsset(A4, 200.0);
      dc.savePortfolio(pf7);

      // Holds A6, which "price" does not cover, and a specific reference value of 1234 USD
      // independent of its holdings.
      ShareBasedPortfolio pf8 = new ShareBasedPortfolio("pf8", null, DATE, atags);
      pf8.addAsset(A1, 100.0);
      pf8.addAsset(A3, 200.0);
      pf8.addAsset(A6, 300.0);
      pf8.setSpecificReferenceValue(new CurrencyValue(USD, 1234.0));
      dc.savePortfolio(pf8);

      // Share portfolio with a short A4 position of 300.
      ShareBasedPortfolio pf9 = new ShareBasedPortfolio("pf9", null, DATE, atags);
      pf9.addAsset(A2, 300.0);
      pf9.addAsset(A3, 200.0);
      pf9.addAsset(A4, -300.0);
      dc.savePortfolio(pf9);

      // The amounts 100+200+200+1500 add up to the 2000 USD reference value; 1500 sits in
      // CUSTOM_COMPOSITE, whose composition is the Benchmark weights.
      CurrencyBasedPortfolio pfWithComposite = new CurrencyBasedPortfolio(PORTFOLIO_WITH_COMPOSITE, null, DATE, atags);
      pfWithComposite.addAsset(A1, USD, 100.0);
      pfWithComposite.addAsset(A3, USD, 200.0);
      pfWithComposite.addAsset(CASH, USD, 200.0);
      pfWithComposite.addAsset(CUSTOM_COMPOSITE, USD, 1500.0);
      pfWithComposite.setSpecificReferenceValue(new CurrencyValue(USD, 2000.0));
      dc.savePortfolio(pfWithComposite);

      // Mixes a USD stock with a EUR-denominated future and sets the reference value type to net
      // value instead of a specific amount.
      CurrencyBasedPortfolio pfWithFut = new CurrencyBasedPortfolio(PORTFOLIO_WITH_FUT, null, DATE, atags);
      pfWithFut.addAsset(A1, USD, 100.0);
      pfWithFut.addAsset(DOW_EIF, EUR, 100.0);
      pfWithFut.setReferenceValueType(ReferenceValueType.NET_VALUE);
      dc.savePortfolio(pfWithFut);

      // The helpers below save into dc directly; only the risk-model builders return data, and
      // later calls depend on it.
      createPortfoliosAsAttributes(dc);

      createMarketCapClassification(dc);

      // The four exposure attributes stored in the simple model are reused as classification
      // constituents by the next two calls.
      List<Attribute<Double>> factors = createRiskModelWithReturnsScheme(dc);
      createIndustryStyleClassification(factors, dc);
      createMarketIndustryCountryClassification(factors, dc);

      // The global list has six entries; only its first four reach the constituents through
      // getIndustryStylesClassificationNodes.
      List<Attribute<Double>> globalFactors = createGlobalRiskModelWithReturnsScheme(dc);
      createCommonFactorsClassification(GLOBAL_RISKMODEL_ID, globalFactors, dc);
      
      // add the custom model's classification
      createCustomCommonFactorsClassification(CUSTOM_GLOBAL_RISKMODEL_ID, dc);

      return dc;
   }

   /**
    * Saves pf1, pf4, pf5 and a mixed-currency variant as plain attributes, so code reading
    * attributes can be checked against the portfolio objects.
    */
   private static void createPortfoliosAsAttributes(IDataController dc) {
      Map<Asset, Double> pf1 = Maps.newHashMap();
      pf1.put(A1, 1100.0);
      pf1.put(A2, 1300.0);
      pf1.put(A3, 700.0);
      pf1.put(A5, 600.0);

      // Same share counts as portfolio pf1, stored with the SHARES unit.
      dc.saveAttribute(Attribute.getDoubleInstance("pf1-as-attribute", "pf1-as-attribute", DATE, UnitType.SHARES, pf1.entrySet(), null, false));

      Map<Asset, Double> pf4 = Maps.newHashMap();
      pf4.put(A1, 0.22);
      pf4.put(A2, 0.25);
      pf4.put(A3, 0.15);
      pf4.put(A4, 0.28);

      // pf4's weights saved as plain numbers; as in the portfolio they sum to 0.90.
      dc.saveAttribute(Attribute.getDoubleInstance("pf4-as-attribute", "pf4-as-attribute", DATE, UnitType.NUMBER, pf4.entrySet(), null, false));

      Map<Asset, CurrencyValue> pf5 = Maps.newHashMap();
      pf5.put(CASH, new CurrencyValue(USD, 100.0));
      pf5.put(A1, new CurrencyValue(USD, 1300.0));
      pf5.put(A3, new CurrencyValue(USD, 1400.0));
      pf5.put(A4, new CurrencyValue(USD, 2000.0));

      // pf5's USD amounts saved with the CURRENCY unit.
      dc.saveAttribute(Attribute.getCurrencyValueInstance("pf5-as-attribute", "pf5-as-attribute", DATE, UnitType.CURRENCY, pf5.entrySet(), null, false));

      // Like pf5 but CASH and A3 are in EUR, so totals need the 1.3 EUR rate.
      Map<Asset, CurrencyValue> pfMulticurrency = Maps.newHashMap();
      pfMulticurrency.put(CASH, new CurrencyValue(EUR, 100.0));
      pfMulticurrency.put(A1, new CurrencyValue(USD, 1300.0));
      pfMulticurrency.put(A3, new CurrencyValue(EUR, 1400.0));
      pfMulticurrency.put(A4, new CurrencyValue(USD, 2000.0));

      dc.saveAttribute(Attribute.getCurrencyValueInstance("pfMultiCurrency-as-attribute", "pfMultiCurrency-as-attribute", DATE, UnitType.CURRENCY, pfMulticurrency.entrySet(), null, false));

   }

   /**
    * Buckets A1 as small cap, A2 and A3 as mid cap, and A4 and A5 as large cap; A6, CASH and
    * UNCLASSIFIED_ASSET fall in no bucket.
    */
   private static void createMarketCapClassification(IDataController dc) {

      Set<Tag> ctags = new HashSet<Tag>();
      ctags.add(Tag.CLASSIFICATION_ATTRIBUTE);

      Attribute<Double> scap = Attribute.getInstance("smallCap", "Small Cap", DATE, UnitType.NUMBER, Double.class);
      scap.put(A1, 1.0);

      Attribute<Double> mcap = Attribute.getInstance("midCap", "Mid Cap", DATE, UnitType.NUMBER, Double.class);
      mcap.put(A2, 1.0);
      mcap.put(A3, 1.0);

      Attribute<Double> lcap = Attribute.getInstance("largeCap", "Large Cap", DATE, UnitType.NUMBER, Double.class);
      lcap.put(A4, 1.0);
      lcap.put(A5, 1.0);

      // Carries pf1's holdings and is saved with the bucket attributes but is not a constituent of
      // the classification.
      Attribute<Double> pf1Equivalent = Attribute.getInstance("pf1Equivalent", "pf1 Benchmark Equivalent", DATE, UnitType.NUMBER, Double.class);
      pf1Equivalent.put(A1, 1100.0);
      pf1Equivalent.put(A2, 1300.0);
      pf1Equivalent.put(A3, 700.0);
      pf1Equivalent.put(A5, 600.0);



      Set<Attribute<Double>> attrs = Sets.newHashSet(pf1Equivalent, scap, mcap, lcap);
      dc.saveAttributeSet(attrs);

      // Links each leaf node to the attribute naming its member assets; the node names match the
      // attribute names.
      Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<ClassificationNode, Attribute<Double>>();

      ClassificationNode smallCapNode = new ClassificationNode("smallCap", "Small Cap", "1");
      constituents.put(smallCapNode, scap);

      ClassificationNode midCapNode = new ClassificationNode("midCap", "Mid Cap", "2");
      constituents.put(midCapNode, mcap);

      ClassificationNode largeCapNode = new ClassificationNode("largeCap", "Large Cap", "3");
      constituents.put(largeCapNode, lcap);


      // Each bucket has the same weight of 1.0 under the root.
      Map<ClassificationNode, Double> rootNodeChildren = new HashMap<ClassificationNode, Double>();
      rootNodeChildren.put(smallCapNode, 1.0);
      rootNodeChildren.put(midCapNode, 1.0);
      rootNodeChildren.put(largeCapNode, 1.0);

      ClassificationNode rootNode = new ClassificationNode("MarketCapBuckets", "Buckets", "0", rootNodeChildren);

      // One level, matching the single layer of bucket nodes under the root.
      List<String> levels = Lists.newArrayList();
      levels.add("level 1");

      // Saved before the Classification that refers to it.
      ClassificationScheme scheme = new ClassificationScheme(CUSTOM_CLSCH, "mcapbuck", DATE, rootNode, levels, ctags);

      dc.saveClassificationScheme(scheme);

      // The classification's name matches the root node's name, "MarketCapBuckets".
      Classification classf = new Classification("MarketCapBuckets", "mcapbuck", DATE, scheme, constituents, ctags);

      dc.saveClassification(classf);

   }


   /**
    * Saves the four-factor simple model, then a factor-returns scheme and a factor-returns
    * attribute, and returns the exposures held by the model.
    */
   private static List<Attribute<Double>> createRiskModelWithReturnsScheme(IDataController dc) {

      String modelName = SIMPLE_RISKMODEL_ID;
      RealMatrix covs;

      // A symmetric 4×4 covariance matrix; row and column i belong to the i-th exposure in
      // getExposures order, with variances 0.024, 0.099, 0.011 and 0.011.
      covs = new Array2DRowRealMatrix(new double[][]{
         {0.024, 0.00011, 0.00099, 0.00099},
         {0.00011, 0.099, 0.0012, 0.0024},
         {0.00099, 0.0012, 0.011, 0.0024},
         {0.00099, 0.0024, 0.0024, 0.011}});


      List<Attribute<Double>> exposures = getExposures();


      // Specific risks named "TestModel.sprisk", model currency USD.
      FactorRiskModel frm = new FactorRiskModel(SIMPLE_RISKMODEL_ID, "description", DATE,getSpecificRisks(SIMPLE_RISKMODEL_ID), exposures, covs, USD, null);

      dc.saveFactorRiskModel(frm, EncryptionType.NONE);

      // Node weights 0.1 to 0.4 for factor1..factor4 under the factor-returns root.
      Map<ClassificationNode, Double> factorReturnsNodeChildren = new HashMap<ClassificationNode, Double>();
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR1, "", null), 0.1);
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR2, "", null), 0.2);
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR3, "", null), 0.3);
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR4, "", null), 0.4);

      ClassificationNode factorReturnsRootNode = new ClassificationNode(FACTOR_RETURNS, FACTOR_RETURNS, null, factorReturnsNodeChildren);

      List<String> levels = Lists.newArrayList();
      levels.add(FACTOR_RETURNS);

      Set<Tag> classificationTags = new HashSet<Tag>();
      classificationTags.add(new Tag(TSET_MODEL_FACTOR_RETURNS_TAGS, TSET_MODEL_FACTOR_RETURNS_TAGS));

      // The global builder saves a second scheme under this same name.
      ClassificationScheme scheme = new ClassificationScheme("TestModelFactorReturns", "returns", DATE, factorReturnsRootNode, levels, classificationTags);

      dc.saveClassificationScheme(scheme);


      Set<Tag> factorRetTags = new HashSet<Tag>();
      factorRetTags.add(Tag.FACTOR_RETURNS);

      // Each return is twice the node weight above, e.g. factor3: 0.6 against 0.3.
      Map<String, Double> factorValues = Maps.newHashMap();
      factorValues.put(FACTOR1, 0.2);
      factorValues.put(FACTOR2, 0.4);
      factorValues.put(FACTOR3, 0.6);
      factorValues.put(FACTOR4, 0.8);


      FactorAttribute factorReturns = new FactorAttribute(FACTOR_RETURNS, "returns", DATE, factorValues, factorRetTags);
      dc.saveFactorAttribute(factorReturns);

      // The same list object the model was built with, so classification constituents use the same
      // exposure attributes as the model.
      return exposures;
   }
   
   /**
    * Specific risk for A1..A5 only, named from modelName plus ".sprisk"; the custom global model
    * calls it with the global id, so both global models get "GlobalRiskModel.sprisk".
    */
   private static Attribute<Double> getSpecificRisks(String modelName) {

      Attribute<Double> specificRisk = Attribute.getInstance(modelName+".sprisk","desc spr", DATE, UnitType.NUMBER, Double.class);
      specificRisk.addTag(Tag.SPECIFIC_RISK);
      specificRisk.put(A1, 0.42);
      specificRisk.put(A2, 0.23);
      specificRisk.put(A3, 0.2);
      specificRisk.put(A4, 0.13);
      specificRisk.put(A5, 0.14);
      return specificRisk;
   }

   /**
    * Each factor covers a different subset: factor1 skips A4, factor2 skips A1, factor3 skips A3,
    * factor4 skips A1; no factor has A6. Each call runs the factory calls again and returns a new
    * list.
    */
   private static List<Attribute<Double>> getExposures() {

      Attribute<Double> factor1 = Attribute.getInstance(FACTOR1, "desc f1" ,DATE, UnitType.NUMBER, Double.class);
      factor1.addTag(Tag.EXPOSURE);
      factor1.put(A1, 1.0);
      factor1.put(A2, 0.8);
      factor1.put(A3, 0.1);
      factor1.put(A5, 0.76);

      Attribute<Double> factor2 = Attribute.getInstance(FACTOR2, "desc f2" ,DATE, UnitType.NUMBER, Double.class);
      factor2.addTag(Tag.EXPOSURE);
      factor2.put(A2, 0.2);
      factor2.put(A3, 0.9);
      factor2.put(A4, 1.0);
      factor2.put(A5, 0.98);

      Attribute<Double> factor3 = Attribute.getInstance(FACTOR3, "desc f3" ,DATE, UnitType.NUMBER, Double.class);
      factor3.addTag(Tag.EXPOSURE);
      factor3.put(A1, 0.9);
      factor3.put(A2, 1.0);
      factor3.put(A4, 0.2);
      factor3.put(A5, 0.98);

      Attribute<Double> factor4 = Attribute.getInstance(FACTOR4, "desc f4",DATE, UnitType.NUMBER, Double.class);
      factor4.addTag(Tag.EXPOSURE);
      factor4.put(A2, 1.0);
      factor4.put(A3, 0.98);
      factor4.put(A4, 0.2);
      factor4.put(A5, 0.9);



      // Order is binding: covariance rows and the get(0..3) lookups in the classification builders
      // assume factor1..factor4 in this sequence.
      List<Attribute<Double>> exposures = Lists.newArrayList();
      exposures.add(factor1);
      exposures.add(factor2);
      exposures.add(factor3);
      exposures.add(factor4);

      return exposures;
   }
   
   /**
    * Saves the six-factor global model and the custom model built on the same data, plus a
    * factor-returns scheme that includes the two currency factors.
    */
   private static List<Attribute<Double>> createGlobalRiskModelWithReturnsScheme(IDataController dc) {

      RealMatrix covs;

      // A new list from getExposures, so appending the currency factors leaves the simple model's
      // list at four entries.
      List<Attribute<Double>> exposures = getExposures();
      
      //Global exposures
      Attribute<Double> usdCurrency = Attribute.getInstance(USD.getID(),"US Dollar Exposure",DATE, UnitType.NUMBER, Double.class);
      usdCurrency.put(A1, 1.0);
      usdCurrency.put(A2, 0.5);
      usdCurrency.put(A3, 1.0);
      usdCurrency.put(A4, 1.0);
      usdCurrency.put(A5, 1.0);
      
      // The euro exposure covers only A1 and A2.
      Attribute<Double> euroCurrency = Attribute.getInstance(EUR.getID(),"Euro Exposure" ,DATE, UnitType.NUMBER, Double.class);
      euroCurrency.put(A1, 1.0);
      euroCurrency.put(A2, 0.5);


      // Currency factors become indices 4 (USD) and 5 (EUR), the last two rows of the matrix
      // below.
      exposures.add(usdCurrency);
      exposures.add(euroCurrency);

      // Block-diagonal 6×6: the top-left 4×4 repeats the simple model's covariances, and each
      // currency factor has variance 1.0 and no covariance with any other factor.
      covs = new Array2DRowRealMatrix(new double[][]{
               {0.024, 0.00011, 0.00099, 0.00099,0.0,0.0},
               {0.00011, 0.099, 0.0012, 0.0024,0.0,0.0},
               {0.00099, 0.0012, 0.011, 0.0024,0.0,0.0},
               {0.00099, 0.0024, 0.0024, 0.011,0.0,0.0},
               {0.0,0.0,0.0,0.0,1,0.0},
               {0.0,0.0,0.0,0.0,0.0,1.0}
              });

      FactorRiskModel frm = new FactorRiskModel(GLOBAL_RISKMODEL_ID, "description", DATE,getSpecificRisks(GLOBAL_RISKMODEL_ID), exposures, covs, USD, null);

      dc.saveFactorRiskModel(frm, EncryptionType.NONE);
      
      // Shares the exposure list, matrix and global specific-risk name with the global model; only
      // the id and the tags below differ.
      FactorRiskModel customFrm = new FactorRiskModel(CUSTOM_GLOBAL_RISKMODEL_ID, "description", DATE,getSpecificRisks(GLOBAL_RISKMODEL_ID), exposures, covs, USD, null);
      // custom stuffs
      customFrm.addTag(Tag.CUSTOM_FACTOR_RISK_MODEL);
      // A tag named after the upper-cased global model id, described as the parent model.
      customFrm.addTag(new Tag(GLOBAL_RISKMODEL_ID.toUpperCase(), "Parent model"));
      dc.saveFactorRiskModel(customFrm, EncryptionType.NONE);

      // Global Classifications

      Map<ClassificationNode, Double> factorReturnsNodeChildren = new HashMap<ClassificationNode, Double>();
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR1, "", null), 0.1);
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR2, "", null), 0.2);
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR3, "", null), 0.3);
      factorReturnsNodeChildren.put(new ClassificationNode(FACTOR4, "", null), 0.4);
      // Currency nodes take their names from the currency exposure attributes so they match the
      // factor names.
      factorReturnsNodeChildren.put(new ClassificationNode(usdCurrency.getName(), usdCurrency.getDescription(), null), 0.1);
      factorReturnsNodeChildren.put(new ClassificationNode(euroCurrency.getName(), euroCurrency.getDescription(), null), 0.1);

      ClassificationNode factorReturnsRootNode = new ClassificationNode(FACTOR_RETURNS, FACTOR_RETURNS, null, factorReturnsNodeChildren);

      List<String> levels = Lists.newArrayList();
      levels.add(FACTOR_RETURNS);

      Set<Tag> classificationTags = new HashSet<Tag>();
      classificationTags.add(new Tag(TSET_MODEL_FACTOR_RETURNS_TAGS, TSET_MODEL_FACTOR_RETURNS_TAGS));

      // The same name as the simple model's returns scheme, now with six children instead of four.
      ClassificationScheme scheme = new ClassificationScheme("TestModelFactorReturns", "returns", DATE, factorReturnsRootNode, levels, classificationTags);

      dc.saveClassificationScheme(scheme);
      
      return exposures;
   }
   
   

   /**
    * Builds a two-level scheme under Root with Style (factor1, factor2), Industry (factor3,
    * factor4) and rmID.Currency (USD, EUR), then a classification mapping each leaf to an exposure
    * attribute.
    */
   private static void createCommonFactorsClassification(String rmID, List<Attribute<Double>> factors, IDataController dc) {

      Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<ClassificationNode, Attribute<Double>>();

      // Fills constituents for the four factor leaves from factors.get(0..3); the currency leaves
      // are added further down.
      Set<ClassificationNode> styleIndustries = getIndustryStylesClassificationNodes(factors,constituents);

      Map<ClassificationNode, Double> childMap = new HashMap<ClassificationNode, Double>();

      // Global model has a currency scheme.
      ClassificationNode usd = new ClassificationNode(USD.getID(), null, null, null);
      ClassificationNode euro = new ClassificationNode(EUR.getID(), null, null, null);
      // Replaces the map created above; only this one is used.
      childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(usd, 1.0);
      childMap.put(euro, 1.0);
      // The currency group name is built from rmID, so each model gets its own group node name.
      ClassificationNode currency = new ClassificationNode(rmID + ".Currency", null, null, childMap);

      childMap = new HashMap<ClassificationNode, Double>();
      // Every group under the root has weight 1.0.
      for (ClassificationNode node : styleIndustries) childMap.put(node, 1.0);
      childMap.put(currency, 1.0);

      ClassificationNode rootNode = new ClassificationNode(ROOT, ROOT_NODE, null, childMap);

      Set<Tag> classificationTags = new HashSet<Tag>();
      classificationTags.add(new Tag("MyRMCustomClassification", "My custom classification"));

      List<String> levels = Lists.newArrayList();
      levels.add(FACTOR_CLASSIFICATION);
      levels.add(FACTORS);

      // The scheme name is rmID + ".Common Factors"; with the global id this differs from
      // TEST_MODEL_CLSCH.
      ClassificationScheme scheme = new ClassificationScheme(rmID + ".Common Factors", "Common Factors scheme",
               DATE, rootNode, levels, classificationTags);

      dc.saveClassificationScheme(scheme);


      // A new attribute with the same name and values as the global model's USD exposure, rather
      // than the one in factors.
      Attribute<Double> usdCurrencyExposure = Attribute.getInstance(USD.getID(),"US Dollar Exposure",DATE, UnitType.NUMBER, Double.class);
      usdCurrencyExposure.put(A1, 1.0);
      usdCurrencyExposure.put(A2, 0.5);
      usdCurrencyExposure.put(A3, 1.0);
      usdCurrencyExposure.put(A4, 1.0);
      usdCurrencyExposure.put(A5, 1.0);

      constituents.put(usd, usdCurrencyExposure);

      Attribute<Double> euroCurrencyExposure = Attribute.getInstance(EUR.getID(),"Euro Exposure" ,DATE, UnitType.NUMBER, Double.class);
      euroCurrencyExposure.put(A1, 1.0);
      euroCurrencyExposure.put(A2, 0.5);
      constituents.put(euro,euroCurrencyExposure);


      // Its name is reused by the custom classification built in
      // createCustomCommonFactorsClassification.
      Classification cl = new Classification("RMTestModelClassification", null, DATE, scheme, constituents, null);
      dc.saveClassification(cl);
   }

   /**
    * Builds Root with Style and Industry groups over the four factors and saves it as
    * TEST_MODEL_CLSCH, then the CUSTOM_CLS classification over it.
    */
   private static void createIndustryStyleClassification(List<Attribute<Double>> factors, IDataController dc) {

      Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<ClassificationNode, Attribute<Double>>();

      Set<ClassificationNode> styleIndustries = getIndustryStylesClassificationNodes(factors,constituents);

      Map<ClassificationNode, Double> childMap = new HashMap<ClassificationNode, Double>();
      // The two groups get equal weight 1.0; the set's iteration order does not matter since they
      // become map keys.
      for (ClassificationNode node : styleIndustries) childMap.put(node, 1.0);

      ClassificationNode rootNode = new ClassificationNode(ROOT, ROOT_NODE, null, childMap);

      Set<Tag> classificationTags = new HashSet<Tag>();
      classificationTags.add(new Tag("MyCustomClassification", "My custom classification"));

      List<String> levels = Lists.newArrayList();
      levels.add(FACTOR_CLASSIFICATION);
      levels.add(FACTORS);

      // Unlike the common-factors scheme, this one has no currency group.
      ClassificationScheme scheme = new ClassificationScheme(TEST_MODEL_CLSCH, "scheme",
               DATE, rootNode, levels, classificationTags);

      dc.saveClassificationScheme(scheme);

      Classification cl = new Classification(CUSTOM_CLS, null, DATE, scheme, constituents, null);
      dc.saveClassification(cl);
   }

   /**
    * Creates the Style node (factor1, factor2) and Industry node (factor3, factor4), each child
    * weighted 1.0, and maps each leaf to factors.get(0..3); factors must hold at least four
    * entries in factor1..factor4 order.
    */
   private static Set<ClassificationNode> getIndustryStylesClassificationNodes(List<Attribute<Double>> factors, Map<ClassificationNode, Attribute<Double>> constituents) {
      ClassificationNode f1 = new ClassificationNode(FACTOR1, null, null, null);
      ClassificationNode f2 = new ClassificationNode(FACTOR2, null, null, null);
      Map<ClassificationNode, Double> childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(f1, 1.0);
      childMap.put(f2, 1.0);
      ClassificationNode style = new ClassificationNode("Style", null, null, childMap);

      ClassificationNode f3 = new ClassificationNode(FACTOR3, null, null, null);
      ClassificationNode f4 = new ClassificationNode(FACTOR4, null, null, null);
      childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(f3, 1.0);
      childMap.put(f4, 1.0);
      ClassificationNode industries = new ClassificationNode("Industry", null, null, childMap);

      // Writes into the caller's map; the caller owns it and passes it on to the Classification.
      constituents.put(f1, factors.get(0));
      constituents.put(f2, factors.get(1));
      constituents.put(f3, factors.get(2));
      constituents.put(f4, factors.get(3));

      return Sets.newHashSet(style, industries);
   }

   /**
    * Groups the four factors as Market (factor1), Industry (factor2, factor3) and Country
    * (factor4) under one root; the group names differ from the style/industry split, though an
    * "Industry" name appears in both.
    */
   private static void createMarketIndustryCountryClassification(List<Attribute<Double>> factors, IDataController dc) {

      Attribute<Double> factor1 = factors.get(0);
      Attribute<Double> factor2 = factors.get(1);
      Attribute<Double> factor3 = factors.get(2);
      Attribute<Double> factor4 = factors.get(3);

      Set<Tag> ctags = new HashSet<Tag>();
      ctags.add(Tag.CLASSIFICATION_ATTRIBUTE);

      // New node objects, separate from those of other helpers, though with the same factor names.
      ClassificationNode f1 = new ClassificationNode(FACTOR1, null, null, null);
      Map<ClassificationNode, Double> childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(f1, 1.0);
      ClassificationNode market = new ClassificationNode("Market", null, null, childMap);

      ClassificationNode f2 = new ClassificationNode(FACTOR2, null, null, null);
      ClassificationNode f3 = new ClassificationNode(FACTOR3, null, null, null);
      childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(f2, 1.0);
      childMap.put(f3, 1.0);
      ClassificationNode industry = new ClassificationNode("Industry", null, null, childMap);

      ClassificationNode f4 = new ClassificationNode(FACTOR4, null, null, null);
      childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(f4, 1.0);
      ClassificationNode country = new ClassificationNode("Country", null, null, childMap);

      childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(country, 1.0);
      childMap.put(industry, 1.0);
      childMap.put(market, 1.0);
      // Same name and description as ROOT and ROOT_NODE, written as literals.
      ClassificationNode rootNode = new ClassificationNode("Root", "root node", null, childMap);

      Set<Tag> classificationTags = new HashSet<Tag>();
      classificationTags.add(new Tag("MyCustomClassification", "My custom classification"));

      List<String> levels = Lists.newArrayList();
      levels.add(FACTOR_CLASSIFICATION);
      levels.add(FACTORS);

      // Uses the same tag as the style/industry scheme.
      ClassificationScheme scheme = new ClassificationScheme("MktIndCountryScheme", "scheme", DATE, rootNode,
               levels, classificationTags);
      dc.saveClassificationScheme(scheme);

      // All four factor leaves have a constituent; the three group nodes have none.
      Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<ClassificationNode, Attribute<Double>>();
      constituents.put(f1, factor1);
      constituents.put(f2, factor2);
      constituents.put(f3, factor3);
      constituents.put(f4, factor4);

      Classification cl = new Classification("MktIndCountryClassificiation", null, DATE, scheme, constituents, null);
      dc.saveClassification(cl);
   }
   
   /**
    * Values for A1..A5 match the global USD exposure (A1 1.0, A2 0.5, the rest 1.0); only the name
    * changes per call.
    */
   private static Attribute<Double> getDummyAttribute(String factorName) {
      Attribute<Double> attr = Attribute.getDoubleInstance(factorName ,"", DATE, UnitType.NUMBER);
      attr.put(A1, 1.0);
      attr.put(A2, 0.5);
      attr.put(A3, 1.0);
      attr.put(A4, 1.0);
      attr.put(A5, 1.0);
      
      return attr;
   }
   
   /**
    * Mirrors createCommonFactorsClassification for the custom model, but every constituent is a
    * dummy attribute and the leaves are named Customfactor1..4.
    */
   private static void createCustomCommonFactorsClassification(String rmID, IDataController dc) {

      Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<ClassificationNode, Attribute<Double>>();
      // Six dummy factors are built, but the helper below reads only the first four.
      List<Attribute<Double>> factors = Lists.newArrayList();
      factors.add(getDummyAttribute("Customfactor1"));
      factors.add(getDummyAttribute("Customfactor2"));
      factors.add(getDummyAttribute("Customfactor3"));
      factors.add(getDummyAttribute("Customfactor4"));
      factors.add(getDummyAttribute(EUR.toString()));
      factors.add(getDummyAttribute(USD.toString()));

      // Links Customfactor1..4 nodes to the first four dummy attributes.
      Set<ClassificationNode> styleIndustries = getCustomIndustryStylesClassificationNodes(factors,constituents);

      Map<ClassificationNode, Double> nodeMap = new HashMap<ClassificationNode, Double>();

      // Global model has a currency scheme.
      ClassificationNode usd = new ClassificationNode(USD.getID(), null, null, null);
      ClassificationNode euro = new ClassificationNode(EUR.getID(), null, null, null);
      // Replaces the map created above; only this one is used.
      nodeMap = new HashMap<ClassificationNode, Double>();
      nodeMap.put(usd, 1.0);
      nodeMap.put(euro, 1.0);
      ClassificationNode currency = new ClassificationNode(rmID + ".Currency", null, null, nodeMap);

      nodeMap = new HashMap<ClassificationNode, Double>();
      for (ClassificationNode node : styleIndustries) nodeMap.put(node, 1.0);
      nodeMap.put(currency, 1.0);

      ClassificationNode rootNode = new ClassificationNode(ROOT, ROOT_NODE, null, nodeMap);

      Set<Tag> classificationTags = new HashSet<Tag>();
      classificationTags.add(new Tag("MyRMCustomClassification1", "My custom classification1"));
      List<String> levels = Lists.newArrayList();
      levels.add(FACTOR_CLASSIFICATION);
      levels.add(FACTORS);

      // Named rmID + ".Custom Common Factors", with the custom model's id passed in by
      // getInstance.
      ClassificationScheme scheme = new ClassificationScheme(rmID + ".Custom Common Factors", "Custom Common Factors scheme",
               DATE, rootNode, levels, classificationTags);

      dc.saveClassificationScheme(scheme);

      // The USD constituent is a dummy named from USD.getID(), holding the same values as the
      // global USD exposure.
      Attribute<Double> usdCurrencyExposure = getDummyAttribute(USD.getID());
      Attribute.getInstance(USD.getID(),"US Dollar Exposure",DATE, UnitType.NUMBER, Double.class);
      constituents.put(usd, usdCurrencyExposure);

      // Unlike the global model's euro exposure, which covers only A1 and A2, this dummy covers
      // A1..A5.
      Attribute<Double> euroCurrencyExposure = getDummyAttribute(EUR.getID());
      Attribute.getInstance(EUR.getID(),"Euro Exposure" ,DATE, UnitType.NUMBER, Double.class);
      constituents.put(euro,euroCurrencyExposure);


      // Same classification name as the one saved by createCommonFactorsClassification, but built
      // on the custom scheme.
      Classification cl = new Classification("RMTestModelClassification", null, DATE, scheme, constituents, null);
      dc.saveClassification(cl);
   }
   
   /**
    * Same shape as getIndustryStylesClassificationNodes, with leaves named Customfactor1..4;
    * factors must hold at least four entries in that order.
    */
   private static Set<ClassificationNode> getCustomIndustryStylesClassificationNodes(List<Attribute<Double>> factors, 
         Map<ClassificationNode, Attribute<Double>> constituents) {
      ClassificationNode f1 = new ClassificationNode("Customfactor1", null, null, null);
      ClassificationNode f2 = new ClassificationNode("Customfactor2", null, null, null);
      Map<ClassificationNode, Double> childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(f1, 1.0);
      childMap.put(f2, 1.0);
      ClassificationNode style = new ClassificationNode("Style", null, null, childMap);

      ClassificationNode f3 = new ClassificationNode("Customfactor3", null, null, null);
      ClassificationNode f4 = new ClassificationNode("Customfactor4", null, null, null);
      childMap = new HashMap<ClassificationNode, Double>();
      childMap.put(f3, 1.0);
      childMap.put(f4, 1.0);
      ClassificationNode industries = new ClassificationNode("Industry", null, null, childMap);

      constituents.put(f1, factors.get(0));
      constituents.put(f2, factors.get(1));
      constituents.put(f3, factors.get(2));
      constituents.put(f4, factors.get(3));

      return Sets.newHashSet(style, industries);
   }
}
