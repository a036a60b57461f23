package com.teltavo.timeseries;

/**
 * Raised when time-series parameters are invalid or the report periods cannot be built.
 */
public class TimeSeriesException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeSeriesException(String message) {
		super(message);
	}
}
