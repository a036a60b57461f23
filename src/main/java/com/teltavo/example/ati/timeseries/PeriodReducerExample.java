/*
 * Builds a weekly time-series table of risk-factor t-stats for a factor risk model and prints one
 * line per period and scheme node. The same t-stat analytic fills three columns: one raw, one
 * through a significant-day percentage accumulator, and one through a period reducer that wraps a
 * significant-day reducer. The data controller is created directly from database connection
 * properties. Each period then walks the common-factor scheme recursively from its root.
 */
package com.teltavo.example.ati.timeseries;

import com.teltavo.ati.TimeSeriesContext;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.riskfactor.RiskFactorAnalytic;
import com.teltavo.ati.analytics.riskfactor.RiskFactorTstatAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelLookup;
import com.teltavo.ati.table.Table;
import com.teltavo.ati.table.TableFactory;
import com.teltavo.ati.table.timeseries.TSRiskFactorColumn;
import com.teltavo.ati.table.timeseries.TSRiskFactorTableConfiguration;
import com.teltavo.ati.table.timeseries.TimeSeriesRiskFactorTable;
import com.teltavo.ati.table.timeseries.TimeSeriesRowKey;
import com.teltavo.ati.table.timeseries.accumulator.SignificantDayPercentageAccumulator;
import com.teltavo.ati.table.timeseries.reducer.SignificantDayReducer;
import com.teltavo.ati.table.timeseries.reducer.TSRiskFactorTablePeriodReducer;
import com.teltavo.datacontroller.factory.DirectDataControllerFactory;
import com.teltavo.example.ati.ExampleUtil;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.timeseries.ReportTsParameters;
import com.teltavo.timeseries.SinglePeriod;
import com.teltavo.timeseries.TimeSeriesException;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.timeseries.returns.AssetReturnStrategy;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.joda.time.LocalDate;

public final class PeriodReducerExample {
	private PeriodReducerExample(){}
	
    public static void main(String[] args) throws IOException, TimeSeriesException, ValidationException{
        
    	// The connection settings go under the keys dbUrl, dbDriver, dbUser and dbPass, and
    	// DataSourceProperties are built from this configuration.
    	Configuration conf = new PropertiesConfiguration();
        conf.addProperty("dbUrl", "jdbc:postgresql://db.example:5432/axiomadb_rmm_integration_test_trunk");
        conf.addProperty("dbDriver", "org.postgresql.Driver");
        conf.addProperty("dbUser", "<db-user>");
        conf.addProperty("dbPass", "<db-password>");

        DataSourceProperties dsp = DataSourceProperties.buildFromConfiguration(conf);

        // The factory receives the data source properties, plus the user and password again as
        // separate arguments.
        IDataController datacontroller = DirectDataControllerFactory.getInstance(dsp, "<db-user>", "<db-password>");

        TimeSeriesContext context = new TimeSeriesContext(datacontroller, "EUR", "market.Price", "Exchange Rate", "market.Description", AssetReturnStrategy.GROSS_RETURN);
        String modelName = "RMM-EU21TeltavoMHTest";
		FactorRiskModelAnalytic frm = new FactorRiskModelLookup(modelName);

        List<TSRiskFactorColumn> columns = Lists.newArrayList();

        // One t-stat analytic instance is reused by all three columns.
        RiskFactorAnalytic tstatCD = new RiskFactorTstatAnalytic(modelName);
        
        columns.add(new TSRiskFactorColumn("tstat", tstatCD));
        // The accumulator and the reducer both get 2.0 as their argument. The accumulator is the
        // third column argument, while the reducer is the fourth, after a null third.
        TSRiskFactorTablePeriodReducer reducer =new TSRiskFactorTablePeriodReducer(new SignificantDayReducer(2.0));
        columns.add(new TSRiskFactorColumn("tstat-accumulator", tstatCD, new SignificantDayPercentageAccumulator(2.0)));
        columns.add(new TSRiskFactorColumn("tstat-reducer", tstatCD, null, reducer));
        
		ClassificationSchemeAnalytic scheme = new DefaultCommonFactorsScheme(frm);
        // Create a configuration object to obtain the table analytics from. The scheme is optional and can be added later
        TSRiskFactorTableConfiguration config = new TSRiskFactorTableConfiguration(frm, null, scheme, columns);
        
        // Create a configuration object with the time series parameters
        ReportTsParameters tsp = new ReportTsParameters(Frequency.WEEKLY);
        tsp.setStartDate(new LocalDate("2010-12-1"));
        tsp.setEndDate(new LocalDate("2010-12-31"));
        // Trading days come from the risk model named above, so each weekly period contains only
        // that model's dates.
        tsp.setTradingDayElementId(modelName);
        tsp.setTradingDayElementType(TradingDayElementType.FACTORRISKMODEL);
       
        TimeSeriesRiskFactorTable table = 
	            			TableFactory.createTimeSeriesRiskFactorTable(config, context, tsp, true);
        
        // The header row is printed once, before any period.
        ExampleUtil.printSummaryRow(table.getHeaderRow());
		// Each period prints the whole scheme tree, starting from its root.
		for (SinglePeriod period : table.getTimeSeriesPeriodData().getPeriods()) {
			traverseNodes(table.getRiskDecompositionScheme().getRoot(), period, table);
		}
    }

    /**
     * Prints one node's row for a period as start~end:name followed by each column value behind a
     * bar, ending the line. It then recurses depth-first into the children in the order
     * getChildren returns them, and leaves stop the recursion.
     */
    private static void traverseNodes(ClassificationNode node, SinglePeriod period, TimeSeriesRiskFactorTable table ) {
    	TimeSeriesRowKey<ClassificationNode> rowKey = new TimeSeriesRowKey<ClassificationNode>(period, node);
    	Table.Row<TimeSeriesRowKey<ClassificationNode>> row = table.getRow(rowKey);
		 
    	// The printed range comes from the row key's own period rather than directly from the loop
    	// variable.
    	SinglePeriod subPeriod = rowKey.getKeyPeriod();
		System.out.print(subPeriod.getStartOfPeriod() + "~" + subPeriod.getEndOfPeriod() + ":" + rowKey.getKeyObject().getName());
		
		int cols = row.getColumnCount();
		for (int i = 0; i < cols; i++) {
			
			System.out.print("|" + row.getValue(i));
		}
		System.out.println();
		if (!node.isLeaf()) {
			for (ClassificationNode child : node.getChildren()) {
				traverseNodes(child, period, table);
			}
		}
	}
    
}
