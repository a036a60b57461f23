package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.model.asset.Asset;

import java.util.Map;
import java.util.Set;

/**
 * Analytics that have results that map Asset to another type.
 * 
 */
public interface AssetAnalytic<V> extends Analytic<Map<Asset,V>, Set<Asset>> {

	/**
	 * Results map each asset to a V. The set argument limits which assets are evaluated.
	 */
	@Override
	public Map<Asset, V> evaluate(EvaluationContext context, Set<Asset> restrictedAssets);

}
