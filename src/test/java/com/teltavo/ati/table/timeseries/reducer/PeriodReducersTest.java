/*
 * Tests period reducers that fold one value per day into a single result. Each check runs both the
 * one-shot reduce over a day map and the incremental path of reset followed by addValueAndReduce,
 * and requires the two to agree.
 */
package com.teltavo.ati.table.timeseries.reducer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.analytics.ReturnScalingType;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class PeriodReducersTest {

	/**
	 * Four fixed days, so no call may pass more than four values.
	 */
	private static final List<LocalDate> DAYS = Arrays.asList(new LocalDate(2020, 1, 2), new LocalDate(2020, 1, 3),
			new LocalDate(2020, 1, 6), new LocalDate(2020, 1, 7));

	/** Runs both the one-shot and the incremental path and checks they agree. */
	private static Double reduceBothWays(ItfSinglePeriodReducer<Double, Double> reducer, Double... values) {
		Map<LocalDate, Double> byDay = Maps.newTreeMap();
		// reset must come before the first addValueAndReduce.
		reducer.reset(DAYS);
		for (int i = 0; i < values.length; i++) {
			byDay.put(DAYS.get(i), values[i]);
			reducer.addValueAndReduce(DAYS.get(i), values[i]);
		}
		// Both paths use the scale factor 1.0.
		Double reduced = reducer.reduce(byDay, 1.0);
		assertEquals(reduced, reducer.getReducedValueAndScale(1.0), 1e-12);
		return reduced;
	}

	@Test
	void significantDaysCountStrictlyAboveThresholdAmongNonNullValues() {
		// Values count by absolute size: 3.0 and -2.5 exceed 2.0, 2.0 does not, and null is left
		// out of the denominator, which gives 2/3.
		assertEquals(2.0 / 3, reduceBothWays(new SignificantDayReducer(2.0), 3.0, -2.5, null, 2.0), 1e-12);
		// With only a null value the result is 0.0 rather than NaN.
		assertEquals(0.0, reduceBothWays(new SignificantDayReducer(2.0), (Double) null), 1e-12);
	}

	@Test
	void standardDeviationIsSampleDeviationOfNonNullValues() {
		// The sample deviation of 1 and 3 is sqrt(((1-2)^2 + (3-2)^2) / 1) = sqrt(2).
		assertEquals(Math.sqrt(2.0), reduceBothWays(new StandardDeviationReducer(), 1.0, null, 3.0), 1e-12);
		// A single non-null value gives 0.0.
		assertEquals(0.0, reduceBothWays(new StandardDeviationReducer(), 5.0, null), 1e-12);
	}

	@Test
	void annualizedReturnCompoundsDeannualizedDailyRates() {
		// Each 0.01 input is an annual rate converted to a daily one over 252 days; the two
		// non-null days compound and the null day is skipped.
		double daily = Math.pow(1.01, 1 / 252.0) - 1;
		AnnualizedReturnReducer reducer = new AnnualizedReturnReducer(Frequency.DAILY, ReturnScalingType.CUMULATIVE);
		assertEquals((1 + daily) * (1 + daily) - 1, reduceBothWays(reducer, 0.01, null, 0.01), 1e-12);
	}

	@Test
	void entityWeightCountsAbsentDaysAsDefaultValue() {
		// "a" is missing on two of four days, "c" only appears on the last day.
		List<Map<String, Double>> days = Arrays.asList(ImmutableMap.of("a", 0.2, "b", 0.1), ImmutableMap.of("b", 0.1),
				ImmutableMap.of("a", 0.4, "b", 0.1), ImmutableMap.of("b", 0.1, "c", 0.4));
		// The average runs over all four days: "a" is (0.2 + 0 + 0.4 + 0) / 4 = 0.15 and "c" is
		// 0.4 / 4 = 0.1.
		Map<String, Double> expected = ImmutableMap.of("a", 0.15, "b", 0.1, "c", 0.1);

		// AverageValueReducer(0.0) fills absent days with 0.0.
		EntityWeightReducer reducer = new EntityWeightReducer(new AverageValueReducer(0.0));
		Map<LocalDate, Map<String, Double>> byDay = Maps.newTreeMap();
		reducer.reset(DAYS);
		for (int i = 0; i < DAYS.size(); i++) {
			byDay.put(DAYS.get(i), days.get(i));
			reducer.addValueAndReduce(DAYS.get(i), days.get(i));
		}
		// The incremental result and the one-shot result are checked against the same expectation.
		for (Map<String, Double> result : Arrays.asList(reducer.getReducedValueAndScale(1.0), reducer.reduce(byDay, 1.0))) {
			assertEquals(expected.keySet(), result.keySet());
			for (String key : expected.keySet()) {
				assertEquals(expected.get(key), result.get(key), 1e-12, key);
			}
		}
	}
}
