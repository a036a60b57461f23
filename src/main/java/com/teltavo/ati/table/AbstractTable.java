/*
 * Holds an ordered column list for a table and answers column lookups by name or by position,
 * while subclasses supply the row keys and the evaluation. A name-to-position map is filled once
 * in the constructor from the list given. getColumnIndex reads that map, while getColumn scans the
 * list through getColumnByName. DefaultRow stores one row's values in column order and finds a
 * value by name through its enclosing table's getColumnIndex, so the order of row values must
 * match the column list. The exceptions list is mutable: subclasses add evaluation failures to it,
 * and getExceptions returns it as is.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.EvaluationContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Base Table class
 *
 * @param <K> type of row keys this table uses.
 * @param <C> type of column this table uses.
 */
public abstract class AbstractTable<K, C extends Column<?>> implements Table<K, C> {
  
  protected final List<C> columns;
  protected final List<RuntimeException> exceptions = Lists.newArrayList();
  /**
   * When two columns share a name, the later column's position overwrites the earlier one here,
   * whereas getColumnByName returns the first match.
   */
  private final Map<String, Integer> columnIndexMap = Maps.newHashMap();
  
  protected AbstractTable(List<C> cols) {
    this.columns = cols;
    
    int index = 0;
    for (C col : cols) {
      columnIndexMap.put(col.getName(), index++);
    }
  }
  
  protected abstract void evaluateAll(EvaluationContext eval)
      throws InterruptedException;
  
  @Override
  public List<C> getColumns() {
    return columns;
  }
  
  @Override
  public Row<Object> getHeaderRow() {
    
    List<Object> headers = Lists.newArrayList();
    
    for (C col : columns) {
      headers.add(col.getName());
    }
    
    // The header row has a null key, the fixed description "Column header" and one column name per
    // column, in column order.
    return new DefaultRow<Object>(null, "Column header", headers);
  }
  
  @Override
  public int getColumnCount() {
    return columns.size();
  }
  
  @Override
  public C getColumn(String columnName) {
    return getColumnByName(columnName, columns);
  }
  
  @Override
  public int getColumnIndex(String columnName) {
    Integer index = columnIndexMap.get(columnName);
    // Returns -1 for an unknown name; for example, a table with columns "a" and "b" gives 1 for
    // "b" and -1 for "c".
    return index != null ? index.intValue() : -1;
  }
  
  @Override
  public int getRowCount() {
    return getRowKeys().size();
  }
  
  @Override
  public List<RuntimeException> getExceptions() {
    return exceptions;
  }
  
  /**
   * Default table row class that uses ID key
   *
   * @param <RK> type of the row key
   */
  protected class DefaultRow<RK> implements Row<RK> {
    
    private final RK key;
    private final Function<RK, String> desc;
    private final List<Object> values;
    
    public DefaultRow(RK k, String desc, List<Object> values) {
      this.values = Preconditions.checkNotNull(values, "Row's values cannot be null.");
      this.key = k;
      // The fixed description string is wrapped as a function that ignores the key, so both
      // constructors can share getDescription.
      this.desc = rowKey -> desc;
    }
    
    public DefaultRow(RK k, Function<RK, String> desc, List<Object> values) {
      this.values = Preconditions.checkNotNull(values, "Row's values cannot be null.");
      this.key = k;
      this.desc = desc;
    }
    
    @Override
    public RK getKey() {
      return key;
    }
    
    @Override
    public String getDescription() {
      return desc.apply(key);
    }
    
    @Override
    public int getColumnCount() {
      return values.size();
    }
    
    @Override
    public Object getValue(int colIndex) {
      return values.get(colIndex);
    }
    
    @Override
    public Object getValue(String columnName) {
      int index = getColumnIndex(columnName);
      // An unknown column name yields null rather than an index error.
      return index >= 0 ? getValue(index) : null;
    }
  }
  
  public static <T extends Column<?>> T getColumnByName(String columnName, List<T> columns) {
    for (T col : columns) {
      // Linear scan that returns the first column whose name equals the argument, or null if none
      // does; a column with a null name throws a NullPointerException here.
      if (col.getName().equals(columnName))
        return col;
    }
    
    return null;
  }
  
}
