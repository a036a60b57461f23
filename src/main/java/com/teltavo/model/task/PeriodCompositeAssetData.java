package com.teltavo.model.task;

import java.util.Map;

/**
 * The result columns of one asset path on one date of a task instance.
 */
public class PeriodCompositeAssetData {
	private final Key key;
	private final Map<String, ?> assetData;

	public PeriodCompositeAssetData(CompositeAssetDataKey assetAndLevels, Map<String, ?> assetData) {
		this.key = new Key(assetAndLevels);
		this.assetData = assetData;
	}

	public Key getKey() {
		return key;
	}

	/**
	 * Column name to value.
	 */
	public Map<String, ?> getAssetData() {
		return assetData;
	}

	/**
	 * Identifies the row of the data.
	 */
	public static final class Key {
		private final CompositeAssetDataKey assetAndLevels;

		private Key(CompositeAssetDataKey assetAndLevels) {
			this.assetAndLevels = assetAndLevels;
		}

		public CompositeAssetDataKey getAssetAndLevels() {
			return assetAndLevels;
		}
	}
}
