package com.teltavo.model.classification;

import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;

import java.util.Collections;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Describes a classification that puts assets into buckets by the value of an attribute.
 */
public class BucketizedClassificationInput {
  final String name;
  final String description;
  final String sourceAttributeName;
  final String bucketPrefix;
  final LocalDate date;
  final Set<Tag> tags;
  final Set<Asset> excludedAssets;

  private BucketizedClassificationInput(String name, String description, String sourceAttributeName, String bucketPrefix, LocalDate date,
      Set<Tag> tags, Set<Asset> excludedAssets) {
    this.name = name;
    this.description = description;
    this.sourceAttributeName = sourceAttributeName;
    this.bucketPrefix = bucketPrefix;
    this.date = date;
    this.tags = tags;
    this.excludedAssets = excludedAssets == null ? Collections.<Asset>emptySet() : excludedAssets;
  }

  /**
   * One bucket per distinct value of the source attribute.
   * 
   * @param sourceAttributeName the attribute bucketed; it also names the level of the buckets
   * @param bucketPrefix put before each value to name its bucket
   * @param date the date of the classification; null takes the source attribute's date
   * @param tags the tags of the classification, or null
   * @param excludedAssets assets put in no bucket, or null
   */
  public static BucketizedClassificationInput getBucketizedClassificationInputUniqueBuckets(String name, String description,
      String sourceAttributeName, String bucketPrefix, LocalDate date, Set<Tag> tags, Set<Asset> excludedAssets) {
    return new BucketizedClassificationInput(name, description, sourceAttributeName, bucketPrefix, date, tags, excludedAssets);
  }
}
