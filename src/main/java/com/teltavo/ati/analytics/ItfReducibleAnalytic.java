package com.teltavo.ati.analytics;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.timeseries.enums.Frequency;

import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;

import org.joda.time.LocalDate;

/**
 * An analytic whose value is reduced over the sampled days of a period rather than evaluated on a
 * single day. It is reduced either in one batch ({@link #reduce}) or day by day
 * ({@link #reset}, {@link #addValueAndReduce}, {@link #getReducedValueAndScale}).
 *
 * @param <V> type of the reduced value.
 * @param <H> type of the helper passed to each day's evaluation.
 */
public interface ItfReducibleAnalytic<V, H> extends Analytic<V, H> {

  /**
   * Reduces the values of one period in one batch.
   * 
   * @param evals the evaluation context of each sampled day, in date order
   * @param holders the helper of each sampled day, or null when the helper type is Void
   * @param samplingFrequency the frequency the days were sampled at
   * @param timeWindowInYears the length of the period in years, used for scaling
   * @return the reduced value
   */
  V reduce(SortedMap<LocalDate, EvaluationContext> evals, Map<LocalDate, H> holders, Frequency samplingFrequency, double timeWindowInYears);

  /**
   * Clears the accumulated state at the start of a period.
   * 
   * @param subPeriodDates the sampled days of the new period
   */
  void reset(Collection<LocalDate> subPeriodDates);

  /**
   * Adds one sampled day to the accumulated state.
   */
  void addValueAndReduce(LocalDate date, EvaluationContext eval, H holder, Frequency samplingFrequency);

  /**
   * @param timeWindowInYears the length of the period in years, used for scaling
   * @return the value reduced from the days added since the last reset
   */
  V getReducedValueAndScale(double timeWindowInYears);

  /**
   * @return a new instance with the same arguments and no accumulated state.
   */
  ItfReducibleAnalytic<V, H> copy();
}
