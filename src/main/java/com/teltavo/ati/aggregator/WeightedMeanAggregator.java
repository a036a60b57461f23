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
import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * A default implementation of {@link Aggregator} that calculates the weighted mean value of a set of constituents by aggregating up all
 * their exposures.
 * 
 * <p> Mathematically, the weighted mean, {@code a}, is calculated as:
 * 
 * <pre>
 * {@code
 * a = dot(ValueVector(l), WeightVector(l)) / dot(WeightVector(l), ones)
 * where operator l denotes the leaf nodes of a subtree and 
 * WeightVector and ValueVector are the vectors with the asset weights and values
 * }
 * </pre>
 * 
 * The weighted mean combines the individual asset values together in an additive or linear manner and therefore supports a
 * positionwise decomposability property as described in {@link Aggregator}.
 * 
 */
public class WeightedMeanAggregator implements Aggregator<Double> {
  private final AssetAnalytic<Double> assetWeights;
  
  /**
   * Constructs an weighted mean aggregator using the given asset weights.
   * 
   * @param assetWeights the asset weights to use for this aggregator.
   */
  public WeightedMeanAggregator(AssetAnalytic<Double> assetWeights) {
    Preconditions.checkNotNull(assetWeights, "WeightedMeanAggregator's asset weights cannot be null.");
    this.assetWeights = assetWeights;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<ClassificationNode, Double> aggregate(EvaluationContext context, Map<Asset, Double> assetValues,
      Classification classif) {
    Preconditions.checkNotNull(context, "WeightedMeanAggregator's evaluation context cannot be null.");
    Preconditions.checkNotNull(assetValues, "WeightedMeanAggregator's asset values analytic cannot be null.");
    Preconditions.checkNotNull(classif, "WeightedMeanAggregator's classification cannot be null.");
    
    // Weights are evaluated only for assets that have a value, so assets without values add no
    // weight to any node.
    Set<Asset> restrictedSet = assetValues.keySet();
    
    // compute the asset weights to be used
    Map<Asset, Double> weights = context.evaluate(assetWeights, restrictedSet);

    NodeVisitor visitor = new NodeVisitor(classif, assetValues, weights);
    // Each parent reads its children's NodeAggregation from the map, so children must be visited
    // before their parent or the lookup returns null.
    ClassificationUtils.traverseDepthFirst(classif.getClassificationScheme().getRoot(), visitor, true, 0);
    return visitor.getAggregations();
  }
  
  /**
   * Node visitor class used by the {@link WeightedMeanAggregator}.
   * 
   * <p> Visit each classification node by recursively calculating the classification node's value by adding up its child nodes and
   * its internal assets.
   */
  private static class NodeVisitor implements ClassificationNodeVisitor {
    private final Map<ClassificationNode, NodeAggregation> aggregations = Maps.newHashMap();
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
      Map<ClassificationNode, Double> weightedMeanByNode = Maps.newHashMap();
      
      for (Map.Entry<ClassificationNode, NodeAggregation> agg : aggregations.entrySet())  {
        ClassificationNode node = agg.getKey();
        NodeAggregation nodeAgg = agg.getValue();
        double weight = nodeAgg.totalWeight;
        double weightedSum = nodeAgg.weightedSum;
        // Nodes whose total weight is zero under the fuzzy comparator are left out of the result,
        // so callers get a missing key, not NaN or infinity.
        if (!nodeAgg.isZeroWeight())
          weightedMeanByNode.put(node, weightedSum / weight);
      }
      
      return weightedMeanByNode;
    }

    @Override
    public void visit(ClassificationNode node, int level) {
      NodeAggregation w = new NodeAggregation();
      if (node.isLeaf()) {
        Attribute<Double> constituents = classification.getConstituents(node);
        
        if (constituents != null) {
          // The denominator is the sum of weight times constituent value, and the numerator below
          // is the sum of weight times constituent value times asset value. Example: A (weight 2,
          // value 10) and B (weight 1, value 4), both with constituent 1, give totalWeight 3 and
          // weightedSum 24, so the mean is 8.
          w.totalWeight = Analytics.computeInnerProduct(assetWeights, constituents);
        
          // compute the (asset weight * asset value) for the assets in each node
          Map<Asset, Double> nodeValues = Analytics.computePointwiseProduct(constituents, assetValues);
          w.weightedSum = Analytics.computeInnerProduct(nodeValues, assetWeights);
        }
      } else {
        // Parents add up their children's raw numerators and denominators, not their means, so a
        // parent's mean stays weight-correct; node.getWeight(child) is not applied here.
        for (ClassificationNode child : node.getChildren()) {
          NodeAggregation wChild = aggregations.get(child);
          w.weightedSum += wChild.weightedSum;
          w.totalWeight += wChild.totalWeight;
        }
      }
      aggregations.put(node, w);
    }
  }

  /**
   * Keeps numerator and denominator apart so that means are divided only once, in getAggregations,
   * after all sums are complete.
   */
  private static class NodeAggregation {
    double totalWeight = 0.0;
    double weightedSum = 0.0;
    
    boolean isZeroWeight()  {
      return FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.isZero(totalWeight);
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
