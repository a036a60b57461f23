/*
 * Concrete asset adding nothing beyond the symbol Asset compares by.
 */
package com.teltavo.model.asset;

/**
 * An ordinary security.
 */
public class SimpleAsset extends Asset {

	public SimpleAsset(String symbol) {
		super(symbol);
	}
}
