/*
 * Exposes, as a summary double, the figure Analytics.computeShortNames derives from a child
 * analytic's per-asset values. The catalog entry describes this figure as the count of short
 * values. Each evaluate call evaluates the child in the caller's context, and no state is kept
 * between calls.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * SummaryDoubleAnalytic that provides the count of short assets in the result of another analytics
 */
public final class ShortAssetCountAnalytic extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {
  /**
   * Created once at class load; null if the single-argument constructor cannot be found by
   * reflection.
   */
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final AssetDoubleAnalytic values;
  
  /**
   * Constructor
   * 
   * @param values values to be tested for short values.
   */
  public ShortAssetCountAnalytic(AssetDoubleAnalytic values) {
    super(Lists.newArrayList(values));
    this.values = values;
  }

  /** {@inheritDoc} */
  @Override
  public CatalogItem getCatalogItem() {
    return CATALOG_ITEM;
  }

  /** {@inheritDoc} */
  @Override
  public Double evaluate(EvaluationContext ec, Void helper) {
    // The child is evaluated with a null holder, and the helper's result is boxed to Double to fit
    // the analytic's result type.
    return new Double(Analytics.computeShortNames(ec.evaluate(values, null)));    
  }

  private static CatalogItem createCatalogItem() {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "values", "the double values this analytic will count in order to determine how many values are short"));
    CatalogItem cItem = null;
    try {
      // Looks up the public constructor taking AssetDoubleAnalytic, matching the single
      // ASSET_DOUBLE parameter declared above; on failure the trace is printed and null is
      // returned.
      Constructor<ShortAssetCountAnalytic> ctor = ShortAssetCountAnalytic.class.getConstructor(AssetDoubleAnalytic.class);
      cItem = new CatalogItem("shortAssetCount", "Analytic returning the count of short values found in the user-specified AssetDoubleAnalytics instance", ctor, ParameterType.DOUBLE, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
