/*
 * Checks that ${...} placeholders in analytic parameters are filled from the context's parameters
 * and that unknown ones stay as written. It also checks that stripQuotes gives back the bare text
 * and that a null analytic is rendered as null.
 */
package com.teltavo.ati.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.NoDataContext;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.StringWrapper;

import org.junit.jupiter.api.Test;

class AnalyticParameterUtilsTest {

	@Test
	void placeholdersAreFilledFromContextParametersAndQuotesStripped() {
		AnalyticsContext context = NoDataContext.create();
		// This is the value that ${portfolio} resolves to below.
		context.setParameter("portfolio", "pf3");

		assertEquals("pf3", new PortfolioLookup("${portfolio}").getPortfolioName(context));
		// The result is wrapped in single quotes, and ${unknown}, which has no parameter, is kept
		// verbatim.
		assertEquals("'pf3 ${unknown}'", AnalyticParameterUtils.analyticToString(new StringWrapper("${portfolio} ${unknown}"), context));
		assertEquals("*", AnalyticParameterUtils.stripQuotes(new StringWrapper("*").toString()));
		// A null analytic gives null rather than a string.
		assertNull(AnalyticParameterUtils.analyticToString(null, context));
	}
}
