package com.teltavo.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;

class TimeSeriesPeriodDataTest {

	/** Trading days: the weekdays from 2009-05-25 to 2010-02-26, the dates of portfolio "pf". */
	private static InMemoryDataController calendar() {
		InMemoryDataController dc = new InMemoryDataController();
		for (LocalDate d = new LocalDate("2009-05-25"); !d.isAfter(new LocalDate("2010-02-26")); d = d.plusDays(1)) {
			if (d.getDayOfWeek() <= 5) {
				dc.savePortfolio(new ShareBasedPortfolio("pf", null, d, null));
			}
		}
		return dc;
	}

	private static TimeSeriesPeriodData periods(Frequency frequency, String start, String end, boolean finalPredicted) throws TimeSeriesException {
		ReportTsParameters params = new ReportTsParameters(frequency);
		params.setTradingDayElementId("pf");
		params.setTradingDayElementType(TradingDayElementType.PORTFOLIO);
		params.setStartDate(new LocalDate(start));
		params.setEndDate(new LocalDate(end));
		params.setFinalPredictedPeriodsIncluded(finalPredicted);
		TimeSeriesPeriodData data = new TimeSeriesPeriodData.Builder().useTSParameters(params, calendar(), frequency)
				.allowDateRangeTruncation(true).build();
		assertEquals(frequency, data.getPeriodType());
		return data;
	}

	/** Each period prints as prev|start|last|end (as TimeSeriesDatesExample does). */
	private static void assertPeriods(TimeSeriesPeriodData data, String... expected) {
		List<SinglePeriod> periods = data.getPeriods();
		assertEquals(expected.length, periods.size());
		for (int i = 0; i < expected.length; i++) {
			SinglePeriod p = periods.get(i);
			assertEquals(i, p.getPeriodNo());
			assertEquals(expected[i], p.getPreviousTradingDay() + "|" + p.getStartOfPeriod() + "|" + p.getLastTradingDayOfPeriod() + "|"
					+ p.getEndOfPeriod());
		}
	}

	/**
	 * The start date is the base: the first period is evaluated on the last trading day on or
	 * before it and starts after it. The last period ends on the end date, its last trading day
	 * being the last one up to the end date.
	 */
	@Test
	void periodsAreCutAtTheFrequencyBetweenStartAndEnd() throws TimeSeriesException {
		// Sunday to Wednesday
		assertPeriods(periods(Frequency.DAILY, "2009-05-31", "2009-06-03", false), "2009-05-29|2009-06-01|2009-06-01|2009-06-01",
				"2009-06-01|2009-06-02|2009-06-02|2009-06-02", "2009-06-02|2009-06-03|2009-06-03|2009-06-03");
		// weeks end on Friday; Wednesday to Wednesday
		assertPeriods(periods(Frequency.WEEKLY, "2009-05-27", "2009-06-10", false), "2009-05-27|2009-05-28|2009-05-29|2009-05-29",
				"2009-05-29|2009-05-30|2009-06-05|2009-06-05", "2009-06-05|2009-06-06|2009-06-10|2009-06-10");
		assertPeriods(periods(Frequency.MONTHLY, "2009-12-31", "2010-02-14", false), "2009-12-31|2010-01-01|2010-01-29|2010-01-31",
				"2010-01-29|2010-02-01|2010-02-12|2010-02-14");
		assertPeriods(periods(Frequency.ENTIRE, "2009-05-31", "2009-06-07", false), "2009-05-29|2009-06-01|2009-06-05|2009-06-07");
	}

	/** The final predicted period is evaluated on the last trading day and has no forward return. */
	@Test
	void finalPredictedPeriodFollowsTheLastPeriod() throws TimeSeriesException {
		TimeSeriesPeriodData data = periods(Frequency.DAILY, "2009-06-01", "2009-06-02", true);
		assertPeriods(data, "2009-06-01|2009-06-02|2009-06-02|2009-06-02", "2009-06-02|2009-06-03|2009-06-02|2009-06-03");
		assertEquals(1, data.getNumFwdReturnExpectedAvailablePeriods());
	}
}
