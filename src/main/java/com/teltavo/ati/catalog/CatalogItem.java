package com.teltavo.ati.catalog;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.AnalyticBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The descriptor, e.g., name and parameters, for a particular analytic.
 */
public class CatalogItem implements Comparable<CatalogItem> {

	/**
	 * Filled once in the constructor with one entry per type that occurs; a type with no
	 * parameters has no entry.
	 */
	private final Map<ParameterType,ImmutableList<ParameterDefinition>> parametersByType = new HashMap<>();
	private final String name;
	private final String description;
	private final ParameterType returnType;
	private final ImmutableList<ParameterDefinition> parameters;
	private final Constructor<? extends Analytic<?,?>> constructor;
	/**
	 * Bidirectional so getParameterId can look up an id by index through inverse(); ids and
	 * indexes are both unique.
	 */
	private final BiMap<String, Integer> parametersIndex;
	
	/**
	 * Initializes the catalog item with the specified parameters. A check is made to ensure all parameters are not null.
	 * 
	 * @param name the name of the analytic to associate with this catalog item
	 * @param description the long description of the analytic to associated with this catalog item
	 * @param constructor the constructor to use for creating instances of the analytics represented by this catalog item
	 * @param returnType the return type of the analytic corresponding to this catalog item
	 * @param parameters the parameters to associate with this catalog item
	 */
	public CatalogItem(String name, String description, Constructor<? extends Analytic<?,?>> constructor, 
					   ParameterType returnType, List<ParameterDefinition> parameters) {
		this(name, description, constructor, returnType, parameters, true);
	}
	
	/**
	 * Initializes the catalog item with the specified parameters. A check is made to ensure all parameters are not null
	 * and that parameter ids are unique.
	 * 
	 * @param name the name of the analytic to associate with this catalog item
	 * @param description the long description of the analytic to associated with this catalog item
	 * @param constructor the constructor to use for creating instances of the analytics represented by this catalog item
	 * @param returnType the return type of the analytic corresponding to this catalog item
	 * @param parameters the parameters to associate with this catalog item
	 * @param checkParameters not used; the parameters are always checked
	 */
	public CatalogItem(String name, String description, Constructor<? extends Analytic<?,?>> constructor, 
			ParameterType returnType, List<ParameterDefinition> parameters, boolean checkParameters) {
		
		// The description may be null; name, constructor, return type and parameter list may not.
		this.name = Preconditions.checkNotNull(name, "CatalogItem's name cannot be null.");
		this.description = description;
		this.constructor = Preconditions.checkNotNull(constructor, "CatalogItem's constructor cannot be null.");
		this.returnType = Preconditions.checkNotNull(returnType, "CatalogItem's return type cannot be null.");
		// ImmutableList.copyOf throws NullPointerException on a null list element, so a null
		// parameter fails here before the loop's own check.
		this.parameters = ImmutableList.copyOf(Preconditions.checkNotNull(parameters, "CatalogItem's parameter list cannot be null."));
		// Counts accepted ids; because a duplicate throws, each index equals the parameter's
		// position in the list.
		int index = 0;
		parametersIndex = HashBiMap.create();
		for (ParameterDefinition pDef : parameters) {
			Preconditions.checkNotNull(pDef, "CatalogItem's parameters cannot be null");
			ParameterType type = pDef.getType();
			String parameterId = pDef.getName();
			// Ids are compared as exact strings; a repeated id throws IllegalArgumentException
			// even when the types differ.
			if (!parametersIndex.containsKey(parameterId)) {
				parametersIndex.put(parameterId, index++);
				// The list for a type is built on its first occurrence by scanning the whole list,
				// so later parameters of that type are included in their original order. For
				// example, [DOUBLE a, STRING b, DOUBLE c] gives DOUBLE -> [a, c] and STRING ->
				// [b].
				if (!parametersByType.containsKey(type)) {
					List<ParameterDefinition> subParams = getParametersByType(type, parameters);
					parametersByType.put(type, ImmutableList.copyOf(subParams));
				}
			} else {
				throw new IllegalArgumentException("CatalogItem's parameters id are not unique. "
						+ "Parameter id \"" + parameterId + "\" specified more than once.");
			}
		}
	}
	
	/**
	 * @return a new instance of an AnalyticBuilder class for this catalog item.
	 */
	public AnalyticBuilder builder() {
		return new AnalyticBuilder(this, this.constructor);			
	}
	
	/**
	 * @return the class of the analytic produced by this catalog item.
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends Analytic<?,?>> getItemClass() {
		// The unchecked cast holds because the constructor's type bounds its declaring class to
		// Analytic subtypes.
		return (Class<? extends Analytic<?,?>>) this.constructor.getDeclaringClass();
	}
	
	/**
	 * @return the name of the catalog item
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @return the constructor used to create instances of the analytic
	 */
	public Constructor<? extends Analytic<?,?>> getConstructor() {
		return this.constructor;
	}
	
	/**
	 * @return the description of the catalog item
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * @return an immutable list of ParameterDefinitions associated with this catalog item
	 */
	public ImmutableList<ParameterDefinition> getParameters() {
		return this.parameters;
	}
	
	/**
	 * Gets the index of the specified ParameterDefinition in this catalog item's parameter list.
	 * 
	 * @param paramId the id of the ParameterDefinition
	 * @return the index of the ParameterDefinition with the specified id, or null if there is none
	 */
	public Integer getParameterIndex(String paramId) {
		Preconditions.checkNotNull(paramId, "CatalogItem's parameter id to retrieve ParameterDefinition index cannot be null.");
		// An empty id throws IllegalStateException, and a null id throws NullPointerException.
		Preconditions.checkState(!paramId.isEmpty(), "CatalogItem's parameter id to retrieve ParameterDefinition index cannot be empty.");
		// Returns null for an unknown id.
		return this.parametersIndex.get(paramId);
	}
	
	/**
	 * Unlike getParameterIndex, this does no null or empty check; an unknown id gives false.
	 */
	public boolean containsParameterID(String paramId) {
		return this.parametersIndex.containsKey(paramId);
	}
	/**
	 * Checks whether the parameter is nullable, e.g., can accept nulls or not.
	 * @param paramName the id of the parameter
	 * @return true if the parameter accepts null values
	 */
	public boolean isNullable(String paramName) {
		// An unknown name throws NullPointerException with the name in the message, not a plain
		// false.
		final Integer paramIndex = Preconditions.checkNotNull(getParameterIndex(paramName),"Cannot find parameter %s in the expected parameter list",paramName);
		return isNullable(paramIndex);
	}
	
	public boolean isNullable(int paramIndex) {
		// An index outside the parameter list throws IndexOutOfBoundsException.
		return this.parameters.get(paramIndex).isNullable();
	}
	
	/**
	 * Gets an immutable list of parameters of the specified type.
	 * 
	 * @param type the parameter type used to select parameters
	 * @return the immutable list of ParameterDefinitions specified by input type
	 */
	public ImmutableList<ParameterDefinition> getParametersOfType(ParameterType type) {
		Preconditions.checkNotNull(type, "CatalogItem's parameter type for parameter definitions cannot be null.");
		// Returns null, not an empty list, for a type with no parameters.
		return this.parametersByType.get(type);
	}
	
	/**
	 * @param index the index of the ParameterDefinition to retrieve, in this catalog item's parameter list.
	 * @return the id of the parameter with the specified index.
	 */
	public String getParameterId(int index) {
		// Returns null for an index outside the parameter list.
		return this.parametersIndex.inverse().get(index);
	}
	
	/**
	 * @return the type of analytic represented by this {@code CatalogItem}
	 */
	public ParameterType getReturnType() {
		return this.returnType;
	}
	
	/**
	 * A helper method to gather all input parameters of a specific type.
	 * @param type the type to select
	 * @param parameters the parameters to select from
	 * @return the parameters of the given type, in their original order
	 */
	private List<ParameterDefinition> getParametersByType(ParameterType type, List<ParameterDefinition> parameters) {
		// Only filled and iterated before the caller copies it into an ImmutableList.
		List<ParameterDefinition> subParams = Lists.newLinkedList();
		for (ParameterDefinition pDef : parameters) {
			ParameterType subType = pDef.getType();
			if (type.equals(subType)) {
				subParams.add(pDef);
			}
		}
		return subParams;
	}
	
	@Override
	public int compareTo(CatalogItem o) {
		// Orders by name only, so two items with the same name compare as equal.
		return this.getName().compareTo(o.getName());
	}

}
