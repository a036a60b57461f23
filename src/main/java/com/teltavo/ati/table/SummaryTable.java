package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table that has only one row (the same analytics columns evaluated for same entity).
 * A summary table doesn't have "row keys" or "row labels". 
 */
public class SummaryTable extends AbstractTable<Object, SummaryAnalyticColumn> {
	
	protected final SummaryTableConfiguration config;
	protected final AnalyticsContext context;
	/**
	 * A column whose evaluation failed has no entry, so its cell in getRow is null.
	 */
	private final Map<SummaryAnalyticColumn, Object> columnValues = Maps.newLinkedHashMap();

	protected SummaryTable(SummaryTableConfiguration config, AnalyticsContext context) {
		super(config.getColumns());
		this.config = config;
		this.context = context;
	}

	@Override
	protected void evaluateAll(EvaluationContext eval) {
		// evaluate values for columns
		for( SummaryAnalyticColumn col : config.getColumns() ) {
			try {
				// A null base evaluates each column on its own, not relative to a row entity.
				columnValues.put(col, eval.evaluate(col.getAnalytic(), null));
			} 
			catch(EvaluationException e) {
				e.setColumn(col);
				exceptions.add(e);
			}
			catch(Exception e) {
    			exceptions.add(new EvaluationException(e, e.getMessage(), context, col.getAnalytic()));
			}
		}
	}

	@Override
	public boolean isTreeTable() {
		// no tree for a summary table
		return false;
	}

	@Override
	public int getRowCount() {
		// one row for a summary table
		return 1;
	}

	// row keys are not used by summary tables
	@Override
	public Set<Object> getRowKeys() {
		// A HashSet holding just null, so iterating row keys gives exactly one getRow(null). This
		// matches getRowCount of 1.
		return Sets.<Object> newHashSet((Object)null);
	}
	
	/**
	 * @return row that has the same values of columns as the table itself.
	 * Summary table has only one row... and no labels, and no unique key.
	 */
	public Row<Object> getRow() {
		return getRow(null);
	}

	@Override
	public com.teltavo.ati.table.Table.Row<Object> getRow(Object key) {
		List<Object> colValues = Lists.newArrayList();
		for( SummaryAnalyticColumn col : config.getColumns() ) {
			// The same column object listed twice maps to one entry. Its later evaluation
			// overwrites the earlier one, and both cells show it.
			colValues.add(columnValues.get(col));
		}
		// The key is always null, whatever key was passed.
		return new DefaultRow<Object>(null, "Summary values", colValues);
	}

}
