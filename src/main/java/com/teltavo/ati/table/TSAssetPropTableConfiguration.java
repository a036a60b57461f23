/*
 * Holds the string columns, portfolio and benchmark ids and asset universe for an asset-properties
 * table, and looks columns up by name through AbstractTable.getColumnByName.
 */
package com.teltavo.ati.table;

import com.teltavo.model.asset.Asset;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Configuration of asset properties-specific table.  
 * Contains portfolio, benchmark and universe fields.
 */
public class TSAssetPropTableConfiguration implements IColumnConfiguration<TSAssetStringColumn> {
	
	private final List<TSAssetStringColumn> columns;
	private final String portfolioId;
	private final String benchMarkId;
	private final Set<Asset> assetUniverse;
	
	/**
	 * Constructor
	 * @param stringColumns
	 * @param portfolioId
	 * @param benchmarkId
	 * @param assetUniverse
	 */
	public TSAssetPropTableConfiguration(
			List<TSAssetStringColumn> stringColumns, 
			String portfolioId, 
			String benchmarkId,
			Set<Asset> assetUniverse) {
		this.columns = stringColumns;
		this.portfolioId = portfolioId;
		this.benchMarkId = benchmarkId;
		
		// Wraps the caller's set in a read-only view rather than copying it, so later changes to
		// that set show through getAssetUniverse; a null set makes this constructor throw
		// NullPointerException.
		this.assetUniverse = Collections.unmodifiableSet(assetUniverse);
	}

	@Override
	public List<TSAssetStringColumn> getColumns() {
		return columns;
	}

	@Override
	public TSAssetStringColumn getColumn(String columnName) {
		return AbstractTable.getColumnByName(columnName, columns);
	}
	
	public String getPortfolioId() {
		return portfolioId;
	}
	
	public String getBenchmarkId() {
		return benchMarkId;
	}
	
	public Set<Asset> getAssetUniverse() {
		return assetUniverse;
	}
}
