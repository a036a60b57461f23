package com.teltavo.model.classification;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers over classification trees, schemes and classifications.
 */
public final class ClassificationUtils {

  private ClassificationUtils() {
  }

  /**
   * Visits every node below and including start, depth first, passing each node's depth
   * (startLevel at start).
   * 
   * @param childrenFirst true visits every child before its parent (post-order), false every
   *          parent before its children (pre-order)
   */
  public static void traverseDepthFirst(ClassificationNode start, ClassificationNodeVisitor visitor, boolean childrenFirst, int startLevel) {
    if (!childrenFirst) {
      visitor.visit(start, startLevel);
    }
    for (ClassificationNode child : start.getChildren()) {
      traverseDepthFirst(child, visitor, childrenFirst, startLevel + 1);
    }
    if (childrenFirst) {
      visitor.visit(start, startLevel);
    }
  }

  public static Set<ClassificationNode> getAllLeafNodes(ClassificationScheme scheme) {
    return getAllLeafNodes(scheme.getRoot());
  }

  /** The leaves below and including node, in pre-order. */
  public static Set<ClassificationNode> getAllLeafNodes(ClassificationNode node) {
    Set<ClassificationNode> leaves = Sets.newLinkedHashSet();
    for (ClassificationNode n : getNodesBelow(node)) {
      if (n.isLeaf()) {
        leaves.add(n);
      }
    }
    return leaves;
  }

  /** Every node of the scheme, root first, in pre-order. */
  public static Collection<ClassificationNode> getAllNodes(ClassificationScheme scheme) {
    return getNodesBelow(scheme.getRoot());
  }

  private static List<ClassificationNode> getNodesBelow(ClassificationNode start) {
    final List<ClassificationNode> nodes = Lists.newArrayList();
    traverseDepthFirst(start, new ClassificationNodeVisitor() {
      @Override
      public void visit(ClassificationNode node, int level) {
        nodes.add(node);
      }
    }, false, 0);
    return nodes;
  }

  /** The nodes at the depth whose name in getLevels() is levelName; empty for an unknown name. */
  public static Collection<ClassificationNode> getAllNodesAtLevel(String levelName, ClassificationScheme scheme) {
    final int depth = scheme.getLevels().indexOf(levelName);
    final List<ClassificationNode> nodes = Lists.newArrayList();
    traverseDepthFirst(scheme.getRoot(), new ClassificationNodeVisitor() {
      @Override
      public void visit(ClassificationNode node, int level) {
        if (level == depth) {
          nodes.add(node);
        }
      }
    }, false, 0);
    return nodes;
  }

  public static Collection<ClassificationNode> getAllNodesAtLevel(String levelName, Classification classification) {
    return getAllNodesAtLevel(levelName, classification.getClassificationScheme());
  }

  /**
   * The constituents of a leaf, or for an inner node the sum of its children's constituents, each
   * scaled by the child's weight. Null when no leaf below the node has constituents.
   */
  public static Attribute<Double> getNodeConstituents(Classification classification, ClassificationNode node) {
    if (node.isLeaf()) {
      return classification.getConstituents(node);
    }
    Attribute<Double> result = null;
    for (ClassificationNode child : node.getChildren()) {
      Attribute<Double> childConstituents = getNodeConstituents(classification, child);
      if (childConstituents == null) {
        continue;
      }
      if (result == null) {
        result = Attribute.getDoubleInstance(node.getName(), node.getDescription(), classification.getDate(), UnitType.NUMBER);
      }
      double weight = node.getWeight(child);
      for (Map.Entry<Asset, Double> entry : childConstituents.entrySet()) {
        Double value = result.get(entry.getKey());
        result.put(entry.getKey(), (value == null ? 0.0 : value) + weight * entry.getValue());
      }
    }
    return result;
  }

  /**
   * Keeps only the named levels: the nodes at each level become the children of their ancestor at
   * the level before, weighted by the product of the weights on the path between them, and the
   * nodes at the last level become leaves holding their node constituents in the classification.
   */
  public static Classification squeezeClassification(List<String> levelNames, Classification classification) {
    ClassificationScheme scheme = classification.getClassificationScheme();
    List<Integer> depths = Lists.newArrayList();
    for (String levelName : levelNames) {
      depths.add(scheme.getLevels().indexOf(levelName));
    }
    Map<ClassificationNode, Attribute<Double>> constituents = Maps.newHashMap();
    ClassificationNode root = squeeze(classification, scheme.getRoot(), 0, depths, 0, constituents);
    ClassificationScheme squeezed = new ClassificationScheme(scheme.getName(), scheme.getDescription(), scheme.getDate(), root,
        Lists.newArrayList(levelNames), scheme.getTags());
    return new Classification(classification.getName(), classification.getDescription(), classification.getDate(), squeezed,
        constituents, classification.getTags());
  }

  private static ClassificationNode squeeze(Classification classification, ClassificationNode node, int depth, List<Integer> depths, int next,
      Map<ClassificationNode, Attribute<Double>> constituents) {
    if (next == depths.size()) {
      ClassificationNode leaf = new ClassificationNode(node.getName(), node.getDescription(), node.getCode());
      constituents.put(leaf, getNodeConstituents(classification, node));
      return leaf;
    }
    Map<ClassificationNode, Double> descendants = Maps.newLinkedHashMap();
    collectAtDepth(node, depths.get(next) - depth, 1.0, descendants);
    Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
    for (Map.Entry<ClassificationNode, Double> entry : descendants.entrySet()) {
      children.put(squeeze(classification, entry.getKey(), depths.get(next), depths, next + 1, constituents), entry.getValue());
    }
    return new ClassificationNode(node.getName(), node.getDescription(), node.getCode(), children);
  }

  private static void collectAtDepth(ClassificationNode node, int levelsDown, double weight, Map<ClassificationNode, Double> found) {
    if (levelsDown == 0) {
      found.put(node, weight);
      return;
    }
    for (ClassificationNode child : node.getChildren()) {
      collectAtDepth(child, levelsDown - 1, weight * node.getWeight(child), found);
    }
  }

  /**
   * Puts a copy of bottom's tree below every leaf of top. Each new leaf holds the assets found both
   * in its top leaf and in its bottom leaf, valued at the product of the two values.
   */
  public static Classification combineClassifications(Classification top, Classification bottom) {
    ClassificationScheme topScheme = top.getClassificationScheme();
    ClassificationScheme bottomScheme = bottom.getClassificationScheme();
    Map<ClassificationNode, Attribute<Double>> constituents = Maps.newHashMap();
    ClassificationNode root = combine(top, topScheme.getRoot(), bottom, constituents);
    List<String> levels = Lists.newArrayList(topScheme.getNonRootLevels());
    levels.addAll(bottomScheme.getNonRootLevels());
    String name = top.getName() + " by " + bottom.getName();
    ClassificationScheme scheme = new ClassificationScheme(topScheme.getName() + " by " + bottomScheme.getName(), name,
        topScheme.getDate(), root, levels, topScheme.getTags());
    return new Classification(name, name, top.getDate(), scheme, constituents, top.getTags());
  }

  private static ClassificationNode combine(Classification top, ClassificationNode topNode, Classification bottom,
      Map<ClassificationNode, Attribute<Double>> constituents) {
    Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
    if (topNode.isLeaf()) {
      ClassificationNode bottomRoot = bottom.getClassificationScheme().getRoot();
      for (ClassificationNode child : bottomRoot.getChildren()) {
        children.put(copyBottom(top.getConstituents(topNode), bottom, child, constituents), bottomRoot.getWeight(child));
      }
    } else {
      for (ClassificationNode child : topNode.getChildren()) {
        children.put(combine(top, child, bottom, constituents), topNode.getWeight(child));
      }
    }
    return new ClassificationNode(topNode.getName(), topNode.getDescription(), topNode.getCode(), children);
  }

  private static ClassificationNode copyBottom(Attribute<Double> topConstituents, Classification bottom, ClassificationNode node,
      Map<ClassificationNode, Attribute<Double>> constituents) {
    if (!node.isLeaf()) {
      Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
      for (ClassificationNode child : node.getChildren()) {
        children.put(copyBottom(topConstituents, bottom, child, constituents), node.getWeight(child));
      }
      return new ClassificationNode(node.getName(), node.getDescription(), node.getCode(), children);
    }
    ClassificationNode leaf = new ClassificationNode(node.getName(), node.getDescription(), node.getCode());
    Attribute<Double> both = Attribute.getDoubleInstance(node.getName(), node.getDescription(), bottom.getDate(), UnitType.NUMBER);
    Attribute<Double> bottomConstituents = bottom.getConstituents(node);
    if (topConstituents != null && bottomConstituents != null) {
      for (Map.Entry<Asset, Double> entry : topConstituents.entrySet()) {
        Double value = bottomConstituents.get(entry.getKey());
        if (value != null) {
          both.put(entry.getKey(), entry.getValue() * value);
        }
      }
    }
    constituents.put(leaf, both);
    return leaf;
  }

  /** 0 for a leaf, otherwise one more than the deepest of its children. */
  public static int getMaxDepth(ClassificationNode node) {
    int depth = 0;
    for (ClassificationNode child : node.getChildren()) {
      depth = Math.max(depth, getMaxDepth(child) + 1);
    }
    return depth;
  }

  /** The first node in pre-order below and including start with that name, or null. */
  public static ClassificationNode getClassificationNodeByName(String name, ClassificationNode start) {
    for (ClassificationNode node : getNodesBelow(start)) {
      if (node.getName().equals(name)) {
        return node;
      }
    }
    return null;
  }
}
