/*
 * Runs two small attribute sums on hand-built data, then prints three risk figures for the shared
 * model and holdings that BaseExample.setUp builds. The asserts run only when the JVM is started
 * with assertions enabled, so the println calls show the values either way.
 */
package com.teltavo.example.analytics;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.SimpleAsset;
import com.teltavo.model.attribute.Attribute;

import org.joda.time.LocalDate;

/**
 * Simple example using Analytics and FactorRiskModelAnalytics.
 */
public class AnalyticsExample extends BaseExample
{
    @SuppressWarnings("static-access")
    public static void main(String[] args)
    {
        // Must run first, because frm and holdings are static fields that stay null until setUp
        // fills them.
        setUp();

        System.out.println("running AnalyticsExample");
        // make two dummy assets -
        Asset a = new SimpleAsset("A");
        Asset b = new SimpleAsset("B");

        // make two dummy attributes
        Attribute<Double> attr1 = Attribute.getDoubleInstance("Attr1", "test attr1", new LocalDate(), UnitType.NUMBER);
        Attribute<Double> attr2 = Attribute.getDoubleInstance("Attr2", "test attr2", new LocalDate(), UnitType.NUMBER);

        attr1.put(a, 1.0);
        attr1.put(b, 1.0);
        attr2.put(a, 1.0);
        attr2.put(b, 2.0);

        // attr2 holds 1.0 and 2.0, so the sum is 3.0. The inner product with attr1 is 1*1 + 1*2 =
        // 3.0.
        assert 3.0 == Analytics.getSumOfElements(attr2);
        System.out.println(Analytics.getSumOfElements(attr2));
        assert 3.0 == Analytics.computeInnerProduct(attr1, attr2);
        System.out.println(Analytics.computeInnerProduct(attr1, attr2));

        // try out FactorRiskModelAnalytics
        System.out.println("Total Risk: " + FactorRiskModelAnalytics.computeTotalRisk(frm, holdings));
        System.out.println("Total Risk with Alpha Factor: " + FactorRiskModelAnalytics.computeTotalRiskWithAlphaFactor(frm, holdings, frm.getAllAssets(), 0.4));
        System.out.println("Alpha Factor Variance: " + FactorRiskModelAnalytics.computeAlphaFactorVariance(frm, holdings, frm.getAllAssets(), .4));
    }

}
