/*
 * Bundles a table's columns, its universe analytic and an optional classification analytic.
 * Columns and universe are required and are checked in the main constructor, while classification
 * may be null.
 */
package com.teltavo.ati.table;

import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationLookup;
import com.google.common.base.Preconditions;

import java.util.List;

public class AssetTableConfiguration implements IColumnConfiguration<AssetAnalyticColumn<?>> {
  
  private final List<AssetAnalyticColumn<?>> columns;
  private final AssetAnalytic<?> universe;
  private final ClassificationAnalytic classification;
  
  public AssetTableConfiguration(AssetAnalytic<?> uv, List<AssetAnalyticColumn<?>> cols, ClassificationAnalytic classf) {
    columns = Preconditions.checkNotNull(cols, "columns can't be null");
    universe = Preconditions.checkNotNull(uv, "universe can't be null");
    classification = classf;
  }
  
  public AssetTableConfiguration(AssetAnalytic<?> uv, List<AssetAnalyticColumn<?>> cols) {
    // The cast selects the analytic overload, because a bare null would match both this
    // constructor and the String one.
    this(uv, cols, (ClassificationAnalytic) null);
  }
  
  public AssetTableConfiguration(AssetAnalytic<?> uv, List<AssetAnalyticColumn<?>> cols, String classf) {
    // A classification given by name is wrapped in a ClassificationLookup.
    this(uv, cols, new ClassificationLookup(classf));
  }
  
  @Override
  public List<AssetAnalyticColumn<?>> getColumns() {
    return columns;
  }
  
  public AssetAnalytic<?> getUniverse() {
    return universe;
  }
  
  public ClassificationAnalytic getClassification() {
    return classification;
  }
  
  @Override
  public AssetAnalyticColumn<?> getColumn(String columnName) {
    // Returns the first column with the given name, or null.
    return AbstractTable.getColumnByName(columnName, columns);
  }

}
