package com.teltavo.model.classification;

import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that copy, merge and check classification schemes.
 */
public final class ClassificationSchemeUtils {

  private ClassificationSchemeUtils() {
  }

  /** A deep copy: new nodes with the same names, descriptions, codes and weights. */
  public static ClassificationScheme clone(ClassificationScheme scheme) {
    return new ClassificationScheme(scheme.getName(), scheme.getDescription(), scheme.getDate(), mergeNodes(scheme.getRoot(), null),
        Lists.newArrayList(scheme.getNonRootLevels()), scheme.getTags());
  }

  /**
   * A new scheme whose tree is the union of both trees, children being matched by name under each
   * parent. Name, date, tags and the weights of children in both trees come from first; the level
   * names from the scheme with more levels, first on a tie.
   */
  public static ClassificationScheme merge(ClassificationScheme first, ClassificationScheme second) {
    List<String> levels = (first.getNumberOfLevels() >= second.getNumberOfLevels() ? first : second).getNonRootLevels();
    return new ClassificationScheme(first.getName(), first.getDescription(), first.getDate(), mergeNodes(first.getRoot(), second.getRoot()),
        Lists.newArrayList(levels), first.getTags());
  }

  /** Copies first, merged with second (which may be null). */
  private static ClassificationNode mergeNodes(ClassificationNode first, ClassificationNode second) {
    List<ClassificationNode> others = Lists.newArrayList(second == null ? Collections.<ClassificationNode>emptyList() : second.getChildren());
    Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
    for (ClassificationNode child : first.getChildren()) {
      ClassificationNode match = null;
      for (Iterator<ClassificationNode> it = others.iterator(); match == null && it.hasNext();) {
        ClassificationNode other = it.next();
        if (other.getName().equals(child.getName())) {
          match = other;
          it.remove();
        }
      }
      children.put(mergeNodes(child, match), first.getWeight(child));
    }
    for (ClassificationNode other : others) {
      children.put(mergeNodes(other, null), second.getWeight(other));
    }
    return new ClassificationNode(first.getName(), first.getDescription(), first.getCode(), children);
  }

  /**
   * Checks that the scheme can break down the model's factor variance: every leaf must be a factor
   * of the model.
   * 
   * @throws IllegalArgumentException naming the first leaf that is not a factor
   */
  public static void checkScheme(FactorRiskModel frm, ClassificationScheme scheme) {
    for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(scheme)) {
      if (!frm.getFactorNames().contains(leaf.getName())) {
        throw new IllegalArgumentException("leaf '" + leaf.getName() + "' of classification scheme '" + scheme.getName()
            + "' is not a factor of risk model '" + frm.getName() + "'");
      }
    }
  }
}
