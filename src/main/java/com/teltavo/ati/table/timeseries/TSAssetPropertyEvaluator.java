package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.table.TSAssetStringColumn;
import com.teltavo.ati.table.timeseries.accumulator.TSAccumulator;
import com.teltavo.ati.table.timeseries.accumulator.TSLinkerAccumulator;
import com.teltavo.ati.table.timeseries.reducer.PeriodMapDataReducer;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.SinglePeriod;

import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * TSAssetPropertyEvaluator handles the logic to accumulate and reduce a time series column of string per asset.   
 */
public class TSAssetPropertyEvaluator {

	/**
	 * Null when the column has no accumulator; then values are written without accumulation and
	 * without carry-forward.
	 */
	private final TSAccumulator.TSAccumulatorMap<Asset, String> accumulator;
    private final PeriodMapDataReducer<Asset, String, String> periodValueReducer;
    private final TSAssetStringColumn column;
    
    
    // keep here the data required to process the evaluation of every subperiod and avoid maintain all of them in the evaluator
    private Map<Asset, String> lastSubperiodDayValue;
    /**
     * Final value of the previous period, reused when accumulation yields no value for the current
     * one.
     */
    private Map<Asset, String> lastPeriodValue;
    
    
    
    
    /**
     * Constructor  
     * @param column
     */
    public TSAssetPropertyEvaluator(TSAssetStringColumn column) {
        this.column = column;

        if(column.getAccumulator() != null) {
            // Uses the map evaluation instance from the column's accumulator, not the column's
            // accumulator itself.
            this.accumulator = column.getAccumulator().getMapEvaluationInstance();
        } else {
            this.accumulator = null;
        }
        this.periodValueReducer = column.getReducer();
    }
	
	public TSAssetStringColumn getColumn() {
		return column;
	}

	protected void setValueToReducer(LocalDate date, Map<Asset, String> value) {
		// the raw value is also kept, so it can be used as the sub-period value when there is no reducer
		if(this.periodValueReducer != null) {
			this.periodValueReducer.addValueAndReduce(date, value);
		}
		// The raw value is stored even when a reducer exists, but the reduced value takes
		// precedence at period end.
		lastSubperiodDayValue = value;
	}
	
	protected void resetReducer(Collection<LocalDate> availableDates) {
		if(this.periodValueReducer != null) {
			this.periodValueReducer.reset(availableDates);
		}
		// Cleared so a day value from the previous sub-period cannot leak into the next one.
		lastSubperiodDayValue = null;
	}
	
    /**
     * Reduces the values of the current period, accumulates them and stores the result in the rows.
     * @param currentPeriod
     * @param rows
     * @param currentRow
     * @param timeWindowInYears
     */
    protected void finalReduceAndAccumlate(SinglePeriod currentPeriod, Map<SinglePeriod, Map<TSAssetStringColumn, Map<Asset, String>>> rows, Map<TSAssetStringColumn, Map<Asset, String>> currentRow, double timeWindowInYears) {
    	
        // if there is no reduction or summarization, we just put the results in current row
        Map<Asset, String> value = lastSubperiodDayValue;
			// With a reducer, its reduced and scaled result replaces the raw last day value, which
			// may itself be null.
			if(this.periodValueReducer != null) {	
				value = this.periodValueReducer.getReducedValueAndScale(timeWindowInYears); 
			}
        
        // process before accumulation of linker
        SinglePeriod effectivePeriod = currentPeriod;
        if(value != null) {
            if(this.accumulator != null) {
                // The linker hook runs on the column's accumulator object, not on the map
                // evaluation instance used below.
                TSAccumulator<?> accumulator = this.column.getAccumulator();
                if(accumulator instanceof TSLinkerAccumulator) {
                    ((TSLinkerAccumulator)accumulator).processBeforeAccumulation(currentPeriod, timeWindowInYears);
                }
                
                PeriodValue<Map<Asset, String>> periodValue = evaluateAccumulation(value, effectivePeriod);
                // No accumulated result means no target row; the value from the previous period is
                // used below.
                if(periodValue == null) {
                    effectivePeriod = null;
                    value = null;
                } else {
                    effectivePeriod = periodValue.getPeriod();
                    value = periodValue.getValue();
                }
            }
        } 

        // Carry-forward only applies when accumulating; without an accumulator, a null value
        // leaves the cell unset.
        if(value == null && this.accumulator != null) {
            value = lastPeriodValue;
        }
        
        /**
         *  at this point, value has the current calculated value for current effective period 
         */
        setRow(value, rows, currentRow, currentPeriod, effectivePeriod);
        // Stored even when null, so a period with no value breaks the carry-forward chain.
        lastPeriodValue = value;
    }
    
    
    /**
     * Calculates the accumulated value for a given period and value.
     * @param analyticValue        The value to accumulate.
     * @param period            The period of the value to accumulate.
     * @return                    A PeriodValue holding the accumulated value and the accumulation period.
     */
    private PeriodValue<Map<Asset, String>> evaluateAccumulation(Map<Asset, String> analyticValue, SinglePeriod period) {
        Map<Asset, String> value = analyticValue;
        return this.accumulator.accumulate(period, value);
    }
    
    /**
     * Writes to the current row when the effective period is the current one, otherwise to the
     * earlier row for that period, which must already exist in rows. A null value or a null
     * effective period writes nothing.
     */
    private void setRow(Map<Asset, String> value, Map<SinglePeriod, Map<TSAssetStringColumn, Map<Asset, String>>> rows, Map<TSAssetStringColumn, Map<Asset, String>> currentRow, SinglePeriod period, SinglePeriod effectivePeriod) {
        if(value != null) {
            if(period.equals(effectivePeriod)) {
                currentRow.put(this.column, value);
            } else if (effectivePeriod != null) {
            	rows.get(effectivePeriod).put(this.column, value);
            }
        }
    }
	
}
