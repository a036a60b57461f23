/*
 * Builds analytics over a sample data controller and prints a portfolio's value, a benchmark
 * attribute's total, their ratio and the total of the benchmark scaled by that ratio. It then
 * prints each asset's active holdings against the scaled benchmark. Next it builds the same
 * active-holdings tree with "${portfolio}" and "${benchmark}" placeholders, stores it as a context
 * variable and sets those parameters before the tree is evaluated. The variable "pf" must be
 * registered before it is read back.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.asset.AssetActiveHoldingsAnalytic;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.analytics.asset.AssetArithmeticOperationAnalytic;
import com.teltavo.ati.analytics.asset.AssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.DoubleAttributeLookup;
import com.teltavo.ati.analytics.summary.ScalarOperator;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.Map;
import java.util.Set;

public final class VariableParameterExample {

    private VariableParameterExample() {
        // suppress constructor
    }

    /**
     * Demonstrates how variable expressions/parameters can be used
     * @param args
     */
    public static void main(String[] args) {
        IDataController controller = SampleDataController.getInstance();

        AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc",
                AssetReturnStrategy.GROSS_RETURN, 0);
        // The variables and parameters set later go on this context after eval wraps it, so the
        // example relies on eval reading the context when it evaluates.
        EvaluationContext eval = new EvaluationContext(context);

        AssetAnalytic<?> universe = ExampleUtil.defineAssetUniverse();
        // Only the keys of the universe evaluation are kept; this asset set later limits which
        // assets the active-holdings analytics report.
        Set<Asset> assets = eval.evaluate(universe, null).keySet();

        PortfolioHoldings pfh3 = new PortfolioHoldings("pf3");
        
        SummaryDoubleAnalytic pf3value = new TotalValueAnalytic(pfh3);
        System.out.println("pf value=" + pf3value.evaluate(eval, null));
        
        // The cast at the later getVariable("pf") relies on these holdings being an
        // AssetDoubleAnalytic; otherwise it throws ClassCastException.
        context.setVariable("pf", pfh3);

        AssetDoubleAnalytic bm = new DoubleAttributeLookup("largeCap");
        SummaryDoubleAnalytic bmVal = new TotalValueAnalytic(bm);
        System.out.println("bm value=" + eval.evaluate(bmVal, null));

        // Portfolio value divided by benchmark value; for example 2000 / 500 gives the ratio 4
        // used below.
        SummaryDoubleAnalytic bmPf3Ratio = new ScalarOperator(pf3value, bmVal, ArithmeticOperator.DIVIDE);
        System.out.println("pf/bm ratio=" + eval.evaluate(bmPf3Ratio, null));

        // Each benchmark attribute is multiplied by the pf/bm ratio, so an asset with 100 under
        // largeCap and a ratio of 4 gets 400.
        AssetDoubleAnalytic adjBm = new AssetArithmeticOperationAnalytic(bm, bmPf3Ratio, ArithmeticOperator.MULTIPLY);
        SummaryDoubleAnalytic adjBmVal = new TotalValueAnalytic(adjBm);
        System.out.println("adj bm value=" + eval.evaluate(adjBmVal, null));

        System.out.println();
        
        // Compares pf3's holdings with the ratio-scaled benchmark, evaluated only for the assets
        // taken from the universe.
        AssetDoubleAnalytic activeHold = new AssetActiveHoldingsAnalytic(pfh3, adjBm);
        System.out.println("active holdings:");
        for (Map.Entry<Asset, Double> entry : eval.evaluate(activeHold, assets).entrySet())
        {
            System.out.println(" " + entry.getKey().getSymbol() + ":" + entry.getValue());
        }

        System.out.println();
        
        // Rebuilds the adjBm and ratio tree with placeholders in place of "pf3" and "largeCap".
        // The outer holdings come from the "pf" variable, not from a placeholder.
        activeHold = new AssetActiveHoldingsAnalytic((AssetDoubleAnalytic)context.getVariable("pf"),
            new AssetArithmeticOperationAnalytic(
                    new DoubleAttributeLookup("${benchmark}"),
                    new ScalarOperator(
                        new TotalValueAnalytic(new PortfolioHoldings("${portfolio}")),                           
                        new TotalValueAnalytic(new DoubleAttributeLookup("${benchmark}")),
                        ArithmeticOperator.DIVIDE),
                    ArithmeticOperator.MULTIPLY));
        
        context.setVariable("activeholdings", activeHold);
        
        AssetDoubleAnalytic a = (AssetDoubleAnalytic)context.getVariable("activeholdings");
        
        // Both parameters are set only after the placeholder tree is built and stored, and before
        // it is evaluated at the loop below.
        context.setParameter("portfolio", "pf3");
        context.setParameter("benchmark", "largeCap");
        
        System.out.println("active holdings:");
        for (Map.Entry<Asset, Double> entry : eval.evaluate(a, assets).entrySet())
        {
            System.out.println(" " + entry.getKey().getSymbol() + ":" + entry.getValue());
        }
        
    }

}
