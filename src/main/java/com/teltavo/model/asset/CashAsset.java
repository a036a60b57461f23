package com.teltavo.model.asset;

/**
 * A cash position.
 */
public class CashAsset extends Asset {

	public CashAsset(String symbol) {
		super(symbol);
	}
}
