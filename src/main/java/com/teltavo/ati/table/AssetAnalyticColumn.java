package com.teltavo.ati.table;

import com.teltavo.ati.aggregator.Aggregator;
import com.teltavo.ati.analytics.asset.AssetAnalytic;

import javax.annotation.Nullable;

/**
 * Column of per-asset values; the optional aggregator rolls them up a classification tree.
 *
 * @param <V> type of the asset values
 */
public class AssetAnalyticColumn<V> extends AbstractColumn<AssetAnalytic<V>> {

  private final Aggregator<V> aggregator;

  public AssetAnalyticColumn(String name, AssetAnalytic<V> analytic) {
    this(name, analytic, null);
  }

  public AssetAnalyticColumn(String name, AssetAnalytic<V> analytic, @Nullable Aggregator<V> aggregator) {
    super(name, analytic);
    this.aggregator = aggregator;
  }

  /** @return the aggregator, or null when the column is not aggregated */
  public Aggregator<V> getAggregator() {
    return aggregator;
  }
}
