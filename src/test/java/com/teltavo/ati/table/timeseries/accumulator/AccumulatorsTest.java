/*
 * Tests accumulators that take one value per period and return a running result. Sum and
 * cumulative return are checked with a missing value, significant-day percentage as a running
 * share, and the leading standard deviation as a sliding window whose result is assigned to the
 * window's first period. The simple accumulators run with null periods; the windowed one needs
 * real daily periods built from an in-memory data controller.
 */
package com.teltavo.ati.table.timeseries.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teltavo.ati.table.timeseries.PeriodValue;
import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class AccumulatorsTest {

	/** Feeds the values one period each (periods are not needed here) and collects the results. */
	private static List<Double> accumulate(TSAccumulator<Double> accumulator, Double... values) {
		// One instance keeps its state across the calls below, so the order of the values matters.
		TSAccumulator.TSAccumulatorSimple<Double> instance = accumulator.getSimpleEvaluationInstance();
		Double[] results = new Double[values.length];
		for (int i = 0; i < values.length; i++) {
			results[i] = instance.accumulate(null, values[i]).getValue();
		}
		return Arrays.asList(results);
	}

	private static void assertValues(List<Double> expected, List<Double> actual) {
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			// A null expectation is checked with assertNull, because the delta form of
			// assertEquals needs numbers.
			if (expected.get(i) == null) {
				assertNull(actual.get(i), "period " + i);
			} else {
				assertEquals(expected.get(i), actual.get(i), 1e-12, "period " + i);
			}
		}
	}

	@Test
	void sumAndCumulativeReturnAcrossPeriodsWithMissingValue() {
		// The missing value yields null for that period but does not reset the sum: the third
		// result is 1 + 2 = 3.
		assertValues(Arrays.asList(1.0, null, 3.0), accumulate(new SumAccumulator(), 1.0, null, 2.0));
		// The null period keeps 0.10, and the third period compounds 1.10 * 0.95 - 1 = 0.045.
		assertValues(Arrays.asList(0.10, 0.10, 0.045), accumulate(new CumulativeReturnAccumulator(), 0.10, null, -0.05));
	}

	@Test
	void significantDayPercentageIsRunningShareAboveThreshold() {
		// With threshold 2.0, the results go: null before any value, 3 gives 1/1, null keeps 1.0,
		// 1 gives 1/2, and 2 gives 1/3 because it is not strictly above the threshold.
		assertValues(Arrays.asList(null, 1.0, 1.0, 0.5, 1.0 / 3),
				accumulate(new SignificantDayPercentageAccumulator(2.0), null, 3.0, null, 1.0, 2.0));
	}

	@Test
	void leadingStandardDeviationIsWrittenIntoFirstPeriodOfFullWindow() throws TimeSeriesException {
		InMemoryDataController dc = new InMemoryDataController();
		// A portfolio record is saved for each of five consecutive days, so the daily period data
		// built below has the periods used by the test.
		for (int day = 1; day <= 5; day++) {
			dc.savePortfolio(new ShareBasedPortfolio("pf", null, new LocalDate(2009, 6, day), null));
		}
		ReportTsParameters params = new ReportTsParameters(Frequency.DAILY);
		params.setTradingDayElementId("pf");
		params.setTradingDayElementType(TradingDayElementType.PORTFOLIO);
		params.setStartDate(new LocalDate(2009, 6, 1));
		params.setEndDate(new LocalDate(2009, 6, 5));
		List<SinglePeriod> periods = new TimeSeriesPeriodData.Builder().useTSParameters(params, dc, Frequency.DAILY).build().getPeriods();

		// The window is three periods long, and each result is the deviation multiplied by 2.0.
		TSAccumulator.TSAccumulatorMap<String, Double> instance = new LeadingStandardDeviationAccumulator(3, 2.0).getMapEvaluationInstance();
		// The first two periods fill the window and return null.
		assertNull(instance.accumulate(periods.get(0), ImmutableMap.of("a", 1.0)));
		assertNull(instance.accumulate(periods.get(1), ImmutableMap.of("b", 4.0)));
		// The window is full at the third period, but the result is assigned to the window's first
		// period.
		PeriodValue<Map<String, Double>> first = instance.accumulate(periods.get(2), ImmutableMap.of("a", 3.0));
		// window 1, (b alone), 3: "a" has deviation sqrt(2), "b" has a single value and is left out
		assertSame(periods.get(0), first.getPeriod());
		assertEquals(ImmutableMap.of("a", 2 * Math.sqrt(2.0)), first.getValue());
		// The window slides by one: "a" has 3 and 7 (mean 5, sample variance (4 + 4) / 1 = 8),
		// while "b" still has a single value and is left out.
		PeriodValue<Map<String, Double>> second = instance.accumulate(periods.get(3), ImmutableMap.of("a", 7.0));
		assertSame(periods.get(1), second.getPeriod());
		assertEquals(2 * Math.sqrt(8.0), second.getValue().get("a"), 1e-12);
		assertEquals(1, second.getValue().size());
	}
}
