package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.portfolio.PortfolioAnalytic;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.RiskFactorColumn;
import com.teltavo.ati.table.RiskFactorTable;
import com.teltavo.ati.table.RiskFactorTableConfiguration;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Example showing how to build a risk attribution table.
 */
public final class RiskDecompositionTableExample {
  private RiskDecompositionTableExample() { /* empty constructor to prevent instantiation */ }


  public static void main(String[] args) {

    // Build a data controller object. This datacontroller allows all analytics to work.
    IDataController controller = SampleDataController.getInstance();

    // Create an analytics context to handle data
    AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);

    // Make the portfolio analytic resolvers.
    PortfolioAnalytic pfa = new PortfolioLookup("pf1");

    // Wrap the analytic in a portfolio holdings wrapper.
    PortfolioHoldings pf = new PortfolioHoldings(pfa);

    // Generate a portfolio reference for the portfolio.
    // This is shared by every column.
    SummaryDoubleAnalytic pfRef = new PortfolioReferenceValue(pfa);

    // Look up the risk model
    FactorRiskModelAnalytic frm = new FactorRiskModelLookup("GlobalRiskModel");

    // Build common columns on the table
    List<RiskFactorColumn> columns = ExampleUtil.defineRiskDecompColumns(pf, pfRef, frm);
    // Build a classification scheme
    ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);
    
    // Build a RiskFactorTableConfiguration
    RiskFactorTableConfiguration config = new RiskFactorTableConfiguration(frm, columns, scheme);

    // Create the table.
    RiskFactorTable table = TableFactory.createRiskFactorTable(config, context);

    // The name passed here should match the portfolio looked up above.
    ExampleUtil.printRiskDecompositionTableInfo(table, pf, "pf1", context);
    System.out.println(table.getRiskDecompositionScheme().toStringTree());
    
    System.out.println();
    // The separator text is only a label marking the start of the next listing.
    System.out.println("--- ERO-4690 ------------------------");
    // print just the key risk buckets for the portfolio.
    System.out.print("Node|Desc");
    ExampleUtil.printSummaryRow(table.getHeaderRow());
    // Nodes at the scheme level with index 1 form the buckets walked below.
    String level = table.getRiskDecompositionScheme().getLevelName(1);
    for (ClassificationNode node: ClassificationUtils.getAllNodesAtLevel(level, table.getRiskDecompositionScheme())) {
      // The "Factor" bucket is expanded into its children, while every other bucket prints as a
      // single aggregate row.
      if (node.getName().equals("Factor")) {
        // print only the independent factor-by-factor breakdown.
        for (ClassificationNode factorChild: node.getChildren()) {
          // Rows whose names end in "-Covariance" are skipped, leaving only per-factor rows. The
          // filter relies on that name suffix.
          if (!factorChild.getName().endsWith("-Covariance")) {
            ExampleUtil.printAggregateRow(table.getRow(factorChild));
          }
        }
      }
      else {
        ExampleUtil.printAggregateRow(table.getRow(node));
      }
    }
    
    System.out.println();
    System.out.println("--- ERO-5048 ------------------------");
    // print the factor groups in a custom order.
    System.out.print("Node|Desc");
    ExampleUtil.printSummaryRow(table.getHeaderRow());
    // This recomputes the same level as before, since the scheme has not changed.
    level = table.getRiskDecompositionScheme().getLevelName(1);
    {
      List<ClassificationNode> nodes = Lists.newArrayList(ClassificationUtils.getAllNodesAtLevel(level, table.getRiskDecompositionScheme()));
      // Unlike the first listing, non-Factor buckets are skipped here and only factor groups
      // print.
      for(ClassificationNode node: nodes) {
        if (node.getName().equals("Factor")) {
          // print only the independent factor-by-factor breakdown.
          List<ClassificationNode> children = Lists.newArrayList(node.getChildren());
          // sort the children with the example comparator.
          Collections.sort(children, new FactorGroupComparatorExample());
          // The children list is a sorted copy, so the scheme's own child order is left untouched.
          for (ClassificationNode factorChild: children) {
            if (!factorChild.getName().endsWith("-Covariance")) {
              ExampleUtil.printAggregateRow(table.getRow(factorChild));
            }
          }
        }
      }
      
    }    
  }
}
