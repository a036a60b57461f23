package com.teltavo.model.task;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

/**
 * A named task of some type with its parameters; a parameter may have several values.
 */
public class Task {
	private final String name;
	private final ITaskType type;
	private final ListMultimap<String, String> parameters;

	public Task(String name, ITaskType type, Multimap<String, String> parameters) {
		this.name = name;
		this.type = type;
		this.parameters = ArrayListMultimap.create(parameters);
	}

	public String getName() {
		return name;
	}

	public ITaskType getType() {
		return type;
	}

	/**
	 * The parameters, keyed by name; the map is the live one.
	 */
	public Multimap<String, String> getAll() {
		return parameters;
	}

	public Collection<String> getKeyNames() {
		return parameters.keySet();
	}

	/**
	 * The values of a parameter; empty if it is not set.
	 */
	public List<String> getList(String key) {
		return Lists.newArrayList(parameters.get(key));
	}

	@Override
	public String toString() {
		return type + " " + name + " " + parameters;
	}
}
