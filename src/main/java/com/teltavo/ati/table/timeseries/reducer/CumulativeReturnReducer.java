/*
 * Compounds or sums a series of periodic returns into one return for a window, skipping null and
 * NaN entries. It reports the result as cumulative, divided by the window length for LINEAR, or
 * annualized through Analytics. reduce does this in one pass, while reset, addValueAndReduce and
 * getReducedValueAndScale build it up day by day.
 */
package com.teltavo.ati.table.timeseries.reducer;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.ReturnScalingType;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

public class CumulativeReturnReducer implements ItfSinglePeriodReducer<Double, Double> {

	private final ReturnScalingType returnScalingType;
	/**
	 * Holds a growth factor starting at 1 for compounding types, or a plain sum starting at 0 for
	 * LINEAR; reset restores the same start.
	 */
	private double cumuReturn = 0d;

	public CumulativeReturnReducer() {
		this(ReturnScalingType.CUMULATIVE);
	}

	public CumulativeReturnReducer(ReturnScalingType returnScalingType) {
		this.returnScalingType = returnScalingType;
		this.cumuReturn = this.returnScalingType == ReturnScalingType.LINEAR ? 0d : 1d;
	}

	@Override
	public Double reduce(Map<LocalDate/* date */, Double/* value */> entriesByDay, double timeWindowInyears) {
		double cumulativeReturn = 0d;
		ReturnScalingType returnScaling = getReturnScalingType(timeWindowInyears);
		if (returnScaling == ReturnScalingType.LINEAR) {
			for (Map.Entry<LocalDate, Double> e : entriesByDay.entrySet()) {
				Double v = e.getValue();
				if (v == null || Double.isNaN(v.doubleValue())) {
					// ignore
				} else {
					cumulativeReturn += v;
				}
			}

		} else {
			cumulativeReturn = 1d;
			for (Map.Entry<LocalDate, Double> e : entriesByDay.entrySet()) {
				Double v = e.getValue();
				if (v == null || Double.isNaN(v.doubleValue())) {
					// ignore
				} else {
					// Example: returns 0.1 and 0.2 give 1.1 * 1.2 = 1.32, so the cumulative return
					// after subtracting 1 is 0.32.
					cumulativeReturn = (1 + v) * cumulativeReturn;
				}
			}
			cumulativeReturn -= 1d;
		}
		// For LINEAR, a summed return of 0.3 over 2 years reports 0.15.
		return returnScaling == ReturnScalingType.CUMULATIVE ? cumulativeReturn : (returnScaling == ReturnScalingType.LINEAR ? 1d / timeWindowInyears * cumulativeReturn
				: Analytics.computeAnnualizedReturn(cumulativeReturn, timeWindowInyears));
	}

	public ReturnScalingType getReturnScalingType(double timeWindowInYears) {
		return ReturnScalingType.getTimeDependentReturnScaling(returnScalingType, timeWindowInYears);
	}

	protected ReturnScalingType getReturnScalingType() {
		return returnScalingType;
	}

	@Override
	public void addValueAndReduce(LocalDate date, Double v) {
		if (v == null || Double.isNaN(v.doubleValue())) {
			// ignore
		} else {
			// Accumulation follows the configured type, while the reporting below uses the
			// window-dependent type.
			if (returnScalingType == ReturnScalingType.LINEAR) {
				cumuReturn += v;
			} else {
				cumuReturn *= (1 + v);
			}
		}
	}

	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		ReturnScalingType returnScaling = getReturnScalingType(timeWindowInYears);
		// The stored factor minus 1 is the cumulative return; with no values added it gives 0.
		return returnScaling == ReturnScalingType.CUMULATIVE ? cumuReturn - 1d : (returnScaling == ReturnScalingType.LINEAR ? 1d / timeWindowInYears * cumuReturn
				: Analytics.computeAnnualizedReturn(cumuReturn - 1d, timeWindowInYears));
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		this.cumuReturn = returnScalingType == ReturnScalingType.LINEAR ? 0d : 1d;
	}

	@Override
	public ItfSinglePeriodReducer<Double, Double> copy() {
		return new CumulativeReturnReducer(returnScalingType);
	}

	@Override
	public String toString() {
		final String returnScalingTypeStr = returnScalingType == null ? "null" : returnScalingType.name();
		return String.format("%s(%s)", this.getClass().getSimpleName(), returnScalingTypeStr);
	}
}
