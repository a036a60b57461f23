/*
 * Checks the asset-wise arithmetic helpers: inner product, pointwise product and division, and
 * in-place scaled addition. Inputs mix an Attribute with plain maps. One key is a fresh
 * SimpleAsset named Y, and it still lines up with the shared Y, so matching goes by asset equality
 * rather than identity.
 */
package com.teltavo.model.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;

class AttributeUtilsTest {

	private static final Asset X = new SimpleAsset("X");
	private static final Asset Y = new SimpleAsset("Y");
	private static final Asset Z = new SimpleAsset("Z");

	/** Products, divisions and inner products use only the assets present on both sides. */
	@Test
	void productsSkipAssetsMissingOnEitherSide() {
		Attribute<Double> a = Attribute.getDoubleInstance("a", null, null, UnitType.NUMBER);
		a.put(X, 2.0);
		a.put(Y, 3.0);
		Map<Asset, Double> b = ImmutableMap.of(new SimpleAsset("Y"), 4.0, Z, 5.0);

		assertEquals(12.0, AttributeUtils.computeInnerProduct(a, b, null), 1e-12);
		// Restricted to X and Z, no asset is present on both sides, so the sum is empty and gives
		// 0.0.
		assertEquals(0.0, AttributeUtils.computeInnerProduct(a, b, ImmutableSet.of(X, Z)), 1e-12);
		assertEquals(ImmutableMap.of(Y, 12.0), AttributeUtils.computePointwiseProduct(a, b));
		assertEquals(ImmutableMap.of(Y, 0.75), AttributeUtils.computePointwiseDivision(a, b));
		// With the flag set, the result is 3 / 16, that is, Y's divisor of 4 squared.
		assertEquals(ImmutableMap.of(Y, 3.0 / 16.0), AttributeUtils.computePointwiseDivision(a, b, true));
	}

	/** Residual u - beta*m over the union of assets: an asset missing from a counts as zero. */
	@Test
	void scaledAdditionTreatsMissingAsZero() {
		// The in-place update needs a mutable map, so the immutable literal is copied into a
		// HashMap first.
		Map<Asset, Double> a = Maps.newHashMap(ImmutableMap.of(X, 1.0, Y, 2.0));
		Map<Asset, Double> b = ImmutableMap.of(Y, 1.0, Z, 3.0);
		Set<Asset> union = ImmutableSet.of(X, Y, Z);
		// Each union asset becomes a + (-2) * b, with a missing value counting as 0: X is 1 + 0 =
		// 1, Y is 2 - 2 = 0, and Z is 0 - 6 = -6.
		AttributeUtils.computeScaledAdditionInPlace(a, b, -2.0, union);
		assertEquals(ImmutableMap.of(X, 1.0, Y, 0.0, Z, -6.0), a);

		Map<Asset, Double> c = Maps.newHashMap(ImmutableMap.of(X, 1.0));
		// The set limits the update: Y becomes 0 + 0.5 * 1, and Z stays out although b has it.
		AttributeUtils.computeScaledAdditionInPlace(c, b, 0.5, ImmutableSet.of(X, Y));
		assertEquals(ImmutableMap.of(X, 1.0, Y, 0.5), c);
		// With no set, the update runs over b's assets: Y becomes 0.5 + 1 = 1.5 and Z becomes 0 +
		// 3 = 3. X is not in b and keeps its value of 1.
		AttributeUtils.computeScaledAdditionInPlace(c, b, 1.0);
		assertEquals(ImmutableMap.of(X, 1.0, Y, 1.5, Z, 3.0), c);
	}
}
