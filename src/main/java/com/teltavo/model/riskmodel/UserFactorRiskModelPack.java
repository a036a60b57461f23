package com.teltavo.model.riskmodel;

import com.teltavo.model.classification.ClassificationScheme;

/**
 * A risk model over user factors, with a scheme over its factors, as built by
 * FactorRiskModelUtils.buildUserFactorRiskModelPack.
 */
public class UserFactorRiskModelPack {
	private final FactorRiskModel factorRiskModel;
	private final ClassificationScheme factorScheme;

	UserFactorRiskModelPack(FactorRiskModel factorRiskModel, ClassificationScheme factorScheme) {
		this.factorRiskModel = factorRiskModel;
		this.factorScheme = factorScheme;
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
}
