package com.teltavo.timeseries;

import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * One period of a time series: the calendar span [startOfPeriod, endOfPeriod], evaluated on the
 * previous trading day, with the forward return running to the last trading day of the period.
 */
public final class SinglePeriod {
	private final int periodNo;
	private final LocalDate previousTradingDay;
	private final LocalDate startOfPeriod;
	private final LocalDate lastTradingDayOfPeriod;
	private final LocalDate endOfPeriod;

	SinglePeriod(int periodNo, LocalDate previousTradingDay, LocalDate startOfPeriod, LocalDate lastTradingDayOfPeriod,
			LocalDate endOfPeriod) {
		this.periodNo = periodNo;
		this.previousTradingDay = previousTradingDay;
		this.startOfPeriod = startOfPeriod;
		this.lastTradingDayOfPeriod = lastTradingDayOfPeriod;
		this.endOfPeriod = endOfPeriod;
	}

	/**
	 * Zero-based index of the period in its TimeSeriesPeriodData.
	 */
	public int getPeriodNo() {
		return periodNo;
	}

	/**
	 * The last trading day before the period (the last one of the previous period).
	 */
	public LocalDate getPreviousTradingDay() {
		return previousTradingDay;
	}

	public LocalDate getStartOfPeriod() {
		return startOfPeriod;
	}

	/**
	 * Equals the previous trading day for a final predicted period.
	 */
	public LocalDate getLastTradingDayOfPeriod() {
		return lastTradingDayOfPeriod;
	}

	public LocalDate getEndOfPeriod() {
		return endOfPeriod;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SinglePeriod)) {
			return false;
		}
		SinglePeriod p = (SinglePeriod) o;
		return periodNo == p.periodNo && previousTradingDay.equals(p.previousTradingDay) && startOfPeriod.equals(p.startOfPeriod)
				&& lastTradingDayOfPeriod.equals(p.lastTradingDayOfPeriod) && endOfPeriod.equals(p.endOfPeriod);
	}

	@Override
	public int hashCode() {
		return Objects.hash(periodNo, previousTradingDay, startOfPeriod, lastTradingDayOfPeriod, endOfPeriod);
	}
}
