package com.teltavo.ati.table.timeseries.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teltavo.ati.table.timeseries.PeriodValue;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccumulatorsTest {

	/** Feeds the values one period each (periods are not needed here) and collects the results. */
	private static List<Double> accumulate(TSAccumulator<Double> accumulator, Double... values) {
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
			if (expected.get(i) == null) {
				assertNull(actual.get(i), "period " + i);
			} else {
				assertEquals(expected.get(i), actual.get(i), 1e-12, "period " + i);
			}
		}
	}

	@Test
	void sumAndCumulativeReturnAcrossPeriodsWithMissingValue() {
		assertValues(Arrays.asList(1.0, null, 3.0), accumulate(new SumAccumulator(), 1.0, null, 2.0));
		assertValues(Arrays.asList(0.10, 0.10, 0.045), accumulate(new CumulativeReturnAccumulator(), 0.10, null, -0.05));
	}

	@Test
	void significantDayPercentageIsRunningShareAboveThreshold() {
		assertValues(Arrays.asList(null, 1.0, 1.0, 0.5, 1.0 / 3),
				accumulate(new SignificantDayPercentageAccumulator(2.0), null, 3.0, null, 1.0, 2.0));
	}

	@Test
	void leadingStandardDeviationIsWrittenIntoFirstPeriodOfFullWindow() {
		// The periods are stood in for by the accumulated values' positions: 0, 1, 2, 3.
		TSAccumulator.TSAccumulatorMap<String, Double> instance = new LeadingStandardDeviationAccumulator(3, 2.0).getMapEvaluationInstance();
		List<Map<String, Double>> periods = Arrays.asList(ImmutableMap.of("a", 1.0), ImmutableMap.of("b", 4.0),
				ImmutableMap.of("a", 3.0), ImmutableMap.of("a", 7.0));
		assertNull(instance.accumulate(null, periods.get(0)));
		assertNull(instance.accumulate(null, periods.get(1)));
		PeriodValue<Map<String, Double>> first = instance.accumulate(null, periods.get(2));
		// window 1, (b alone), 3: "a" has deviation sqrt(2), "b" has a single value and is left out
		assertEquals(ImmutableMap.of("a", 2 * Math.sqrt(2.0)), first.getValue());
		PeriodValue<Map<String, Double>> second = instance.accumulate(null, periods.get(3));
		assertEquals(2 * Math.sqrt(8.0), second.getValue().get("a"), 1e-12);
		assertEquals(1, second.getValue().size());
	}
}
