package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeLookup;
import com.teltavo.ati.analytics.riskfactor.FactorAttributeValueAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorExposureAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorMCTRAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorScaleAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorValueAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorVolatilityAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.TotalValueAnalytic;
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

import java.util.List;

/**
 * Example showing how to build and print out a risk factor table.
 */
public final class RiskFactorTableExample {
  private RiskFactorTableExample() {/* empty constructor to prevent instantiation.*/}


  public static void main(String[] args) {
    // Build a data controller object. This datacontroller allows all analytics to work.
    IDataController controller = SampleDataController.getInstance();
    
    // Create an analytics context to handle data
    AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
    
    // Make the inputs for the table
    PortfolioHoldings pfh3 = new PortfolioHoldings("pf3");
    // The same model drives the volatility column and the table configuration.
    FactorRiskModelLookup frm = new FactorRiskModelLookup("TestModel");
    // This scheme supplies return values only and is separate from the scheme that shapes the
    // table rows.
    ClassificationSchemeAnalytic factorReturnScheme = new ClassificationSchemeLookup("TestModelFactorReturns");
    
    // Make the columns in the table.
    List<RiskFactorColumn> columns = Lists.newArrayList();
    // Factor returns are read from a classification scheme here and from a factor attribute in the
    // next column, so the two sources can be compared side by side.
    columns.add(new RiskFactorColumn("factor return (scheme)", new RiskFactorValueAnalytic(factorReturnScheme)));
    columns.add(new RiskFactorColumn("factor return (attr)", new FactorAttributeValueAnalytic("factor returns")));
    columns.add(new RiskFactorColumn("factor volatility", new RiskFactorVolatilityAnalytic(frm)));
    // Only the holdings are passed here. Unlike the volatility column, no risk model is given.
    columns.add(new RiskFactorColumn("factor mctr", new RiskFactorMCTRAnalytic(pfh3)));
        
    // Wrap the exposure in a scaling analytic scaled by the portfolio total value.
    columns.add(new RiskFactorColumn("factor exp", new RiskFactorScaleAnalytic(new RiskFactorExposureAnalytic(pfh3), new TotalValueAnalytic(pfh3))));

    // Get the Scheme to use for this table.
    ClassificationSchemeAnalytic scheme = new ClassificationSchemeLookup(SampleDataController.TEST_MODEL_CLSCH);

    // build a risk factor table configuration.
    RiskFactorTableConfiguration config = new RiskFactorTableConfiguration(frm, columns, scheme);
    
    // Create a risk factor table.
    RiskFactorTable table = TableFactory.createRiskFactorTable(config, context);
    
    System.out.print("Factor|Desc");
    ExampleUtil.printSummaryRow(table.getHeaderRow());
    // Only leaf nodes are printed, so group-level aggregates of the scheme never appear.
    for (ClassificationNode node: ClassificationUtils.getAllLeafNodes(table.getRiskDecompositionScheme())) {
      ExampleUtil.printAggregateRow(table.getRow(node));
    }
  }
}
