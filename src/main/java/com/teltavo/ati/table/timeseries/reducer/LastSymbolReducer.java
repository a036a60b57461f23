/*
 * Keeps the most recent non-null string of a series, either by scanning a date map backwards or by
 * remembering the last non-null value passed in; null means none was seen.
 */
package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class LastSymbolReducer implements ItfSinglePeriodReducer<String, String> {

	private String lastSymbol;

	@Override
	public String reduce(Map<LocalDate, String> entriesByDay, double timeWindowInYears) {
		String lastSymbol = null;
		// Last means last in the map's own key order, so the result relies on the caller passing a
		// map ordered by date.
		List<LocalDate> dates = Lists.newArrayList(entriesByDay.keySet());

		for (int i = dates.size() - 1; i >= 0; i--) {
			if (entriesByDay.get(dates.get(i)) != null) {
				lastSymbol = entriesByDay.get(dates.get(i));
				break;
			}
		}
		return lastSymbol;
	}

	@Override
	public void addValueAndReduce(LocalDate date, String value) {
		if (value != null)
			lastSymbol = value;
	}

	@Override
	public String getReducedValueAndScale(double timeWindowInYears) {
		return lastSymbol;
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		lastSymbol = null;
	}

	@Override
	public ItfSinglePeriodReducer<String, String> copy() {
		return new LastSymbolReducer();
	}

	@Override
	public String toString() {
		return String.format("%s", this.getClass().getSimpleName());
	}

}
