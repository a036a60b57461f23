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
 * An analytic that returns an empty map if the analytic argument evaluates to null or fails
 *
 */
public final class NullAssetStringAnalytic extends AbstractAnalytic<Map<Asset,String>, Set<Asset>> implements AssetStringAnalytic 
{
    /** the catalog item for the analytic */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	
	/** the analytic whose value will be returned */
	private final AssetStringAnalytic analytic;

    /**
     * Constructor.
     * 
     * @param analytic 
     *            the analytic whose value will be returned
     */
	public NullAssetStringAnalytic(AssetStringAnalytic analytic)
	{
		// The delegate is the only input this analytic registers.
		super(Lists.newArrayList(analytic));
		this.analytic = analytic;
	}

	@Override
	public CatalogItem getCatalogItem()
	{
		return CATALOG_ITEM;
	}

	@Override
	public Map<Asset, String> evaluate(EvaluationContext context, Set<Asset> restrictedSet)
	{
		Map<Asset, String> result = null;
	    // Any Exception from the delegate is caught here, including runtime ones, so a failed
	    // evaluation never propagates.
	    try	{
	        result =  context.evaluate(analytic, restrictedSet);
	    } catch (Exception e) {
	        // any failure of the evaluation yields an empty result
	        result = null;
	    }

		// Both a null result and a failure yield a new, modifiable empty map.
		if(result == null) {
			result = Maps.newHashMap();
		}
		return result;
	}
	
    /**
     * Creates the catalog item describing this analytic
     */
    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_STRING, "analytic",
            "analytic returns asset-string map"));
        CatalogItem cItem = null;
        
        try
        {
            Constructor<NullAssetStringAnalytic> ctor = NullAssetStringAnalytic.class.getConstructor(AssetStringAnalytic.class);
            cItem = new CatalogItem("nullAssetString",
                    "Analytic returning the named string attribute from the context",
                    ctor, ParameterType.ASSET_STRING, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        return cItem;
    }
}
