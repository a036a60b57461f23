package com.teltavo.ati.table;

import com.teltavo.ati.analytics.Analytic;

/**
 * A named table column derived from one analytic.
 *
 * @param <A> type of analytic this column holds
 */
public interface Column<A extends Analytic<?, ?>> {

  String getName();

  A getAnalytic();
}
