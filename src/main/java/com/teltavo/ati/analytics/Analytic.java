package com.teltavo.ati.analytics;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.ItfAnalyticToString;
import com.teltavo.ati.catalog.CatalogItem;

import java.util.List;

/**
 * An analytic represents a mathematical calculation that is performed on modeled objects or entities such as {@link Portfolio},
 * {@link Asset} or {@link Classification}.
 * 
 * <p> Each analytic corresponds to an analytic item in the ATI catalog that describes an analytic's functionality. It
 * contains the logic to calculate itself, using analytic arguments supplied during construction.
 * 
 * <p> Every analytic provides an implementation for {@link #evaluate(EvaluationContext, Object)} which returns the result of the
 * analytic calculation, within an {@link EvaluationContext}, corresponding to the specified constituent.
 * 
 * <p> An analytic object can be created by invoking the appropriate constructor for the analytic from outside ATI or through dynamic
 * evaluations involving the analytic's catalog item.
 * 
 * @param <V> type of the analytic's evaluation results.
 * @param <C> type of the constituent input.
 */
public interface Analytic<V, C> extends ItfAnalyticToString {  
  /**
   * Calculates the result for this analytic, within an {@link EvaluationContext}, returning a single (scalar) value corresponding to
   * the constituent argument.
   * 
   * @param context the {@link EvaluationContext} for computing this analytic
   * @param constituent the constituent to evaluate
   * @return an instance of the generic type value
   */
  V evaluate(EvaluationContext context, C constituent);
   
  /**
   * Returns the corresponding catalog item that describes this analytic.
   * 
   * @return CatalogItem the catalog item for this analytic
   */
  CatalogItem getCatalogItem();
  
  /**
   * Returns a list of arguments for this analytic
   * 
   * @return the list of arguments for this analytic
   */
  List<Object> getArguments();
  
  /**
   * Returns a list of analytic dependents which includes all parameter nested analytics 
   * (analytics at all levels including multi-level native analytic dependencies)
   * of this analytic.
   * 
   * @return the list of analytic dependents
   */
  List<Analytic<?, ?>> getAnalyticDependents();
}
