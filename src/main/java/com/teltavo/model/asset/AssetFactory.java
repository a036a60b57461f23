/*
 * Static factories returning a new SimpleAsset or CashAsset for a symbol; never instantiated.
 */
package com.teltavo.model.asset;

/**
 * Builds assets from their symbols.
 */
public final class AssetFactory {

	private AssetFactory() {
	}

	public static Asset getSimpleAsset(String symbol) {
		return new SimpleAsset(symbol);
	}

	public static CashAsset getCashAsset(String symbol) {
		return new CashAsset(symbol);
	}
}
