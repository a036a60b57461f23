package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.riskfactor.RiskDecompSchemeAnalytic;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Table subclass for showing risk factor analytics in a tabular form.
 * The "row key" is a classification node that describes factors
 * 
 */
public class RiskFactorTable extends AbstractTable<ClassificationNode, RiskFactorColumn> {
	
	private final RiskFactorTableConfiguration config;
	/**
	 * Insertion order follows the configured columns. A column whose evaluation failed has no
	 * entry here.
	 */
	private final Map<RiskFactorColumn, Map<String, Double>> colValues = Maps.newLinkedHashMap();
	private final AnalyticsContext context;
	private ClassificationScheme classfSchemeRiskDecomp;

	
	/**
	 * Constructor
	 * @param config
	 * @param context
	 */
	protected RiskFactorTable(RiskFactorTableConfiguration config, AnalyticsContext context) {
		super(config.getColumns());
		this.config = config;
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void evaluateAll(EvaluationContext eval) {
		
		
		// isDefaultDecomposition is true only when neither scheme nor classification is
		// configured, which selects the flat decomposition.
		RiskDecompositionHolder decomp = new RiskDecompositionHolder(
				config.getFactorRiskModel(), 
				config.getFocus(), 
				config.getClassificationScheme(), 
				config.getClassification(), 
				config.isDefaultDecomposition());
		
		//fetch classification scheme from decomposition
		RiskDecompSchemeAnalytic schemeA = new RiskDecompSchemeAnalytic();
		// If the scheme cannot be fetched, no column is evaluated. The scheme stays null and
		// getRowKeys returns an empty set.
		try {
			classfSchemeRiskDecomp = eval.evaluate(schemeA, decomp);
			for( RiskFactorColumn rfc : config.getColumns() ) {
				// A failing column is recorded and the loop goes on. Other exceptions are wrapped
				// with the column's analytic.
				try {
					// All columns share one holder as base, so the risk decomposition is computed
					// once for the table.
					colValues.put(rfc, eval.evaluate(rfc.getAnalytic(), decomp));
				} 
				catch(EvaluationException e) {
					e.setColumn(rfc);
					exceptions.add(e);
				}
				//TODO: There must be a better construct
				catch(Exception e) {
	    			exceptions.add(new EvaluationException(e, e.getMessage(), context, rfc.getAnalytic()));
				}
			}
		} 
		catch (EvaluationException e) {
			exceptions.add(e);
		}
		catch (Exception e) {
			exceptions.add(new EvaluationException(e, e.getMessage(), context, schemeA));
		}
	}

	@Override
	public Row<ClassificationNode> getRow(ClassificationNode node) {

		// This local list hides the field of the same name. Cells are looked up by node name, and
		// a failed column or an unknown name gives a null cell.
		List<Object> colValues = Lists.newArrayList();
		for( RiskFactorColumn col : config.getColumns() ) {
			Double val = null;
			Map<String, Double> values = this.colValues.get(col);
			if( values != null) {
				val = values.get(node.getName());
			}
			colValues.add(val);
		}
		return new DefaultRow<ClassificationNode>(node, node.getDescription(), colValues);
	}

	@Override
	public boolean isTreeTable() {
		// it's always a tree table
		return true;
	}

	@Override
	public Set<ClassificationNode> getRowKeys() {
		//if the risk decomp scheme couldn't be fetched for some reason, then return 
		//empty row collection
		if(classfSchemeRiskDecomp == null)
			return Collections.emptySet();
		
		// Only leaf nodes become row keys; the scheme itself supplies the tree structure.
		return ClassificationUtils.getAllLeafNodes(classfSchemeRiskDecomp);
	}
	
	/**
	 * Returns a view of the risk decomposition scheme used for tree presentation of the table
	 * @return {@link ClassificationScheme}
	 */
	public ClassificationScheme getRiskDecompositionScheme() {
		return classfSchemeRiskDecomp;
	}

}
