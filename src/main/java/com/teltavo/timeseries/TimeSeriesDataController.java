package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;

/**
 * The data controller of a time-series context with its number of roll-forward days.
 */
public class TimeSeriesDataController {
	private final IDataController controller;
	private final int numRollForwardDays;

	public TimeSeriesDataController(IDataController controller, int numRollForwardDays) {
		this.controller = controller;
		this.numRollForwardDays = numRollForwardDays;
	}

}
