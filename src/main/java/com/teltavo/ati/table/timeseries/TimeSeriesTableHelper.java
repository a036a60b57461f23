package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.AnalyticPricer;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.PriceChecker;
import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.ItfReducibleAnalytic;
import com.teltavo.ati.analytics.asset.AssetBaseCurrencyReturn;
import com.teltavo.ati.analytics.summary.FactorGroupReturnAnalytic;
import com.teltavo.ati.analytics.summary.FactorReturnAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.TimeSeriesColumn;
import com.teltavo.ati.table.timeseries.linker.CarinoLinker;
import com.teltavo.ati.table.timeseries.linker.TSLinker;
import com.teltavo.ati.table.timeseries.reducer.CarinoLinkerReducer;
import com.teltavo.ati.table.timeseries.reducer.ItfSinglePeriodReducer;
import com.teltavo.ati.table.timeseries.reducer.SummaryCarinoLinkerReducer;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TSParameters;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.TimeSeriesPeriodData;
import com.teltavo.timeseries.enums.Frequency;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * This class stores time-series specific table evaluation parameters and methods
 */
public class TimeSeriesTableHelper
{
    private static final Logger LOG = Logger.getLogger(TimeSeriesTableHelper.class);
    
    /** Report periods using the reporting frequency e.g. every month end */
    private final TimeSeriesPeriodData reportPeriods;

    /** Report periods using the sampling frequency e.g. every Friday */
    private final TimeSeriesPeriodData samplePeriods;
    
    /** Main time series context */
    private final TimeSeriesContext context;
    
    /** The table's TS parameters */
    private final ReportTsParameters tsReportParams;
    
    /** The table-level PriceChecker */
    private final PriceChecker priceChecker;
    
    public TimeSeriesTableHelper(TimeSeriesContext context, ReportTsParameters tsReportParams, PriceChecker priceChecker) throws TimeSeriesException
    {
        Preconditions.checkNotNull(context, "Context cannot be null");
        Preconditions.checkNotNull(tsReportParams, "Time series parameters cannot be null");
        
        this.context = context;
        this.tsReportParams = tsReportParams;        
        this.priceChecker = Preconditions.checkNotNull(priceChecker);
        
        // Both period sets allow the date range to be truncated; only the sample set states its
        // period type explicitly.
        this.reportPeriods = new TimeSeriesPeriodData.Builder()
                .useTSParameters(this.tsReportParams, this.context.getController(), this.tsReportParams.getReportingFrequency())
                .allowDateRangeTruncation(true)
                .build();
        
        this.samplePeriods = new TimeSeriesPeriodData.Builder()
                .useTSParameters(this.tsReportParams, this.context.getController(), this.tsReportParams.getSamplingFrequency())
                .allowDateRangeTruncation(true)
                .periodType(tsReportParams.getSamplingFrequency())
                .build();
    }
    
    public TimeSeriesPeriodData getReportPeriods()
    {
        return reportPeriods;
    }

    public TimeSeriesPeriodData getSamplePeriods()
    {
        return samplePeriods;
    }

    public TimeSeriesContext getContext()
    {
        return context;
    }

    public TSParameters getTsReportParams()
    {
        return tsReportParams;
    }

    public PriceChecker getPriceChecker()
    {
        return priceChecker;
    }

    public PriceChecker getPriceChecker(SinglePeriod sp)
    {
        if (isPeriodReturnMightUnavailable(sp))
        {
            // Such periods get a fresh checker with no cost instead of the table-level one, and
            // every call makes a new instance.
            return new PriceChecker(AnalyticPricer.NO_COST);
        }
        else
        {
            return priceChecker;
        }
    }
    
    public int getNoOfReportSubPeriods()
    {
        return reportPeriods.getNoOfPeriods();
    }
    
    public List<SinglePeriod> getReportSubPeriods()
    {
        return reportPeriods.getPeriods();
    }
    
    public Frequency getReportFrequency()
    {
        return reportPeriods.getPeriodType();
    }
        
    public Frequency getSampleFrequency()
    {
        return samplePeriods.getPeriodType();
    }

    public boolean needReducing()
    {
        // ENTIRE always needs reducing. Otherwise this depends on Frequency constants being
        // declared from finer to coarser, so the report frequency must be coarser than the
        // sampling one. Reordering the enum changes the result.
        return Frequency.ENTIRE.equals(getReportFrequency()) || getReportFrequency().ordinal() > getSampleFrequency().ordinal();
    }

    /**
     * Check if the forward return of this period may not be available for calculation on that date.
     */
    public boolean isPeriodReturnMightUnavailable(SinglePeriod sp)
    {
        // Flags periods whose number is at or above the count of periods with forward returns
        // expected. Example: with 10 periods and 8 expected, periods numbered 8 and 9 are flagged.
        return sp.getPeriodNo() >= reportPeriods.getNumFwdReturnExpectedAvailablePeriods();
    }

    /**
     * Checks whether the analytic or any of its dependents is an asset base currency, factor or factor group return analytic.
     */
    public boolean isReturnRelatedAnaltyic(Analytic<?, ?> analytic)
    {
        CatalogItem catalogItem = analytic.getCatalogItem();
        // Catalog items are compared by identity. The recursion below walks the whole dependent
        // tree until one match.
        if (catalogItem == AssetBaseCurrencyReturn.CATALOG_ITEM || catalogItem == FactorReturnAnalytic.CATALOG_ITEM || catalogItem == FactorGroupReturnAnalytic.CATALOG_ITEM)
        {
            return true;
        }

        for (Analytic<?, ?> dependent : analytic.getAnalyticDependents())
        {
            if (isReturnRelatedAnaltyic(dependent))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Initialize the linkers, skipping the forward periods
     * 
     * @param resultDictionary used to get additional evaluation contexts
     * @param columns The columns that are linked
     * @param exceptions A collection to add any exceptions during the process
     */
    public <C extends TimeSeriesColumn<?>> void initializeLinkers( ResultDictionary resultDictionary, List<C> columns, Collection<RuntimeException> exceptions)
    {       
        // With no report periods, linkers are neither reset, linked nor built.
        if (reportPeriods.getNoOfPeriods() == 0)
        {
            return;
        }
        
        // reset the linkers
        // also create a list of column for each linker that is used
        Multimap<TSLinker<LocalDate, String, Double>, TimeSeriesColumn<?>> columnByLinker = HashMultimap.create();
        for (TimeSeriesColumn<?> pac : columns)
        {
            if ( null != pac.getLinker())
            {
                pac.getLinker().reset();
                columnByLinker.put( pac.getLinker(),  pac);
            }
             
            // Runs for every column, so a Carino linker held by the reducer is reset-free but
            // linked and built with the column's own linker.
            addCarinoLinkerInReducer(pac, columnByLinker);
        }
        
        // link the sampling periods, skipping the forward ones
        for (SinglePeriod period : samplePeriods.getPeriods() )
        {
            // Only periods that end by the last report trading day and lie before the
            // forward-return cutoff are linked.
            if (!isSamplingPeriodOutReportingRange(period) && period.getPeriodNo() < samplePeriods.getNumFwdReturnExpectedAvailablePeriods())
            {
                addLinkPeriod(resultDictionary, period, columnByLinker.keySet());
            }
        }
        
        // build the linkers
        for (TSLinker<LocalDate, String, Double> linker : columnByLinker.keySet() )
        {
           // A failing build is recorded and the loop goes on, so other linkers still build.
           try
           {
               linker.build();
           }
           catch(Exception e)
           {
               // Build errors are attributed to the previous trading day of the first sampling
               // period, whatever period caused them.
               SinglePeriod firstPeriod = samplePeriods.getPeriods().get(0);
               LocalDate day1 = firstPeriod.getPreviousTradingDay();
               for (TimeSeriesColumn<?> pac : columnByLinker.get(linker))
               {
                   exceptions.add(new TimeSeriesEvaluationException(e, context, day1, firstPeriod, pac));
               }
               
           }
        }
    }

    public void checkTableEvaluationInterruppted() throws InterruptedException
    {
        // Thread.interrupted clears the flag, so the interruption is carried on only by the thrown
        // exception.
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
    }

    private <C extends TimeSeriesColumn<?>> void addCarinoLinkerInReducer( C pac,
            Multimap<TSLinker<LocalDate, String, Double>, C> columnByLinker )
    {
        if ( null != pac.getReducer() && pac.getReducer() instanceof CarinoLinkerReducer )
        {
            CarinoLinkerReducer reducer = (CarinoLinkerReducer)pac.getReducer();
            CarinoLinker linker = reducer.getLinker();
            if (null != linker)
            {
                columnByLinker.put( linker,  pac  );
            }
        }
    }

    public void initializeSummaryLinkers( ResultDictionary resultDictionary, List<TSSummaryAnalyticColumn<?>> columns, Collection<RuntimeException> exceptions )
    {
        // With no report periods, linkers are neither reset, linked nor built.
        if (reportPeriods.getNoOfPeriods() == 0)
        {
            return;
        }
        
        // reset the linkers
        // also create a list of column for each linker that is used
        Multimap<TSLinker<LocalDate, String, Double>, TSSummaryAnalyticColumn<?>> columnByLinker =  HashMultimap.create();        
        for (TSSummaryAnalyticColumn<?> pac : columns)
        {
            if ( null != pac.getLinker())
            {
                pac.getLinker().reset();
                columnByLinker.put( (TSLinker) pac.getLinker(), pac);
            }
            
            addSummaryCarinoLinkerInReducer( pac, columnByLinker );
        }
        
        // actually link skipping the forward returns
        for (SinglePeriod period : samplePeriods.getPeriods() )
        {
            // Same filter as for table columns: within the report range and before the
            // forward-return cutoff.
            if (!isSamplingPeriodOutReportingRange(period) && period.getPeriodNo() < samplePeriods.getNumFwdReturnExpectedAvailablePeriods())
            {
                addLinkPeriod(resultDictionary, period, columnByLinker.keySet());
            }
        }
                
        // build the linkers
        for (TSLinker<LocalDate, String, Double> linker : columnByLinker.keySet() )
        {
           try
           {
               linker.build();
           }
           catch(Exception e)
           {
               SinglePeriod firstPeriod = samplePeriods.getPeriods().get(0);
               LocalDate day1 = firstPeriod.getPreviousTradingDay();
               for (TSSummaryAnalyticColumn<?> pac : columnByLinker.get(linker))
               {
                   exceptions.add(new TimeSeriesEvaluationException(e, context, day1, firstPeriod, pac));
               }
               
           }
        }
    }

    private void addSummaryCarinoLinkerInReducer( TSSummaryAnalyticColumn<?> pac,
            Multimap<TSLinker<LocalDate, String, Double>, TSSummaryAnalyticColumn<?>> columnByLinker )
    {
        if ( null != pac.getReducer() && pac.getReducer() instanceof SummaryCarinoLinkerReducer )
        {
            // Summary columns accept only SummaryCarinoLinkerReducer here; a plain
            // CarinoLinkerReducer is not linked.
            SummaryCarinoLinkerReducer reducer = (SummaryCarinoLinkerReducer)pac.getReducer();
            CarinoLinker linker = reducer.getLinker();
            if (null != linker)
            {
                columnByLinker.put( linker,  pac  );
            }
        }
    }    

    /**
     * Gets the sampling period dates needed for calculating a report period. results is the list that should be filled
     * 
     * @param samplingPeriodIndex The index of the sampling period that needs processing
     * @param reportPeriod The reporting period that needs processing
     * @param results The list of previous trading days in the current reporting period.
     * @return The index of the first date that needs processing in the next reporting period.
     */
    public int getSamplingPeriodPrevTradingDays(int samplingPeriodIndex, SinglePeriod reportPeriod, List<LocalDate> results )
    {
        List<SinglePeriod> sampleSubperiods = samplePeriods.getPeriods();

        LocalDate reportPeriodPrev = reportPeriod.getPreviousTradingDay();
        LocalDate reportPeriodEnd = reportPeriod.getLastTradingDayOfPeriod();
        
        int i;
        
        for (i = samplingPeriodIndex ; i < sampleSubperiods.size(); i++ )
        {
            SinglePeriod currentSamplingPeriod = sampleSubperiods.get(i);
            LocalDate samplePeriodPrev = currentSamplingPeriod.getPreviousTradingDay();
            
            // Earlier sampling periods are skipped without ending the scan, so a start index
            // behind the report period is allowed.
            if (samplePeriodPrev.isBefore(reportPeriodPrev) )
            {
                continue; // skip the dates before the report period start
            }
            
            // when the report period starts and ends on the same day, that day is still processed
            boolean isLastTradingDayOfCalendar = reportPeriodPrev.equals(reportPeriodEnd);            
            
            // A sample whose previous trading day equals the report end belongs to the next report
            // period, unless the report period starts and ends on that same day. Example: called
            // with index 0, if samples 0 to 3 fall inside and sample 4's previous day equals the
            // report end, this returns 4 and the next call starts there.
            if ( samplePeriodPrev.isAfter(reportPeriodEnd) ||  (!isLastTradingDayOfCalendar && samplePeriodPrev.isEqual(reportPeriodEnd)) )
            {
                return i; // outside the report window. 
            }
            else if (isSamplingPeriodOutReportingRange(currentSamplingPeriod))
            {
                // Periods ending after the last report trading day are left out but the scan
                // continues.
                continue; // don't process the days that should not be in the report (e.g. the forward days)
            }
            else
            {
                results.add(samplePeriodPrev);
            }
        }
        
        // Reached when the list runs out; returns its size.
        return i; // outside the report window
        
    }
    
    /**
     * Checks whether the sampling period ends after the last trading day of the report periods
     */
    private boolean isSamplingPeriodOutReportingRange(SinglePeriod samplingPeriod)
    {
        LocalDate lastReportTradingDate = reportPeriods.getLastTradingDayOfLastPeriod();
        LocalDate samplingLastDate = samplingPeriod.getLastTradingDayOfPeriod();
        // Compared with the last trading day of the last report period, not of the current one.
        return samplingLastDate.isAfter(lastReportTradingDate);
    }
    
    private void addLinkPeriod(ResultDictionary resultDictionary, SinglePeriod sp, Set<TSLinker<LocalDate, String, Double>> linkers)
    {
        LocalDate prevDay = sp.getPreviousTradingDay();
        AnalyticsContext analyticsContext = context.getPointInTimeContext(prevDay);
        // One context per period is shared by every linker and always uses the table-level
        // checker, not the per-period one.
        EvaluationContext eval = new EvaluationContext(analyticsContext, priceChecker);
        resultDictionary.populateSummaryEvaluationContext(eval, prevDay);

        for (TSLinker<LocalDate, String, Double> linker : linkers  )
        {
            try
            {
                linker.addPeriod( prevDay , eval);
            }
            catch(EvaluationException e)
            {
                // the period could not be linked on this date
                LOG.debug("Not available to link on " + prevDay.toString());
            }
        }
    }
    
    /**
     * Pre-evaluate all reducible analytics in the hierarchy and store the results in the cache of every evaluation context.
     */
    public static <D, H> void preEvaluateReducibleAnalytics(Analytic<D, ?> analytic, 
                                                             SortedMap<LocalDate, EvaluationContext> evals, 
                                                             Map<LocalDate, H> perfatts, 
                                                             Frequency samplingFrequency, 
                                                             double timeWindowInYears,
                                                             Set<Analytic<?,?>> checkedAnalytics)
    {
        if (checkedAnalytics.contains(analytic))
        {
            return;
        }
        // Marked before recursing, so dependents shared by several analytics are reduced once and
        // a cycle ends here.
        checkedAnalytics.add(analytic);
        
        if (analytic instanceof ItfReducibleAnalytic)
        {
            @SuppressWarnings({"unchecked", "rawtypes"})
            D result = (D) ((ItfReducibleAnalytic)analytic).copy().reduce(evals, perfatts, samplingFrequency, timeWindowInYears);
            // The same result object is cached in every context in evals.
            for (Map.Entry<LocalDate, EvaluationContext> eval : evals.entrySet())
            {
                eval.getValue().addToCache(analytic, result);
            }
        }

        // Dependents are visited even when this analytic was itself reduced.
        for (Analytic<?,?> dependent : analytic.getAnalyticDependents()) 
        {
            preEvaluateReducibleAnalytics(dependent, evals, perfatts, samplingFrequency, timeWindowInYears, checkedAnalytics );
        }
    }
    
    /**
     * Checks whether the column has a linker that is not ready to link
     */
    public static boolean isLinkerFailed(ItfTimeSeriesColumn<?> column)
    {
        TSLinker<?,?,?> linker = null;
        
        ItfSinglePeriodReducer<?, ?> reducer = column.getReducer();
        // A Carino reducer's linker takes precedence; if it is null, the column's own linker is
        // not checked. With no linker at all the column is not failed.
        if ( reducer instanceof CarinoLinkerReducer )
        {
            linker = ((CarinoLinkerReducer)reducer).getLinker();
        }
        else if ( reducer instanceof SummaryCarinoLinkerReducer )
        {
            linker = ((SummaryCarinoLinkerReducer)reducer).getLinker();
        }
        else
        {
            linker = column.getLinker();
        }
        
        return  null != linker && !linker.isReadyToLink();
    }

    /**
     * Get the CarinoLinker attached to a column's reducer
     * 
     * @param tsColumn the column to check
     * @return the CarinoLinker if there is one, null otherwise
     */
    public static CarinoLinker getLinkerFromReducer( ItfTimeSeriesColumn<?> tsColumn )
    {
        CarinoLinker clinker = null;
        ItfSinglePeriodReducer<?, ?> reducer = tsColumn.getReducer();
        // Looks only at the reducer; the column's own linker is ignored, and any other reducer
        // gives null.
        if (reducer instanceof SummaryCarinoLinkerReducer)
        {
            clinker = ((SummaryCarinoLinkerReducer)reducer).getLinker();
        }
        else if (reducer instanceof CarinoLinkerReducer)
        {
            clinker = ((CarinoLinkerReducer)reducer).getLinker();
        }
        
        return clinker;
    }


}
