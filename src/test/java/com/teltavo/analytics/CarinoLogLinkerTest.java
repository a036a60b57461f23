/*
 * Checks that the linker compounds three month-end returns and that linked attribution effects,
 * linked whole or period by period, add up to the compounded totals.
 */
package com.teltavo.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class CarinoLogLinkerTest {
	private static final LocalDate D1 = new LocalDate(2020, 1, 31), D2 = new LocalDate(2020, 2, 29), D3 = new LocalDate(2020, 3, 31);

	@Test
	void linkedContributionsAddUpToLinkedTotals() {
		Map<LocalDate, Double> portfolio = Map.of(D1, 0.10, D2, -0.04, D3, 0.06);
		Map<LocalDate, Double> benchmark = Map.of(D1, 0.05, D2, -0.02, D3, 0.03);
		// each period return split into two effects
		Map<LocalDate, Double> selection = Map.of(D1, 0.07, D2, -0.01, D3, 0.02);
		// Selection plus allocation equals the portfolio return in each period: 0.07+0.03=0.10,
		// -0.01-0.03=-0.04, 0.02+0.04=0.06.
		Map<LocalDate, Double> allocation = Map.of(D1, 0.03, D2, -0.03, D3, 0.04);
		CarinoLogLinker linker = new CarinoLogLinker(portfolio, benchmark);

		// 1.10*0.96*1.06-1 = 0.11936 for the portfolio; 1.05*0.98*1.03-1 = 0.05987 for the
		// benchmark.
		double total = 1.10 * 0.96 * 1.06 - 1;
		double benchmarkTotal = 1.05 * 0.98 * 1.03 - 1;
		assertEquals(total, linker.getTotalPortfolioReturns(), 1e-12);
		assertEquals(total, linker.linkAttributionEffect(selection, PortfolioType.MANAGED) + linker.linkAttributionEffect(allocation, PortfolioType.MANAGED), 1e-12);
		assertEquals(benchmarkTotal, linker.linkAttributionEffect(benchmark, PortfolioType.BENCHMARK), 1e-12);
		// Linking the benchmark's returns as ACTIVE is expected to give the active total,
		// 0.11936-0.05987 = 0.05949.
		assertEquals(total - benchmarkTotal,
				linker.linkAttributionEffect(Map.of(D1, 0.05, D2, -0.02, D3, 0.03), PortfolioType.ACTIVE), 1e-12);

		double linked = 0;
		// Each period's linked values are summed, then summed over the periods.
		for (LocalDate d : portfolio.keySet())
			linked += Analytics.getSumOfElements(linker.linkPeriodValues(d, PortfolioType.MANAGED, Map.of("selection", selection.get(d), "allocation", allocation.get(d))));
		assertEquals(total, linked, 1e-12);
		assertEquals(total, linker.getSubperiodLinker(portfolio.keySet()).getTotalPortfolioReturns(), 1e-12);
	}
}
