package com.teltavo.model.asset;

/**
 * A security identified by its symbol. Assets are equal, and ordered, by symbol.
 */
public abstract class Asset implements Comparable<Asset> {

	private final String symbol;

	protected Asset(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public int compareTo(Asset o) {
		return symbol.compareTo(o.symbol);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Asset && symbol.equals(((Asset) o).symbol);
	}

	@Override
	public int hashCode() {
		return symbol.hashCode();
	}

	@Override
	public String toString() {
		return symbol;
	}
}
