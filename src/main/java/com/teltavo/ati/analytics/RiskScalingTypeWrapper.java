/*
 * Exposes a fixed RiskScalingType as an analytic, so a constant can sit in an analytic tree and be
 * listed in the catalog. The constructor keeps the value, evaluate returns it unchanged whatever
 * the context or helper, and both toString forms print its name. CATALOG_ITEM is built once at
 * class load by a reflective lookup of the one-argument constructor.
 */
package com.teltavo.ati.analytics;

import com.teltavo.analytics.RiskScalingType;
import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.summary.SummaryAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

public class RiskScalingTypeWrapper extends AbstractAnalytic<RiskScalingType, Void> implements SummaryAnalytic<RiskScalingType> {

	public static final CatalogItem CATALOG_ITEM = createCatalogItem();

	private final RiskScalingType scalingType;

	public RiskScalingTypeWrapper(RiskScalingType rst) {
		// The value is handed to the superclass as a one-element list before the null check on the
		// next line runs.
		super(Lists.newArrayList(rst));
		this.scalingType = Preconditions.checkNotNull(rst);
	}

	@Override
	public RiskScalingType evaluate(EvaluationContext context, Void helper) {
		return scalingType;
	}

	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public String toString() {
		return scalingType.toName();
	}

	@Override
	public String toString(BaseContext context) {
		return scalingType.toName();
	}

	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = ImmutableList.of(ParameterDefinition.createParameter(
				ParameterType.PRIMITIVE_RISK_SCALING_TYPE, "value", "The risk scaling type this analytic will wrap"));
		CatalogItem cItem = null;
		try {
			// The lookup needs a public constructor taking exactly one RiskScalingType; if none
			// matches, the exception is printed and CATALOG_ITEM ends up null.
			Constructor<RiskScalingTypeWrapper> ctor = RiskScalingTypeWrapper.class.getConstructor(RiskScalingType.class);
			cItem = new CatalogItem("riskScalingTypeWrapper", "Analytic returning the specified risk scaling type", ctor, ParameterType.RISK_SCALING_TYPE,
					parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}
}
