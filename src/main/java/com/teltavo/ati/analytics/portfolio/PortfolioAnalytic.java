package com.teltavo.ati.analytics.portfolio;

import com.teltavo.ati.analytics.Analytic;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;

import java.util.Set;

/**
 * An analytic returning a portfolio, restricted to the given assets.
 */
public interface PortfolioAnalytic extends Analytic<AbstractPortfolio, Set<Asset>> {
}
