/*
 * Adds extra assets to a per-asset holdings map. evaluate gets the holdings and the fill attribute
 * from the EvaluationContext, passing no restriction set. Each asset that appears in the fill
 * attribute but not in the holdings is then added. Its value is the optional summary fill value
 * when one is given, and otherwise the fill attribute's own value for that asset. The static
 * catalog item lists the parameters and points at the three-argument constructor.
 */
package com.teltavo.ati.holdings;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class AttributeFilledHoldings extends AbstractAssetDoubleAnalytic
{
   /**
    * Built once from createCatalogItem, and null if the reflective constructor lookup there fails.
    */
   public static final CatalogItem CATALOG_ITEM = createCatalogItem();

   private final AssetDoubleAnalytic holdings;
   private final AssetDoubleAnalytic fillAttribute;
   private final SummaryDoubleAnalytic fillValue;

   public AttributeFilledHoldings(AssetDoubleAnalytic holdings, AssetDoubleAnalytic fillAttribute,
      @Nullable SummaryDoubleAnalytic fillValue)
   {
      // All three inputs go to the superclass as its analytic list, including fillValue even when
      // it is null.
      super(Lists.newArrayList(new Analytic[]{holdings, fillAttribute, fillValue}));
      this.holdings = holdings;
      this.fillAttribute = fillAttribute;
      this.fillValue = fillValue;
   }

   @Override
   public CatalogItem getCatalogItem()
   {
      return CATALOG_ITEM;
   }

   @Override
   public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet)
   {
      // Fill entries are put straight into this returned holdings map, and that same map object is
      // what evaluate returns.
      Map<Asset, Double> values = context.evaluate(holdings, null);
      Map<Asset, Double> fillAssets = context.evaluate(fillAttribute, null);
      Double fill = null;
      if (fillValue != null)
      {
         // The summary fill value is evaluated once and reused for every asset that gets filled.
         fill = context.evaluate(fillValue, null);
      }

      Iterator<Map.Entry<Asset, Double>> iterator = fillAssets.entrySet().iterator();

      while (iterator.hasNext())
      {
         Map.Entry<Asset, Double> entry = iterator.next();
         Asset a = entry.getKey();
         // Assets already in the holdings keep their value. For example, holdings {A:5} with fill
         // attribute {A:1, B:2} gives {A:5, B:2} without a fill value, or {A:5, B:0} with a fill
         // value of 0.
         if (!values.containsKey(a))
         {
            // without a fixed fill value, the fill attribute's own value is used
            if (fill == null)
            {
               values.put(a, entry.getValue());
            }
            else
            {
               values.put(a, fill);
            }
         }
      }

      return values;
   }

   private static CatalogItem createCatalogItem()
   {
      List<ParameterDefinition> parameters = Lists.newArrayList();
      ParameterType type = ParameterType.ASSET_DOUBLE;
      parameters.add(ParameterDefinition.createParameter(type, "attribute", "attribute to be filtered"));
      parameters.add(ParameterDefinition.createParameter(type, "fillAttribute", "attribute defining the assets to fill"));
      parameters.add(ParameterDefinition.createParameter(ParameterType.DOUBLE, "fillValue", "Fixed value to fill", true, null));
      CatalogItem cItem = null;

      try
      {
         // The lookup needs the exact parameter types of the public constructor. If they differ,
         // NoSuchMethodException is caught, its stack trace is printed and the catalog item stays
         // null.
         Constructor<AttributeFilledHoldings> ctor = AttributeFilledHoldings.class.getConstructor(new Class[]{AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, SummaryDoubleAnalytic.class});
         cItem = new CatalogItem("fill", "Fills the first attribute so that it also contains assets contained in the fillValues attribute", ctor, ParameterType.ASSET_DOUBLE, parameters);
      }
      catch (NoSuchMethodException ex)
      {
         ex.printStackTrace();
      }

      return cItem;
   }
}
