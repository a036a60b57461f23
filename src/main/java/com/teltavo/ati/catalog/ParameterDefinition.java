package com.teltavo.ati.catalog;

import com.google.common.base.Preconditions;

/**
 * This class defines an input parameter needed by an analytic.
 */
public class ParameterDefinition {

	/**
	 * The type groups parameters in CatalogItem.getParametersOfType; parameters of the same type
	 * are told apart by name.
	 */
	private final ParameterType type;
	/**
	 * Serves as the parameter id in CatalogItem, so it must be unique within one item whatever the
	 * type.
	 */
	private final String name;
	private final String description;
	private final boolean nullable;
	/**
	 * Not checked against the type and may be null.
	 */
	private final Object defaultValue;

	/**
	 * Constructor for ParameterDefinition class.
	 *
	 * @param type the type of the parameter
	 * @param name the name of the parameter
	 * @param desc the description of the parameter
	 * @param isNullable <code>true</code> if this parameter accepts null values
	 * @param defaultValue the default value
	 */
	public ParameterDefinition(ParameterType type, String name, String desc, boolean isNullable, Object defaultValue) {
		// Type, name and description are required, and a null one throws NullPointerException;
		// nullable and defaultValue are taken unchecked.
		this.type = Preconditions.checkNotNull(type, "Type for parameter definition cannot be null.");
		this.name = Preconditions.checkNotNull(name, "Name for parameter definition cannot be null.");
		this.description = Preconditions.checkNotNull(desc, "Description for parameter definition cannot be null.");
		this.nullable = isNullable;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Constructor for a non-nullable ParameterDefinition without a default value.
	 * 
	 * @param type the type of the parameter
	 * @param name the name of the parameter
	 * @param desc the description of the parameter
	 */
	public ParameterDefinition(ParameterType type, String name, String desc) {
		// Not nullable and has no default.
		this(type, name, desc, false, null);
	}
	
	/**
	 * @return the type
	 */
	public ParameterType getType() {
		return type;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * @return <code>true</code> if this parameter accept a null value.
	 */
	public boolean isNullable() {
		return this.nullable;
	}
	
	/**
	 * @return the default value
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Creates a new ParameterDefinition of type ASSET_DOUBLE named "benchmark".
	 *
	 * @param desc the benchmark description to associate with the ParameterDefinition.
	 * @return a new ParameterDefinition for a benchmark
	 */
	public static ParameterDefinition createBenchmarkParameter(String desc) {
		// Gives a specific message for a null description before the constructor checks it again.
		final String description = Preconditions.checkNotNull(desc, "Benchmark description for parameter definition of type Benchmark cannot be null.");
		// The fixed name "benchmark" allows at most one such parameter per CatalogItem.
		return new ParameterDefinition(ParameterType.ASSET_DOUBLE, "benchmark", description);
	}
	
	/**
	 * Creates a new ParameterDefinition of type DOUBLE.
	 *
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter.
	 * @return a new ParameterDefinition of type DOUBLE
	 */
	public static ParameterDefinition createDoubleParameter(String paramName, String paramDescription) {
		return createParameter(ParameterType.DOUBLE, paramName, paramDescription);
	}
	
	/**
	 * Creates a new ParameterDefinition.
	 *
	 * @param paramType the type to associate with the parameter
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter.
	 * @param isNullable <code>true</code> if this parameter accepts null values
	 * @param defaultValue the default value
	 * @return a new ParameterDefinition of the given type
	 */
	public static ParameterDefinition createParameter(final ParameterType paramType, final String paramName, final String paramDescription, final boolean isNullable, final Object defaultValue) {
		return new ParameterDefinition(paramType, paramName, paramDescription, isNullable, defaultValue);
	}
	
	/**
	 * Creates a new ParameterDefinition.
	 *
	 * @param paramType the type to associate with the parameter
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter.
	 * @return a new ParameterDefinition of the given type
	 */
	public static ParameterDefinition createParameter(final ParameterType paramType, final String paramName, final String paramDescription) {
		// Not nullable and has a null default.
		return createParameter(paramType, paramName, paramDescription, false, null);
	}

	/**
	 * Creates a new ParameterDefinition of type STRING with the parameter name and description specified as inputs.
	 *
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createStringParameter(String paramName, String paramDescription) {
		return createParameter(ParameterType.STRING, paramName, paramDescription);
	}

	/**
	 * Creates a new nullable ParameterDefinition of type STRING with the parameter name and description specified as inputs.
	 *
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createNullableStringParameter(String paramName, String paramDescription) {
		// This is the only typed factory here that produces a nullable parameter.
		return createParameter(ParameterType.STRING, paramName, paramDescription, true, null);
	}

	/**
	 * Creates a new ParameterDefinition of type ASSET_STRING with the parameter name and description specified as inputs.
	 *
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createStringAttributeParameter(String paramName, String paramDescription) {
		return createParameter(ParameterType.ASSET_STRING, paramName, paramDescription);
	}

	/**
	 * Creates a new ParameterDefinition of type BOOLEAN with the parameter name and description specified as inputs.
	 *
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createBooleanParameter(String paramName, String paramDescription) {
		return createParameter(ParameterType.BOOLEAN, paramName, paramDescription);
	}
	
	/**
	 * Creates a new ParameterDefinition of type BOOLEAN with a default value.
	 *
	 * @param paramName the name to associate with the parameter
	 * @param paramDescription the description to associate with the parameter
	 * @param defaultValue the default value
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createBooleanParameterWithDefault(String paramName, String paramDescription, Boolean defaultValue) {
		// The default may be null and is stored as an Object; the parameter itself stays
		// non-nullable.
		return createParameter(ParameterType.BOOLEAN, paramName, paramDescription, false, defaultValue);
	}
	
	/**
	 * Creates a new ParameterDefinition of type ASSET_DOUBLE named "holdings" with the description specified as input.
	 *
	 * @param desc the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createHoldingsParameter(String desc) {
		final String description = Preconditions.checkNotNull(desc, "Holdings description cannot be null.");
		// The fixed name "holdings" shares the ASSET_DOUBLE type with benchmark and portfolio, so
		// these are told apart only by name.
		return new ParameterDefinition(ParameterType.ASSET_DOUBLE, "holdings", description);
	}
	
	/**
	 * Creates a new ParameterDefinition of type ASSET_DOUBLE named "portfolio" with the description specified as input.
	 *
	 * @param desc the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createPortfolioParameter(String desc) {
		final String description = Preconditions.checkNotNull(desc, "Portfolio description cannot be null.");
		// Shares the name "portfolio" with createPortfolioHoldingsParameter, so one CatalogItem
		// cannot hold both, even though the types differ.
		return new ParameterDefinition(ParameterType.ASSET_DOUBLE, "portfolio", description);
	}
	
	/**
	 * Creates a new ParameterDefinition of type PORTFOLIO named "portfolio" with the description specified as input.
	 *
	 * @param desc the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createPortfolioHoldingsParameter(String desc) {
		final String description = Preconditions.checkNotNull(desc, "Portfolio name cannot be null.");
		// Type PORTFOLIO, unlike createPortfolioParameter, which uses ASSET_DOUBLE under the same
		// name.
		return new ParameterDefinition(ParameterType.PORTFOLIO, "portfolio", description);
	}
	
	/**
	 * Creates a new ParameterDefinition of type RISK_MODEL with the parameter description specified as input.
	 * 
	 * @param desc the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createRiskModelParameter(String desc) {
		final String description = Preconditions.checkNotNull(desc, "Risk model description cannot be null.");
		// The id is "factorRiskModel", not "riskModel"; lookups by id must use this string.
		return new ParameterDefinition(ParameterType.RISK_MODEL, "factorRiskModel", description);
	}

	/**
	 * Creates a new ParameterDefinition of type DOUBLE named "referenceSize" with the parameter description specified as input.
	 * 
	 * @param desc the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createReferenceSizeParameter(String desc) {
		// The checked value is discarded; the call only gives an earlier, specific message for a
		// null description.
		Preconditions.checkNotNull(desc, "Reference Size description cannot be null.");
		return new ParameterDefinition(ParameterType.DOUBLE, "referenceSize", desc);
	}
	
	/**
	 * Creates a new ParameterDefinition of type CLASSIFICATION_NODE_DOUBLE named "riskFactor" with the parameter description specified as input.
	 * 
	 * @param desc the description to associate with the parameter
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createRiskFactorParameter(String desc) {
		Preconditions.checkNotNull(desc, "Risk factor description cannot be null.");
		// The fixed name "riskFactor" allows at most one such parameter per CatalogItem.
		return new ParameterDefinition(ParameterType.CLASSIFICATION_NODE_DOUBLE, "riskFactor", desc);
	}

	/**
	 * Create a ParameterDefinition of type 'CLASSIFICATION_SCHEME' with the parameter description specified as input.
	 * @param desc the description
	 * @return the ParameterDefinition created
	 */
	public static ParameterDefinition createClassificationSchemeParameter(String desc) {
		Preconditions.checkNotNull(desc, "Classification Scheme description cannot be null.");
		// The fixed name "classificationScheme" allows at most one such parameter per CatalogItem.
		return new ParameterDefinition(ParameterType.CLASSIFICATION_SCHEME, "classificationScheme", desc);
	}
	
}
