/*
 * Restricts one per-asset analytic to the assets that appear in another. evaluate gets the
 * holdings and the filter from the context with no restriction set. It copies into a new map only
 * those holdings entries whose asset is a key of the filter result. The filter's values play no
 * part, only which assets it contains. The static catalog item registers the two-argument
 * constructor with two ASSET_DOUBLE parameters.
 */
package com.teltavo.ati.holdings;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AttributeFilteredHoldings extends AbstractAssetDoubleAnalytic
{
   /**
    * Null if the reflective constructor lookup in createCatalogItem fails.
    */
   public static final CatalogItem CATALOG_ITEM = createCatalogItem();
   private final AssetDoubleAnalytic holdings;
   private final AssetDoubleAnalytic filter;

   public AttributeFilteredHoldings(AssetDoubleAnalytic holdings, AssetDoubleAnalytic filter)
   {
      super(Lists.newArrayList(new AssetDoubleAnalytic[]{holdings, filter}));
      this.holdings = holdings;
      this.filter = filter;
   }

   @Override
   public CatalogItem getCatalogItem()
   {
      return CATALOG_ITEM;
   }

   @Override
   public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet)
   {
      Map<Asset, Double> unfilteredHoldings = context.evaluate(holdings, null);
      // Only the keys are kept, so a filter asset whose value is zero or negative still lets that
      // asset through.
      Set<Asset> filterAssets = context.evaluate(filter, null).keySet();
      // A fresh map is built, so the holdings result itself is left unchanged. For example,
      // holdings {A:5, B:3} and filter {B:0, C:1} give {B:3}, and an empty filter gives an empty
      // map.
      Map<Asset, Double> values = Maps.newHashMap();
      Iterator<Map.Entry<Asset, Double>> iterator = unfilteredHoldings.entrySet().iterator();

      while (iterator.hasNext())
      {
         Map.Entry<Asset, Double> entry = iterator.next();
         Asset a = entry.getKey();
         // Assets that are only in the filter are not added, so the result never holds more assets
         // than the holdings did.
         if (filterAssets.contains(a))
         {
            values.put(a, entry.getValue());
         }
      }

      return values;
   }

   private static CatalogItem createCatalogItem()
   {
      List<ParameterDefinition> parameters = Lists.newArrayList();
      ParameterType type = ParameterType.ASSET_DOUBLE;
      parameters.add(ParameterDefinition.createParameter(type, "attribute", "attribute to be filtered"));
      parameters.add(ParameterDefinition.createParameter(type, "filter", "attribute defining the filter"));
      CatalogItem cItem = null;

      try
      {
         // The types listed here must match the public constructor. Otherwise the exception is
         // printed and CATALOG_ITEM ends up null.
         Constructor<AttributeFilteredHoldings> ctor = AttributeFilteredHoldings.class.getConstructor(new Class[]{AssetDoubleAnalytic.class, AssetDoubleAnalytic.class});
         cItem = new CatalogItem("filter",
            "Filters the first attribute so that it only contains assets contained in the filter attribute",
            ctor, ParameterType.ASSET_DOUBLE, parameters);
      }
      catch (NoSuchMethodException ex)
      {
         ex.printStackTrace();
      }

      return cItem;
   }
}
