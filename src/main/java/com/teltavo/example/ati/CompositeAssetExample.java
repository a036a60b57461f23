/*
 * Prints a benchmark attribute's asset values, then the composition attributes of two composite
 * assets, then the same benchmark evaluated through CompositeAssetConstituentsResolver. The
 * benchmark lookup and the resolver share one EvaluationContext built on the sample data
 * controller at its sample date. The two printComponents overloads differ in layout: one writes a
 * single bracketed line with no line break, the other one line per asset.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.CompositeAssetConstituentsResolver;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

public final class CompositeAssetExample {
    // Date for which the composition attributes are looked up
    private static final LocalDate DATE = SampleDataController.DATE;

    // Private constructor, we don't want a user to instantiate us
    private CompositeAssetExample() {

    }

    public static void main(final String[] args) {
        IDataController data = SampleDataController.getInstance();
        Set<Asset> assets = data.getAssetSet();

        AnalyticsContext context =
            new AnalyticsContext(data, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
        EvaluationContext evalContext = new EvaluationContext(context);

        // fetch the benchmark attribute value for each asset in the asset universe
        String bmID = "DowAndSPDR_ETFsBenchmark";
        AssetDoubleAnalytic compositeBM = new DoubleAttributeLookup(bmID);
        Map<Asset, ?> benchmark = evalContext.evaluate(compositeBM, assets);
        printComponents(benchmark, "\n " + bmID + " components ");
        // Ends the line, since the labelled printComponents prints with print only.
        System.out.println();

        // fetch composite asset composition for the DOW ETF
        Asset dowETF = data.getAsset("DIA");

        printComposition(data, dowETF);

        // fetch composite asset composition for the SPDR ETF
        Asset spdrETF = data.getAsset("S&P5");

        printComposition(data, spdrETF);

        System.out.println();
        System.out.println(" " + bmID + " resolved composites ");

        // resolve benchmark composite assets into their constituents
        AssetDoubleAnalytic compResolver = new CompositeAssetConstituentsResolver(compositeBM);
        // The resolver wraps the same benchmark lookup and is evaluated over the same asset set,
        // so its output can be set against the line printed above.
        Map<Asset, Double> constituents = evalContext.evaluate(compResolver, assets);
        printComponents(constituents);
    }

    private static void printComponents(Map<Asset, ?> vector, String label) {
        int index = 0;
        System.out.print(label + " : [ ");

        for (Map.Entry<Asset, ?> entry : vector.entrySet()) {
            System.out.print(entry.getValue() + " x " + entry.getKey().getSymbol());
            // Puts a separator between entries and the closing bracket after the last; with 3
            // entries index becomes 1, 2, 3, giving ", ", ", " and then "]" because 3 < 3 is
            // false.
            System.out.print(++index < vector.size() ? ", " : "]");
        }
    }

    private static void printComponents(Map<Asset, Double> values) {
        for (Map.Entry<Asset, Double> entry : values.entrySet()) {
            System.out.println(" " + entry.getKey().getSymbol() + " = " + entry.getValue());
        }
    }

    private static void printComposition(IDataController data, Asset composite) {
        System.out.println("\n Asset " + composite.getSymbol() + " is composite? " + (composite instanceof CompositeAsset));

        // The cast needs the asset to be a CompositeAsset; the instanceof check above only prints
        // the answer and does not guard it.
        Attribute<?> attribute = data.getAttribute(((CompositeAsset) composite).getCompositionAttributeName(), DATE);

        for (Asset asset : attribute.getAssets()) {
            Object valueObj = attribute.get(asset);
            // CurrencyValue weights are unwrapped to their plain value; any other value prints as
            // is.
            Object value = (valueObj instanceof CurrencyValue ? ((CurrencyValue) valueObj).getValue() : valueObj);
            System.out.println(" Constituent[" + asset.getSymbol() + "] weight = " + value);
        }
    }
}
