package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.enums.EndDateType;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.SortedSet;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

/**
 * The periods of a time series, in date order. The range (startDate, endDate] is cut into calendar
 * periods (each trading day, weeks ending on Friday, calendar months, or one period) that hold at
 * least one trading day. The start date is the base: the first period is evaluated on the last
 * trading day on or before it and starts the day after it; the last period ends on the end date.
 */
public final class TimeSeriesPeriodData {
	private final List<SinglePeriod> periods;
	private final Frequency periodType;
	private final int numFwdReturnExpectedAvailablePeriods;

	private TimeSeriesPeriodData(List<SinglePeriod> periods, Frequency periodType, int numFwdReturnExpectedAvailablePeriods) {
		this.periods = ImmutableList.copyOf(periods);
		this.periodType = periodType;
		this.numFwdReturnExpectedAvailablePeriods = numFwdReturnExpectedAvailablePeriods;
	}

	public List<SinglePeriod> getPeriods() {
		return periods;
	}

	public int getNoOfPeriods() {
		return periods.size();
	}

	public SinglePeriod getSinglePeriod(int i) {
		return periods.get(i);
	}

	public Frequency getPeriodType() {
		return periodType;
	}

	/**
	 * Number of leading periods whose forward return should be available: all but the final
	 * predicted period.
	 */
	public int getNumFwdReturnExpectedAvailablePeriods() {
		return numFwdReturnExpectedAvailablePeriods;
	}

	public LocalDate getPreviousTradingDayOfFirstPeriod() {
		return periods.get(0).getPreviousTradingDay();
	}

	public LocalDate getLastTradingDayOfLastPeriod() {
		return periods.get(periods.size() - 1).getLastTradingDayOfPeriod();
	}

	/**
	 * The start of the first period.
	 */
	public LocalDate getFirstPeriod() {
		return periods.get(0).getStartOfPeriod();
	}

	public static double getTimeWindowInYears(Frequency samplingFrequency, int numSamples) {
		return numSamples / getNumPeriodsPerYear(samplingFrequency);
	}

	/**
	 * 252 trading days, 52 weeks or 12 months a year; ENTIRE has no such number.
	 */
	public static double getNumPeriodsPerYear(Frequency frequency) {
		switch (frequency) {
		case DAILY:
			return 252;
		case WEEKLY:
			return 52;
		case MONTHLY:
			return 12;
		default:
			throw new IllegalArgumentException("No number of periods per year for " + frequency);
		}
	}

	public static class Builder {
		private TSParameters params;
		private IDataController controller;
		private Frequency periodType;
		private boolean allowDateRangeTruncation;

		/**
		 * Takes the range and calendar from params; the periods are cut at periodFrequency.
		 */
		public Builder useTSParameters(TSParameters params, IDataController controller, Frequency periodFrequency) {
			this.params = params;
			this.controller = controller;
			this.periodType = periodFrequency;
			return this;
		}

		/**
		 * When true, a range reaching beyond the available trading days is cut to them instead of
		 * failing.
		 */
		public Builder allowDateRangeTruncation(boolean allow) {
			this.allowDateRangeTruncation = allow;
			return this;
		}

		public Builder periodType(Frequency frequency) {
			this.periodType = frequency;
			return this;
		}

		public TimeSeriesPeriodData build() throws TimeSeriesException {
			SortedSet<LocalDate> tradingDays = getDates(params.getTradingDayElementType(), params.getTradingDayElementId());
			LocalDate start = params.getStartDate();
			LocalDate end = params.getEndDate();
			if (end == null && params.getEndDateType() != null) {
				boolean portfolio = params.getEndDateType() == EndDateType.MOST_RECENT_PORTFOLIO_DATE;
				SortedSet<LocalDate> dates = getDates(portfolio ? TradingDayElementType.PORTFOLIO
						: TradingDayElementType.FACTORRISKMODEL, params.getEndDateData());
				if (dates.isEmpty()) {
					throw new TimeSeriesException("No dates for the end date data '" + params.getEndDateData() + "'");
				}
				end = dates.last();
			}
			SortedSet<LocalDate> upToStart = tradingDays.headSet(start.plusDays(1));
			boolean beyondData = upToStart.isEmpty() || tradingDays.last().isBefore(end);
			if (beyondData && !allowDateRangeTruncation) {
				throw new TimeSeriesException("The trading days of '" + params.getTradingDayElementId() + "' do not cover " + start
						+ " to " + end);
			}
			List<SinglePeriod> periods = Lists.newArrayList();
			if (tradingDays.isEmpty()) {
				return new TimeSeriesPeriodData(periods, periodType, 0);
			}
			LocalDate base = upToStart.isEmpty() ? tradingDays.first() : upToStart.last();
			// A base moved forward by truncation becomes the effective start.
			LocalDate firstDay = (base.isAfter(start) ? base : start).plusDays(1);
			LocalDate previous = base;
			LocalDate last = null;
			for (LocalDate day : tradingDays.tailSet(base.plusDays(1))) {
				if (day.isAfter(end)) {
					break;
				}
				if (last != null && !bucketEnd(day, end).equals(bucketEnd(last, end))) {
					addPeriod(periods, previous, last, firstDay, end);
					previous = last;
				}
				last = day;
			}
			if (last != null) {
				addPeriod(periods, previous, last, firstDay, end);
				previous = last;
			}
			int regularPeriods = periods.size();
			if (params.isFinalPredictedPeriodsIncluded()) {
				LocalDate startOfFinal = regularPeriods == 0 ? firstDay : periods.get(regularPeriods - 1).getEndOfPeriod().plusDays(1);
				periods.add(new SinglePeriod(regularPeriods, previous, startOfFinal, previous, bucketEnd(startOfFinal, startOfFinal)));
			}
			return new TimeSeriesPeriodData(periods, periodType, regularPeriods);
		}

		private SortedSet<LocalDate> getDates(TradingDayElementType type, String id) {
			return type == TradingDayElementType.PORTFOLIO ? controller.getPortfolioDates(id, null, null)
					: controller.getFactorRiskModelDates(id, null, null);
		}

		/**
		 * The calendar end of the period holding day: the day itself, the Friday of its week, its
		 * month end, or the end date for ENTIRE.
		 */
		private LocalDate bucketEnd(LocalDate day, LocalDate end) {
			switch (periodType) {
			case DAILY:
				return day;
			case WEEKLY:
				return day.plusDays((DateTimeConstants.FRIDAY - day.getDayOfWeek() + 7) % 7);
			case MONTHLY:
				return day.dayOfMonth().withMaximumValue();
			default:
				return end;
			}
		}

		/**
		 * Adds the period after previous ending with the trading day last, its calendar span clipped
		 * to [firstDay, end].
		 */
		private void addPeriod(List<SinglePeriod> periods, LocalDate previous, LocalDate last, LocalDate firstDay, LocalDate end) {
			LocalDate periodEnd = bucketEnd(last, end);
			LocalDate periodStart;
			if (periodType == Frequency.WEEKLY) {
				periodStart = periodEnd.minusDays(6);
			} else if (periodType == Frequency.MONTHLY) {
				periodStart = last.withDayOfMonth(1);
			} else {
				periodStart = previous.plusDays(1);
			}
			periodStart = periodStart.isBefore(firstDay) ? firstDay : periodStart;
			periodEnd = periodEnd.isAfter(end) ? end : periodEnd;
			periods.add(new SinglePeriod(periods.size(), previous, periodStart, last, periodEnd));
		}
	}
}
