package com.teltavo.ati;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.EntityRollForward;
import com.teltavo.timeseries.returns.AssetReturnCalculator;
import com.teltavo.timeseries.returns.AssetReturnCalculatorFactory;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.base.Preconditions;

import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Analytics context for authoring analytics applications where data access needs to be done. It allows for data lookups
 * and holds common parameters which may be needed by analytics such as the date to contextualize the application to
 * allowing applications to behave differently based on the date.
 */
public class AnalyticsContext extends BaseContext {
	/**
	 * Every lookup is anchored at this date, which is never null.
	 */
	private final LocalDate date;
	/**
	 * The four cached objects stay valid only while their name or ID matches the name held in
	 * parameters. Changing that parameter by any route makes the next getter fetch again.
	 */
	private Currency baseCurrency;
	private Attribute<CurrencyValue> prices;
	private CurrencyAttribute exchangeRates;
	private Attribute<String> assetDescriptions;

	/**
	 * The base constructor rejects null controller, currency, prices and exchange rates. assetDesc
	 * may be null. returnStrategy must be non-null, or setReturnsStrategy throws.
	 */
	public AnalyticsContext(IDataController controller, LocalDate date, String baseCurrency, String prices, 
			String exchangeRates, String assetDesc,  AssetReturnStrategy returnStrategy, int numDataRollForwardDays) {
		super(controller, baseCurrency, prices, exchangeRates, assetDesc);
		
		Preconditions.checkNotNull(date, "Date cannot be null");

		this.date = date;

		// Roll-forward days live only in the parameter map, so a later setParameter on the same
		// key changes every lookup below.
		setNumberOfDataRollForwardDays(numDataRollForwardDays);
		setReturnsStrategy(returnStrategy);
	}
	
	/**
	 * The date this context object is mapped to.
	 * 
	 * @return LocalDate.
	 */
	public LocalDate getDate() {
		return date;
	}
	
	/**
	 * Number of data roll forward days.
	 * 
	 * @return int.
	 */
	public int getNumberOfDataRollForwardDays() {
		String numRollForwardDaysString = getParameter(ContextParameterConstants.NUMOFDATAROLLFORWARDDAYS);
		// An absent key means 0. A non-numeric value stored through setParameter throws
		// NumberFormatException here on every lookup.
		return numRollForwardDaysString == null ? 0 : Integer.parseInt(numRollForwardDaysString);
	}
	
	/**
	 * Set the number of data roll forward days.
	 */
	public void setNumberOfDataRollForwardDays(int numOfDataRollForwardDays) {
		setParameter(ContextParameterConstants.NUMOFDATAROLLFORWARDDAYS, Integer.toString(numOfDataRollForwardDays));
	}
	
	/**
	 * Get the name of the AssetReturnStrategy. This is the preferred way for all the times 
	 * except when getting the AssetReturnCalculator
	 * 
	 * @return String value of the AssetReturnStrategy.
	 */
	public String getReturnsStrategyName() {
		return getParameter(ContextParameterConstants.RETURNSSTRATEGYNAME);
	}
	
	/**
	 * Return the AssetReturnStrategy for this context.
	 * 
	 * @return GROSS_RETURN default.
	 */
	public AssetReturnStrategy getReturnsStrategy() {
		String returnStrategyName = getReturnsStrategyName();		
		// GROSS_RETURN is used only when no name is stored.
		return returnStrategyName == null ? AssetReturnStrategy.GROSS_RETURN : AssetReturnStrategy
				.getAssetReturnStrategy(returnStrategyName);
	}	

	/**
	 * Set the AssetReturnStrategy for this context.
	 * 
	 * @param returnStrategy
	 */
	public void setReturnsStrategy(AssetReturnStrategy returnStrategy) {
		Preconditions.checkNotNull(returnStrategy, "Invalid return strategy: " + returnStrategy);
		// Stored by toString and read back by getAssetReturnStrategy, so the two must round-trip.
		setParameter(ContextParameterConstants.RETURNSSTRATEGYNAME, returnStrategy.toString());
	}
	
	/**
	 * Return the base currency for this context.
	 * 
	 * @return Currency.
	 */
	public Currency getBaseCurrency() {
		//Fast path
		String baseCurrencyName = getParameter(ContextParameterConstants.BASECURRENCYNAME);
		// Defaults to USD when absent. The constructor requires a base currency name, so the key
		// is absent only after removeParameter.
		if (baseCurrencyName == null) {
			baseCurrencyName = "USD";
		}
		// The cache is matched by getID against the parameter string.
		if (baseCurrency != null && baseCurrency.getID().equals(baseCurrencyName)) {
			return baseCurrency;
		}
		
		//Cache miss
		baseCurrency = controller.getCurrency(baseCurrencyName);
		return baseCurrency;
	}
	
	public void setBaseCurrency(Currency baseCurrency) {
		Preconditions.checkNotNull(baseCurrency, "Invalid base currency code: " + baseCurrency);
		
		this.baseCurrency = baseCurrency;
		// The name is stored by toString, but getBaseCurrency keeps this object only while its
		// getID equals that string. Otherwise the next get replaces it with a controller lookup.
		setParameter(ContextParameterConstants.BASECURRENCYNAME, baseCurrency.toString());
	}

	/**
	 * Return the price attribute for the date and carries roll forward days from date.
	 * If the prices doesn't exist on the current date it will roll back the
	 * records to the needed date.
	 * 
	 * @return Attribute<CurrencyValue>.
	 */
	public Attribute<CurrencyValue> getPrices() {
		// Fast path
		String pricesName = getPricesName();
		if (prices != null && prices.getName().equals(pricesName)) {
			return prices;
		}

		// Cache miss
		Attribute<?> priceAttr = (Attribute<?>) EntityRollForward.getPriceAttribute(controller, pricesName,
				getReturnsStrategy(), null, date, getNumberOfDataRollForwardDays()).getRollForwardObject();
		// A null from the roll-forward lookup or the cast throws NullPointerException naming the
		// attribute. The cache then keeps its old object.
		prices = Preconditions.checkNotNull(Attribute.cast(priceAttr, CurrencyValue.class), "Invalid base price attribute: "
				+ pricesName);
		return prices;
	}
	
	/**
	 * Set the price attribute for the context.
	 * 
	 * @param prices
	 */
	public void setPrices(Attribute<CurrencyValue> prices) {
		this.prices = prices;
		// A null argument keeps the key but maps it to null, so getPricesName returns null. The
		// lookup in getPrices then runs with a null name.
		setParameter(ContextParameterConstants.PRICESNAME, prices == null ? null : prices.getName());
	}
	
	/**
	 * Return the asset descriptions attribute for the date and carries roll forward days from date. 
	 * If the asset descriptions doesn't exist on the current date it will roll back the
	 * records to the needed date.
	 * 
	 * @return Attribute<String>.
	 */
	public Attribute<String> getAssetDescriptions() {
		//Fast path
		String assetDescriptionsName = getAssetDescriptionsName();
		if (assetDescriptions != null && assetDescriptions.getName().equals(assetDescriptionsName)) {
			return assetDescriptions;
		}

		//Cache miss
		Attribute<?> assetDescriptionAttr = getAttribute(assetDescriptionsName, null);
		assetDescriptions = Preconditions.checkNotNull(
				Attribute.cast(assetDescriptionAttr, String.class),
				"Invalid asset description attribute: " + assetDescriptionsName);
		return assetDescriptions;
	}
	
	/**
	 * Set the asset description attribute for the context.
	 * 
	 * @param assetDescriptions
	 */
	public void setAssetDescriptions(Attribute<String> assetDescriptions) {
		this.assetDescriptions = assetDescriptions;
		setParameter(ContextParameterConstants.ASSETDESCRIPTIONSNAME, assetDescriptions == null ? null : assetDescriptions.getName());
	}	
	
	/**
	 * Return the exchange rates for the context. If the exchange rates 
	 * doesn't exist on the current date it will roll back the
	 * records to the needed date.
	 * 
	 * @return CurrencyAttribute
	 */
	public CurrencyAttribute getExchangeRates() {
		String exchangeRatesName = getExchangeRatesName();
		
		//Fast path
		if(exchangeRates != null && exchangeRates.getName().equals(exchangeRatesName)) {
			return exchangeRates;
		}
		
		//Cache miss
		exchangeRates = Preconditions.checkNotNull(
				EntityRollForward.getCurrencyAttribute(controller, exchangeRatesName, null, date, getNumberOfDataRollForwardDays()).getRollForwardObject(),
				"Invalid exchange rates attribute: " + exchangeRatesName);
		
		return exchangeRates;
	}
	
	/**
	 * Set the exchange rates for the context.
	 * 
	 * @param exchangeRates
	 */
	public void setExchangeRates(CurrencyAttribute exchangeRates) {
		this.exchangeRates = exchangeRates;
		setParameter(ContextParameterConstants.EXCHANGERATESNAME, exchangeRates == null ? null : exchangeRates.getName());
	}
	
	/**
	 * Return a classification given the name of classification and a possible set of assets to 
	 * intersect with the assets in the classification doing roll forward days from date.
	 * 
	 * @param classID
	 * @param restrictedSet of Assets to restrict results to
	 * @return Classification.
	 */
	public Classification getClassification(final String classID, Set<Asset> restrictedSet) {
		// Classifications, schemes, factor attributes, risk models, portfolios, benchmarks and
		// plain attributes are not cached here. Each call runs a new roll-forward lookup.
		return EntityRollForward.getClassification(controller, classID, restrictedSet, date, getNumberOfDataRollForwardDays()).getRollForwardObject();
	}
	
	/**
	 * Return a classification scheme given a name doing roll forward days from date.
	 * 
	 * @param schemeName
	 * @return ClassificationScheme.
	 */
	public ClassificationScheme getClassificationScheme(final String schemeName) {
		return EntityRollForward.getClassificationScheme(controller, schemeName, date, getNumberOfDataRollForwardDays()).getRollForwardObject();
	}
	
	/**
	 * Return factor attribute given a factor attribute name doing roll forward days from date.
	 * 
	 * @param factorAtt
	 * @return FactorAttribute.
	 */
	public FactorAttribute getFactorAttribute(final String factorAtt){
		return EntityRollForward.getFactorAttribute(controller, factorAtt, date, getNumberOfDataRollForwardDays()).getRollForwardObject();
	}
	
	/**
	 * Returns the RiskModel given the risk model name doing roll forward days from date and optionally
	 * intersecting given a Set to roll forward against.
	 * 
	 * @param riskModelName
	 * @param restrictedSet to intersect the risk model assets against
	 * @return FactorRiskModel.
	 */
	public FactorRiskModel getFactorRiskModel(final String riskModelName, Set<Asset> restrictedSet) {
		Preconditions.checkNotNull(riskModelName, "Risk model name cannot be null.");
		
		// The risk model is resolved against the current base currency, so changing that currency
		// changes the result.
		return EntityRollForward.getFactorRiskModel(controller, riskModelName, getBaseCurrency(), restrictedSet, date, getNumberOfDataRollForwardDays()).getRollForwardObject();
	}
	
	/**
	 * Return the portfolio given a portfolio name and rolling forward date to the needed day.
	 * 
	 * @param portfolioName
	 * @return AbstractPortfolio.
	 */
	public AbstractPortfolio getPortfolio(final String portfolioName) {
		int numOfDataRollForwardDays = getNumberOfDataRollForwardDays();
		// The return calculator is built per call from the current strategy, prices name and
		// roll-forward days.
		AssetReturnCalculator calc = AssetReturnCalculatorFactory
				.getAssetReturnCalculator(getReturnsStrategy(), getPricesName(), controller,
						numOfDataRollForwardDays);

		return EntityRollForward
				.getPortfolio(controller, portfolioName, date, numOfDataRollForwardDays, calc, getBaseCurrency())
				.getRollForwardObject();
	}

	/**
	 * Return the benchmark given a benchmark attribute name, using the context's date and return strategy.
	 * If the benchmark attribute doesn't exist on the current date it will roll back the records to the needed date.
	 * 
	 * @param attID
	 * @param restrictedSet
	 * @return Attribute.
	 */
	public Attribute<?> getBenchmark(String attID, Set<Asset> restrictedSet) {
		int numOfDataRollForwardDays = getNumberOfDataRollForwardDays();
		AssetReturnCalculator calc = AssetReturnCalculatorFactory
				.getAssetReturnCalculator(getReturnsStrategy(), getPricesName(), controller,
						numOfDataRollForwardDays);
		
		return EntityRollForward.getBenchmark(controller, attID, date, numOfDataRollForwardDays, calc, getBaseCurrency()).getRollForwardObject();
	}
	
	/**
	 * Return an attribute given the name of the attribute and roll forward to the needed date and optionally
	 * a restricted set.
	 * 
	 * @param attID
	 * @param restrictedSet
	 * @return Attribute.
	 */
	public Attribute<?> getAttribute(final String attID, Set<Asset> restrictedSet) {
		return EntityRollForward.getAttribute(controller, attID, restrictedSet, date, getNumberOfDataRollForwardDays()).getRollForwardObject();
	}
}
