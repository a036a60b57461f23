package com.teltavo.model.asset;

/**
 * An asset made of other assets (an ETF, for example). Its constituents are held in the
 * attribute named by getCompositionAttributeName.
 */
public class CompositeAsset extends Asset {

	private final String compositionAttributeName;

	public CompositeAsset(String symbol, String compositionAttributeName) {
		super(symbol);
		this.compositionAttributeName = compositionAttributeName;
	}

	public String getCompositionAttributeName() {
		return compositionAttributeName;
	}
}
