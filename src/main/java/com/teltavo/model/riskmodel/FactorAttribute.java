package com.teltavo.model.riskmodel;

import com.teltavo.model.Tag;
import com.google.common.collect.Sets;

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
	private final String description;
	private final LocalDate date;
	private final Set<Tag> tags;

	/**
	 * values are copied in; date and tags may be null.
	 */
	public FactorAttribute(String name, String description, LocalDate date, Map<String, Double> values, Set<Tag> tags) {
		super(values);
		this.name = name;
		this.description = description;
		this.date = date;
		this.tags = tags == null ? Sets.<Tag>newHashSet() : Sets.newHashSet(tags);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public LocalDate getDate() {
		return date;
	}

	public Set<Tag> getTags() {
		return tags;
	}
}
