package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;

/**
 * Names of the classification schemes that come with a risk model.
 */
public final class ClassificationUtils {

	private ClassificationUtils() {
	}

	/**
	 * "&lt;model&gt;.Common Factors", or "&lt;model&gt;.Custom Common Factors" for a custom model that
	 * has only the latter.
	 */
	public static String getDefaultClassificationNameForRiskModel(IDataController controller, String modelName) {
		String name = modelName + ".Common Factors";
		String customName = modelName + ".Custom Common Factors";
		if (controller.getClassificationSchemeDates(name, null, null).isEmpty()
				&& !controller.getClassificationSchemeDates(customName, null, null).isEmpty()) {
			return customName;
		}
		return name;
	}
}
