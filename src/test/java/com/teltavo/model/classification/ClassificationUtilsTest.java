/*
 * Exercises the tree helpers on a fixed two-level factor tree held in instance fields, which JUnit
 * 5 rebuilds for each test. Leaves f1, f2 and f3 hold asset members through small attributes with
 * weight 1.0 each, and the classification maps each leaf to its members. The tests cover level
 * naming and depth, traversal order, summing constituents up through weighted children, squeezing
 * away levels, and nesting a second classification under the leaves of the first.
 */
package com.teltavo.model.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

/** Tree: Factor -> Market (1.0) -> f1; Industry (0.5) -> f2, f3; levels "groups", "factors". */
class ClassificationUtilsTest {
  private static final LocalDate DATE = new LocalDate(2009, 1, 1);
  private static final Asset A1 = new SimpleAsset("A1"), A2 = new SimpleAsset("A2"), A3 = new SimpleAsset("A3");

  private final ClassificationNode f1 = new ClassificationNode("f1", null, null), f2 = new ClassificationNode("f2", null, null),
      f3 = new ClassificationNode("f3", null, null);
  /**
   * Market weighs 1.0 and Industry 0.5 under the root. These weights scale constituents whenever
   * they are summed up to the root.
   */
  private final ClassificationNode market = new ClassificationNode("Market", null, null, children(f1, 1.0));
  private final ClassificationNode industry = new ClassificationNode("Industry", null, null, children(f2, 1.0, f3, 1.0));
  private final ClassificationScheme scheme = new ClassificationScheme("Scheme", null, DATE,
      new ClassificationNode("Factor", null, null, children(market, 1.0, industry, 0.5)), Lists.newArrayList("groups", "factors"), null);
  /**
   * A2 is a member of both f2 and f3, which is why it sums to 2.0 under Industry.
   */
  private final Classification classification = new Classification("Cls", null, DATE, scheme,
      ImmutableMap.of(f1, members(A1), f2, members(A2), f3, members(A2, A3)), null);

  /**
   * Arguments alternate between node and weight, and the linked map keeps the children in the
   * order given.
   */
  private static Map<ClassificationNode, Double> children(Object... nodesAndWeights) {
    Map<ClassificationNode, Double> map = Maps.newLinkedHashMap();
    for (int i = 0; i < nodesAndWeights.length; i += 2) {
      map.put((ClassificationNode) nodesAndWeights[i], (Double) nodesAndWeights[i + 1]);
    }
    return map;
  }

  /**
   * Every asset gets weight 1.0, so a summed constituent counts how many leaves an asset belongs
   * to.
   */
  private static Attribute<Double> members(Asset... assets) {
    Attribute<Double> attribute = Attribute.getDoubleInstance("members", null, DATE, UnitType.NUMBER);
    for (Asset a : assets) {
      attribute.put(a, 1.0);
    }
    return attribute;
  }

  private static List<String> names(Iterable<ClassificationNode> nodes) {
    List<String> names = Lists.newArrayList();
    for (ClassificationNode n : nodes) {
      names.add(n.getName());
    }
    return names;
  }

  /** Level index = depth, index 0 being the root level; tree tables need balanced schemes. */
  @Test
  void levelsAreIndexedByDepth() {
    // getLevels puts the scheme's own name in front of the two given names, which gives three
    // levels for a depth of two.
    assertEquals(Lists.newArrayList("Scheme", "groups", "factors"), scheme.getLevels());
    assertEquals(3, scheme.getNumberOfLevels());
    assertEquals(2, ClassificationUtils.getMaxDepth(scheme.getRoot()));
    assertEquals(Lists.newArrayList("Market", "Industry"), names(ClassificationUtils.getAllNodesAtLevel(scheme.getLevelName(1), scheme)));
    // Nodes looked up by level through the classification are the very leaf objects of the scheme,
    // in tree order.
    assertEquals(Lists.newArrayList(f1, f2, f3), Lists.newArrayList(ClassificationUtils.getAllNodesAtLevel("factors", classification)));
    assertEquals(Sets.newHashSet(f1, f2, f3), ClassificationUtils.getAllLeafNodes(scheme));
    // A scheme is balanced only when every leaf sits at the same depth. Hanging f4 straight under
    // the root, beside Market's deeper f1, breaks that.
    assertTrue(scheme.isBalanced());
    ClassificationNode uneven = new ClassificationNode("Root", null, null, children(market, 1.0, new ClassificationNode("f4", null, null), 1.0));
    assertFalse(new ClassificationScheme("Uneven", null, DATE, uneven, Lists.newArrayList("groups", "factors"), null).isBalanced());
  }

  /** Aggregators need children before parents; printing and name lookup go parents first. */
  @Test
  void traversalOrder() {
    final List<String> visits = Lists.newArrayList();
    ClassificationNodeVisitor recorder = new ClassificationNodeVisitor() {
      @Override
      public void visit(ClassificationNode node, int level) {
        visits.add(node.getName() + "@" + level);
      }
    };
    // With true, each child subtree is visited before its parent, which is post-order. Levels
    // count up from the start value of 0.
    ClassificationUtils.traverseDepthFirst(scheme.getRoot(), recorder, true, 0);
    assertEquals(Lists.newArrayList("f1@2", "Market@1", "f2@2", "f3@2", "Industry@1", "Factor@0"), visits);
    visits.clear();
    // With false, the parent comes first. Traversal can start at an inner node, and the given
    // start level 1 is used as its level.
    ClassificationUtils.traverseDepthFirst(industry, recorder, false, 1);
    assertEquals(Lists.newArrayList("Industry@1", "f2@2", "f3@2"), visits);
    assertEquals(Lists.newArrayList("Factor", "Market", "f1", "Industry", "f2", "f3"), names(ClassificationUtils.getAllNodes(scheme)));
    assertSame(f2, ClassificationUtils.getClassificationNodeByName("f2", scheme.getRoot()));
    // The lookup searches only below the given node, so f2 is not found under Market.
    assertNull(ClassificationUtils.getClassificationNodeByName("f2", market));
  }

  /** Inner nodes hold the weighted sum of their leaves; a squeeze keeps the named levels only. */
  @Test
  void nodeConstituentsAndSqueeze() {
    // Under Industry, A2 gets 1.0 from f2 plus 1.0 from f3, for 2.0, and A3 gets 1.0 from f3.
    assertEquals(ImmutableMap.of(A2, 2.0, A3, 1.0), ClassificationUtils.getNodeConstituents(classification, industry));
    // At the root, Industry's sums are scaled by 0.5, giving A2 1.0 and A3 0.5. A1 comes from
    // Market at 1.0 * 1.0.
    assertEquals(ImmutableMap.of(A1, 1.0, A2, 1.0, A3, 0.5), ClassificationUtils.getNodeConstituents(classification, scheme.getRoot()));

    // Keeping only the groups level turns Market and Industry into leaves that hold the summed
    // members of their former children.
    Classification groups = ClassificationUtils.squeezeClassification(Lists.newArrayList("groups"), classification);
    assertEquals(Lists.newArrayList("Scheme", "groups"), groups.getClassificationScheme().getLevels());
    List<ClassificationNode> groupNodes = Lists.newArrayList(ClassificationUtils.getAllNodesAtLevel("groups", groups));
    assertEquals(Lists.newArrayList("Market", "Industry"), names(groupNodes));
    assertTrue(groupNodes.get(1).isLeaf());
    assertEquals(ImmutableMap.of(A2, 2.0, A3, 1.0), groups.getConstituents(groupNodes.get(1)));

    ClassificationNode root = ClassificationUtils.squeezeClassification(Lists.newArrayList("factors"), classification).getClassificationScheme().getRoot();
    List<Double> weights = Lists.newArrayList();
    for (ClassificationNode leaf : root.getChildren()) {
      weights.add(root.getWeight(leaf));
    }
    // Keeping only the factors level hangs the leaves straight under the root, weighted by the
    // product along their old path: f1 gets 1.0 * 1.0, and f2 and f3 each get 0.5 * 1.0.
    assertEquals(Lists.newArrayList(1.0, 0.5, 0.5), weights);
  }

  /** Every top leaf gets the bottom tree; a new leaf holds the assets in both leaves. */
  @Test
  void combineNestsBottomUnderTopLeaves() {
    ClassificationNode big = new ClassificationNode("Big", null, null), small = new ClassificationNode("Small", null, null);
    ClassificationScheme bucketScheme = new ClassificationScheme("Size", null, DATE, new ClassificationNode("Size", null, null, children(big, 1.0, small, 1.0)),
        Lists.newArrayList("buckets"), null);
    Classification sizes = new Classification("Size", null, DATE, bucketScheme, ImmutableMap.of(big, members(A1, A2), small, members(A3)), Collections.<Asset>emptySet());
    Classification groups = ClassificationUtils.squeezeClassification(Lists.newArrayList("groups"), classification);

    // Each group leaf of the top classification gets its own Big and Small buckets. A combined
    // leaf holds the assets in both its group and its bucket.
    Classification combined = ClassificationUtils.combineClassifications(groups, sizes);
    ClassificationScheme s = combined.getClassificationScheme();
    // The combined levels are the top's non-root levels followed by the bottom's levels.
    assertEquals(Lists.newArrayList("groups", "buckets"), s.getNonRootLevels());
    assertTrue(s.isBalanced());
    Map<String, Map<Asset, Double>> leaves = Maps.newHashMap();
    for (ClassificationNode group : s.getRoot().getChildren()) {
      for (ClassificationNode bucket : group.getChildren()) {
        leaves.put(group.getName() + "/" + bucket.getName(), combined.getConstituents(bucket));
      }
    }
    // Industry holds A2 (at 2.0) and A3, while Big holds A1 and A2. They share only A2, which
    // keeps Industry's weight of 2.0.
    assertEquals(ImmutableMap.of(A2, 2.0), leaves.get("Industry/Big"));
    assertEquals(ImmutableMap.of(A3, 1.0), leaves.get("Industry/Small"));
    assertEquals(ImmutableMap.of(A1, 1.0), leaves.get("Market/Big"));
    // Market holds only A1, and A1 is not in Small, so that leaf exists but is empty.
    assertTrue(leaves.get("Market/Small").isEmpty());
  }
}
