/*
 * Rolls per-asset double values up a classification tree so that every visited node gets one
 * number. aggregate checks its three inputs, builds a fresh LinearVisitor and walks the tree from
 * the scheme's root with traverseDepthFirst, then returns the visitor's map. A leaf's value is the
 * inner product of its constituents attribute with the asset values. An inner node's value is the
 * sum of its children's values, each scaled by the node's weight for that child. That step reads
 * child results from the shared map, so it relies on every child being visited before its parent.
 */
package com.teltavo.ati.aggregator;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationNodeVisitor;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

public class LinearAggregator implements Aggregator<Double> {

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<ClassificationNode, Double> aggregate(EvaluationContext context, Map<Asset, Double> assetValues, Classification classif) {
    Preconditions.checkNotNull(context, "LinearAggregator's evaluation context cannot be null.");
    Preconditions.checkNotNull(assetValues, "LinearAggregator's asset values analytic cannot be null.");
    Preconditions.checkNotNull(classif, "LinearAggregator's classification cannot be null.");
    
    // A new visitor per call keeps one call's node results out of the next.
    LinearVisitor visitor = new LinearVisitor(classif, assetValues);
    ClassificationUtils.traverseDepthFirst(classif.getClassificationScheme().getRoot(), visitor, true, 0);
    return visitor.getAggregations();
  }
  
  /**
   * Node visitor class used by the {@link LinearAggregator}.
   * 
   * <p> Visit each classification node by recursively calculating the classification node's value by adding up its child nodes and
   * its internal assets.
   */
  private static class LinearVisitor implements ClassificationNodeVisitor {
    /**
     * Filled in visit order and handed back as-is by getAggregations, not copied.
     */
    private final Map<ClassificationNode, Double> aggregations = Maps.newHashMap();
    private final Classification classification;
    private final Map<Asset, Double> assetValues;
    
    public LinearVisitor(Classification classif, Map<Asset, Double> assetValues) {
      this.classification = classif;
      this.assetValues = assetValues;
    }
    
    /**
     * Gets a list of aggregation values, one per visited classification node.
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
        // A leaf with no constituents keeps the 0.0 start value.
        Attribute<Double> constituents = classification.getConstituents(node);
        if (constituents != null)
          sum = Analytics.computeInnerProduct(constituents, assetValues);
      } else {
        // Children valued 2.0 and 4.0 with weights 0.5 and 1.0 give 1.0 + 4.0 = 5.0; a child
        // absent from the map would throw on unboxing.
        for (ClassificationNode child : node.getChildren())
          sum += aggregations.get(child) * node.getWeight(child);
      }
      // Every visited node gets an entry, zero-valued leaves included.
      aggregations.put(node, sum);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Only the simple class name, since this aggregator holds no settings.
    return String.format("%s", getClass().getSimpleName());
  }

}
