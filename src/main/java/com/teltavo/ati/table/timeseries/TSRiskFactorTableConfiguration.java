/*
 * Configuration for a time-series risk factor table. It passes the factor risk model and the
 * optional focus, scheme and classification to the superclass, and keeps the table's risk factor
 * columns here. The shorter constructors fill the missing parts with null. The list is stored as
 * given and returned as is.
 */
package com.teltavo.ati.table.timeseries;

import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;

import java.util.List;

public class TSRiskFactorTableConfiguration extends TSFactorTableConfiguration {

    private final List<TSRiskFactorColumn> columns;

    /*
     * @param focus may be null
     * @param scheme may be null
     * @param classification null when absent
     */
    public TSRiskFactorTableConfiguration(FactorRiskModelAnalytic frm, FactorRiskModelUtils.FactorRiskModelFocus focus, ClassificationSchemeAnalytic scheme, ClassificationAnalytic classification, List<TSRiskFactorColumn> columns) {
        super(frm, focus, scheme, classification);
        this.columns = columns;
    }

    public TSRiskFactorTableConfiguration(FactorRiskModelAnalytic frm, FactorRiskModelUtils.FactorRiskModelFocus focus, ClassificationSchemeAnalytic scheme, List<TSRiskFactorColumn> columns) {
        // Same as the five-argument form, but with no classification.
        super(frm, focus, scheme, null);
        this.columns = columns;
    }


    public TSRiskFactorTableConfiguration(FactorRiskModelAnalytic frm, List<TSRiskFactorColumn> columns) {
        // Focus, scheme and classification are all null.
        this(frm, null, null, null, columns);
    }

    public List<TSRiskFactorColumn> getColumns() {
        return columns;
    }
}
