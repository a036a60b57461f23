package com.teltavo.ati.analytics.asset;

import com.teltavo.model.currency.CurrencyValue;

/**
 * An asset analytic returning a currency value per asset.
 */
public interface AssetCurrencyValueAnalytic extends AssetAnalytic<CurrencyValue> {
}
