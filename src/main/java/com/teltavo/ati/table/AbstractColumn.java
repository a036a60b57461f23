package com.teltavo.ati.table;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.google.common.base.Preconditions;

/**
 * Base column class
 *
 * @param <A> type of analytic this column holds
 */
public abstract class AbstractColumn<A extends Analytic<?, ?>> implements Column<A> {

  private final A analytic;
  private final String columnName;

  /**
   * Creates a column.
   *
   * @param col the name of the column.
   * @param analytic the Analytic object that will derive the column; reducible analytics are copied.
   */
  public AbstractColumn(String col, A analytic) {
    // A null analytic fails the instanceof test below, so it reaches the null check unchanged. A
    // reducible analytic is replaced by its copy, so this column never shares that instance with
    // the caller.
    this.columnName = Preconditions.checkNotNull(col, "column name required");
    this.analytic = (analytic instanceof ItfReducibleAnalytic) ? (A) ((ItfReducibleAnalytic) analytic).copy()
        : analytic;
    Preconditions.checkNotNull(analytic, "analytic required");
  }

  @Override
  public A getAnalytic() {
    return analytic;
  }

  @Override
  public String getName() {
    return columnName;
  }
}
