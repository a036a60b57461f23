/*
 * Checks the merge of two classification schemes, with trees built by a helper from alternating
 * child nodes and weights. The first scheme is merged with a clone of the second, and the result
 * is compared by node names in traversal order, by the weights kept on shared nodes, and by
 * whether the root is a new node.
 */
package com.teltavo.model.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class ClassificationSchemeUtilsTest {

  /**
   * Arguments alternate between node and weight. An odd count fails with an index error on the
   * missing weight. The linked map keeps the children in the order they were given.
   */
  private static ClassificationNode node(String name, Object... childrenAndWeights) {
    Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
    for (int i = 0; i < childrenAndWeights.length; i += 2) {
      children.put((ClassificationNode) childrenAndWeights[i], (Double) childrenAndWeights[i + 1]);
    }
    return new ClassificationNode(name, null, null, children);
  }

  private static ClassificationScheme scheme(String name, ClassificationNode root) {
    return new ClassificationScheme(name, null, new LocalDate(2009, 1, 1), root, Lists.newArrayList("groups", "factors"), null);
  }

  /** Period schemes merge by child name under each parent; the first scheme's weights win. */
  @Test
  void mergeIsUnionByName() {
    ClassificationScheme first = scheme("First", node("Total", node("Style", node("f1"), 1.0), 1.0, node("Specific"), 1.0));
    ClassificationScheme second = scheme("Second", node("Total", node("Style", node("f1"), 2.0, node("f2"), 1.0), 3.0, node("Market Timing"), 1.0));

    ClassificationScheme merged = ClassificationSchemeUtils.merge(first, ClassificationSchemeUtils.clone(second));
    assertEquals("First", merged.getName());
    List<String> names = Lists.newArrayList();
    for (ClassificationNode n : ClassificationUtils.getAllNodes(merged)) {
      names.add(n.getName());
    }
    // Names come out parents first. At each level, nodes already in first keep their place and
    // nodes only in second, f2 and Market Timing, follow after them.
    assertEquals(Lists.newArrayList("Total", "Style", "f1", "f2", "Specific", "Market Timing"), names);
    ClassificationNode style = ClassificationUtils.getClassificationNodeByName("Style", merged.getRoot());
    // Style weighs 1.0 in first and 3.0 in second, and the merge keeps 1.0. Likewise, f1 keeps 1.0
    // over 2.0.
    assertEquals(1.0, merged.getRoot().getWeight(style));
    assertEquals(1.0, style.getWeight(ClassificationUtils.getClassificationNodeByName("f1", style)));
    // The merged root is a different node from first's root.
    assertNotSame(first.getRoot(), merged.getRoot());
  }
}
