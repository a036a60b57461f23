package com.teltavo.ati;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.timeseries.TimeSeriesDataController;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Time series context for authoring analytics applications where data access needs to be done. 
 * It allows for data lookups of time series data and holds common parameters which may be 
 * needed by analytics such as number of data roll forward days to allow applications to 
 * behave differently based on the data they get.
 */
public class TimeSeriesContext extends BaseContext {
	private final TimeSeriesDataController tsDataController;
	private List<TaskInstance> preferredInstances;

	public TimeSeriesContext(IDataController controller, String baseCurrency,
			String prices, String exchangeRates, String assetDesc,
			 AssetReturnStrategy returnStrategy, int numRollForwardDays, 
			 int numRegressionPeriods, List<TaskInstance> preferredTaskInstances) {
		super(controller, baseCurrency, prices, exchangeRates, assetDesc);

		// Checked before the strategy is stored by toString below.
		Preconditions.checkNotNull(returnStrategy, "Invalid return strategy: "
				+ returnStrategy);
		
		// Initialize the parameters and data controller
		this.tsDataController = new TimeSeriesDataController(controller, numRollForwardDays);
		setParameter(ContextParameterConstants.NUMOFDATAROLLFORWARDDAYS, Integer.toString(numRollForwardDays));
		setParameter(ContextParameterConstants.RETURNSSTRATEGYNAME, returnStrategy.toString());
		setParameter(ContextParameterConstants.NUMREGRESSIONPERIODS, Integer.toString(numRegressionPeriods));
		// Stored as given, with no copy; callers may pass null.
		this.preferredInstances = preferredTaskInstances;
	}
	
	public TimeSeriesContext(IDataController controller, String baseCurrency,
			String prices, String exchangeRates, String assetDesc,
			AssetReturnStrategy returnStrategy, int numRollForwardDays,
			int numRegressionPeriods) {
		this(controller, baseCurrency, prices, exchangeRates, assetDesc, returnStrategy, numRollForwardDays, numRegressionPeriods, Collections.<TaskInstance>emptyList());
	}
	
	public TimeSeriesContext(IDataController controller, String baseCurrency,
			String prices, String exchangeRates, String assetDesc, AssetReturnStrategy returnStrategy) {
			// Zero roll-forward days, zero regression periods and an empty preferred-instance
			// list.
			this(controller, baseCurrency, prices, exchangeRates, assetDesc,returnStrategy, 0, 0);
	}

	/**
	 * Return the time series data controller.
	 * 
	 * @return TimeSeriesDataController
	 */
	public TimeSeriesDataController getTimeSeriesDataController() {
		return tsDataController;
	}
	
	/**
	 * Get a point in time context at the date with the time series context properties.
	 * 
	 * @param date
	 * @return AnalyticsContext
	 */
	public AnalyticsContext getPointInTimeContext(LocalDate date) {
		// The new context's constructor rejects a null base currency, prices or exchange rates
		// name. It throws if any of these was removed here.
		AnalyticsContext context = new AnalyticsContext(controller, date, getBaseCurrencyName(), getPricesName(), getExchangeRatesName(), getAssetDescriptionsName(), getReturnStrategy(), getNumberOfDataRollForwardDays());
		// Always sets the key in the new context, as "false" when it is absent here.
		context.setExcludeFutureNotional(isExcludeFutureNotional());
		// Copies every parameter over the constructor's, including keys AnalyticsContext never
		// reads, such as the regression period count. Absent keys with null values stay absent.
		for (Object param : parameters.keySet()) {
			context.setParameter(param.toString(), getParameter(param.toString()));
		}
		// Variables are shared by reference, not copied.
		for (String variableName : variables.keySet()) {
			context.setVariable(variableName, getVariable(variableName));
		}
		return context;
	}

	/**
	 * Number of data roll forward days.
	 * 
	 * @return int.
	 */
	public int getNumberOfDataRollForwardDays() {
		String numRollForwardDaysString = getParameter(ContextParameterConstants.NUMOFDATAROLLFORWARDDAYS);
		// An absent key means 0. A non-numeric stored value throws NumberFormatException.
		return numRollForwardDaysString == null ? 0 : Integer
				.parseInt(numRollForwardDaysString);
	}

	/**
	 * Return the AssetReturnStrategy for this context.
	 * 
	 * @return GROSS_RETURN default.
	 */
	public AssetReturnStrategy getReturnStrategy() {
		String returnStrategyName = getParameter(ContextParameterConstants.RETURNSSTRATEGYNAME);
		return returnStrategyName == null ? AssetReturnStrategy.GROSS_RETURN
				: AssetReturnStrategy
						.getAssetReturnStrategy(returnStrategyName);
	}

	/**
	 * Return the number of regression periods for this context.
	 * 
	 * @return 0 by default.
	 */
	public int getNumRegressionPeriods() {
		String numRegressionPeriods = getParameter(ContextParameterConstants.NUMREGRESSIONPERIODS);
		// An absent key means 0. A non-numeric stored value throws NumberFormatException.
		return numRegressionPeriods == null ? 0 : Integer.parseInt(numRegressionPeriods);
	}

	/**
	 * Get the preferred task instances bound to the context.
	 */
	public List<TaskInstance> getPreferredTaskInstances() {
		return preferredInstances;
	}

	/**
	 * Set preferred task instances.
	 */
	public void setPreferredTaskInstances(List<TaskInstance> preferredTasks) {
		preferredInstances = preferredTasks;
	}
}
