package com.teltavo.ati.table;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.ItfAnalyticToString;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.model.classification.ClassificationScheme;

/**
 * A dummy holder used to represent the precomputed decomposition
 * of a Returns PA task.  The signature of this analytic
 * looks like:
 *
 * perfatt(classificationAnalytic, useMultiCurrency?)
 *
 * This analytic only has value inside a Returns PA node within the task tree
 */
public class ReturnsPAHolder implements ItfAnalyticToString {
	private final ClassificationAnalytic clsA;
	private final boolean withMultiCurrency;
	
	public ReturnsPAHolder(ClassificationAnalytic clsA, boolean withMultiCurrency) {
		this.clsA = clsA;
		this.withMultiCurrency = withMultiCurrency;
	}
	
	public ClassificationScheme getAttributionScheme(EvaluationContext eval) {
		// Always throws, because this holder keeps no scheme of its own. The scheme can only come
		// from the precomputed Returns PA task above this node.
		throw new EvaluationException("Only available via precomputed Returns PA task", eval.getBaseContext(), clsA);
	}

	/**
	 * There is nothing to clear: all fields are final and nothing is cached.
	 */
	public void reset() {
		//no-op
	}

	@Override
	public String toString() {
		// Renders the call signature, e.g. "perfatt(<classification>, true)".
		return String.format("perfatt(%s, %s)", clsA, withMultiCurrency);
	}
	
	@Override
	public String toString(BaseContext context) {
		return String.format("perfatt(%s, %s)", AnalyticParameterUtils.analyticToString(clsA, context), withMultiCurrency);
	}

}
