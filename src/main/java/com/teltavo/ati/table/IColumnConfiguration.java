package com.teltavo.ati.table;

import java.util.List;

/**
 * Supplies the ordered columns a table is built from.
 */
public interface IColumnConfiguration<C extends Column<?>> {
  
  public List<C> getColumns();
  
  /**
   * Get a column with a given name.
   * If no column with the given name exists, this method returns null.
   *
   * @param columnName Name to search by.
   * @return Column with name or null.
   */
  public C getColumn(String columnName);
  
}
