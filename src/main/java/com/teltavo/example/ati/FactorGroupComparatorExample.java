package com.teltavo.example.ati;

import com.teltavo.model.classification.ClassificationNode;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Example comparator putting factor groups in a custom order: Market, Style, Industry, Country,
 * then currency groups, then any other group by name.
 */
public class FactorGroupComparatorExample implements Comparator<ClassificationNode> {

  private static final List<String> GROUP_ORDER = Arrays.asList("Market", "Style", "Industry", "Country");

  @Override
  public int compare(ClassificationNode node1, ClassificationNode node2) {
    int result = Integer.compare(getRank(node1.getName()), getRank(node2.getName()));
    return result != 0 ? result : node1.getName().compareTo(node2.getName());
  }

  private static int getRank(String groupName) {
    int index = GROUP_ORDER.indexOf(groupName);
    if (index >= 0) {
      return index;
    }
    return groupName.endsWith("Currency") ? GROUP_ORDER.size() : GROUP_ORDER.size() + 1;
  }
}
