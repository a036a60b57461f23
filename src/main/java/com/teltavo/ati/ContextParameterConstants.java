package com.teltavo.ati;

/**
 * This class holds constants used by different contexts to save context parameter values.
 */
public final class ContextParameterConstants {
	/** Id of the portfolio to be used by the analytic. */
	public static final String PORTFOLIOID = "portfolioId";

	/** Id of the benchmark to be used by analytic. */
	public static final String BENCHMARKID = "benchmarkId";

	/** Id of the risk model to be used by analytic. */
	public static final String MODELID = "modelId";

	/**
	 * Id of the base currency to be used by analytics which need currencies or
	 * prices in local currency.
	 */
	public static final String BASECURRENCYNAME = "baseCurrencyName";

	/**
	 * Name of the attribute to use for prices. The attribute is used by
	 * {@link AnalyticsContext#getPrices()}
	 */
	public static final String PRICESNAME = "pricesName";

	/**
	 * Name of the attribute to use for exchange rates. The attribute is used by
	 * {@link AnalyticsContext#getExchangeRates()}
	 */
	public static final String EXCHANGERATESNAME = "exchangeRatesName";

	/**
	 * Name of the attribute to use for asset descriptions. The attribute is
	 * used by {@link AnalyticsContext#getAssetDescriptions()}
	 */
	public static final String ASSETDESCRIPTIONSNAME = "assetDescriptionsName";

	/** Number of days to roll forward when looking up date-specific data */
	public static final String NUMOFDATAROLLFORWARDDAYS = "numberOfDataRollForwardDays";

	/** Name of the asset returns strategy. */
	public static final String RETURNSSTRATEGYNAME = "ReturnsStrategyName";

	/** Number of periods used when performing regression. */
	public static final String NUMREGRESSIONPERIODS = "numRegressionPeriods";

	/** Whether to exclude future notional values. */
	public static final String EXCLUDEFUTNOTIONAL = "excludeFutureNotionalValue";
	
	/**
	 * Not instantiable. Each constant is a case-sensitive key into BaseContext parameters, so
	 * renaming one separates callers from values already stored under the old string.
	 */
	private ContextParameterConstants() {
		//This class can not be instantiated
	}
}
