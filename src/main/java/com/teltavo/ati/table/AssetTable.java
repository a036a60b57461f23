/*
 * Evaluates an asset universe, then one analytic per column over those assets, and keeps each
 * column's asset-to-value map so rows can be built on demand. evaluateAll must run before
 * getRowKeys or getRow return anything useful. It resets the asset set and the per-column results,
 * then fills them in column order. Failures at either stage are wrapped as EvaluationException and
 * added to the exceptions list, so one failing column does not stop the others. getRow reads each
 * stored column map for a single asset and attaches that asset's description.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asset table keyed by the assets of the configured universe
 */
public class AssetTable extends AbstractTable<Asset, AssetAnalyticColumn<?>> {
  
  protected Set<Asset> assetSet;
  protected final AssetTableConfiguration config;
  protected final Attribute<String> descriptions;
  protected final List<ColumnValuePair<?>> columnValues = Lists.newArrayList();
  protected final AnalyticsContext context;
  
  protected AssetTable(AssetTableConfiguration config
      , AnalyticsContext context) {
    super(config.getColumns());
    this.config = config;
    descriptions = context.getAssetDescriptions();
    this.context = context;
  }
  
  @Override
  protected void evaluateAll(EvaluationContext eval) {
    
    // These are reset first so that, if the universe fails, the table has no rows and no column
    // results left over from an earlier run.
    assetSet = Collections.emptySet();
    columnValues.clear();
    
    try {
      // The universe is evaluated with a null asset filter, and only the keys of its result are
      // kept as the row set.
      assetSet = eval.evaluate(config.getUniverse(), null)
              .keySet();
      
      // Evaluate each column
      for (AssetAnalyticColumn<?> col : getColumns()) {
        try {
          evaluateColumn(col, eval);
        }
        catch (EvaluationException e) {
          exceptions.add(e);
        }
        catch (Exception e) {
          exceptions.add(new EvaluationException(e, e.getMessage(), context, col.getAnalytic()));
        }
      }
    }
    catch (EvaluationException e) {
      exceptions.add(e);
    }
    catch (Exception e) {
      exceptions.add(new EvaluationException(e, e.getMessage(), context, config.getUniverse()));
    }
  }
  
  private <V> void evaluateColumn(AssetAnalyticColumn<V> col, EvaluationContext eval) {
    Map<Asset, V> values = null;
    
    try {
      values = eval.evaluate(col.getAnalytic(), assetSet);
    }
    catch (EvaluationException e) {
      // The failing column is attached to the exception before it is recorded.
      e.setColumn(col);
      exceptions.add(e);
    }
    catch (Exception e) {
      exceptions.add(new EvaluationException(e, e.getMessage(), context, col.getAnalytic()));
    }
    
    // A pair is added even when evaluation failed, with null values. This keeps one entry per
    // column in column order, so row value positions stay aligned with getColumnIndex.
    columnValues.add(new ColumnValuePair<V>(col, values));
  }
  
  public AssetAnalytic<?> getUniverse() {
    return config.getUniverse();
  }
  
  @Override
  public boolean isTreeTable() {
    return false;
  }
  
  @Override
  public Row<Asset> getRow(final Asset a) {
    
    List<Object> colValues = Lists.newArrayList();
    
    for (ColumnValuePair<?> col : columnValues) {
      colValues.add(col.getValues() == null ? null : col.getValues().get(a));
    }
    
    // Without a descriptions attribute, every row gets an empty description.
    String desc = (descriptions == null) ? "" : descriptions.get(a);
    
    return new DefaultRow<Asset>(a, desc, colValues);
  }
  
  @Override
  public Set<Asset> getRowKeys() {
    return assetSet;
  }
  
  protected static class ColumnValuePair<V> {
    private final AssetAnalyticColumn<V> column;
    // Store the values for the single column
    private final Map<Asset, V> values;
    
    public ColumnValuePair(AssetAnalyticColumn<V> column, Map<Asset, V> values) {
      this.column = Preconditions.checkNotNull(column);
      this.values = values;
    }
    
    public AssetAnalyticColumn<V> getColumn() {
      return column;
    }
    
    public Map<Asset, V> getValues() {
      return values;
    }
    
  }
  
}
