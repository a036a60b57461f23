/*
 * Provides fixed tags for common kinds of data, and bases equality, hashing and printing on the id
 * alone, so a tag rebuilt from just its id matches the constant.
 */
package com.teltavo.model;

/**
 * A label attached to attributes, portfolios, models and classifications. Tags are equal when
 * their ids are equal.
 */
public class Tag {

	public static final Tag ATTRIBUTE = new Tag("ATTRIBUTE", "Attribute");
	public static final Tag BENCHMARK = new Tag("BENCHMARK", "Benchmark");
	public static final Tag CLASSIFICATION_ATTRIBUTE = new Tag("CLASSIFICATION_ATTRIBUTE", "Classification attribute");
	public static final Tag CUSTOM_FACTOR_RISK_MODEL = new Tag("CUSTOM_FACTOR_RISK_MODEL", "Custom factor risk model");
	public static final Tag EXPOSURE = new Tag("EXPOSURE", "Factor exposure");
	public static final Tag FACTOR_RETURNS = new Tag("FACTOR_RETURNS", "Factor returns");
	public static final Tag HOLDINGS = new Tag("HOLDINGS", "Holdings");
	public static final Tag SPECIFIC_RISK = new Tag("SPECIFIC_RISK", "Specific risk");
	public static final Tag STATISTICAL_MODEL = new Tag("STATISTICAL_MODEL", "Statistical model");

	private final String id;
	private final String description;

	public Tag(String id, String description) {
		this.id = id;
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		// The description is ignored, which lets Attribute.containsTag look a tag up with a null
		// description; this tag's id must not be null.
		return o instanceof Tag && id.equals(((Tag) o).id);
	}

	@Override
	public int hashCode() {
		// Hashes the id only, consistent with equals.
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
