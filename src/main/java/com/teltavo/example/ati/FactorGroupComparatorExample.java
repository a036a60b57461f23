package com.teltavo.example.ati;

import com.teltavo.model.classification.ClassificationNode;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Example comparator putting factor groups in a custom order: Market, Style, Industry, Country,
 * then currency groups, then any other group by name. A "-Covariance" node follows its group.
 */
public class FactorGroupComparatorExample implements Comparator<ClassificationNode> {

  private static final List<String> GROUP_ORDER = Arrays.asList("Market", "Style", "Industry", "Country");
  private static final String COVARIANCE_SUFFIX = "-Covariance";

  @Override
  public int compare(ClassificationNode node1, ClassificationNode node2) {
    String group1 = getGroupName(node1);
    String group2 = getGroupName(node2);
    int result = Integer.compare(getRank(group1), getRank(group2));
    if (result == 0) {
      result = group1.compareTo(group2);
    }
    if (result == 0) {
      result = Boolean.compare(isCovariance(node1), isCovariance(node2));
    }
    return result;
  }

  private static boolean isCovariance(ClassificationNode node) {
    return node.getName().endsWith(COVARIANCE_SUFFIX);
  }

  private static String getGroupName(ClassificationNode node) {
    String name = node.getName();
    return isCovariance(node) ? name.substring(0, name.length() - COVARIANCE_SUFFIX.length()) : name;
  }

  private static int getRank(String groupName) {
    int index = GROUP_ORDER.indexOf(groupName);
    if (index >= 0) {
      return index;
    }
    return groupName.endsWith("Currency") ? GROUP_ORDER.size() : GROUP_ORDER.size() + 1;
  }
}
