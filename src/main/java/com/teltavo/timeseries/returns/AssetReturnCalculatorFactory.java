/*
 * Static factory that passes the strategy, price attribute name, data controller and roll-forward
 * day count to a new AssetReturnCalculator.
 */
package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;

/**
 * Builds the asset return calculator of a strategy.
 */
public final class AssetReturnCalculatorFactory {

	/**
	 * Not instantiable.
	 */
	private AssetReturnCalculatorFactory() {
	}

	public static AssetReturnCalculator getAssetReturnCalculator(AssetReturnStrategy strategy, String pricesName, IDataController controller,
			int numRollForwardDays) {
		return new AssetReturnCalculator(strategy, pricesName, controller, numRollForwardDays);
	}
}
