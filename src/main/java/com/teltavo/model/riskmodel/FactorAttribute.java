package com.teltavo.model.riskmodel;

import com.teltavo.model.Tag;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A named, dated value per factor name, such as factor returns or cumulative returns.
 */
public class FactorAttribute extends HashMap<String, Double> {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final LocalDate date;

	/**
	 * values are copied in; date may be null. The description and tags are not kept.
	 */
	public FactorAttribute(String name, String description, LocalDate date, Map<String, Double> values, Set<Tag> tags) {
		super(values);
		this.name = name;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public LocalDate getDate() {
		return date;
	}
}
