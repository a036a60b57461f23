package com.teltavo.ati.catalog;

/**
 * The ParameterType enum represents all possible types for an analytic.
 */
public enum ParameterType {

	//Key types
	/**
	 * Represents a parameter whose values are RiskModels
	 */
	RISK_MODEL,
	//Analytic based types
	ASSET_DOUBLE, 
	ASSET_STRING,
	ASSET_CURRENCYVALUE,
	ASSET_SET,
	PORTFOLIO,
	STRING_DOUBLE,
	//Primitive types
	DOUBLE,
	STRING,
	STRINGS,
	//Other types
	CLASSIFICATION_SCHEME,
	CLASSIFICATION, 
	CLASSIFICATION_NODE_DOUBLE,
	BOOLEAN,
	REDUCER,
	RISK_SCALING_TYPE,
	RETURN_SCALINGTYPE,
	CURRENCY_DOUBLE,
	DATE,
	//Explicitly primitive types
	PRIMITIVE_DOUBLE,
	PRIMITIVE_STRING,
	PRIMITIVE_BOOLEAN,
	PRIMITIVE_RISK_SCALING_TYPE
}
