/*
 * Checks that a bucketized classification built from a text attribute makes one leaf bucket under
 * the root for each distinct value. The levels are named after the classification and the source
 * attribute, each member gets a weight of 1.0, and excluded assets appear in no bucket and not in
 * the asset set.
 */
package com.teltavo.model.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class BucketizedClassificationTest {

  /** One bucket per distinct value (B, A, B give two), members at 1.0; excluded assets in none. */
  @Test
  void oneBucketPerDistinctValue() {
    Asset a1 = new SimpleAsset("A1"), a2 = new SimpleAsset("A2"), a3 = new SimpleAsset("A3"), a4 = new SimpleAsset("A4");
    Attribute<String> source = Attribute.getInstance("sector", null, new LocalDate(2009, 1, 1), UnitType.TEXT, String.class);
    source.put(a1, "B");
    source.put(a2, "A");
    source.put(a3, "B");
    source.put(a4, "A");
    // a4 goes into the exclusion set, so bucket A ends up holding a2 alone even though a4 also has
    // the value A.
    BucketizedClassificationInput input = BucketizedClassificationInput.getBucketizedClassificationInputUniqueBuckets("Cls", "by sector",
        "sector", "", null, null, Collections.singleton(a4));
    Classification cls = new BucketizedClassification(input, source, null, true);

    ClassificationScheme scheme = cls.getClassificationScheme();
    assertEquals(Lists.newArrayList("Cls", "sector"), scheme.getLevels());
    List<ClassificationNode> buckets = Lists.newArrayList(scheme.getRoot().getChildren());
    assertEquals(2, buckets.size());
    // Bucket A comes first even though B was the first value put into the attribute.
    assertEquals("A", buckets.get(0).getName());
    assertEquals(ImmutableMap.of(a2, 1.0), cls.getConstituents(buckets.get(0)));
    assertEquals(ImmutableMap.of(a1, 1.0, a3, 1.0), cls.getConstituents(buckets.get(1)));
    assertEquals(Sets.newHashSet(a1, a2, a3), cls.getAllAssets());
  }
}
