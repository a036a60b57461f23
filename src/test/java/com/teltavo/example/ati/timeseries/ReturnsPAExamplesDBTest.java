package com.teltavo.example.ati.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import org.junit.jupiter.api.Test;

/**
 * Runs the returns-based attribution programs against the demo database that scripts/setup-db.sh
 * sets up.
 */
class ReturnsPAExamplesDBTest {

	@Test
	void everyPeriodPrintsARowForEachNodeOfTheAttributionScheme() throws Exception {
		String[] lines = ProgramOutput.lines(TSReturnsPATableExampleDB::main);
		Multimap<String, String> nodesByPeriod = LinkedHashMultimap.create();
		for (int i = 1; i < lines.length; i++) {
			String[] key = lines[i].split("\\|")[0].split(":");
			nodesByPeriod.put(key[0], key[1]);
		}
		// The trading days of June 2009; per day Total, Cash, and three sectors with their industry
		// groups and industries.
		assertEquals(22, nodesByPeriod.keySet().size());
		for (String period : nodesByPeriod.keySet()) {
			assertEquals(15, nodesByPeriod.get(period).size(), period);
			assertTrue(nodesByPeriod.get(period).contains("Electric Utilities"), period);
		}
	}
}
