package com.teltavo.timeseries;

import com.teltavo.timeseries.enums.Frequency;

/**
 * Time-series parameters of a report: the periods of its rows are cut at the reporting frequency,
 * and the values inside them are sampled at the sampling frequency.
 */
public class ReportTsParameters extends TSParameters {
	private Frequency reportingFrequency;

	public ReportTsParameters(Frequency reportingFrequency) {
		this.reportingFrequency = reportingFrequency;
	}

	public Frequency getReportingFrequency() {
		return reportingFrequency;
	}

	public void setReportingFrequency(Frequency reportingFrequency) {
		this.reportingFrequency = reportingFrequency;
	}
}
