/*
 * Builds a market-focused risk decomposition table for portfolio "pf1" against the "TestModel"
 * factor risk model, then prints it. The context is taken from the shared sample controller at its
 * sample date, in USD. The holdings, the portfolio reference value and the model feed the column
 * definitions from ExampleUtil. A classification scheme and the model then turn those columns into
 * a table configuration. TableFactory evaluates that configuration in the context, and ExampleUtil
 * prints the result.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.analytics.classification.ClassificationSchemeAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationSchemeLookup;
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
import com.teltavo.model.riskmodel.FactorRiskModelUtils;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.List;

public final class FocusRiskDecompositionTableExample
{
  private FocusRiskDecompositionTableExample()
  {
  }

  public static void main(String[] args)
  {
    IDataController controller = SampleDataController.getInstance();
    AnalyticsContext context = new AnalyticsContext(controller, SampleDataController.DATE, "USD", "price",
        "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
    
    PortfolioHoldings pf = new PortfolioHoldings("pf1");
    
    // The reference value is looked up with the same id as the holdings, so both refer to one
    // portfolio; changing one id without the other would mix two portfolios in the columns.
    SummaryDoubleAnalytic pfRef = new PortfolioReferenceValue(new PortfolioLookup("pf1"));
    
    FactorRiskModelAnalytic frm = new FactorRiskModelLookup("TestModel");
    
    // The same model instance goes into the columns here and into the configuration below, so the
    // column values and the table rows come from one model.
    List<RiskFactorColumn> columns = ExampleUtil.defineRiskDecompColumns(pf, pfRef, frm);
    
    ClassificationSchemeAnalytic scheme = new ClassificationSchemeLookup("MktIndCountryScheme");
    // The focus argument selects the market-focused layout; the three-argument constructor used in
    // the stressing example omits it.
    RiskFactorTableConfiguration config = new RiskFactorTableConfiguration(frm, columns, scheme, FactorRiskModelUtils.FactorRiskModelFocus.MARKET_FOCUS);
    RiskFactorTable table = TableFactory.createRiskFactorTable(config, context);

    // The portfolio id is passed again as a plain string next to the holdings object, so it must
    // be kept in step with the id above.
    ExampleUtil.printRiskDecompositionTableInfo(table, pf, "pf1", context);
  }
}
