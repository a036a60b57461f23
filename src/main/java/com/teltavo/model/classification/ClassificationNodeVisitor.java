package com.teltavo.model.classification;

/**
 * Called once per node by {@link ClassificationUtils#traverseDepthFirst}.
 */
public interface ClassificationNodeVisitor {

  /**
   * @param node the node visited
   * @param level its depth: the start level at the node the traversal starts from, plus one per
   *          generation below it
   */
  void visit(ClassificationNode node, int level);
}
