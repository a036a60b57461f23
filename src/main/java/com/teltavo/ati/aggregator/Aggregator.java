package com.teltavo.ati.aggregator;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;

import java.util.Map;

/**
 * Rolls per-asset values up to one value per node of a classification.
 * 
 * <p> An aggregator has the positionwise decomposability property when the value of a node can be
 * built from the values of its positions alone, so that splitting a position between nodes splits
 * its contribution the same way.
 *
 * @param <V> type of the asset and node values.
 */
public interface Aggregator<V> {

  /**
   * Aggregates the asset values over the given classification.
   * 
   * @param context the evaluation context
   * @param assetValues the value of each asset
   * @param classification the classification whose nodes receive the aggregated values
   * @return the aggregated value per classification node
   */
  Map<ClassificationNode, V> aggregate(EvaluationContext context, Map<Asset, V> assetValues, Classification classification);
}
