/*
 * Lazily builds a RiskDecomposition from a factor risk model plus an optional classification, base
 * scheme and focus, caches it, and answers risk model, decomposition scheme and variance map
 * requests from that one instance. Every analytic is evaluated with a null base. The two toString
 * forms render the five settings as a decomp(...) expression.
 */
package com.teltavo.ati.table;

import com.teltavo.analytics.RiskDecomposition;
import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Holder for risk decomposition data. To be passed as >base< for assets' analytics.
 */
public class RiskDecompositionHolder extends DecompositionHolder {
    
    /**
     * Built by initRD on first use and never cleared, so the EvaluationContext of the first call
     * decides the decomposition for the holder's whole lifetime.
     */
    private RiskDecomposition riskDecomposition; // cached instance of risk decomposition
    /**
     * When true, initRD ignores classification, scheme and focus and builds the flat decomposition
     * from the risk model alone.
     */
    private final boolean useFlatDecomposition;
    private final FactorRiskModelUtils.FactorRiskModelFocus focus;
    
    public RiskDecompositionHolder(
    		FactorRiskModelAnalytic frmA, 
    		FactorRiskModelUtils.FactorRiskModelFocus focus, 
    		ClassificationSchemeAnalytic schemeA,
    		ClassificationAnalytic clsA,
    		boolean useFlatDecomposition) {
    	super(frmA, clsA, schemeA);
        this.useFlatDecomposition= useFlatDecomposition;
        this.focus = focus;
    }
    
    private RiskDecomposition getRiskDecomposition(EvaluationContext eval) {
    	if( riskDecomposition == null ) {
    		initRD(eval);
    	}
    	
    	return riskDecomposition;
    }
    
    /**
     * Picks the constructor by precedence: the flat flag first, then a classification (with or
     * without focus), otherwise the base scheme (with or without focus). For example flat=false, a
     * classification set and focus null gives new RiskDecomposition(frm, classification, false),
     * and the scheme analytic is never evaluated.
     */
    private void initRD(EvaluationContext evalContext) {
    	FactorRiskModel frm = evalContext.evaluate(getFrmA(), null);
		Classification classification = null;
		if( useFlatDecomposition ) {
			riskDecomposition = new RiskDecomposition(frm);
		}
		else if( getClsA() != null ) {
			classification = evalContext.evaluate(getClsA(), null);
			if( focus != null ) {
				// A focus combined with a classification also needs the base scheme, so a missing
				// scheme analytic fails here before anything is built.
				if(getSchemeA() == null) {
					throw new IllegalArgumentException("risk decomposition can't have focus without riskmodel scheme");
				}
				ClassificationScheme baseScheme = evalContext.evaluate(getSchemeA(), null);
				riskDecomposition = new RiskDecomposition(frm, baseScheme, focus, classification, false);
			}
			else {
				riskDecomposition = new RiskDecomposition(frm, classification, false);
			}
		}
		else { // (useFlatDecomposition == false) && (classificationAnalytic == null)
			ClassificationScheme baseScheme = evalContext.evaluate(getSchemeA(), null);
			if( focus == null ) {
				riskDecomposition = new RiskDecomposition(frm, baseScheme);
			}
			else {
				riskDecomposition = new RiskDecomposition(frm, baseScheme, focus);
			}
		}
    }

	public FactorRiskModel getDecompositionRiskModel(EvaluationContext eval, Set<Asset> assets) {
		return getRiskDecomposition(eval).getDecompositionRiskModel();
	}
	
	public ClassificationScheme getDecompositionScheme(EvaluationContext eval) {
		// Only when a scheme is configured without the flat flag or a classification is the result
		// built straight from the evaluated base scheme, which skips evaluating the risk model and
		// building the decomposition.
		if( getSchemeA() == null || useFlatDecomposition || getClsA() != null ) {
			return getRiskDecomposition(eval).getDecompositionScheme(false);
		}
		//otherwise, we have a scheme present, so build out the decomposition scheme from the base scheme
		ClassificationScheme baseScheme = eval.evaluate(getSchemeA(), null);
		return RiskDecomposition.buildDecompositionScheme(
				baseScheme, 
				false,
				false, 
				Collections.emptySet());
	}

	public Map<String, Double> getVarianceMap(EvaluationContext eval, Map<Asset, Double> folio, boolean covDist) {
		return getRiskDecomposition(eval).getVarianceMap(folio, covDist);
	}
	
	public FactorRiskModelUtils.FactorRiskModelFocus getFactorRiskModelFocus() {
		return focus;
	}

	@Override
	public String toString() {
		// With a classification and no focus the scheme is printed as null, because initRD does
		// not read the scheme in that case.
		boolean isSchemeNull = getClsA() != null && focus == null;
		String focusName = getFactorRiskModelFocus() == null ? null : getFactorRiskModelFocus().toName();
		
		return String.format("decomp(%s, %s, %s, %s, %s)", 
						getFrmA(), 
				 		focusName, 
				 		isSchemeNull ? null : getSchemeA(), 
						getClsA(),
						useFlatDecomposition);
	}
	
	@Override
	public String toString(BaseContext context) {
		boolean isSchemeNull = getClsA() != null && focus == null;
		String focusName = getFactorRiskModelFocus() == null ? null : getFactorRiskModelFocus().toName();
		
		return String.format("decomp(%s, %s, %s, %s, %s)", 
				 		AnalyticParameterUtils.analyticToString(getFrmA(), context), 
				 		focusName, 
				 		isSchemeNull ? null : AnalyticParameterUtils.analyticToString(getSchemeA(), context), 
						AnalyticParameterUtils.analyticToString(getClsA(), context),
						useFlatDecomposition);
	}
}
