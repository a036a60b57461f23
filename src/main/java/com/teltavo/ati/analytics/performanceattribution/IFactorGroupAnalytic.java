package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.BaseContext;

/**
 * This interface is provided to be implemented by factor based analytics that support factor group name
 */

public interface IFactorGroupAnalytic{

    /**
     * Returns the factor group name for the given base context.
     */
    String getFactorGroupName(BaseContext baseContext);
}
