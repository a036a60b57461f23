package com.teltavo.model.classification;

import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A classification scheme plus, for each leaf node, the assets that belong to it, with their
 * weights.
 */
public class Classification {
  private final String name;
  private final String description;
  private final LocalDate date;
  private final ClassificationScheme scheme;
  private final Map<ClassificationNode, Attribute<Double>> constituents;
  private final Set<Tag> tags;

  /**
   * @param constituents keyed by the nodes of the scheme's tree; a value may be null
   * @param tags the tags, or null; typed loosely because callers also pass an empty asset set
   */
  @SuppressWarnings("unchecked")
  public Classification(String name, String description, LocalDate date, ClassificationScheme scheme,
      Map<ClassificationNode, Attribute<Double>> constituents, Set<?> tags) {
    this.name = name;
    this.description = description;
    this.date = date;
    this.scheme = scheme;
    this.constituents = constituents;
    this.tags = tags == null ? Collections.<Tag>emptySet() : (Set<Tag>) tags;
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

  public ClassificationScheme getClassificationScheme() {
    return scheme;
  }

  /** The constituents of a node, or null if it has none. */
  public Attribute<Double> getConstituents(ClassificationNode node) {
    return constituents.get(node);
  }

  /** All assets found in any node's constituents. */
  public Set<Asset> getAllAssets() {
    Set<Asset> assets = Sets.newHashSet();
    for (Attribute<Double> attribute : constituents.values()) {
      if (attribute != null) {
        assets.addAll(attribute.keySet());
      }
    }
    return assets;
  }
}
