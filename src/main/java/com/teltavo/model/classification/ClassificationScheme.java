package com.teltavo.model.classification;

import com.teltavo.model.Tag;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A named, dated, tagged classification tree: a root node plus the names of its levels.
 */
public class ClassificationScheme {
  private final String name;
  private final String description;
  private final LocalDate date;
  private final ClassificationNode root;
  private final List<String> nonRootLevels;
  private final Set<Tag> tags;

  /**
   * @param levels the names of the levels below the root, from the top down
   * @param tags may be null
   */
  public ClassificationScheme(String name, String description, LocalDate date, ClassificationNode root, List<String> levels, Set<Tag> tags) {
    this.name = name;
    this.description = description;
    this.date = date;
    this.root = root;
    this.nonRootLevels = levels;
    this.tags = tags == null ? Collections.<Tag>emptySet() : tags;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public LocalDate getDate() {
    return date;
  }

  public Set<Tag> getTags() {
    return tags;
  }

  public ClassificationNode getRoot() {
    return root;
  }

  /** The level names below the root, as given. */
  public List<String> getNonRootLevels() {
    return nonRootLevels;
  }

  /** All level names indexed by depth: the root level, named after the scheme, then the others. */
  public List<String> getLevels() {
    List<String> levels = Lists.newArrayList(name);
    levels.addAll(nonRootLevels);
    return levels;
  }

  public String getLevelName(int depth) {
    return getLevels().get(depth);
  }

  /** The number of levels, the root level included. */
  public int getNumberOfLevels() {
    return nonRootLevels.size() + 1;
  }

  /** True when every leaf sits at the same depth. */
  public boolean isBalanced() {
    return ClassificationUtils.getMaxDepth(root) == minLeafDepth(root);
  }

  private static int minLeafDepth(ClassificationNode node) {
    int min = Integer.MAX_VALUE;
    for (ClassificationNode child : node.getChildren()) {
      min = Math.min(min, minLeafDepth(child) + 1);
    }
    return node.isLeaf() ? 0 : min;
  }

  /** The tree as text, one node per line, indented by depth, each child with its weight. */
  public String toStringTree() {
    StringBuilder text = new StringBuilder(name).append(" ").append(getLevels()).append("\n");
    appendTree(text, root, null, 0);
    return text.toString();
  }

  private static void appendTree(StringBuilder text, ClassificationNode node, ClassificationNode parent, int depth) {
    for (int i = 0; i < depth; i++) {
      text.append("  ");
    }
    text.append(node.getName());
    if (parent != null) {
      text.append(" (").append(parent.getWeight(node)).append(")");
    }
    text.append("\n");
    for (ClassificationNode child : node.getChildren()) {
      appendTree(text, child, node, depth + 1);
    }
  }
}
