package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * <p>
 * The {@code ValueSeriesReducer} takes the first or the last non-null value in the time series and returns it as the result.
 * </p><br/>
 */
public class ValueSeriesReducer implements ItfSinglePeriodReducer<Double, Double>
{
  public enum Operator { FIRST, LAST }
  
  private final Operator operator;
  private Double firstResult;
  private Double lastResult;

  /**
   * Constructor providing the operator this reducer applies to the series.
   * 
   * @param operator indication whether to take the {@link Operator#FIRST} or {@link Operator#LAST} value  
   * @see ItfSinglePeriodReducer
   */
  public ValueSeriesReducer(Operator operator) {
    this.operator = operator;
  }

  @Override
  public Double reduce(Map<LocalDate, Double> periodValues, double timeWindowInYears) {
    Preconditions.checkNotNull(periodValues, "ValueSeriesReducer period values cannot be null.");
    
    // Remove any null values to avoid NPE
    NavigableMap<LocalDate, Double> values = new TreeMap<LocalDate, Double>(periodValues);
    
    // Iterates the original map while removing from the copy, so no concurrent modification
    // arises.
    for (Entry<LocalDate, Double> entry : periodValues.entrySet()) {
      if (entry.getValue() == null) {
        values.remove(entry.getKey());
      }
    }
    
    Double d = null;
    
    // Example: {Jan 2: null, Jan 3: 5.0, Jan 5: 7.0} gives 5.0 for FIRST and 7.0 for LAST; empty
    // or all-null input gives 0.
    if (!values.isEmpty()) {
      if (operator == Operator.FIRST) {
        Entry<LocalDate, Double> entry = values.firstEntry();
        d = entry.getValue();
      } else if (operator == Operator.LAST) {
        Entry<LocalDate, Double> entry = values.lastEntry();
        d = entry.getValue();
      }
    }
    
    return d == null ? 0d : d;
  }

  @Override
  public void addValueAndReduce(LocalDate date, Double value) {
    if (value != null) {
      // Here FIRST means the first non-null value in call order, not the earliest date.
      if (operator == Operator.FIRST && firstResult == null) {
        firstResult = value;
      }
      lastResult = value;
    }
  }

  /**
   * timeWindowInYears is not applied, so no scaling happens; a missing result yields 0.
   */
  @Override
  public Double getReducedValueAndScale(double timeWindowInYears) {
    Double result = null;
    
    if (operator == Operator.FIRST) {
      result = firstResult;
    } else if (operator == Operator.LAST) {
      result = lastResult;
    }
    
    return result == null ? 0d : result; 
  }
  
  @Override
  public void reset(Collection<LocalDate> subPeriodDates) {
    firstResult = null;
    lastResult = null;
  }

  @Override
  public ItfSinglePeriodReducer<Double, Double> copy() {
    return new ValueSeriesReducer(operator);
  }
  
  @Override
  public String toString() {
    return String.format("%s(%s)", getClass().getSimpleName(), operator);
  }

}
