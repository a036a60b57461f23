/*
 * Swaps factor4 in the shared model for a user factor with exposure 1 on every asset. It builds a
 * user risk model pack from the result and prints the pack's decomposition scheme tree and the
 * variance map for holdings.
 */
package com.teltavo.example.analytics;

import com.teltavo.analytics.RiskDecomposition;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;
import com.teltavo.model.riskmodel.UserFactorRiskModelPack;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.LocalDate;

public class CovDistVarianceDecomUserRiskModelExample extends BaseExample
{
	public static void main(String[] args)
	{
		setUp();
		
		Attribute<Double> newfactor4 = getAttribute("e factor4", "replacement factor4", new LocalDate(2008,11,30), new double[]{1,1,1,1,1}, eTags);
		// Copies the model's exposures into a new list, so the remove and add below change only
		// the copy.
		List<Attribute<Double>> userFactors = Lists.newArrayList(frm.getFactorExposures());
		userFactors.remove(frm.getFactorByName("factor4"));
		userFactors.add(newfactor4);
		
		UserFactorRiskModelPack pack = FactorRiskModelUtils.buildUserFactorRiskModelPack(frm, factorReturns, userFactors, null);
		RiskDecomposition decom = new RiskDecomposition(pack.getFactorRiskModel(), pack.getFactorScheme(), true);
		System.out.println(decom.getDecompositionScheme(true).toStringTree());
		System.out.println(decom.getVarianceMap(holdings, true));
	}
}
