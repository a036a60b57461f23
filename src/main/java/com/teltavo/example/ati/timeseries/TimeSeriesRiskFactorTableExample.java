/*
 * Loads market, holdings and risk-model data from one flat file into a data controller, builds a
 * monthly time-series risk-factor table for a portfolio and risk model, and prints it. Each row of
 * the table is keyed by a period plus a node of the classification scheme used for the risk
 * decomposition. main prints the header, then for each period walks the scheme tree from its root
 * with traverseNodes, which prints a node's row before recursing into its children. The portfolio
 * id string is shared by the holdings and the reference-value lookup, and the risk model id by the
 * file parameters, the lookup and the trading-day element.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.portfolio.PortfolioLookup;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.analytics.summary.PortfolioReferenceValue;
import com.teltavo.ati.analytics.summary.SummaryDoubleAnalytic;
import com.teltavo.ati.holdings.PortfolioHoldings;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSRiskFactorColumn;
import com.teltavo.ati.table.timeseries.TSRiskFactorTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRiskFactorTable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.datacontroller.SingleFileDataLoader;
import com.teltavo.datacontroller.SingleFlatFileImportParameters;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDate;

public final class TimeSeriesRiskFactorTableExample {

  private TimeSeriesRiskFactorTableExample() {
  }

  public static void main(String[] args) throws IOException, TimeSeriesException {

    // Define an IDataController from a local filesystem
    SingleFlatFileImportParameters ffip = new SingleFlatFileImportParameters();
    ffip.setBaseCurrency("USD");
    ffip.setBasepath("src/test/resources/");
    ffip.setSingleFileName("data.csv");
    ffip.setRiskModelId("AXUS");
    // The loader is built only after all import parameters are set, because it takes them in its
    // constructor.
    SingleFileDataLoader loader = new SingleFileDataLoader(ffip);
    IDataController controller = loader.getDataController();

    // Define a context
    TimeSeriesContext context =
        new TimeSeriesContext(controller, "USD", "market.Price",
            "Exchange Rate", "market.Description",
            AssetReturnStrategy.GROSS_RETURN);

    // Define the Portfolio
    PortfolioHoldings pf = new PortfolioHoldings("market.ShareFolio");

    // Risk Model
    FactorRiskModelAnalytic frm = new FactorRiskModelLookup("AXUS");

    // Reference value of the portfolio, handed to the shared column builder together with the
    // holdings and risk model.
    SummaryDoubleAnalytic pfRef = new PortfolioReferenceValue(new PortfolioLookup("market.ShareFolio"));

    // The column set comes from ExampleUtil, so changing what each row shows is done there, not in
    // this class.
    List<TSRiskFactorColumn> columns = ExampleUtil.defineTSRiskDecompColumns(pf, pfRef, frm);

    // Rows of the table follow the nodes of this scheme, which is built from the same risk model
    // analytic as the columns.
    ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);

    TSRiskFactorTableConfiguration config = new TSRiskFactorTableConfiguration(frm, null, scheme, columns);
    ReportTsParameters tsp = new ReportTsParameters(Frequency.MONTHLY);
    tsp.setStartDate(new LocalDate("2004-10-31"));
    tsp.setEndDate(new LocalDate("2004-12-31"));
    // The same id as the FactorRiskModelLookup, typed as a factor risk model on the next line,
    // sets the trading-day element for the periods.
    tsp.setTradingDayElementId("AXUS");
    tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
    tsp.setFinalPredictedPeriodsIncluded(true);

    // Instantiate and configure the table
    TimeSeriesRiskFactorTable table = TableFactory.createTimeSeriesRiskFactorTable(config, context, tsp, true);

    // Printed without a newline so the header values follow the "Period" label on the same line.
    System.out.print("Period");
    ExampleUtil.printSummaryRow(table.getHeaderRow());

    // Recursive Traversal of the tree of categories
    for (SinglePeriod period : table.getTimeSeriesPeriodData().getPeriods()) {
      // Each period restarts at the root, so the output is grouped by period and, within a period,
      // in depth-first tree order.
      traverseNodes(table.getRiskDecompositionScheme().getRoot(), period, table);
    }

  }

  /**
   * Prints one line per node as "periodStart:nodeName" followed by the row's values separated by
   * "|", then recurses; recursion depth equals the depth of the tree below the starting node.
   */
  public static void traverseNodes(ClassificationNode node, SinglePeriod period, TimeSeriesRiskFactorTable table) {
    TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(period, node);
    // The key is rebuilt from the period and node rather than taken from the table's key set.
    Table.Row<TimeSeriesRowKey<ClassificationNode>> row = table.getRow(rowKey);
    System.out.print(rowKey.getKeyPeriod().getStartOfPeriod().toString() + ":" + rowKey.getKeyObject().getName());
    int cols = row.getColumnCount();
    for (int i = 0; i < cols; i++) {
      System.out.print("|" + row.getValue(i));
    }
    System.out.println();
    // Leaves end the recursion; inner nodes print before their children (pre-order).
    if (!node.isLeaf()) {
      for (ClassificationNode child : node.getChildren()) {
        traverseNodes(child, period, table);
      }
    }
  }
}
