package com.teltavo.ati.aggregator;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationNodeVisitor;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * A default implementation of {@link Aggregator} that calculates the weighted sum values of a set of constituents by aggregating up all their exposures.
 * 
 * <p> Mathematically, the weighted sum, {@code a}, is calculated as:
 * 
 * <pre>
 * {@code
 * a = ValueVector(l) * WeightVector(l) 
 * where operator l denotes the leaf nodes of a subtree 
 * and WeightVector and ValueVector are the vectors with the asset weights and values
 * }
 * </pre>
 * 
 * The weighted sum combines the individual asset values together in an additive or linear manner and therefore supports a
 * positionwise decomposability property as described in {@link Aggregator}.
 * 
 */
public class WeightedSumAggregator implements Aggregator<Double> {
  private final AssetAnalytic<Double> assetWeights;

  /**
   * Constructs a weighted sum aggregator using the given asset weights.
   * 
   * @param assetWeights the asset weights to use for this aggregator.
   */
  public WeightedSumAggregator(AssetAnalytic<Double> assetWeights) {
    Preconditions.checkNotNull(assetWeights, "WeightedSumAggregator's asset weights cannot be null.");
    this.assetWeights = assetWeights;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<ClassificationNode, Double> aggregate(EvaluationContext context, Map<Asset, Double> assetValues,
      Classification classif) {
    Preconditions.checkNotNull(context, "WeightedSumAggregator's evaluation context cannot be null.");
    Preconditions.checkNotNull(assetValues, "WeightedSumAggregator's asset values analytic cannot be null.");
    Preconditions.checkNotNull(classif, "WeightedSumAggregator's classification cannot be null.");

    // Weights are evaluated only for assets that have a value; other assets contribute nothing.
    Set<Asset> restrictedSet = assetValues.keySet();

    // compute the asset weights
    Map<Asset, Double> weights = context.evaluate(assetWeights, restrictedSet);

    NodeVisitor visitor = new NodeVisitor(classif, assetValues, weights);
    // Parents read their children's sums from the map, so children must be visited first; a
    // missing child entry fails when it is unboxed.
    ClassificationUtils.traverseDepthFirst(classif.getClassificationScheme().getRoot(), visitor, true, 0);
    return visitor.getAggregations();
  }
  
  /**
   * Node visitor class used by the {@link WeightedSumAggregator}.
   * 
   * <p> Visit each classification node by recursively calculating the classification node's value by adding up its child nodes and
   * its internal assets.
   */
  private static class NodeVisitor implements ClassificationNodeVisitor {
    private final Map<ClassificationNode, Double> aggregations = Maps.newHashMap();
    private final Classification classification;
    private final Map<Asset, Double> assetWeights;
    private final Map<Asset, Double> assetValues;
    
    public NodeVisitor(Classification classif, Map<Asset, Double> assetValues, Map<Asset, Double> assetWeights) {
      this.classification = classif;
      this.assetValues = assetValues;
      this.assetWeights = assetWeights;
    }
    
    /**
     * Gets the aggregation values, one per visited classification node.
     * 
     * @return the aggregation values per node
     */
    public Map<ClassificationNode, Double> getAggregations() {
      return aggregations;
    }

    @Override
    public void visit(ClassificationNode node, int level) {
      double sum = 0.0;
      if (node.isLeaf()) {
        Attribute<Double> constituents = classification.getConstituents(node);
        
        // A leaf without constituents is recorded with 0.0, so its parent always finds an entry.
        if (constituents != null) {
          // compute the (asset weight * asset value) for the assets in each node
          Map<Asset, Double> nodeValues = Analytics.computePointwiseProduct(constituents, assetValues);
          // Leaf value is the sum of weight times constituent value times asset value. Example:
          // weights 2 and 1, values 10 and 4, constituents 1 give 2*10 + 1*4 = 24.
          sum = Analytics.computeInnerProduct(assetWeights, nodeValues);
        }
      } else {
        // Example: child sums 24 and 6 with node weights 1.0 and 0.5 give 24 + 3 = 27.
        for (ClassificationNode child : node.getChildren())
          sum += aggregations.get(child) * node.getWeight(child);
      }
      aggregations.put(node, sum);
    }
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), assetWeights);
  }
    
}
