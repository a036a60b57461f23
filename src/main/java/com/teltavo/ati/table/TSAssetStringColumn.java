package com.teltavo.ati.table;

import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.reducer.PeriodMapDataReducer;
import com.teltavo.model.asset.Asset;

import javax.annotation.Nullable;

/**
 * Time series column of per-asset strings; accumulator and reducer may each be null.
 */
public class TSAssetStringColumn extends AbstractColumn<AssetStringAnalytic> {

	private final TSAccumulator<String> accumulator;
	private final PeriodMapDataReducer<Asset, String, String> reducer;

	public TSAssetStringColumn(String name, AssetStringAnalytic analytic, @Nullable TSAccumulator<String> accumulator,
			@Nullable PeriodMapDataReducer<Asset, String, String> reducer) {
		super(name, analytic);
		this.accumulator = accumulator;
		// The copy gives this column its own reducer state.
		this.reducer = reducer != null ? (PeriodMapDataReducer<Asset, String, String>) reducer.copy() : null;
	}

	public TSAccumulator<String> getAccumulator() {
		return accumulator;
	}

	public PeriodMapDataReducer<Asset, String, String> getReducer() {
		return reducer;
	}
}
