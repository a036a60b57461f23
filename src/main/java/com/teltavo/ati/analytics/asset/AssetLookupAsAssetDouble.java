package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Analytic returning an asset attribute populated with the specified asset and a weight=1.<p/>
 * The user needs to specify the name of the asset to be lookup and if needed the name
 * of the String attribute to be used to lookup the asset (for example SEDOL).<br/>
 * The resulting return value will either contain the specified asset, or be empty.
 */
public class AssetLookupAsAssetDouble extends AbstractAssetDoubleAnalytic
{
	public final static CatalogItem CATALOG_ITEM = createCatalogItem();
	
	private final SummaryStringAnalytic nameAnalytic;
	private final SummaryStringAnalytic idTypeAnalytic;
	
	/**
	 * Creates a new {@link AssetLookupAsAssetDouble} instance
	 * @param name The user specifed asset name
	 * @param idType The asset attribute used for the lookup
	 */
	public AssetLookupAsAssetDouble(SummaryStringAnalytic name, @Nullable SummaryStringAnalytic idType)
	{
		// idType may be null, so the dependency list can hold a null entry.
		super(Lists.<SummaryStringAnalytic>newArrayList(name, idType));
		nameAnalytic = name;
		idTypeAnalytic = idType;
	}
	
	/**
	 * Creates a new {@link AssetLookupAsAssetDouble} instance
	 * @param name The user specifed asset name
	 * @param idType The asset attribute used for the lookup
	 */
	public AssetLookupAsAssetDouble(String name, @Nullable String idType)
	{
		// A null idType is passed on as null rather than wrapped, so evaluate takes the direct
		// name lookup.
		this(new StringWrapper(name), idType == null ? null : new StringWrapper(idType));
	}
	
	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets)
	{
		String name = context.evaluate(nameAnalytic, null);
		String idType = idTypeAnalytic == null ? null : context.evaluate(idTypeAnalytic, null);
		Asset a = null;

		Map<Asset, Double> values = Maps.newHashMap();
		// Without an id type, the result holds at most one asset, with weight 1.0. An unknown name
		// gives an empty map, not an error.
		if (idType == null)
		{
			a = context.getBaseContext().getController().getAsset(name);
			if (a != null)
				values.put(a, Double.valueOf(1.0));
		}
		else
		{
			// An id type with no matching attribute on the context date is an error, not an empty
			// result.
			Attribute<?> attIdType = context.getBaseContext().getAttribute(idType, null);
			if (attIdType == null)
				throw new IllegalArgumentException("no identifier attribute '" + idType + "' on date " + context.getBaseContext().getDate());

			// Both the symbol match and the value match may add assets, so the result can hold
			// more than one asset.
			getAssetsByName(attIdType, name, values);
		}

		return values;
	}

	/**
	 * Returns an asset name for this analytic instance
	 * @param context Context to use for evaluation.
	 * @return A asset name for this analytic instance
	 */
	public String getAssetName(BaseContext context)
	{
		// Quotes are stripped from the analytic's textual form before it is returned.
		return AnalyticParameterUtils.stripQuotes(nameAnalytic.toString(context));
	}

	/**
	 * Returns an attribute name for this analytic instance
	 * @param context Context to use for evaluation.
	 * @return A attribute name for this analytic instance or null if not specified
	 */
	public String getAttributeName(BaseContext context)
	{
		return idTypeAnalytic == null ? null : AnalyticParameterUtils.stripQuotes(idTypeAnalytic.toString(context));
	}

	/**
	 * {@link Analytic#getCatalogItem()}
	 */
	@Override
	public CatalogItem getCatalogItem()
	{
		return CATALOG_ITEM;
	}	

	/**
	 * Populate the map with all assets that match the id
	 * @param attribute the attribute to get assets from.
	 * @param name the name to match
	 * @param results a map to populate with results
	 */
	private static void getAssetsByName(Attribute<?> attribute, String name, Map<Asset, Double> results)
	{
		// Every asset keyed in the attribute is checked by symbol, whatever the attribute's unit
		// type.
		for (Asset a: attribute.keySet())
		{
			// The symbol must equal the whole name exactly.
			if (name.equals(a.getSymbol()))
				results.put(a, Double.valueOf(1.0));
		}
		// Only text attributes are also searched by value. Other types match by symbol alone.
		if (attribute.getUnitType().equals(UnitType.TEXT))
		{
			Attribute<String> idtype = Attribute.cast(attribute, String.class);
			// Only the first asset whose value equals the name is added, in the attribute's
			// iteration order.
			Asset a = getKeyByValue(idtype, name);
			if (a != null)
				results.put(a, Double.valueOf(1.0));
		}
	}

	/**
	 * Lookup an object in a map by value instead of key
	 * @param map the map to search
	 * @param value the value to find
	 * @return the key that has 'value' set in the map
	 */
	private static<T, E> T getKeyByValue(Map<T, E> map, E value) 
	{
	    // A linear scan that returns the first matching key, or null when none matches. A null
	    // value throws NullPointerException.
	    for (Map.Entry<T, E> entry : map.entrySet()) 
	    {
	        if (value.equals(entry.getValue()))
	            return entry.getKey();	        
	    }
	    
	    return null;
	}
	
	
	private static CatalogItem createCatalogItem()
	{
		List<ParameterDefinition> parameters = Lists.newArrayList();
		parameters.add(new ParameterDefinition(ParameterType.STRING, "assetName", 
				"The name of the asset to be included in the returned attribute"));
		parameters.add(new ParameterDefinition(ParameterType.STRING, "attName", 
				"The name of the String attibute to be used to lookup the assetName parameter", true, null));
		
		CatalogItem cItem = null;		
		try
		{
			Constructor<AssetLookupAsAssetDouble> ctor = AssetLookupAsAssetDouble.class.
				getConstructor(SummaryStringAnalytic.class, SummaryStringAnalytic.class);
			
			cItem = new CatalogItem("assetLookup", "Analytic returning an attribute containing the specified asset with weight 1", 
					ctor, ParameterType.ASSET_DOUBLE, parameters);
		}
		catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
		
		return cItem;
	}
}
