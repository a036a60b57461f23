package com.teltavo.example.ati;

import com.teltavo.ati.AnalyticsContext;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.timeseries.returns.AssetReturnStrategy;

import java.util.Map;
import java.util.Set;

/**
 * An example showing, how to do rebasing of a Risk Model from one currency (USD) into another currency (Euro).
 */
public final class RiskModelRebasingExample {
  private RiskModelRebasingExample() { /* empty constructor */ }

  /**
   * Both models are read for the same date and attribute names, so only the base currency differs
   * between them.
   */
  public static void main(String[] args) {

    // Build a data controller object. This datacontroller allows all analytics to work.
    IDataController data = SampleDataController.getInstance();
    
    // print the exchange rates used in this example
    CurrencyAttribute exRates = data.getCurrencyAttribute("exchangeRates", SampleDataController.DATE);
    System.out.println("\n Currency Exchange Rates:");
    // Entries print in the attribute's own iteration order.
    for (Map.Entry<Currency, Double> currencyExchangeRate : exRates.entrySet()) {
      Currency currency = currencyExchangeRate.getKey();
      Double exchangeRate = currencyExchangeRate.getValue();
      System.out.println(" " + currency.getID() + " exchange rate = " + exchangeRate);
    }

    // Create an analytics context to handle data with base currency USD
    AnalyticsContext contextUS = new AnalyticsContext(data, SampleDataController.DATE, "USD", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
    // Specify no assets restriction
    Set<Asset> restrictedSet = null;
    // Get the original risk model
    FactorRiskModel frmUS = contextUS.getFactorRiskModel("GlobalRiskModel", restrictedSet);

    System.out.println();
    printRiskModelProps(frmUS); // print a few original risk model properties

    // test futher on some risk model data like exposures and covariances
    System.out.println();
    // Using the same factor for both ids makes the printed covariance that factor's variance.
    String factorID1 = "USD";
    String factorID2 = "USD";
    printCovariance(frmUS, factorID1,   factorID2);
    // The asset must exist in the sample data, because printExposure reads its symbol.
    Asset asset = data.getAsset("A2");
    // The same factor and asset are printed for both contexts, so any difference comes only from
    // the base currency.
    printExposure(frmUS, factorID1,   asset);
    
    System.out.println();
    // Create an analytics context to handle data with base currency EUR (Euro)
    AnalyticsContext contextEURO = new AnalyticsContext(data, SampleDataController.DATE, "EUR", "price", "exchangeRates", "desc", AssetReturnStrategy.GROSS_RETURN, 0);
    // Get the rebased risk model for base currency EUR
    FactorRiskModel frmEURO = contextEURO.getFactorRiskModel("GlobalRiskModel", restrictedSet);
    
    // The same model name is used under the EUR context, so the rebasing comes from the context's
    // base currency alone.
    System.out.println();
    printRiskModelProps(frmEURO); // print a few rebased risk model properties

    // test futher on some rebased risk model data
    System.out.println();
    printCovariance(frmEURO, factorID1,   factorID2);
    printExposure(frmEURO, factorID1,   asset);
    
    System.out.println();
  }

  /**
   * Prints a few basic properties of a risk model.
   * @param frm risk model to process.
   */
  private static void printRiskModelProps(FactorRiskModel frm)
  {
    // For the rebased model this shows EUR rather than USD.
    Currency frmCurrency = frm.getBaseCurrency();
    System.out.println(" Risk Model[" + frm.getName() + "] base currency = " + frmCurrency.getID());
    System.out.print(" Factors(" + frm.getFactorCount() + "):");
    printComponents(frm.getFactorNames(), "\t");
    System.out.print("\n Asset(" + frm.getAllAssets().size() + "):");
    printAssetComponents(frm.getAllAssets(), "\t");
  }

  /**
   * Print a comma separate list of string keys.
   * @param elements set of string keys.
   * @param label label before list.
   */
  private static void printComponents(Set<String> elements, String label)
  {
    int index = 0;
    System.out.print(label + "[ ");
    for (String id : elements) {
      System.out.print(id);
      // The pre-increment makes the closing bracket follow the last element. An empty set prints
      // "[ " with no closing bracket.
      System.out.print(++index < elements.size() ? ", " : "]");
    }
  }

  /**
   * Print a comma separate list of Asset ids.
   * @param elements set of Asset keys.
   * @param label label before Asset set
   */
  private static void printAssetComponents(Set<Asset> elements, String label)
  {
    int index = 0;
    System.out.print(label + "[ ");
    for (Asset asset : elements) {
      String id = asset.getSymbol();
      System.out.print(id);
      // The pre-increment makes the closing bracket follow the last asset. An empty set prints "[
      // " with no closing bracket.
      System.out.print(++index < elements.size() ? ", " : "]");
    }
  }

  /**
   * Quickly prints some covariance values from a risk model. Used to compare covariances before and after a rebase operation.
   * @param frm risk model to inspect.
   * @param id1 first element of pair in the covariance matrix.
   * @param id2 second element of pair in the covariance matrix.
   */
  private static void printCovariance(FactorRiskModel frm, String id1,  String id2) {
    System.out.println(" Covariance[\"" + id1 + "\", \"" + id2 + "\"] = " + frm.getCovariance(id1, id2));
  }

  /**
   * Quickly prints some factor exposures from a risk model. Used to compare exposures before and after a rebase operation.
   * @param frm risk model to inspect.
   * @param factorID factor which identifies factor that needs to be investigated.
   * @param asset asset which identifies asset that needs to be investigated.
   */
  private static void printExposure(FactorRiskModel frm, String factorID, Asset asset) {
    System.out.println(" Exposure[\"" + factorID + "\", \"" + asset.getSymbol() + "\"] = " + frm.getFactorExposure(factorID, asset));
  }

}
