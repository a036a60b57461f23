package com.teltavo.ati.analytics.asset;

/**
 * An asset analytic returning a double per asset.
 */
public interface AssetDoubleAnalytic extends AssetAnalytic<Double> {
}
