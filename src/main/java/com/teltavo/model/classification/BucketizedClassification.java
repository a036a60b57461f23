package com.teltavo.model.classification;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A classification with one level of buckets below the root: one bucket per distinct value of a
 * text attribute, holding the assets with that value at 1.0.
 */
public class BucketizedClassification extends Classification {

  /**
   * @param input the definition of the buckets, the name and the description
   * @param source the attribute whose values give the buckets
   * @param universe only these assets are bucketed; null buckets every asset of source
   * @param sortBuckets true orders the buckets by name, false by first occurrence in source
   */
  public BucketizedClassification(BucketizedClassificationInput input, Attribute<String> source, Set<Asset> universe, boolean sortBuckets) {
    this(input, dateOf(input, source), buckets(input, source, universe, sortBuckets));
  }

  private BucketizedClassification(BucketizedClassificationInput input, LocalDate date, Map<ClassificationNode, Attribute<Double>> buckets) {
    super(input.name, input.description, date, scheme(input, date, buckets), buckets, input.tags);
  }

  private static LocalDate dateOf(BucketizedClassificationInput input, Attribute<String> source) {
    return input.date != null ? input.date : source.getDate();
  }

  private static Map<ClassificationNode, Attribute<Double>> buckets(BucketizedClassificationInput input, Attribute<String> source,
      Set<Asset> universe, boolean sortBuckets) {
    Map<String, Attribute<Double>> byName = sortBuckets ? Maps.<String, Attribute<Double>>newTreeMap() : Maps.<String, Attribute<Double>>newLinkedHashMap();
    for (Map.Entry<Asset, String> entry : source.entrySet()) {
      Asset asset = entry.getKey();
      // An asset without a value belongs to no bucket.
      if (entry.getValue() == null || input.excludedAssets.contains(asset) || (universe != null && !universe.contains(asset))) {
        continue;
      }
      String bucket = input.bucketPrefix + entry.getValue();
      Attribute<Double> members = byName.get(bucket);
      if (members == null) {
        members = Attribute.getDoubleInstance(bucket, bucket, dateOf(input, source), UnitType.NUMBER);
        byName.put(bucket, members);
      }
      members.put(asset, 1.0);
    }
    Map<ClassificationNode, Attribute<Double>> buckets = Maps.newLinkedHashMap();
    for (Map.Entry<String, Attribute<Double>> entry : byName.entrySet()) {
      buckets.put(new ClassificationNode(entry.getKey(), entry.getKey(), null), entry.getValue());
    }
    return buckets;
  }

  private static ClassificationScheme scheme(BucketizedClassificationInput input, LocalDate date, Map<ClassificationNode, Attribute<Double>> buckets) {
    Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
    for (ClassificationNode bucket : buckets.keySet()) {
      children.put(bucket, 1.0);
    }
    ClassificationNode root = new ClassificationNode(input.name, input.description, null, children);
    return new ClassificationScheme(input.name, input.description, date, root, Lists.newArrayList(input.sourceAttributeName), input.tags);
  }
}
