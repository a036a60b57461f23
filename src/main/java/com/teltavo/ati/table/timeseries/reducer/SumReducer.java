package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

public class SumReducer implements ItfSinglePeriodReducer<Double, Double> {
    private double sum = 0;

    @Override
    public Double reduce(final Map<LocalDate, Double> periodValues, final double timeWindowInYears) {
        Preconditions.checkNotNull(periodValues, "SumReducer period values cannot be null.");

        Double sum = 0d;
        for (final Double v : periodValues.values()) {
            // Null days are skipped and values keep their sign; an empty map gives 0.
            if (v != null) sum += v;
        }
        return sum;
    }

    @Override
    public void addValueAndReduce(LocalDate date, Double value) {
        if (value!=null) {
            // Adds the magnitude, so -2 then 3 accumulates to 5.
            sum += Math.abs(value);
        }
    }

    @Override
    public Double getReducedValueAndScale(double timeWindowInYears) {
        return sum;
    }

    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        sum = 0d;
    }

    @Override
    public ItfSinglePeriodReducer<Double, Double> copy() {
        return new SumReducer();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
