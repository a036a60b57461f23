package com.teltavo.ati.analytics.performanceattribution.currency;

/**
 * This class is an abstract Currency Double analytic.
 */
public interface CurrencyDoubleAnalytic extends CurrencyAnalytic<Double> {

}
