/*
 * Tests the weighted median: assets that have a value but no weight are left out, and the result
 * is interpolated between the ranks of the two assets around the halfway point.
 */
package com.teltavo.ati.analytics.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.NoDataContext;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

class AssetMedianAnalyticTest {

	@Test
	void weightedMedianInterpolatesBetweenWeightedAssetsOnly() {
		EvaluationContext eval = new EvaluationContext(NoDataContext.create());
		Asset a1 = new SimpleAsset("A1"), a2 = new SimpleAsset("A2"), a3 = new SimpleAsset("A3"), unweighted = new SimpleAsset("U");
		AssetDoubleAnalytic values = new NamedAssetUniverse(ImmutableSet.of("values"));
		// U has a value but no weight, so it must not change the result.
		eval.addToCache(values, ImmutableMap.of(a1, 1.0, a2, 2.0, unweighted, 2.5, a3, 3.0));
		AssetDoubleAnalytic weights = new NamedAssetUniverse(ImmutableSet.of("weights"));
		// The weights sum to 1, and each rank is the weight before the asset plus half its own.
		// The 0.5 point lies (0.5 - 0.35) / 0.40 = 0.375 of the way from A2 (2.0) to A3 (3.0),
		// which gives 2.375.
		eval.addToCache(weights, ImmutableMap.of(a1, 0.2, a2, 0.3, a3, 0.5));

		// ranks 0.1, 0.35 and 0.75: the median lies between A2 and A3
		assertEquals(2.375, eval.evaluate(new AssetMedianAnalytic(values, weights), null), 1e-12);
	}
}
