/*
 * Holds a performance attribution table's columns, an optional classification analytic, a
 * multi-currency flag, and optional portfolio and benchmark ids. No argument is null-checked, and
 * the columns list is kept as passed.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.analytics.classification.ClassificationAnalytic;

import java.util.List;

public class PATableConfiguration implements IColumnConfiguration<TSReturnsPAColumn> {

	private final List<TSReturnsPAColumn> columns;
	private final boolean withMultiCurrency;
	private final ClassificationAnalytic clfAnalytic;
	private final String portfolioId;
	private final String benchMarkId;

	public PATableConfiguration(
		ClassificationAnalytic clf,
		boolean withMultiCurrency,
		List<TSReturnsPAColumn> columns,
		String portfolioId,
		String benchmarkId
	) {
		super();
		this.columns = columns;
		this.clfAnalytic = clf;
		this.withMultiCurrency = withMultiCurrency;
		this.portfolioId = portfolioId;
		this.benchMarkId = benchmarkId;
	}

	public PATableConfiguration(
		ClassificationAnalytic clf,
		boolean withMultiCurrency,
		List<TSReturnsPAColumn> columns
	) {
		// The portfolio and benchmark ids are left null.
		this(clf, withMultiCurrency, columns, null, null);
	}

	public ClassificationAnalytic getClassification() {
		return clfAnalytic;
	}

	public boolean isWithMultiCurrency() {
		return withMultiCurrency;
	}

	@Override
	public List<TSReturnsPAColumn> getColumns() {
		return columns;
	}

	public String getPortfolioId() {
		return portfolioId;
	}

	public String getBenchmarkId() {
		return benchMarkId;
	}

	@Override
	public TSReturnsPAColumn getColumn(String columnName) {
		// Linear lookup that returns the first column with the given name, or null.
		return AbstractTable.getColumnByName(columnName, columns);
	}

}
