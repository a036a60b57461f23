/*
 * Holds a context's string parameters and its named analytic variables in two insertion-ordered
 * maps, together with the data controller that subclasses use for lookups. The constructor stores
 * the base currency, prices, exchange rates and asset description names as parameters. The name
 * getters read those values back from the map, so a later setParameter call changes what they
 * return. Parameter writes pass through one final setter that skips null-like and unchanged
 * values. Setting a variable to null removes it.
 */
package com.teltavo.ati;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.idatacontroller.IDataController;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base class representing the common functionality for the context capability in the framework.
 */
public class BaseContext {

	private static final Logger LOG = Logger.getLogger(BaseContext.class);
	/**
	 * Insertion order is kept, so getParameters and copies that walk keySet see parameters in the
	 * order they were first set.
	 */
	protected final Map<String, String> parameters = Maps.newLinkedHashMap();
	protected final Map<String, Analytic<?, ?>> variables = Maps.newLinkedHashMap();
	protected final IDataController controller;
	
	protected BaseContext(IDataController controller,  String baseCurrency, String prices, 
			String exchangeRates, String assetDescriptions) {
		super();
		
		// Asset descriptions are not checked here. A null name leaves that parameter absent,
		// because setParameter skips it.
		Preconditions.checkNotNull(controller, "Data controller cannot be null");
		Preconditions.checkNotNull(exchangeRates, "Exchange rates cannot be null");
		Preconditions.checkNotNull(baseCurrency, "Base currency code cannot be null");
		Preconditions.checkNotNull(prices, "Price group id cannot be null");

		this.controller = controller;
		// setParameter is final, so a subclass cannot override it to run before that subclass's
		// own fields are assigned.
		setParameter(ContextParameterConstants.BASECURRENCYNAME, baseCurrency);
		setParameter(ContextParameterConstants.PRICESNAME, prices);
		setParameter(ContextParameterConstants.EXCHANGERATESNAME, exchangeRates);
		setParameter(ContextParameterConstants.ASSETDESCRIPTIONSNAME, assetDescriptions);
	}
	
	public String getBaseCurrencyName() {
		return getParameter(ContextParameterConstants.BASECURRENCYNAME);
	}
	
	public String getPricesName() {
		return getParameter(ContextParameterConstants.PRICESNAME);
	}
	
	public String getExchangeRatesName() {
		return getParameter(ContextParameterConstants.EXCHANGERATESNAME);
	}
	
	public String getAssetDescriptionsName() {
		return getParameter(ContextParameterConstants.ASSETDESCRIPTIONSNAME);
	}
	
	/**
	 * Return the IDataController instance for this context.
	 * 
	 * @return IDataController
	 */
	public IDataController getController() {
		return controller;
	}
	
	public void removeVariable(String varName) {
		variables.remove(varName);
	}
	
	public void removeParameter(String param) {
		parameters.remove(param);
	}
	
	/**
	 * Set a parameter in the parameter list.
	 * 
	 * @param param
	 * @param value
	 */
	public final void setParameter(final String param, final String value) {
		Preconditions.checkNotNull(param, "parameter can't be null");
		
		// no op for no parameter
		if (getParameter(param) == null && isNullParamValue(value)) {
			return;
		}
		
		// unnecessary for equal parameter
		if (value != null && value.equals(getParameter(param))) {
			return;
		}
		
		// When the key exists, a null value is stored, so getParameter then returns null, just as
		// for a missing key.
		parameters.put(param, value);
	}

	/**
	 * Each entry passes through setParameter, so the same skipping rules apply. A null map throws
	 * a NullPointerException.
	 */
	public final void setParameters(Map<String, String> parameters) {
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			setParameter(entry.getKey(), entry.getValue());
		}
	}
	
	private boolean isNullParamValue(String value) {
		return value == null || "null".equalsIgnoreCase(value);
	}
	
	/**
	 * Return an unmodifiable map of the parameters.
	 * 
	 * @return Map&lt;String, String&gt;
	 */
	public Map<String, String> getParameters() {
		// The unmodifiable map is a live view, so it reflects later parameter changes.
		return Collections.unmodifiableMap(parameters);
	}
	
	/**
	 * Return a particular parameter.
	 * 
	 * @param param
	 * @return String
	 */
	public final String getParameter(final String param) {
		return parameters.get(param);
	}
	
	public final void setVariable(final String varName, final Analytic<?, ?> analytic) {
		Preconditions.checkNotNull(varName, "variable name can't be null");
		
		// A null analytic deletes the name instead of storing null, so getVariable returns null
		// for it afterwards.
		if (analytic == null) {
			removeVariable(varName);
			return;
		}
		
		variables.put(varName, analytic);
	}
	
	public final void setVariables(Map<String, Analytic<?, ?>> variables) {
		for (Map.Entry<String, Analytic<?, ?>> entry : variables.entrySet()) {
			setVariable(entry.getKey(), entry.getValue());
		}
	}
	
	public final Analytic<?, ?> getVariable(final String varName) {
		return variables.get(varName);
	}
	
	public Map<String, Analytic<?, ?>> getVariables() {
		return Collections.unmodifiableMap(variables);
	}
	
	/**
	 * Set whether to exclude future notional values.
	 */
	public void setExcludeFutureNotional(Boolean excludeFutureNotional) {
		// A null flag removes the parameter directly, which bypasses the null-value rules in
		// setParameter.
		if(excludeFutureNotional == null) {
			removeParameter(ContextParameterConstants.EXCLUDEFUTNOTIONAL);
		} else {
			setParameter(ContextParameterConstants.EXCLUDEFUTNOTIONAL, Boolean.toString(excludeFutureNotional));
		}
	}
	
	/**
	 * Check if we need to exclude future notional values.
	 * 
	 * @return boolean value from parameters.
	 */
	public boolean isExcludeFutureNotional() {
		String isEx = getParameter(ContextParameterConstants.EXCLUDEFUTNOTIONAL);
		// A missing parameter reads as false. Boolean.valueOf returns true only for "true",
		// ignoring case.
		return isEx == null ? false : Boolean.valueOf(isEx);
	}
}
