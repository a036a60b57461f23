/*
 * Adds factor performance attribution options to the risk decomposition parameters: whether to
 * compute market timing, a market portfolio and a sector level. getDecompositionScheme takes the
 * scheme from the classification when one is given, cut at the sector level; otherwise it uses the
 * parent's scheme handling, and otherwise returns none. The two toString forms render the same
 * seven-slot "fbpa-decomp(...)" expression, either plain or resolved against a context.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.SchemeFromClassification;
import com.teltavo.ati.analytics.classification.SelectClassificationLevel;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;

/**
 * Helper class to hold the parameters of a Factor Brinson Performance Attribution
 * decomposition when the return value contains all relevant information, i.e. Factors,
 * assets, etc. and the classification is optional
 *
 */
public class FactorPAHolder extends RiskDecompositionHolder {

	private final boolean computeMarketTiming;
	private final SummaryStringAnalytic marketPortfolio;
	private final SummaryStringAnalytic sectorLevel;

	public FactorPAHolder(
		FactorRiskModelAnalytic frmA, FactorRiskModelUtils.FactorRiskModelFocus focus,
		ClassificationSchemeAnalytic schemeA,
		ClassificationAnalytic clsA,
		boolean computeMarketTiming,
		SummaryStringAnalytic marketPortfolio,
		SummaryStringAnalytic sectorLevel
	) {
		// The last argument is true only when neither a classification nor a scheme is given.
		super(frmA, focus, schemeA, clsA, clsA == null && schemeA == null);
		this.computeMarketTiming = computeMarketTiming;
		this.marketPortfolio = marketPortfolio;
		this.sectorLevel = sectorLevel;
	}

	@Override
	public ClassificationScheme getDecompositionScheme(EvaluationContext eval) {
		ClassificationScheme baseScheme = null;
		if (getClsA() != null) {
			// A classification takes precedence over a scheme. It is cut to the sector level,
			// turned into a scheme and evaluated with a null asset filter.
			ClassificationSchemeAnalytic schemeAnalytic = new SchemeFromClassification(new SelectClassificationLevel(getClsA(), sectorLevel));
			baseScheme = eval.evaluate(schemeAnalytic, null);
		}
		else if (getSchemeA() != null) {
			return super.getDecompositionScheme(eval);
		}
		// Returns null when neither a classification nor a scheme is set.
		return baseScheme;
	}

	@Override
	public String toString() {

		// With a classification and no focus, the scheme slot prints null even if a scheme
		// analytic is held.
		boolean isSchemeNull = getClsA() != null && getFactorRiskModelFocus() == null;
		String focusName = getFactorRiskModelFocus() == null ? null : getFactorRiskModelFocus().toName();

		// The market portfolio slot prints null unless market timing is on.
		return String.format(
			"fbpa-decomp(%s, %s, %s, %s, %s, %s, %s)",
			getFrmA(),
			focusName,
			isSchemeNull ? null : getSchemeA(),
			getClsA(),
			sectorLevel,
			computeMarketTiming,
			computeMarketTiming ? marketPortfolio : null
		);
	}

	@Override
	public String toString(BaseContext context) {
		boolean isSchemeNull = getClsA() != null && getFactorRiskModelFocus() == null;
		String focusName = getFactorRiskModelFocus() == null ? null : getFactorRiskModelFocus().toName();

		// Mirrors toString, but resolves each analytic through AnalyticParameterUtils; the focus
		// name and the market timing flag are printed as they are.
		return String.format(
			"fbpa-decomp(%s, %s, %s, %s, %s, %s, %s)",
			AnalyticParameterUtils.analyticToString(getFrmA(), context),
			focusName,
			isSchemeNull ? null : AnalyticParameterUtils.analyticToString(getSchemeA(), context),
			AnalyticParameterUtils.analyticToString(getClsA(), context),
			AnalyticParameterUtils.analyticToString(sectorLevel, context),
			computeMarketTiming,
			computeMarketTiming ? AnalyticParameterUtils.analyticToString(marketPortfolio, context) : null
		);
	}

}
