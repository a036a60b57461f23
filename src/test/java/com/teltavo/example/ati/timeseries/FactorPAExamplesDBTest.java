/*
 * Runs the demo database factor-attribution programs and checks their printed tables. It parses
 * "|"-separated lines whose first cell holds a period, ':' and a name indented by dashes. The
 * first test checks that each tree node's contribution equals its direct children's sum. The
 * second checks that the linked factor, specific and market-timing contributions give the
 * compounded portfolio minus benchmark return. The third checks that the per-asset factor-group
 * columns add up to the asset's factor contribution.
 */
package com.teltavo.example.ati.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/**
 * Runs the factor-based attribution programs against the demo database that scripts/setup-db.sh
 * sets up, with the task of src/main/resources/db/tasks-factor-pa.sql.
 */
class FactorPAExamplesDBTest {

	private static double value(String cell) {
		// The programs print "null" for empty cells, and these count as 0.
		return "null".equals(cell) ? 0 : Double.parseDouble(cell);
	}

	/** The depth of a tree row "period:--name|...", its number of dashes. */
	private static int depth(String line) {
		int start = line.indexOf(':') + 1;
		int end = start;
		// For "d:--Style|1|2" the count starts after ':' and stops at 'S', giving 2.
		while (line.charAt(end) == '-') {
			end++;
		}
		return end - start;
	}

	@Test
	void factorTreeNodeContributionIsTheSumOfItsChildren() throws Exception {
		String[] lines = ProgramOutput.lines(TSFactorPATableExampleDB::main);
		int parents = 0;
		for (int i = 1; i < lines.length; i++) {
			double[] children = new double[2];
			int j = i + 1;
			// Lines deeper than line i form its subtree, but only the direct children one level
			// down are summed.
			for (; j < lines.length && depth(lines[j]) > depth(lines[i]); j++) {
				if (depth(lines[j]) == depth(lines[i]) + 1) {
					String[] child = lines[j].split("\\|");
					children[0] += Double.parseDouble(child[1]);
					children[1] += Double.parseDouble(child[2]);
				}
			}
			// A line followed by at least one deeper line is a parent and must equal its
			// children's sums.
			if (j > i + 1) {
				// Contribution and Contribution(cum)
				String[] row = lines[i].split("\\|");
				assertEquals(Double.parseDouble(row[1]), children[0], 1e-12, row[0]);
				assertEquals(Double.parseDouble(row[2]), children[1], 1e-12, row[0]);
				parents++;
			}
		}
		// Per day: Total, Factor and its four groups.
		assertEquals(5 * 6, parents);
	}

	@Test
	void linkedFactorContributionsPlusSpecificGiveTheLinkedActiveReturn() throws Exception {
		// The period is 2009-06-01 to 06-03: from the close of 05-29 to the close of 06-03.
		IDataController dc = ExampleUtil.getDataController();
		double portfolio = 1;
		double benchmark = 1;
		List<String> days = Lists.newArrayList("2009-05-29", "2009-06-01", "2009-06-02", "2009-06-03");
		for (int n = 0; n + 1 < days.size(); n++) {
			LocalDate day = new LocalDate(days.get(n));
			// Daily returns are compounded over the three intervals for both portfolio and
			// benchmark.
			portfolio *= 1 + periodReturn(dc, dc.getPortfolio("Portfolio Example", day).getHoldings(), day, new LocalDate(days.get(n + 1)));
			benchmark *= 1 + periodReturn(dc, dc.getAttribute("market.Sample Benchmark", day), day, new LocalDate(days.get(n + 1)));
		}

		double total = 0;
		for (String line : ProgramOutput.lines(FactorPAReturnDecompTableExampleDB::main)) {
			String[] row = line.split("\\|");
			String name = row[0].substring(row[0].indexOf(':') + 1);
			// Rows three dashes deep are summed, leaving out those ending in -Covariance, together
			// with the top-level Specific and Market Timing rows.
			if (name.startsWith("---") && !name.endsWith("-Covariance") || name.equals("-Specific") || name.equals("-Market Timing")) {
				total += Double.parseDouble(row[1]);
			}
		}
		assertEquals(portfolio - benchmark, total, 1e-12);
	}

	/** The return of share holdings from day to next. */
	private static double periodReturn(IDataController dc, Attribute<?> shares, LocalDate day, LocalDate next) {
		double value = 0;
		double gain = 0;
		for (Asset asset : shares.keySet()) {
			double price = ((CurrencyValue) dc.getAttribute("market.Price", day).get(asset)).getValue();
			value += (Double) shares.get(asset) * price;
			gain += (Double) shares.get(asset) * (((CurrencyValue) dc.getAttribute("market.Price", next).get(asset)).getValue() - price);
		}
		return gain / value;
	}

	@Test
	void assetFactorGroupColumnsAddUpToTheAssetFactorContribution() throws Exception {
		String[] lines = ProgramOutput.lines(TSFactorBasedPAAssetTableExampleDB::main);
		List<String> header = Lists.newArrayList(lines[0].split("\\|"));
		List<Integer> groups = Lists.newArrayList();
		for (int c = 0; c < header.size(); c++) {
			// Columns named with the model prefix are the factor-group columns.
			if (header.get(c).startsWith("US2TeltavoMH.")) {
				groups.add(c);
			}
		}
		assertEquals(4, groups.size());
		for (int i = 1; i < 8; i++) {
			String[] row = lines[i].split("\\|");
			// The factor part of an asset's active contribution is what remains after market
			// timing and stock selection are taken out.
			double factor = value(row[header.indexOf("Contribution(active)")]) - value(row[header.indexOf("MarketTiming")])
					- value(row[header.indexOf("Stock selection Contribution")]);
			double sum = 0;
			for (int c : groups) {
				sum += value(row[c]);
			}
			assertEquals(factor, sum, 1e-12, row[0]);
		}
	}
}
