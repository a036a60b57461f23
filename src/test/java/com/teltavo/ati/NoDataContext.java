package com.teltavo.ati;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.lang.reflect.Proxy;

import org.joda.time.LocalDate;

/** Test helper: an analytics context on 2009-01-01 in USD whose data controller fails the test on any data access. */
public final class NoDataContext {

	private NoDataContext() {
	}

	public static AnalyticsContext create() {
		IDataController dc = (IDataController) Proxy.newProxyInstance(IDataController.class.getClassLoader(),
				new Class<?>[] {IDataController.class}, (proxy, method, args) -> {
					throw new AssertionError("data loaded: " + method.getName());
				});
		return new AnalyticsContext(dc, new LocalDate(2009, 1, 1), "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
	}
}
