/*
 * Resolves a factor risk model by name at evaluation time. The name comes from a string analytic,
 * and the String constructor wraps a literal for it. evaluate turns that analytic into a name and
 * asks the base context for the model over the restricted asset set. If no model is found it
 * throws EntityNotFoundException. A static catalog item exposes the analytic as "factorRiskModel"
 * with one string parameter.
 */
package com.teltavo.ati.analytics.riskmodel;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;

public final class FactorRiskModelLookup extends AbstractAnalytic<FactorRiskModel,Set<Asset>> implements FactorRiskModelAnalytic {

	/**
	 * Built once when the class loads, by reflection on the SummaryStringAnalytic constructor, so
	 * the catalog can create instances from its single string parameter.
	 */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	
	private final SummaryStringAnalytic frmName;
	
	public FactorRiskModelLookup(SummaryStringAnalytic frmName) {
		super(Lists.newArrayList(frmName));
		this.frmName = frmName;
	}

	public FactorRiskModelLookup(String frmName) {
		this(new StringWrapper(frmName));
	}

	/**
	 * Renders the name through the context and strips its quotes. evaluate gets the name from
	 * context.evaluate instead and strips nothing.
	 */
	public String getModelName(BaseContext context) {
		return AnalyticParameterUtils.stripQuotes(frmName.toString(context));
	}
	
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public FactorRiskModel evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
		// The name is evaluated with a null asset restriction; restrictedSet is used only for the
		// model lookup.
		String frmName = context.evaluate(this.frmName, null);
		FactorRiskModel frm = context.getBaseContext().getFactorRiskModel(frmName, restrictedSet);
		if (frm == null) {
			throw new EntityNotFoundException(frmName, context.getBaseContext(), this);
		}
		return frm;
	}

	@Override
	public String toString()
	{
		return frmName.toString();
	}
	
	@Override
	public String toString(BaseContext context)
	{
		return frmName.toString(context);
	}
	
	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		parameters.add(new ParameterDefinition(ParameterType.STRING,"frmName","the name of the factor risk model to be returned"));
		CatalogItem cItem = null;
		try {
			// Looks up the constructor taking SummaryStringAnalytic. On NoSuchMethodException the
			// stack trace is printed and the catalog item stays null.
			Constructor<FactorRiskModelLookup> ctor = FactorRiskModelLookup.class.getConstructor(SummaryStringAnalytic.class);
			cItem = new CatalogItem("factorRiskModel", "Analytic returning the named factor risk model from the context", ctor, ParameterType.RISK_MODEL, parameters);
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
		return cItem;
	}
}
