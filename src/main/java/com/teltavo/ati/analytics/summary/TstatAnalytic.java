/*
 * Turns an information ratio into its t-statistic by multiplying the ratio's reduced value by the
 * square root of the time window in years. The analytic holds its own copy of an
 * InformationRatioAnalytic as its only argument and passes reduce, reset and incremental updates
 * through to it. Calling evaluate directly always throws. Results come either from a one-shot
 * reduce over dated evaluations, or from the incremental sequence: reset, then addValueAndReduce
 * for each date, then getReducedValueAndScale.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

/**
 * Analytic returning the t-statistic of the information ratio, i.e., the information ratio scaled by the square root of the time window in years.
 *
 * @see InformationRatioAnalytic
 *
 */
public class TstatAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic, ItfReducibleAnalytic<Double, Void> {
	/**
	 * The catalog item for the TstatAnalytic class
	 */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	
	private final InformationRatioAnalytic informationRatio;
	
	/**
	 * Creates a TstatAnalytic using a copy of another InformationRatioAnalytic instance
	 * 
	 * @param info the InformationRatioAnalytic to use in the TstatAnalytic instances
	 */
	public TstatAnalytic(InformationRatioAnalytic info) {
		// Wrapping a copy rather than info itself gives this instance its own reducer state, so
		// sharing one InformationRatioAnalytic between several t-stats does not mix their
		// accumulated values.
		super(Lists.newArrayList((ItfReducibleAnalytic<?, ?>) info.copy()));
		
		// Reads the copy back out of the argument list, so the delegate field is the copied
		// instance and not the caller's original.
		this.informationRatio = (InformationRatioAnalytic) getArguments().get(0);
	}
	
	@Override
	public CatalogItem getCatalogItem() {
		return CATALOG_ITEM;
	}

	@Override
	public Double evaluate(EvaluationContext context, Void helper) {
		// Only the reduce paths produce a value; a direct evaluation is rejected with the base
		// context for reporting.
		throw new EvaluationException("Reducible Analytics should not be evaluated directly",
					context.getBaseContext(), this);
	}

	@Override
	public Double reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, Void> holders, 
			Frequency samplingFrequency, double timeWindowInYears) {
		double ir = informationRatio.reduce(evals, holders, samplingFrequency, timeWindowInYears);
		// For example, an information ratio of 0.5 over a 4-year window gives 0.5 * sqrt(4) = 1.0.
		// A zero window gives 0, and a negative window gives NaN.
		return ir * Math.sqrt(timeWindowInYears);
	}

	@Override
	public void reset(Collection<LocalDate> subPeriodDates) {
		// Resetting the wrapped ratio is what clears this analytic's state, because the t-stat
		// keeps none of its own.
		informationRatio.reset(subPeriodDates);
	}

	@Override
	public void addValueAndReduce(LocalDate date, EvaluationContext eval,
			Void holder, Frequency samplingFrequency) {
		informationRatio.addValueAndReduce(date, eval, holder, samplingFrequency);
	}

	@Override
	public Double getReducedValueAndScale(double timeWindowInYears) {
		double ir = informationRatio.getReducedValueAndScale(timeWindowInYears);
		// Uses the same square-root scaling as reduce, so the incremental path and the one-shot
		// path agree for the same window.
		return ir * Math.sqrt(timeWindowInYears);
	}

	@Override
	public ItfReducibleAnalytic<Double, Void> copy() {
		// The constructor copies the delegate again, so the new instance does not share reducer
		// state with this one.
		return new TstatAnalytic(this.informationRatio);
	}
	
	private static CatalogItem createCatalogItem() {
		List<ParameterDefinition> parameters = Lists.newArrayList();
		parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "informationRatio", "information ratio"));
		
		CatalogItem cItem = null;
		try {
			Constructor<TstatAnalytic> ctor = TstatAnalytic.class
					.getConstructor(InformationRatioAnalytic.class);
			cItem = new CatalogItem("tstat", "Analytic returning  the tstat", ctor, ParameterType.DOUBLE,
									parameters);
		} catch (NoSuchMethodException ex) {
			// If the constructor lookup fails, the stack trace is printed and CATALOG_ITEM ends up
			// null.
			ex.printStackTrace();
		}
		return cItem;	
	}
}
