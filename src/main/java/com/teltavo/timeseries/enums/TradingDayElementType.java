package com.teltavo.timeseries.enums;

/**
 * Kind of entity whose dates are the trading days of a time series: a factor risk model or a
 * portfolio, named by the trading-day element id.
 */
public enum TradingDayElementType {
	FACTORRISKMODEL, PORTFOLIO
}
