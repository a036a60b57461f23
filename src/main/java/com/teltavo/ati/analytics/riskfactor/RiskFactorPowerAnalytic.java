/*
 * Raises every value of another risk factor analytic to a given power, factor by factor. The
 * exponent comes from a summary double analytic that is evaluated once per call. The inner
 * analytic is evaluated against the same risk decomposition, so the result has the same factor
 * keys as the inner result.
 */
package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class RiskFactorPowerAnalytic
    extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder>
    implements RiskFactorAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final RiskFactorAnalytic analytic;

    private final SummaryDoubleAnalytic power;
    
    public RiskFactorPowerAnalytic(RiskFactorAnalytic analytic, SummaryDoubleAnalytic power) {
    	// Both arguments are cast to Analytic<?,?> so the list has one common element type; the
    	// inner analytic comes first, then the power.
    	super(Lists.newArrayList((Analytic<?,?>)analytic, (Analytic<?,?>)power));
        this.analytic = analytic;
        this.power = power;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, RiskDecompositionHolder decomp) {
        Map<String, Double> values = Maps.newHashMap();
        // Evaluated once before the loop, so every factor uses the same exponent.
        Double d = context.evaluate( power, null );

        // Each value goes through Math.pow. With power 0.5, values 0.04 and 0.09 give 0.2 and 0.3.
        // A negative value with a fractional power gives NaN, and power 0 turns every value into
        // 1.0.
        for (Map.Entry<String, Double> entry : context.evaluate(analytic, decomp).entrySet())
            values.put(entry.getKey(), Math.pow(entry.getValue(), d) );
        
        return values;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();

        String msg = "Risk factor analytic to raise against the specified power";
        // Parameters are listed in constructor order: the risk factor analytic first, then the
        // power value.
        parameters.add(ParameterDefinition.createRiskFactorParameter(msg));

        msg = "The power value to raise the risk factor analytic against";
        parameters.add(ParameterDefinition.createDoubleParameter("powerValue", msg));

        // Create the catalog item
        CatalogItem cItem = null;
        try {
            Constructor<RiskFactorPowerAnalytic> ctor = RiskFactorPowerAnalytic.class
                .getConstructor(RiskFactorAnalytic.class, SummaryDoubleAnalytic.class);
            cItem = new CatalogItem( "factorPower", "Analytic to raise a specified risk factor analytic " +
                    "to the specified power", ctor, ParameterType.CLASSIFICATION_NODE_DOUBLE, parameters );
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
