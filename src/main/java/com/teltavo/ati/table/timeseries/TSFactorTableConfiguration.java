package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;
import com.google.common.base.Preconditions;

/**
 * Base class which contains basic factor table configuration information.
 * All factor tables share the same set of context specific 
 * information.
 *  
 */
class TSFactorTableConfiguration {

	private final FactorRiskModelAnalytic frmAnalytic;
	private final ClassificationSchemeAnalytic schemeAnalytic;
	private final ClassificationAnalytic clfAnalytic;
	private final FactorRiskModelUtils.FactorRiskModelFocus focus;

	/**
	 * 
	 * @param frm The factor riskmodel config
	 * @param focus The focus for the factor riskmodel config
	 * @param schemeAnalytic The classification scheme
	 * @param classification The {@link ClassificationAnalytic}
	 */
	public TSFactorTableConfiguration(FactorRiskModelAnalytic frm, FactorRiskModelUtils.FactorRiskModelFocus focus, ClassificationSchemeAnalytic schemeAnalytic, ClassificationAnalytic classification) {
		// Focus is optional, but when it is given the scheme is required. A scheme without a focus
		// is accepted.
		Preconditions.checkArgument((focus == null || schemeAnalytic != null), "classification scheme must be specified for factor riskmodel focus");
		this.frmAnalytic = frm;
		this.clfAnalytic = classification;
		this.schemeAnalytic = schemeAnalytic;
		this.focus = focus;
	}

	/**
	 * @return the {@link FactorRiskModelAnalytic}
	 */
	public FactorRiskModelAnalytic getFactorRiskModel() {
		return frmAnalytic;

	}
	/**
     * @return the {@link ClassificationAnalytic}
     */
	public ClassificationAnalytic getClassification() {		
		return clfAnalytic;
	}

	/**
	 * @return the {@link ClassificationSchemeAnalytic}
	 */
	public ClassificationSchemeAnalytic getClassificationScheme() {
		return schemeAnalytic;
	}

	/**
	 * Default decomposition only have the factor risk model, 
	 * no focus and classification scheme.
	 * 
	 * @return boolean If default decomposition should be used.
	 */
	public boolean isDefaultDecomposition() {
		// Only scheme and classification are checked. Because a focus requires a scheme, a default
		// decomposition also never has a focus; the risk model is not considered.
		return schemeAnalytic == null && clfAnalytic  == null;
	}

	/**
	 * @return the {@link FactorRiskModelUtils.FactorRiskModelFocus}
	 */
	public FactorRiskModelUtils.FactorRiskModelFocus getFocus() {
		return focus;
	}

}
