package com.teltavo.timeseries.enums;

/**
 * How a missing end date is found: the latest date of the portfolio or risk model named by the
 * end-date data.
 */
public enum EndDateType {
	MOST_RECENT_PORTFOLIO_DATE, MOST_RECENT_RISK_MODEL_DATE
}
