/*
 * Tests asset filters that run over maps placed straight into the evaluation cache, so nothing is
 * loaded from the data controller. Greater-than and less-than drop the value that equals the
 * threshold. A plain range drops both bounds, a flagged range keeps every asset and clamps it into
 * the bounds, and removal drops the assets of another analytic.
 */
package com.teltavo.ati.analytics.asset.filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltavo.ati.NoDataContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.BooleanWrapper;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.jupiter.api.Test;

class AssetValueSelectionTest {

	@Test
	void comparisonsAreStrictAndRangeBoundsExclusive() {
		EvaluationContext eval = new EvaluationContext(NoDataContext.create());
		Asset a1 = new SimpleAsset("A1"), a2 = new SimpleAsset("A2"), a3 = new SimpleAsset("A3");
		// Here the universe is only a cache key; addToCache below makes evaluate return the given
		// map.
		AssetDoubleAnalytic values = new NamedAssetUniverse(ImmutableSet.of("values"));
		eval.addToCache(values, ImmutableMap.of(a1, 1.0, a2, 2.0, a3, 3.0));
		AssetDoubleAnalytic onlyA2 = new NamedAssetUniverse(ImmutableSet.of("A2"));
		// onlyA2 gives A2 a different value from the one in values, and the removal below still
		// drops A2.
		eval.addToCache(onlyA2, ImmutableMap.of(a2, 1.0));

		// A2 equals the threshold 2.0 and is dropped, so only A3 remains.
		assertEquals(ImmutableMap.of(a3, 3.0), eval.evaluate(new AssetValueGreaterThanSelectionAnalytic(values, new DoubleWrapper(2.0)), null));
		assertEquals(ImmutableMap.of(a1, 1.0), eval.evaluate(new AssetValueLessThanSelectionAnalytic(values, new DoubleWrapper(2.0)), null));
		// The bounds 1.0 and 3.0 are themselves excluded, so only the 2.0 of A2 remains.
		assertEquals(ImmutableMap.of(a2, 2.0),
				eval.evaluate(new AssetValueRangeSelectionAnalytic(values, new DoubleWrapper(1.0), new DoubleWrapper(3.0)), null));
		// With the flag set, values outside the bounds are moved onto the nearer bound: 1.0
		// becomes 1.5 and 3.0 becomes 2.5, while 2.0 is unchanged.
		assertEquals(ImmutableMap.of(a1, 1.5, a2, 2.0, a3, 2.5), eval.evaluate(
				new AssetValueRangeSelectionAnalytic(values, new DoubleWrapper(1.5), new DoubleWrapper(2.5), new BooleanWrapper(true)), null));
		assertEquals(ImmutableMap.of(a1, 1.0, a3, 3.0), eval.evaluate(new AssetRemovalAnalytic(values, onlyA2), null));
	}
}
