package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.analytics.Analytic;

/**
 * A summary analytic returns one value. The helper type is Void, so callers pass null.
 */
public interface SummaryAnalytic<V> extends Analytic<V, Void> {
}
