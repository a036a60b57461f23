package com.teltavo.model.currency;

/**
 * A currency identified by its code (for example "USD"). Currencies are equal, and ordered, by
 * code; toString returns the code.
 */
public class Currency implements Comparable<Currency> {

	private final String id;
	private final String description;

	public Currency(String id, String description) {
		this.id = id;
		this.description = description;
	}

	public String getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public int compareTo(Currency o) {
		return id.compareTo(o.id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Currency && id.equals(((Currency) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
