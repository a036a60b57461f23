/*
 * Turns a fixed map of asset-id strings and values, given at construction, into a map keyed by
 * Asset. evaluate looks up each id through the base context's data controller and keeps the value
 * of every id that resolves to an asset. The constructor copies the input into a HashMap, so later
 * changes to the caller's map do not affect evaluation. The catalog item uses a STRING_DOUBLE
 * parameter and a trailing false flag, and the class carries DSL_UNSUPPORTED.
 */
package com.teltavo.ati.holdings;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.DSL_UNSUPPORTED;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DSL_UNSUPPORTED
public final class SpecificHoldings extends AbstractAssetDoubleAnalytic
{
   /**
    * Set in the static block, and null if the Map constructor cannot be found.
    */
   public static final CatalogItem CATALOG_ITEM;
   private final Map<String, Double> holdings;

   static
   {
      List<ParameterDefinition> parameters = Lists.newArrayList();
      parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "holdings", "Holdings as assetId-value pairs"));
      CatalogItem cItem = null;

      try
      {
         // The lookup is by the raw Map type, which is the erasure of the constructor's
         // Map<String, Double> parameter.
         Constructor<SpecificHoldings> ctor = SpecificHoldings.class.getConstructor(new Class[]{Map.class});
         cItem = new CatalogItem("specific-holdings", "turns a map of assetId-value pairs into a asset-value map", ctor,
            ParameterType.ASSET_DOUBLE, parameters, false);
      }
      catch (NoSuchMethodException ex)
      {
         ex.printStackTrace();
      }

      CATALOG_ITEM = cItem;
   }

   public SpecificHoldings(Map<String, Double> holdings)
   {
      // The superclass receives the caller's map, while evaluation uses the copy made on the next
      // line.
      super(Lists.newArrayList(new Object[]{holdings}));
      this.holdings = new HashMap<>(holdings);
   }

   @Override
   public CatalogItem getCatalogItem()
   {
      return CATALOG_ITEM;
   }

   @Override
   public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet)
   {
      // A new map is built on every call, and restrictedSet is not consulted. For example,
      // {"X":2.0, "Y":1.0} with "Y" unknown gives {assetX:2.0}.
      Map<Asset, Double> values = Maps.newHashMap();
      IDataController controller = context.getBaseContext().getController();
      Iterator<Map.Entry<String, Double>> iterator = this.holdings.entrySet().iterator();

      while (iterator.hasNext())
      {
         Map.Entry<String, Double> entry = iterator.next();
         // asset ids unknown to the controller are skipped
         Asset a = controller.getAsset(entry.getKey());
         if (a != null)
         {
            // If two ids resolve to equal assets, the value put later wins, and HashMap iteration
            // order decides which entry that is.
            values.put(a, entry.getValue());
         }
      }

      return values;
   }
}
