/*
 * Reports an attribute whose unit a lookup does not accept. The message names both the attribute
 * and the unit, and EvaluationException carries the context and analytic.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.Attribute;

/**
 * Thrown when an attribute's unit is not one the lookup accepts.
 */
public class InvalidAttributeUnitException extends EvaluationException {

	private static final long serialVersionUID = 1L;

	public InvalidAttributeUnitException(Attribute<?> attribute, UnitType unit, AnalyticsContext context, Analytic<?, ?> analytic) {
		// String concatenation renders a null unit as null.
		super("attribute '" + attribute.getName() + "' has unsupported unit '" + unit + "'", context, analytic);
	}
}
