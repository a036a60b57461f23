/*
 * Shows set operations on asset analytics. A portfolio's holdings and a benchmark's weighted
 * assets are listed first, then combined into a union, a complement built from a ticker lookup and
 * that union, and an intersection of the union with implied-alpha assets. Every analytic is
 * evaluated by one EvaluationContext over the same AnalyticsContext, and only the key sets of the
 * results are printed. The implied alphas analytic is put together through its catalog builder
 * with named and positional parameters rather than a constructor.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AnalyticBuilder;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetImpliedAlphasAnalytic;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.asset.StringAttributeLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.DoubleWrapper;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.universe.AssetComplementAnalytic;
import com.teltavo.ati.universe.AssetIntersectionAnalytic;
import com.teltavo.ati.universe.AssetUnionAnalytic;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.Set;

public final class SimpleSetOperationsExample {

    /**
     * Each identifier must exist in the data that SampleDataController serves, or the lookups find
     * nothing.
     */
    private static final String PORTFOLIO_ID = "pf1"; // existing portfolio identifier
    private static final String BENCHMARK_ID = "largeCap"; // existing benchmark identifier

    // existing risk model identifier
    private static final String RISKMODEL_ID = "TestModel";

    /**
     * private constructor - prevent instantiation of utility class
     */
    private SimpleSetOperationsExample() {
    }

    /**
     * The analytics are built first and evaluated later; each evaluate call below returns a map
     * whose asset keys are the only part printed.
     */
    public static void main(String[] args) {

        // Create an IDataController (see JavaDocs for more details)
        IDataController data = SampleDataController.getInstance();

        // Create the context for running ATI
        AnalyticsContext context = new AnalyticsContext(data, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
        // The evaluation context is the single evaluator for every analytic below, and the second
        // argument of evaluate is the asset universe.
        EvaluationContext evalContext = new EvaluationContext(context);

        // Lookup the portfolio as an AssetAnalytic
        AssetAnalytic<?> portfolio = new PortfolioHoldings(PORTFOLIO_ID);

        // Lookup a benchmark as a (benchmark-weighted) AssetOfDouble analytic
        AssetAnalytic<?> benchmark = new DoubleAttributeLookup(BENCHMARK_ID);

        // Define analytics for compound asset set
        AssetAnalytic<?> union = new AssetUnionAnalytic(portfolio, benchmark);

        System.out.println("Asset Set1[Portfolio]");
        // The base sets are evaluated with a null universe, while the combined sets below pass
        // data.getAssetSet().
        for (Asset a : evalContext.evaluate(portfolio, null).keySet()) {
            System.out.println("\tAsset: " + a.getSymbol());
        }

        System.out.println("\nAsset Set2[Benchmark]");
        for (Asset a : evalContext.evaluate(benchmark, null).keySet()) {
            System.out.println("\tAsset: " + a.getSymbol());
        }

        // Evaluate
        System.out.println("\nUNION Operation:");
        System.out.println("----------------\n");

        // Since the result is a key set, an asset held in both the portfolio and the benchmark
        // shows up once.
        Set<Asset> unionSet = evalContext.evaluate(union, data.getAssetSet()).keySet();
        for (Asset a : unionSet) {
            System.out.println("\tAsset: " + a.getSymbol());
        }

        AssetAnalytic<?> ticker = new StringAttributeLookup("ticker");
        // The complement is built from the ticker lookup and the union, and its result is printed
        // under the COMPLEMENT heading.
        AssetAnalytic<?> complement = new AssetComplementAnalytic(ticker, union);

        Set<Asset> complementSet = evalContext.evaluate(complement, data.getAssetSet()).keySet();

        System.out.println("\nCOMPLEMENT Operation:");
        System.out.println("---------------------\n");
        for (Asset a : complementSet) {
            System.out.println(" Asset in COMPLEMENT: " + a.getSymbol());
        }

        // Using implied alphas with reference size of 1 and aversion coefficient of 1.5
        FactorRiskModelAnalytic frmAnalytic = new FactorRiskModelLookup(RISKMODEL_ID);
        // The catalog builder takes the reference size and aversion by name, and the risk model
        // and benchmark by position 0 and 1.
        AnalyticBuilder builder = AssetImpliedAlphasAnalytic.CATALOG_ITEM.builder();
        builder.setParameter("referenceSize", new DoubleWrapper(1.0));
        builder.setParameter("aversionCoefficient", new DoubleWrapper(1.5));
        builder.setParameter(0, frmAnalytic);
        builder.setParameter(1, benchmark);

        // build returns a generic analytic, so the result is cast to AssetAnalytic before it is
        // used in a set operation.
        AssetAnalytic<?> impliedAlphas = (AssetAnalytic<?>) builder.build();

        // Demonstrate the use of analytics as arguments
        AssetAnalytic<?> intersection = new AssetIntersectionAnalytic(union, impliedAlphas);

        // The intersection keeps the assets found both in the union and in the implied alphas
        // result.
        Set<Asset> intersectionSet = evalContext.evaluate(intersection, data.getAssetSet()).keySet();

        System.out.println("\nINTERSECTION Operation:");
        System.out.println("---------------------\n");
        for (Asset a : intersectionSet) {
            System.out.println(" Asset in INTERSECTION: " + a.getSymbol());
        }
    }

}
