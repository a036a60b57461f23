/*
 * Checks the printed tables of three model-machine example programs against the arithmetic they
 * claim and against each other. Output passes through two helpers. rows drops the header line and
 * splits each remaining line on the pipe. byFactor groups the rows by the text after the first
 * colon of their key cell and skips rows whose second cell is the text null. Each test then
 * recomputes a statistic from earlier cells and compares it with the printed one: a two-day mean,
 * a running share of days with absolute t above two, or a weekly share rebuilt from the daily
 * rows.
 */
package com.teltavo.example.ati.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs the model-machine programs against the demo database that scripts/setup-db.sh sets up, with
 * the model and task of src/main/resources/db/tasks-rmm.sql.
 */
class RmmExamplesDBTest {

	/** The rows the program prints after its header, split into cells. */
	private static List<String[]> rows(ProgramOutput.Program program) throws Exception {
		List<String> lines = Arrays.asList(ProgramOutput.lines(program));
		// subList(1, size) skips the header. Output with nothing printed splits into a single
		// empty line, so the result is then an empty list rather than an error.
		return lines.subList(1, lines.size()).stream().map(line -> line.split("\\|")).toList();
	}

	/** Per factor "period:factor" row, its cells in period order; nodes without values are left out. */
	private static ListMultimap<String, String[]> byFactor(List<String[]> rows) {
		ListMultimap<String, String[]> factors = ArrayListMultimap.create();
		for (String[] row : rows) {
			// Rows whose value cell printed as null are dropped, so each factor's list holds only
			// days with numbers. The multimap keeps each key's values in insertion order, so every
			// list runs in the order the program printed its periods.
			if (!"null".equals(row[1])) {
				factors.put(row[0].substring(row[0].indexOf(':') + 1), row);
			}
		}
		return factors;
	}

	@Test
	void trailingAverageIsTheMeanOfTheLastTwoDailyRSquares() throws Exception {
		List<String[]> rows = rows(RmmSummaryTableExample::main);
		assertEquals(2, rows.size());
		// The first day has no earlier day to average with, so its trailing cell is null. The
		// second row's cell is the mean of both daily values; for example, 0.4 and 0.6 give 0.5.
		assertEquals("null", rows.get(0)[2]);
		assertEquals((Double.parseDouble(rows.get(0)[1]) + Double.parseDouble(rows.get(1)[1])) / 2, Double.parseDouble(rows.get(1)[2]), 1e-12);
	}

	@Test
	void significantDayShareCountsDaysWithAbsoluteTAboveTwo() throws Exception {
		ListMultimap<String, String[]> factors = byFactor(rows(RmmRiskFactorTableExample::main));
		assertEquals(8, factors.keySet().size());
		for (String factor : factors.keySet()) {
			int significant = 0;
			for (int day = 0; day < factors.get(factor).size(); day++) {
				String[] row = factors.get(factor).get(day);
				// The expected share after day index d is significant / (d + 1). For example, t
				// values of 2.5, 1.0 and -3.1 give 1/1, 1/2 and then 2/3.
				significant += Math.abs(Double.parseDouble(row[2])) > 2 ? 1 : 0;
				assertEquals((double) significant / (day + 1), Double.parseDouble(row[3]), 1e-12, row[0]);
			}
		}
	}

	@Test
	void weeklyReducedShareAgreesWithTheDailyTStatisticsOfThatWeek() throws Exception {
		ListMultimap<String, String[]> daily = byFactor(rows(RmmRiskFactorTableExample::main));
		ListMultimap<String, String[]> weekly = byFactor(rows(PeriodReducerExample::main));
		assertEquals(daily.keySet(), weekly.keySet());
		for (Map.Entry<String, String[]> week : weekly.entries()) {
			// "start~end:factor"; a daily row "start:factor" belongs to the week its start is in
			String[] bounds = week.getValue()[0].substring(0, week.getValue()[0].indexOf(':')).split("~");
			int days = 0;
			int significant = 0;
			for (String[] day : daily.get(week.getKey())) {
				String start = day[0].substring(0, day[0].indexOf(':'));
				// Plain string comparison stands in for date order here, so the check relies on
				// the printed dates sorting as text. Both week bounds are inclusive.
				if (start.compareTo(bounds[0]) >= 0 && start.compareTo(bounds[1]) <= 0) {
					days++;
					significant += Math.abs(Double.parseDouble(day[2])) > 2 ? 1 : 0;
				}
			}
			// Every week must match at least one daily row; otherwise the expected share below
			// would be 0/0.
			assertTrue(days > 0, week.getValue()[0]);
			assertEquals((double) significant / days, Double.parseDouble(week.getValue()[3]), 1e-12, week.getValue()[0]);
		}
	}
}
