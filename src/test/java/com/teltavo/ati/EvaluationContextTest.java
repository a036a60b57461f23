/*
 * Tests the result cache and the loading-cost check of EvaluationContext. Counting returns a
 * running evaluation count, so getting the earlier number back means a cached result was reused,
 * and a new number means evaluate ran again. The data controller from NoDataContext fails on any
 * access, so any data load shows up as an error.
 */
package com.teltavo.ati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.universe.NamedAssetUniverse;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Set;

import org.junit.jupiter.api.Test;

class EvaluationContextTest {

	/** Returns how many times any instance has been evaluated; instances with equal tags are equal. */
	public static final class Counting extends AbstractAnalytic<Integer, Set<String>> {
		/**
		 * Static and shared by every instance and by both tests, so the assertions compare results
		 * against the first result rather than against fixed counts.
		 */
		static int evaluations;
		public static final CatalogItem CATALOG_ITEM = createCatalogItem();

		public Counting(String tag) {
			// The tag is the analytic's only parameter; according to the class comment, instances
			// with equal tags are equal.
			super(Lists.newArrayList(tag));
		}

		@Override
		public CatalogItem getCatalogItem() {
			return CATALOG_ITEM;
		}

		@Override
		public Integer evaluate(EvaluationContext context, Set<String> helper) {
			// Pre-increment, so the first evaluation returns 1 and each later one a larger number.
			return ++evaluations;
		}

		private static CatalogItem createCatalogItem() {
			try {
				// The String constructor is looked up by reflection; the checked
				// NoSuchMethodException is rethrown unchecked because the static field initializer
				// cannot declare it.
				return new CatalogItem("counting", "test", Counting.class.getConstructor(String.class), ParameterType.DOUBLE,
						Lists.newArrayList(ParameterDefinition.createStringParameter("tag", "tag")));
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	void equalAnalyticsShareOneResultAndSetHelpersHitByContainment() {
		EvaluationContext eval = new EvaluationContext(NoDataContext.create());
		int first = eval.evaluate(new Counting("a"), ImmutableSet.of("A", "B", "C"));
		// Equal analytic, and {A, B} is contained in the cached helper {A, B, C}, so the cached
		// result is returned.
		assertEquals(first, eval.evaluate(new Counting("a"), ImmutableSet.of("A", "B")));
		// A different tag makes a different analytic, so nothing is found in the cache.
		assertNotEquals(first, eval.evaluate(new Counting("b"), ImmutableSet.of("A", "B")));
		// {A, D} is not contained in {A, B, C}, so the cached entry does not match and evaluate
		// runs again.
		assertNotEquals(first, eval.evaluate(new Counting("a"), ImmutableSet.of("A", "D")));
	}

	@Test
	void loadingCostCheckerRefusesDataLoadsBeforeEvaluation() {
		EvaluationContext eval = new EvaluationContext(NoDataContext.create(), new PriceChecker(AnalyticPricer.LOADING_COST));
		// The data controller would throw AssertionError on any call, so receiving
		// EvaluationException here shows that the checker refuses before anything is loaded.
		assertThrows(EvaluationException.class, () -> eval.evaluate(new NamedAssetUniverse(ImmutableSet.of("A1")), null));
		// Analytics that load nothing still evaluate.
		eval.evaluate(new Counting("free"), null);
	}
}
