/*
 * Holds the factor risk model, columns, optional classification scheme, classification and focus
 * that RiskFactorTable passes into a RiskDecompositionHolder. The constructors differ only in
 * which of these they set; the rest stay null.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;

import java.util.List;

/**
 * Configuration object for factor risk tables.
 *
 */
public class RiskFactorTableConfiguration implements IColumnConfiguration<RiskFactorColumn>{
	
	private final List<RiskFactorColumn> columns;
	private final FactorRiskModelUtils.FactorRiskModelFocus focus; 
	private final FactorRiskModelAnalytic frmAnalytic;
	private final ClassificationAnalytic clfAnalytic;
	
	private final ClassificationSchemeAnalytic schemeAnalytic;
	
	/**
	 * Constructor for default decomposition
	 * @param frm
	 * @param columns
	 */
	public RiskFactorTableConfiguration(FactorRiskModelAnalytic frm, List<RiskFactorColumn> columns) {
		// Resolves to the four-argument constructor with no scheme and no focus, so
		// isDefaultDecomposition returns true for this configuration.
		this(frm, columns, null, null);
	}
	
	/**
	 * Unlike the other constructors, focus and scheme come before the columns here and the
	 * classification comes last; this is the only constructor that sets a classification.
	 */
	public RiskFactorTableConfiguration (
			FactorRiskModelAnalytic frm, 
			FactorRiskModelUtils.FactorRiskModelFocus focus, 
			ClassificationSchemeAnalytic scheme,
			List<RiskFactorColumn> columns,
			ClassificationAnalytic classification) {	
		
		this.frmAnalytic = frm;
		this.columns = columns;
		this.clfAnalytic = classification;
		this.schemeAnalytic = scheme;
		
		this.focus = focus;
	}
	
	public RiskFactorTableConfiguration (
			FactorRiskModelAnalytic frm, 
			List<RiskFactorColumn> columns, 
			ClassificationSchemeAnalytic scheme) {
		// Delegates with a null focus; the classification also stays null.
		this(frm, columns, scheme, null);
	}

	public RiskFactorTableConfiguration (
			FactorRiskModelAnalytic frm,
			List<RiskFactorColumn> columns, 
			ClassificationSchemeAnalytic scheme,
			FactorRiskModelUtils.FactorRiskModelFocus focus) {
		this.frmAnalytic = frm;
		this.columns = columns;
		this.clfAnalytic = null;
		this.schemeAnalytic = scheme;
		
		this.focus = focus;
	}
	
	public FactorRiskModelAnalytic getFactorRiskModel() {
		return frmAnalytic;
	}
	
	public ClassificationAnalytic getClassification() {
		return clfAnalytic;
	}
	
	public ClassificationSchemeAnalytic getClassificationScheme() {
		return schemeAnalytic;
	}
	
	public FactorRiskModelUtils.FactorRiskModelFocus getFocus() {
		return focus;
	}
	
	public boolean isDefaultDecomposition() {
		// Passed to RiskDecompositionHolder as its flat-decomposition flag, so it is true only
		// when both scheme and classification are null; a focus alone does not change it, and
		// initRD then ignores that focus.
		return schemeAnalytic == null && clfAnalytic == null;
	}

	@Override
	public List<RiskFactorColumn> getColumns() {
		return columns;
	}

	@Override
	public RiskFactorColumn getColumn(String columnName) {
		return AbstractTable.getColumnByName(columnName, columns);
	}
}
