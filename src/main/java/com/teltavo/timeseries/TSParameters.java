package com.teltavo.timeseries;

import com.teltavo.timeseries.enums.EndDateType;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import org.joda.time.LocalDate;

/**
 * Date range, sampling frequency and trading-day calendar of a time series. The trading days are
 * the dates of the element (a risk model or a portfolio) named by the trading-day element id.
 */
public class TSParameters {
	private LocalDate startDate;
	private LocalDate endDate;
	private EndDateType endDateType;
	private String endDateData;
	private String dynamicPeriodType;
	private String tradingDayElementId;
	private TradingDayElementType tradingDayElementType;
	private Frequency samplingFrequency = Frequency.DAILY;
	private boolean finalPredictedPeriodsIncluded;
	private LocalDate latestDayWithSavedPeriodResults;

	/**
	 * Reads the parameters of a task instance. Dates are ISO strings; absent keys stay null, and
	 * the sampling frequency stays DAILY.
	 */
	public static TSParameters getInstance(Multimap<String, String> values) {
		TSParameters params = new TSParameters();
		params.startDate = toDate(get(values, "startDate"));
		params.endDate = toDate(get(values, "endDate"));
		params.latestDayWithSavedPeriodResults = toDate(get(values, "latestDayWithSavedPeriodResults"));
		String endDateType = get(values, "endDateType");
		params.endDateType = endDateType == null ? null : EndDateType.valueOf(endDateType);
		params.endDateData = get(values, "endDateData");
		params.dynamicPeriodType = get(values, "dynamicPeriodType");
		params.tradingDayElementId = get(values, "tradingDayElementId");
		String elementType = get(values, "tradingDayElementType");
		params.tradingDayElementType = elementType == null ? null : TradingDayElementType.valueOf(elementType);
		String sampling = get(values, "samplingFrequency");
		if (sampling != null) {
			params.samplingFrequency = Frequency.getFrequency(sampling);
		}
		return params;
	}

	private static String get(Multimap<String, String> values, String key) {
		return Iterables.getFirst(values.get(key), null);
	}

	private static LocalDate toDate(String value) {
		return value == null ? null : new LocalDate(value);
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	/**
	 * When set, a null end date is replaced by the latest date of the entity named by getEndDateData.
	 */
	public EndDateType getEndDateType() {
		return endDateType;
	}

	public String getEndDateData() {
		return endDateData;
	}

	/**
	 * Non-null when the range is defined dynamically rather than by explicit dates.
	 */
	public String getDynamicPeriodType() {
		return dynamicPeriodType;
	}

	public String getTradingDayElementId() {
		return tradingDayElementId;
	}

	public void setTradingDayElementId(String tradingDayElementId) {
		this.tradingDayElementId = tradingDayElementId;
	}

	public TradingDayElementType getTradingDayElementType() {
		return tradingDayElementType;
	}

	public void setTradingDayElementType(TradingDayElementType tradingDayElementType) {
		this.tradingDayElementType = tradingDayElementType;
	}

	public Frequency getSamplingFrequency() {
		return samplingFrequency;
	}

	public void setSamplingFrequency(Frequency samplingFrequency) {
		this.samplingFrequency = samplingFrequency;
	}

	/**
	 * When true, one period is added after the last one, evaluated on the last trading day, whose
	 * forward return is not expected to be available.
	 */
	public boolean isFinalPredictedPeriodsIncluded() {
		return finalPredictedPeriodsIncluded;
	}

	public void setFinalPredictedPeriodsIncluded(boolean finalPredictedPeriodsIncluded) {
		this.finalPredictedPeriodsIncluded = finalPredictedPeriodsIncluded;
	}

	/**
	 * Latest day for which a task saved period results; it overrides the end date of the task.
	 */
	public LocalDate getLatestDayWithSavedPeriodResults() {
		return latestDayWithSavedPeriodResults;
	}
}
