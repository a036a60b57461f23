package com.teltavo.ati.table;

import com.teltavo.ati.analytics.summary.SummaryAnalytic;

/**
 * Column holding a single summary value.
 */
public class SummaryAnalyticColumn extends AbstractColumn<SummaryAnalytic<?>> {

  public SummaryAnalyticColumn(String name, SummaryAnalytic<?> analytic) {
    super(name, analytic);
  }
}
