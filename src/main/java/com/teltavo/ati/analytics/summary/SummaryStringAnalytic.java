package com.teltavo.ati.analytics.summary;

/**
 * <code>SummaryStringAnalytic</code> is a summary analytic returning a string.
 */
public interface SummaryStringAnalytic extends SummaryAnalytic<String> {
}
