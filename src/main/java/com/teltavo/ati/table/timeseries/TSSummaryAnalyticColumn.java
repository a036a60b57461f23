/*
 * A time-series column over a SummaryAnalytic, with an optional accumulator, single-period reducer
 * and linker. Every shorter constructor chains down to the five-argument one, passing null for
 * each part it omits. The getters expose the parts that were kept; the linker may have been
 * dropped depending on the reducer supplied.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.analytics.summary.SummaryAnalytic;
import com.teltavo.ati.table.AbstractColumn;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.ItfSinglePeriodReducer;
import com.teltavo.ati.table.timeseries.reducer.SummaryCarinoLinkerReducer;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

public class TSSummaryAnalyticColumn<V> extends AbstractColumn<SummaryAnalytic<V>> implements ItfTimeSeriesColumn<SummaryAnalytic<V>> {

    private final TSAccumulator<V> accumulator;
    private final ItfSinglePeriodReducer<V, V> reducer;
    private final TSLinker<LocalDate, String, V> linker;

    public TSSummaryAnalyticColumn(String name, SummaryAnalytic<V> analytic, @Nullable TSAccumulator<V> accumulator,
            @Nullable ItfSinglePeriodReducer<V, V> reducer,
            TSLinker<LocalDate, String, V> linker) {
        super(name, analytic);
        this.accumulator = accumulator;
        // Stores the result of reducer.copy() rather than the caller's instance; a null reducer
        // stays null.
        this.reducer = reducer != null ? reducer.copy() : null;
        // No linker for a sub-period cumulative Carino reducer.
        if(reducer instanceof SummaryCarinoLinkerReducer) {
            SummaryCarinoLinkerReducer r = (SummaryCarinoLinkerReducer)reducer;
            // A Carino reducer that reports itself as sub-period and cumulative gets no linker.
            // Any other Carino reducer keeps the given one.
            if(r.isSubPeriodAndCumulative()) {
                this.linker = null;
            } else {
                this.linker = linker;
            }
        } else {
            this.linker = linker;
        }
    }

    public TSSummaryAnalyticColumn(String name, SummaryAnalytic<V> analytic, @Nullable TSAccumulator<V> accumulator,
            @Nullable ItfSinglePeriodReducer<V, V> reducer) {
        this(name, analytic, accumulator, reducer, null);
    }

    public TSSummaryAnalyticColumn(String name, SummaryAnalytic<V> analytic, @Nullable TSAccumulator<V> accumulator) {
        this(name, analytic, accumulator, null);
    }

    public TSSummaryAnalyticColumn(String name, SummaryAnalytic<V> analytic) {
        this(name, analytic, null, null);
    }

    @Override
    public TSAccumulator<V> getAccumulator() {
        return accumulator;
    }

    /**
     * Final, so subclasses cannot swap the reducer stored at construction.
     */
    @Override
    public final ItfSinglePeriodReducer<V, V> getReducer() {
        return reducer;
    }

    @Override
    public TSLinker<LocalDate, String, V> getLinker() {
        return linker;
    }
}
