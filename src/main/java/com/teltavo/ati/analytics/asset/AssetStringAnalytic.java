package com.teltavo.ati.analytics.asset;

/**
 * An asset analytic returning a string per asset.
 */
public interface AssetStringAnalytic extends AssetAnalytic<String> {
}
