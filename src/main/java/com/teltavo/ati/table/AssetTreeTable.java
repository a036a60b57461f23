/*
 * Extends the flat asset table by grouping its assets under the nodes of a classification and
 * aggregating each column per node. After the flat evaluation fills the asset set and the column
 * maps, the classification is evaluated over those assets and copied into a new tree whose leaves
 * keep only universe assets. Assets found in no leaf are placed under a chain of "Unknown" nodes
 * that ends at a shared unknown leaf. Each column with an aggregator is then reduced over this
 * rebuilt classification, and getRow(ClassificationNode) reads the per-node results in column
 * order. Without a classification analytic, no tree is built and the table stays flat.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Asset table whose rows are aggregated over the nodes of a classification
 */
public class AssetTreeTable extends AssetTable {
  
  public static final String UNKNOWN = "Unknown";
  /**
   * One shared leaf instance is both the bottom of every unknown chain and the map key for
   * unclassified constituents, so the two refer to the same node.
   */
  public static final ClassificationNode UNKNOWN_LEAF_NODE = new ClassificationNode(UNKNOWN, UNKNOWN, null);
  
  private Classification classification;
  private final Map<AssetAnalyticColumn<?>, Map<ClassificationNode, ?>> aggColumnValues = Maps.newHashMap();
  
  protected AssetTreeTable(AssetTableConfiguration config
      , AnalyticsContext context) {
    super(config, context);
  }
  
  @Override
  protected void evaluateAll(EvaluationContext eval) {
    // The parent run must come first, because it supplies assetSet and the per-column maps that
    // the classification step and the aggregation use.
    super.evaluateAll(eval);
    
    ClassificationAnalytic clsAnalytic = config.getClassification();
    
    if (clsAnalytic != null) {
      try {
        
        buildTableClassificationAndNodeConstituents(
            clsAnalytic,
            eval);
        
        for (ColumnValuePair<?> colVal : columnValues) {
          // Aggregation uses the rebuilt classification, so it must follow the build. If the build
          // fails, all aggregation is skipped and the failure is recorded against the
          // classification analytic.
          aggregateColumnValues(eval, colVal);
        }
      }
      catch (EvaluationException e) {
        exceptions.add(e);
      }
      catch (Exception e) {
        exceptions.add(new EvaluationException(e, e.getMessage(), context, clsAnalytic));
      }
    }
  }
  
  private <V> void aggregateColumnValues(EvaluationContext eval, ColumnValuePair<V> colVal) {
    
    Map<Asset, V> values = colVal.getValues();
    AssetAnalyticColumn<V> column = colVal.getColumn();
    
    // Columns with no aggregator, or whose evaluation failed and left null values, get no entry
    // here and show null in tree rows.
    if (column.getAggregator() != null && values != null) {
      
      aggColumnValues.put(column, column.getAggregator().aggregate(
          eval,
          values,
          classification));
    }
  }
  
  private void buildTableClassificationAndNodeConstituents(
      ClassificationAnalytic clsAnalytic,
      EvaluationContext eval) {
    
    final Classification originalClassification = eval.evaluate(clsAnalytic, assetSet);
    
    // An unbalanced scheme is rejected with an EvaluationException, which evaluateAll records; the
    // unknown chain is sized from a single level count.
    final ClassificationScheme originalScheme = originalClassification.getClassificationScheme();
    
    // Can not use aggregated tree table on unbalanced classification scheme.
    if (!originalScheme.isBalanced())
      throw new EvaluationException("classification '" + originalClassification.getName()
          + "' does not contain balanced scheme", eval.getBaseContext(), null);
    
    // Every universe asset starts out as unclassified, in natural order, and leaves remove the
    // assets they hold during the copy.
    final SortedSet<Asset> unclassifiedAssets = Sets.newTreeSet(assetSet);
    
    final Map<ClassificationNode, Attribute<Double>> attConstituents = Maps.newHashMap();
    
    // The unknown chain is built up front but is attached under the root only if some assets stay
    // unclassified.
    final ClassificationNode unknownRootNode = createUnknownNodes(originalScheme.getNumberOfLevels());
    
    // Create a new classification scheme with the universe defined by the
    // assetSet argument
    final ClassificationNode rootNode = copyClassificationNodesAndBuildMaps(
        originalClassification,
        originalScheme.getRoot(),
        assetSet,
        attConstituents,
        unknownRootNode,
        unclassifiedAssets);
    
    final ClassificationScheme scheme = new ClassificationScheme(
        originalScheme.getName(),
        originalScheme.getDescription(),
        originalScheme.getDate(),
        rootNode,
        originalScheme.getNonRootLevels(),
        originalScheme.getTags());
    
    // Each leftover asset gets weight 1.0 under the shared unknown leaf, so aggregators count it
    // as a constituent of the Unknown branch.
    if (!unclassifiedAssets.isEmpty()) {
      
      SortedMap<Asset, Double> unclassifiedAssetMap = Maps.newTreeMap();
      for (Asset a : unclassifiedAssets) {
        unclassifiedAssetMap.put(a, 1.0);
      }
      
      Attribute<Double> unknonwnAssetAttribute = Attribute.getDoubleInstance(
          UNKNOWN,
          UNKNOWN,
          originalClassification.getDate(),
          UnitType.NUMBER,
          unclassifiedAssetMap.entrySet(),
          null);
      
      attConstituents.put(UNKNOWN_LEAF_NODE, unknonwnAssetAttribute);
    }
    
    // The result keeps the original name, description, date and tags, but uses the rebuilt scheme
    // and the filtered constituents.
    classification = new Classification(originalClassification.getName(),
        originalClassification.getDescription(),
        originalClassification.getDate(),
        scheme,
        attConstituents,
        originalClassification.getTags());
  }
  
  /**
   * Builds the chain from the leaf upward. For 4 levels, the loop runs for levels 3 and 2 and
   * produces Unknown-1 over Unknown-2 over the leaf; these three nodes plus the root span four
   * levels. For 2 levels or fewer, the leaf itself is returned.
   */
  private ClassificationNode createUnknownNodes(int levels) {
    
    ClassificationNode node = UNKNOWN_LEAF_NODE;
    
    // Last level is leaf node which we already have
    
    // Build children up to second tier (just before root)
    for (int level = levels - 1; level > 1; level--) {
      node = addUnknownNode(node, level - 1);
    }
    
    return node;
  }
  
  private ClassificationNode addUnknownNode(ClassificationNode child, int level) {
    
    Map<ClassificationNode, Double> children = Maps.newHashMap();
    
    children.put(child, 1.0);
    
    // Intermediate unknown nodes are named after their level, for example "Unknown-2", and each
    // holds its single child at weight 1.0.
    return new ClassificationNode(UNKNOWN + "-" + level, UNKNOWN, null, children);
  }
  
  private ClassificationNode copyClassificationNodesAndBuildMaps(
      Classification classf,
      ClassificationNode node,
      Set<Asset> uv,
      Map<ClassificationNode, Attribute<Double>> attConstits,
      ClassificationNode unknownRootNode,
      SortedSet<Asset> unclassifiedAssets) {
    
    ClassificationNode nodeCopy = null;
    
    // Leaves are copied with their constituents filtered to the universe; a leaf without
    // constituents gets no entry in the constituents map.
    if (node.isLeaf()) {
      nodeCopy = new ClassificationNode(node.getName(), node.getDescription(), node.getCode());
      Attribute<Double> constits = classf.getConstituents(node);
      
      if (constits != null) {
        
        Attribute<Double> constitsCopy = constits.makeMetaDataOnlyCopy();
        
        for (Map.Entry<Asset, Double> entry : constits.entrySet()) {
          
          Asset a = entry.getKey();
          
          if (uv.contains(a)) {
            constitsCopy.put(a, entry.getValue());
            // Removing the asset here marks it as classified for the root's check later in the
            // recursion.
            unclassifiedAssets.remove(a);
          }
        }
        
        attConstits.put(nodeCopy, constitsCopy);
      }
      
      return nodeCopy;
    }
    
    Map<ClassificationNode, Double> children = Maps.newHashMap();
    
    SortedMap<Asset, Double> assetConstituents = Maps.newTreeMap();
    
    for (ClassificationNode child : node.getChildren()) {
      ClassificationNode childCopy = copyClassificationNodesAndBuildMaps(
          classf,
          child,
          uv,
          attConstits,
          unknownRootNode,
          unclassifiedAssets);
      
      // Child weights are carried over unchanged from the original node.
      children.put(childCopy, node.getWeight(child));
    }
    
    // The root is recognised by its name. All of its children have been visited by this point, so
    // the unclassified set is complete when it is tested.
    if (node.getName().equals(classf.getClassificationScheme().getRoot().getName())
        && !unclassifiedAssets.isEmpty()) {
      children.put(unknownRootNode, 1.0);
      
      for (Asset a : unclassifiedAssets) {
        assetConstituents.put(a, 1.0);
      }
    }
    
    nodeCopy = new ClassificationNode(node.getName(), node.getDescription(), node.getCode(), children);
    
    return nodeCopy;
  }
  
  public Row<ClassificationNode> getRow(ClassificationNode node) {
    List<Object> colValues = Lists.newArrayList();
    
    for (AssetAnalyticColumn<?> col : config.getColumns()) {
      
      Map<ClassificationNode, ?> aggValues = aggColumnValues.get(col);
      
      // A column with no aggregated result gives null for this node.
      if (aggValues == null) {
        colValues.add(null);
      } else {
        colValues.add(aggValues.get(node));
      }
    }
    
    return new DefaultRow<ClassificationNode>(node, node.getDescription(), colValues);
  }
  
  public Classification getClassification() {
    return classification;
  }
  
  @Override
  public boolean isTreeTable() {
    // The table counts as a tree only after a classification has been built.
    return classification != null;
  }
}
