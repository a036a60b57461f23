/*
 * Produces the sample correlation of two asset-to-double maps. Both inputs are evaluated directly,
 * with no constituent resolution, and Analytics.computeSampleCorrelation receives the number of
 * distinct assets across both maps as its third argument. The catalog item describes the
 * two-argument constructor in parameter order vector1, vector2.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CorrelationAnalytic extends AbstractAnalytic<Double,Void> implements SummaryDoubleAnalytic
{
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final AssetDoubleAnalytic _vector1;
  private final AssetDoubleAnalytic _vector2;
  
  public CorrelationAnalytic(AssetDoubleAnalytic vec1, AssetDoubleAnalytic vec2)
  {
    // No explicit type argument is needed because both elements share the static type
    // AssetDoubleAnalytic.
    super(Lists.newArrayList(vec1,vec2));
    _vector1 = vec1;
    _vector2 = vec2;
  }

  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }

  public Double evaluate(EvaluationContext context, Void helper)
  {
    // Unlike the portfolio-based analytics in this package, neither vector goes through
    // CompositeAssetConstituentsResolver.
    Map<Asset,Double> vec1 = context.evaluate(_vector1,null);
    Map<Asset,Double> vec2 = context.evaluate(_vector2,null);
    
    // The count covers assets in either map, so assets present in only one map still count; for
    // example, vec1 {A,B} and vec2 {B,C} give 3, not 2.
    Set<Asset> allAssets = Sets.newHashSet(vec1.keySet());
    allAssets.addAll(vec2.keySet()); 

    return Analytics.computeSampleCorrelation(vec1,vec2,allAssets.size());
  }
 
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    String msg = "The first vector of values";
    parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "vector1", msg));
    msg = "The second vector of weights";
    parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "vector2", msg));
    
    CatalogItem cItem = null;
    try
    {
      // The parameter types must match the public constructor exactly, or the lookup throws and
      // the catalog item is left null.
      Constructor<CorrelationAnalytic> ctor = CorrelationAnalytic.class.getConstructor(
          AssetDoubleAnalytic.class,
          AssetDoubleAnalytic.class);
      cItem = new CatalogItem("correlation",
          "Analytic returning the double value corresponding to the correlation for the two user-specified AssetDoubleAnalytics instances",
          ctor,
          ParameterType.DOUBLE,
          parameters);
    } 
    catch(NoSuchMethodException ex)
    {
       ex.printStackTrace();
    }
    return cItem;
  }
}
