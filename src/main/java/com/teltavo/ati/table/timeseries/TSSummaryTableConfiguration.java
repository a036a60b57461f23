package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.table.AbstractTable;
import com.teltavo.ati.table.IColumnConfiguration;

import java.util.List;

/**
 * Columns of a time series summary table, order-sensitive and possibly duplicated.
 */
public class TSSummaryTableConfiguration implements IColumnConfiguration<TSSummaryAnalyticColumn<?>> {

	private final List<TSSummaryAnalyticColumn<?>> columns;

	public TSSummaryTableConfiguration(List<TSSummaryAnalyticColumn<?>> columns) {
		// Stored as passed, like SummaryTableConfiguration.
		this.columns = columns;
	}

	@Override
	public List<TSSummaryAnalyticColumn<?>> getColumns() {
		return columns;
	}

	@Override
	public TSSummaryAnalyticColumn<?> getColumn(String columnName) {
		return AbstractTable.getColumnByName(columnName, columns);
	}
}
