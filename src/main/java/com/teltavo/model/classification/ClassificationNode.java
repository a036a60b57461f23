package com.teltavo.model.classification;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A node of a classification tree: a name, a description, a code and, unless it is a leaf, its
 * children with their weights. Nodes carry no parent, so one node may sit in several trees.
 */
public class ClassificationNode {
  private final String name;
  private final String description;
  private final String code;
  private final Map<ClassificationNode, Double> children;

  /** Makes a leaf. */
  public ClassificationNode(String name, String description, String code) {
    this(name, description, code, null);
  }

  /** A null or empty map makes a leaf. */
  public ClassificationNode(String name, String description, String code, Map<ClassificationNode, Double> children) {
    this.name = name;
    this.description = description;
    this.code = code;
    this.children = children == null ? Collections.<ClassificationNode, Double>emptyMap() : children;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getCode() {
    return code;
  }

  /** The direct children, empty for a leaf. */
  public Collection<ClassificationNode> getChildren() {
    return children.keySet();
  }

  public boolean isLeaf() {
    return children.isEmpty();
  }

  /** The weight of a direct child; 0 for a node that is not a child of this one. */
  public double getWeight(ClassificationNode child) {
    Double weight = children.get(child);
    return weight == null ? 0.0 : weight;
  }

  /**
   * Equality is identity, as in Object; the hash follows the name so that hash-based
   * collections of nodes iterate in the same order on every run.
   */
  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}
