package com.teltavo.ati.table;

import java.util.List;
import java.util.Set;

/**
 * Interface for generic multi-column tables
 * Rows in the table have keys by which the rows can be uniquely distinguished (for all row count > 0) 
 * For getting a row, clients must know the key first. Rows of all tables must implement Table.Row 
 * 
 * Clients may ask the table to provide a special row, for example header (names/labels) of columns.
 *
 * Columns are also parametrized by specialized subclasses that allow specialized column behavior.
 * For example, analytics might contain more information about actual data type (String vs numeric).
 * 
 * Some tables never have a single "root row".
 * For others (like TimeSeries), the questions of "root rows" are not valid. We assume that
 * tables can identify whether it considers itself "root rows" table or contains "entities without parents"). 
 *
 * @param <K> the type of key used for rows.
 * 
 */
public interface Table<K, C extends Column<?>> {
	
    /**
     * @return is it a tree table or not…
     */
    public boolean isTreeTable();
    
	/**
	 * @return columns of this table
	 */
	public List<C> getColumns();
	
	/**
	 * @return number of columns in this table (including row description column…)
	 */
	public int getColumnCount();
	
	/**
	 * @return header row of this table.
	 */
	public Row<Object> getHeaderRow();

	/**
	 * @return number of rows in this table
	 */
	public int getRowCount();
	
	// row key is defined be each specific table
	/**
	 * @param key 
	 * @return row with given key, usually without its descendants for a tree table
	 */
	public Row<K> getRow(final K key);
	
	
	/**
	 * 
	 * @return row keys of this table
	 */
	public Set<K> getRowKeys();
	
	/**
	 * @return exceptions that occurred during evaluation 
	 */
	public List<RuntimeException> getExceptions();

	/**
	 * 
	 * @return column by name
	 */
	public C getColumn(String columnName);
    
    /**
     * 
     * @param colName	column name
     * @return column index in list of columns
     */
    public int getColumnIndex(String colName); 	
		
	/**
	 * Representation of a row in Table.
	 * @see #getHeaderRow()
	 */
	interface Row<K> {
		
		/**
		 * @return number of columns
		 */
		public int getColumnCount();

		/**
		 * 
		 * @return row description (useful for tree tables)
		 */
		public String getDescription();
		
		/**
		 * Returns key of this row
		 */
		public K getKey();
		
		/**
		 * Fetches value of a cell by column, not by column title.
		 */
		public Object getValue( final int columnIndex );
		
		/**
		 * Fetches value of a cell by column title.
		 */
		public Object getValue( final String columnTitle );
	};
}
