package com.teltavo.model.riskmodel;

import com.teltavo.model.classification.ClassificationScheme;

import java.util.Map;

/**
 * A risk model over user factors, with a scheme over its factors, as built by
 * FactorRiskModelUtils.buildUserFactorRiskModelPack.
 */
public class UserFactorRiskModelPack {
	private final FactorRiskModel factorRiskModel;
	private final ClassificationScheme factorScheme;
	private final Map<String, Double> factorReturns;

	UserFactorRiskModelPack(FactorRiskModel factorRiskModel, ClassificationScheme factorScheme, Map<String, Double> factorReturns) {
		this.factorRiskModel = factorRiskModel;
		this.factorScheme = factorScheme;
		this.factorReturns = factorReturns;
	}

	public FactorRiskModel getFactorRiskModel() {
		return factorRiskModel;
	}

	/**
	 * The scheme whose leaves are the factors of getFactorRiskModel().
	 */
	public ClassificationScheme getFactorScheme() {
		return factorScheme;
	}

	/**
	 * The returns of the new factors, or null when no factor returns were given.
	 */
	public Map<String, Double> getFactorReturns() {
		return factorReturns;
	}
}
