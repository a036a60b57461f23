/*
 * Recomputes, from the demo database, each currency's linked base-currency excess return of the
 * multi-currency portfolio, as the existing comment in the test describes. It then parses the
 * table that CurrencyAttributionExampleDB prints. For each currency row, the local-currency,
 * currency-effect and cross-product columns must add up to the base excess column, for both
 * portfolio and benchmark. The portfolio sums must match the recomputed values.
 */
package com.teltavo.example.ati.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.analytics.CarinoLogLinker;
import com.teltavo.analytics.PortfolioType;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/**
 * Runs the program against the demo database that scripts/setup-db.sh sets up.
 */
class CurrencyAttributionExampleDBTest {

	@Test
	void localCurrencyAndCrossProductAddUpToTheExcessReturnOfEachCurrency() throws Exception {
		// Per currency, from prices, exchange rates and the base risk-free rate: the linked sum over
		// the days of holding value times (base-currency return - base risk-free rate) / reference value.
		IDataController dc = CurrencyAttributionExampleDB.getDataController();
		List<LocalDate> days = Lists.newArrayList(dc.getPortfolioDates("PF_Mult_port", null, null));
		Map<LocalDate, Double> portfolioReturns = Maps.newHashMap();
		Map<LocalDate, Map<String, Double>> excessReturns = Maps.newHashMap();
		// Each day is paired with the next portfolio date, so the last date only serves as an end
		// point.
		for (int n = 0; n + 1 < days.size(); n++) {
			LocalDate day = days.get(n);
			LocalDate next = days.get(n + 1);
			Attribute<?> shares = dc.getPortfolio("PF_Mult_port", day).getHoldings();
			double baseRiskFree = dc.getCurrencyAttribute("Risk-Free Rate", day).get(new Currency("USD", null));
			double reference = 0;
			double gain = 0;
			Map<String, Double> excess = Maps.newHashMap();
			for (Asset asset : shares.keySet()) {
				CurrencyValue price = (CurrencyValue) dc.getAttribute("market.Price", day).get(asset);
				// Value in base currency is shares × local price × the exchange rate of the
				// price's currency on that day.
				double value = (Double) shares.get(asset) * price.getValue() * dc.getCurrencyAttribute("Exchange Rate", day).get(price.getCurrency());
				double nextValue = (Double) shares.get(asset) * ((CurrencyValue) dc.getAttribute("market.Price", next).get(asset)).getValue()
						* dc.getCurrencyAttribute("Exchange Rate", next).get(price.getCurrency());
				reference += value;
				gain += nextValue - value;
				// The excess is the gain less the risk-free return on the starting value, e.g. 100
				// rising to 103 at a rate of 0.01 gives 3 - 1 = 2.
				excess.merge(price.getCurrency().getID(), nextValue - value - value * baseRiskFree, Double::sum);
			}
			// The daily portfolio returns are what the Carino linker derives its linking
			// coefficients from.
			portfolioReturns.put(day, gain / reference);
			// The local copy is effectively final so the lambda may use it.
			double scale = reference;
			excess.replaceAll((currency, v) -> v / scale);
			excessReturns.put(day, excess);
		}
		CarinoLogLinker linker = new CarinoLogLinker(portfolioReturns, null);
		Map<String, Double> expected = Maps.newTreeMap();
		for (Map.Entry<LocalDate, Map<String, Double>> e : excessReturns.entrySet()) {
			// Each day's excess is linked separately and the linked values are summed per currency
			// across days.
			e.getValue().forEach((currency, v) -> expected.merge(currency, linker.linkPeriodValue(e.getKey(), PortfolioType.MANAGED, v), Double::sum));
		}

		String[] lines = ProgramOutput.lines(CurrencyAttributionExampleDB::main);
		List<String> header = Lists.newArrayList(lines[0].split("\\|"));
		Map<String, Double> totals = Maps.newTreeMap();
		// Rows 1 up to the number of currencies are taken as the currency rows, each named after
		// the ':' in its first cell.
		for (int i = 1; i <= expected.size(); i++) {
			String[] row = lines[i].split("\\|");
			String currency = row[0].substring(row[0].indexOf(':') + 1);
			double sum = 0;
			for (String column : new String[] { "Portfolio Local Currency excess Return", "Portfolio Currency effect", "Portfolio XProduct" }) {
				sum += Double.parseDouble(row[header.indexOf(column)]);
			}
			double benchmarkSum = 0;
			for (String column : new String[] { "Benchmark Local Currency excess Return", "Benchmark currency effect", "Benchmark XProduct" }) {
				benchmarkSum += Double.parseDouble(row[header.indexOf(column)]);
			}
			// The three portfolio components must reproduce the printed portfolio base-currency
			// excess return.
			assertEquals(sum, Double.parseDouble(row[header.indexOf("Portfolio baseCurrency ExcessReturn")]), 1e-12, currency);
			assertEquals(benchmarkSum, Double.parseDouble(row[header.indexOf("Benchmark baseCurrency Excess Return")]), 1e-12, currency);
			totals.put(currency, sum);
		}
		// The table must list exactly the recomputed currencies.
		assertEquals(expected.keySet(), totals.keySet());
		expected.forEach((currency, v) -> assertEquals(v, totals.get(currency), 1e-12, currency));
	}
}
