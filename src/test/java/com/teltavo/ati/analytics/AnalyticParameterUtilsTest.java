package com.teltavo.ati.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.lang.reflect.Proxy;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class AnalyticParameterUtilsTest {

	@Test
	void placeholdersAreFilledFromContextParametersAndQuotesStripped() {
		IDataController dc = (IDataController) Proxy.newProxyInstance(IDataController.class.getClassLoader(),
				new Class<?>[] {IDataController.class}, (proxy, method, args) -> null);
		AnalyticsContext context = new AnalyticsContext(dc, new LocalDate(2009, 1, 1), "USD", "price", "exchangeRates", "desc",
				AssetReturnStrategy.GROSS_RETURN, 0);
		context.setParameter("portfolio", "pf3");

		assertEquals("pf3", new PortfolioLookup("${portfolio}").getPortfolioName(context));
		assertEquals("'pf3 ${unknown}'", AnalyticParameterUtils.analyticToString(new StringWrapper("${portfolio} ${unknown}"), context));
		assertEquals("*", AnalyticParameterUtils.stripQuotes(new StringWrapper("*").toString()));
		assertNull(AnalyticParameterUtils.analyticToString(null, context));
	}
}
