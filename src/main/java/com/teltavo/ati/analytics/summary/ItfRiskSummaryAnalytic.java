package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;

/**
 * A reducible summary risk.
 */
public interface ItfRiskSummaryAnalytic extends ItfReducibleAnalytic<Double, Void> {

	/**
	 * @return how the risk is scaled over the period.
	 */
	RiskScalingType getRiskScalingType();
}
