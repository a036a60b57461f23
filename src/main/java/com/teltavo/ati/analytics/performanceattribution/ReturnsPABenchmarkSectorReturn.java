/*
 * Derives a benchmark return per sector by dividing the benchmark sector contribution by the
 * benchmark sector weight. All three inputs are String-keyed analytics evaluated against the same
 * holder. A sector whose benchmark weight counts as zero takes the portfolio sector return
 * instead, which avoids dividing by a zero weight. Only sectors present in the weight map can
 * appear in the result.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.model.account.PortfolioUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class ReturnsPABenchmarkSectorReturn extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final ReturnBasedPAAnalytic sectorWeight;
    private final ReturnBasedPAAnalytic sectorContribution;
    private final ReturnBasedPAAnalytic portfolioSectorReturn;

    /**
     * Parameters map to fields in order: benchmark weight to sectorWeight, benchmark contribution
     * to sectorContribution, and portfolio sector return to portfolioSectorReturn. The catalog
     * lists them in the same order.
     */
    public ReturnsPABenchmarkSectorReturn(ReturnBasedPAAnalytic benchmarkSectorWeight, ReturnBasedPAAnalytic benchmarkSectorectorContribution, ReturnBasedPAAnalytic portfolioSectorReturn) {
        super(Lists.newArrayList(benchmarkSectorWeight, benchmarkSectorectorContribution, portfolioSectorReturn));
        this.sectorWeight = benchmarkSectorWeight;
        this.sectorContribution = benchmarkSectorectorContribution;
        this.portfolioSectorReturn = portfolioSectorReturn;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // All three maps come from the same holder, so their sector keys are matched directly.
        Map<String, Double> sectorWeight = context.evaluate(this.sectorWeight, perfatt);
        Map<String, Double> sectorContribution = context.evaluate(this.sectorContribution, perfatt);
        Map<String, Double> portfolioContribution = context.evaluate(this.portfolioSectorReturn, perfatt);

        Map<String, Double> map2 = Maps.newHashMap();
        String key;
        Double v;
        for(Map.Entry<String, Double> entry: sectorWeight.entrySet()) {
            key = entry.getKey();
            v = entry.getValue();
            // A sector with a null weight is skipped entirely.
            if (v != null) {
                // Zero is judged by PortfolioUtils.isZeroHoldingValue rather than by exact
                // comparison. The portfolio value is stored even when it is null for that sector.
                if (PortfolioUtils.isZeroHoldingValue(v)) {
                    map2.put(key, portfolioContribution.get(key));
                } else {
                    Double benchmarkContribution = sectorContribution.get(key);
                    // A nonzero weight with no benchmark contribution leaves the sector out.
                    // Example: a weight of 0.25 with a contribution of 0.01 gives a sector return
                    // of 0.01 / 0.25 = 0.04.
                    if (benchmarkContribution != null) {
                        map2.put(key, benchmarkContribution / v);
                    }
                }
            }

        }

        return map2;
    }

    private static CatalogItem createCatalogItem() {

        List<ParameterDefinition> parameters = Lists.newArrayList();

        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "benchmarkSectorWeight", "benchmark sector weight"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "benchmarkSectorContribution", "benchmark sector contribution"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "portfolioSectorReturn", "portfolio sector return"));

        CatalogItem cItem = null;
        try {
            // The constructor is found by three ReturnBasedPAAnalytic entries. If it is missing,
            // the trace is printed and CATALOG_ITEM is null.
            Constructor<ReturnsPABenchmarkSectorReturn> ctor = ReturnsPABenchmarkSectorReturn.class.getConstructor(new Class<?>[]{ReturnBasedPAAnalytic.class, ReturnBasedPAAnalytic.class, ReturnBasedPAAnalytic.class});
            cItem = new CatalogItem("rbpaBenchmarkSectorReturn", "Analytic returns the benchmark sector return", ctor, ParameterType.STRING_DOUBLE, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
