package com.teltavo.ati.analytics.performanceattribution;

/**
 * Marker for the attribution effects of a returns-based performance attribution.
 */
public interface ItfEffect extends ReturnBasedPAAnalytic {
}
