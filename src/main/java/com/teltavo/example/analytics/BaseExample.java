/*
 * Builds one shared set of test data in static fields for the example programs: five assets, a
 * four-factor risk model, two factor classification schemes, a market-cap classification,
 * holdings, prices, exchange rates, a share portfolio, a benchmark and factor returns. Subclasses
 * call setUp once at the start of main and then read the protected fields. getAttribute and
 * getPrices map each per-asset array in the fixed order DELL, MSFT, IBM, ORCL, SAP, so they work
 * only after setUp has created the asset fields. All state is static, so a second setUp call
 * replaces every field with new objects.
 */
package com.teltavo.example.analytics;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.joda.time.LocalDate;

public class BaseExample
{
	/**
	 * Amounts per asset are 1100 DELL, 1300 MSFT, 700 IBM, 0 ORCL and 600 SAP, which is 3700 in
	 * total. marketPortfolio spreads the same 3700 as 700, 700, 700, 800, 800.
	 */
	protected static Attribute<Double> holdings;
	protected static Attribute<Double> marketPortfolio;
	protected static FactorRiskModel frm;
	protected static ClassificationScheme scheme;
	protected static ClassificationScheme simpleScheme;
	protected static Classification mcapClassification;
	
	protected static Attribute<CurrencyValue> prices;
	protected static CurrencyAttribute exchangeRates;
	protected static ShareBasedPortfolio folio;
	protected static Attribute<Double> benchmark;	
	protected static FactorAttribute factorReturns;
	/**
	 * eTags marks the exposure attributes and sTags the specific-risk attribute built in
	 * createFactorRiskModel.
	 */
	protected static Set<Tag> eTags;
	protected static Set<Tag> sTags;
	
	
	private static final String NAME = "TestFRM";
	private static final String DESC = "Test Factor Risk Model";
	/**
	 * The five assets that every helper keys its values by. They are private, so subclasses reach
	 * them only through the attributes built here.
	 */
	private static Asset dell;
	private static Asset msft;
	private static Asset ibm;
	private static Asset orcl;
	private static Asset sap;
	
	/**
	 * Protected so that subclasses can extend the class, while no instance is ever needed because
	 * every member is static.
	 */
	protected BaseExample()
	{
		// No Instances allowed
	}
	
	public static void setUp()
	{
		// One as-of date shared by every object built below.
		LocalDate date = new LocalDate(2008,11,30);
		
		eTags = new HashSet<Tag>();
		eTags.add(Tag.EXPOSURE);
		eTags.add(Tag.ATTRIBUTE);
		sTags = new HashSet<Tag>();
		sTags.add(Tag.SPECIFIC_RISK);
		sTags.add(Tag.ATTRIBUTE);
		
		// Assets are created before any helper call because getAttribute, getPrices and
		// createClassification put values against these fields, and would otherwise receive null
		// assets.
		dell = new SimpleAsset("DELL");
		msft = new SimpleAsset("MSFT");
		ibm = new SimpleAsset("IBM");
		orcl = new SimpleAsset("ORCL");
		sap = new SimpleAsset("SAP");

		// createFactorRiskModel reads eTags and sTags, which is why the tag sets are built first.
		frm = createFactorRiskModel(date);
		scheme = createClassificationScheme(date);
		simpleScheme = createSingleCountryClassificationScheme(date);
		mcapClassification = createClassification( date );
		
		holdings = getAttribute("holdings", "curreny holdings", date, new double[] {1100,1300,700,0,600}, null);
		marketPortfolio = getAttribute("holdings", "curreny holdings", date, new double[] {700,700,700,800,800}, null);
		prices = getPrices("Price", "Price", date, new double[] {1,1,1,1,1}, null);
		exchangeRates = getExchangeRates("Exchange Rates", date);
		
		// Each holdings entry is added as a position of that many units of the asset.
		folio = new ShareBasedPortfolio("shares portfolio","example shares portfolio", date, null);
		for (Map.Entry<Asset, Double> e : holdings.entrySet())
            folio.addAsset(e.getKey(), e.getValue());
		
		// The benchmark weights 0.1, 0.2, 0.3, 0.1 and 0.3 add up to 1.0.
		benchmark = getAttribute("bm", "bm", date, new double[] {.1,.2,.3,.1,.3}, null);
		// Four returns, one for each factor in the model.
		factorReturns = getFactorReturns(frm, new double[] {.1,.2,.3,.4});
	}
	
	/**
	 * Pairs d[i] with the i-th exposure returned by frm.getFactorExposures and keys it by that
	 * factor's name. d needs at least as many entries as the model has factors, or d[i++] throws
	 * ArrayIndexOutOfBoundsException; extra entries are ignored. Two factors with the same name
	 * would leave only the later value.
	 */
	public static FactorAttribute getFactorReturns(FactorRiskModel frm, double[] d)
	{
		Map<String, Double> children = new HashMap<String, Double>();
		int i = 0;
		for (Attribute<Double> factor : frm.getFactorExposures())
		    children.put(factor.getName(), d[i++]);
	    return new FactorAttribute("factor returns", "", null, children, null);
	}
	
	
	
	/**
	 * Makes an Attribute with 5 items using the given array of values.  There are 5 items      
	 * @param name
	 * @param desc
	 * @param date
	 * @param d array containing 5 values
	 * @param tags
	 * @return
	 */
	public static Attribute<Double> getAttribute(String name, String desc, LocalDate date, double[] d, Set<Tag> tags)
	{
		// d[0] to d[4] go to DELL, MSFT, IBM, ORCL and SAP in that order. An array shorter than
		// five throws ArrayIndexOutOfBoundsException, and any further entries are ignored.
		Attribute<Double> factor = Attribute.getDoubleInstance(name, desc, date, UnitType.NUMBER, null, tags);
		factor.put(dell, d[0]);
		factor.put(msft, d[1]);
		factor.put(ibm, d[2]);
		factor.put(orcl, d[3]);
		factor.put(sap, d[4]);
		return factor;
	}

	public static Attribute<CurrencyValue> getPrices(String name, String desc, LocalDate date, double[] d, Set<Tag> tags)
	{
		// Every price uses the one currency USD, with amounts taken from d in the same asset order
		// as getAttribute.
		Attribute<CurrencyValue> priceAtt = Attribute.getCurrencyValueInstance(name, desc, date, UnitType.CURRENCY, null, tags);
		Currency cur = new Currency("USD", "US dollar");
		priceAtt.put(dell, new CurrencyValue(cur,d[0]));
		priceAtt.put(msft, new CurrencyValue(cur,d[1]));
		priceAtt.put(ibm, new CurrencyValue(cur,d[2]));
		priceAtt.put(orcl, new CurrencyValue(cur,d[3]));
		priceAtt.put(sap, new CurrencyValue(cur,d[4]));
		return priceAtt;
	}

	public static CurrencyAttribute getExchangeRates(String name, LocalDate date)
	{
		// Holds a single rate of 1.0 for USD, the only currency the prices use.
		CurrencyAttribute exch = new CurrencyAttribute(name, null, date);
		exch.put( new Currency("USD", "US dollar"), 1.0);
		return exch;
	}
	
	/**
	 * Builds a four-factor model in USD from exposure attributes tagged with eTags, a
	 * specific-risk attribute tagged with sTags, and a symmetric 4x4 factor covariance matrix.
	 */
	public static FactorRiskModel createFactorRiskModel(LocalDate date)
	{
		List<Attribute<Double>> factors = Lists.newArrayList();
		
		// Each array gives one factor's exposure for DELL, MSFT, IBM, ORCL and SAP. For example,
		// factor1 exposes DELL at 1 and ORCL at 0.
		Attribute<Double> factor1Exp = getAttribute("factor1", "factor1", date, new double[]{1,.8,.1,0,.76}, eTags);
		Attribute<Double> factor2Exp = getAttribute("factor2", "factor2", date, new double[]{0,.2,.9,1,.98}, eTags);
		Attribute<Double> factor3Exp = getAttribute("factor3", "factor3", date, new double[]{0.9,1,0,0.2,.98}, eTags);
		Attribute<Double> factor4Exp = getAttribute("factor4", "factor4", date, new double[]{0,1,.98,0.2,.9}, eTags);

		
		
		factors.add(factor1Exp);
		factors.add(factor2Exp);
		factors.add(factor3Exp);
		factors.add(factor4Exp);
		
		// The matrix has one row and one column per factor in the list, and entry (i,j) equals
		// (j,i): 0.00011 sits at both (1,2) and (2,1). The diagonal runs 0.024, 0.099, 0.011,
		// 0.011.
		return new FactorRiskModel(NAME,DESC,date,getAttribute("Specific risk", "Specific risk", date, new double[]{.42,.23,.2,.13,.14}, sTags),
		    factors, new Array2DRowRealMatrix(new double[][] {{.024,.00011,.00099,.00099}, {.00011,.099,.0012,.0024}, {.00099,.0012,.011,.0024}, {.00099,.0024,.0024,.011}}), new Currency("USD", "US Dollar"), new HashSet<Tag>());
	}
	
	/**
	 * Create a 3 level scheme: root, factor groups (Market, Industry, Country) and factors.
	 * @param date
	 * @return
	 */
	public static ClassificationScheme createClassificationScheme(LocalDate date)
	{
		// Two level names, one for each level below the root: groups, then factors.
		List<String> levels = Lists.newArrayList();
		levels.add("factors groups");
		levels.add("factors");
		
		// The leaf names are the same strings as the exposure names in createFactorRiskModel,
		// factor1 to factor4.
		ClassificationNode child1 =  new ClassificationNode("factor1", null, null, null);
		ClassificationNode child2 =  new ClassificationNode("factor2", null, null, null);
		ClassificationNode child3 =  new ClassificationNode("factor3", null, null, null);
		ClassificationNode child4 =  new ClassificationNode("factor4", null, null, null);
		
		// Each group node gets its own new map, and every child weight is 1.0. Market holds
		// factor1, Industry holds factor2 and factor3, and Country holds factor4.
		Map<ClassificationNode, Double> childMap = new HashMap<ClassificationNode, Double>();
		childMap.put(child1,1.0);
		ClassificationNode market = new ClassificationNode("Market", null, null, childMap);
		
		childMap = new HashMap<ClassificationNode, Double>();
		childMap.put(child2,1.0);
		childMap.put(child3,1.0);
		ClassificationNode industry = new ClassificationNode("Industry", null, null, childMap);
		
		childMap = new HashMap<ClassificationNode, Double>();
		childMap.put(child4,1.0);
		ClassificationNode country = new ClassificationNode("Country", null, null, childMap);

		childMap = new HashMap<ClassificationNode, Double>();
		childMap.put(market,1.0);
		childMap.put(industry,1.0);
		childMap.put(country,1.0);
		
		// The root joins the three groups, which gives the tree root, then groups, then factors.
		ClassificationNode rootNode = new ClassificationNode("Factor", "root node", null, childMap);
		
		Set<Tag> classificationTags = new HashSet<Tag>();
		classificationTags.add(new Tag("MyCustomClassification", "My custom classification" ));

		return new ClassificationScheme("Scheme", "Classification scheme", date, rootNode, levels, classificationTags);
	}
	
	/**
	 * Same shape as createClassificationScheme but with only two groups and no Country group.
	 * Style holds factor1 and factor2, and Industry holds factor3 and factor4.
	 */
	public static ClassificationScheme createSingleCountryClassificationScheme(LocalDate date)
	{
		List<String> levels = Lists.newArrayList();
		levels.add("factors groups");
		levels.add("factors");
		
		ClassificationNode child1 =  new ClassificationNode("factor1", null, null, null);
		ClassificationNode child2 =  new ClassificationNode("factor2", null, null, null);
		ClassificationNode child3 =  new ClassificationNode("factor3", null, null, null);
		ClassificationNode child4 =  new ClassificationNode("factor4", null, null, null);
		
		Map<ClassificationNode, Double> childMap = new HashMap<ClassificationNode, Double>();
		childMap.put(child1,1.0);
		childMap.put(child2,1.0);
		ClassificationNode style = new ClassificationNode("Style", null, null, childMap);
		
		childMap = new HashMap<ClassificationNode, Double>();
		childMap.put(child3,1.0);
		childMap.put(child4,1.0);
		ClassificationNode industry = new ClassificationNode("Industry", null, null, childMap);
		
		childMap = new HashMap<ClassificationNode, Double>();
		childMap.put(style,1.0);
		childMap.put(industry,1.0);
		
		ClassificationNode rootNode = new ClassificationNode("Factor", "root node", null, childMap);
		
		Set<Tag> classificationTags = new HashSet<Tag>();
		classificationTags.add(new Tag("Industry/Style", "My custom classification" ));

		return new ClassificationScheme("Scheme", "Classification scheme", date, rootNode, levels, classificationTags);
	}

	/**
	 * Builds a one-level market-cap classification in which each asset is set to 1.0 in exactly
	 * one bucket: DELL small, MSFT and IBM mid, ORCL and SAP large.
	 */
	public static Classification createClassification(LocalDate date)
    {
        Set<Tag> ctags = new HashSet<Tag>();
        ctags.add(Tag.CLASSIFICATION_ATTRIBUTE);

        Attribute<Double> scap = Attribute.getInstance("smallCap", "Small Cap", date, UnitType.NUMBER, Double.class);
        scap.put(dell, 1.0);
        Attribute<Double> mcap = Attribute.getInstance("midCap", "Mid Cap", date, UnitType.NUMBER, Double.class);
        mcap.put(msft, 1.0);
        mcap.put(ibm, 1.0);
        Attribute<Double> lcap = Attribute.getInstance("largeCap", "Large Cap", date, UnitType.NUMBER, Double.class);
        lcap.put(orcl, 1.0);
        lcap.put(sap, 1.0);

        // constituents ties each bucket node to the attribute that lists its assets.
        Map<ClassificationNode, Attribute<Double>> constituents = new HashMap<ClassificationNode, Attribute<Double>>();
        ClassificationNode smallCapNode = new ClassificationNode("smallCap", "Small Cap", "1");
        constituents.put(smallCapNode, scap);
        ClassificationNode midCapNode = new ClassificationNode("midCap", "Mid Cap", "2");
        constituents.put(midCapNode, mcap);
        ClassificationNode largeCapNode = new ClassificationNode("largeCap", "Large Cap", "3");
        constituents.put(largeCapNode, lcap);

        // The root's children are the same node objects used as keys in constituents, each
        // weighted 1.0.
        Map<ClassificationNode, Double> rootNodeChildren = new HashMap<ClassificationNode, Double>();
        rootNodeChildren.put(smallCapNode, 1.0);
        rootNodeChildren.put(midCapNode, 1.0);
        rootNodeChildren.put(largeCapNode, 1.0);
        ClassificationNode rootNode = new ClassificationNode("MarketCapBuckets", "Buckets", "0", rootNodeChildren);

        List<String> levels = Lists.newArrayList();
        levels.add("level 1");

        // The same ctags set goes on both the scheme and the classification.
        ClassificationScheme scheme = new ClassificationScheme("MarketCapBuckets", "mcapbuck", date, rootNode, levels, ctags);
        return new Classification("MarketCapBuckets", "mcapbuck", date, scheme, constituents, ctags);
    }

}
