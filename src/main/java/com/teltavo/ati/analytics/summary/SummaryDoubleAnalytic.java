package com.teltavo.ati.analytics.summary;

/**
 * <code>SummaryDoubleAnalytic</code> is a summary analytic returning a double.
 */
public interface SummaryDoubleAnalytic extends SummaryAnalytic<Double> {
}
