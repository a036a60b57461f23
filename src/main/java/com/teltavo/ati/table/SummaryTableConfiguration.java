package com.teltavo.ati.table;

import java.util.List;

/**
 * Configuration object for most common of the tables.
 * Columns are order-sensitive and can have duplicates.
 * 
 */
public class SummaryTableConfiguration implements IColumnConfiguration<SummaryAnalyticColumn> {

	private final List<SummaryAnalyticColumn> columns;
	
	/**
	 * Constructor
	 * @param cols
	 */
	public SummaryTableConfiguration(List<SummaryAnalyticColumn> cols) {
		// Stored as passed, so order and duplicates are kept and changes by the caller show
		// through.
		this.columns = cols;
	}

	@Override
	public List<SummaryAnalyticColumn> getColumns() {
		return columns;
	}

	@Override
	public SummaryAnalyticColumn getColumn(String columnName) {
		return AbstractTable.getColumnByName(columnName, columns);
	}

}
