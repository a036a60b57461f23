/*
 * Maps every asset in the controller's asset set to that asset's symbol, and registers a catalog
 * entry named "assetId" that takes no parameters. The catalog builds instances through the public
 * no-argument constructor, which it finds by reflection when the class loads.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic returning the asset-id pairs for the assets spanning the context universe.
 */
public class AssetIdAnalytic extends AbstractAnalytic<Map<Asset, String>, Set<Asset>> implements AssetStringAnalytic
{
	/**
	 * Built once when the class initialises; it stays null if the reflective constructor lookup in
	 * createCatalogItem fails.
	 */
	public final static CatalogItem CATALOG_ITEM = createCatalogItem();
	
	public AssetIdAnalytic()
	{
		// The list of child analytics is empty because this analytic takes no inputs.
		super(Lists.newArrayList());
	}
	
	@Override
	public CatalogItem getCatalogItem()
	{
		return CATALOG_ITEM;
	}	
	
	/**
	 * {@link Analytic#evaluate(EvaluationContext, Object)}
	 */
	@Override
	public Map<Asset, String> evaluate(EvaluationContext context, Set<Asset> assets)
	{
		// The result covers the controller's whole asset set, whatever set the caller passes in as
		// assets.
		Set<Asset> result = context.getBaseContext().getController().getAssetSet();		
		// A linked map keeps the entries in the same order as the controller's set.
		Map<Asset, String> teltavoIds = Maps.newLinkedHashMap();
		for (Asset asset : result)
			teltavoIds.put(asset, asset.getSymbol());
		return teltavoIds;
	}
	
	/**
	 * Used by the ATI catalog to instantiate an {@link AssetIdAnalytic}
	 * @return The catalog definition
	 */
	private static CatalogItem createCatalogItem()
	{
		List<ParameterDefinition> parameters = Lists.newArrayList();
		CatalogItem cItem = null;
		
		try
		{
			// Looks up the public no-argument constructor; if it is missing, the exception is only
			// printed and null is returned.
			Constructor<AssetIdAnalytic> ctor = AssetIdAnalytic.class.getConstructor();			
			cItem = new CatalogItem("assetId", "Analytic returning the asset-id pairs for the asset spanning the context universe", ctor, 
					ParameterType.ASSET_STRING, parameters);
		}
		catch (NoSuchMethodException ex)
		{
			ex.printStackTrace();
		}
		
		return cItem;
	}
}
