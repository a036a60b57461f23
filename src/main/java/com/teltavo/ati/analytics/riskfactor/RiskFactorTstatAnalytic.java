package com.teltavo.ati.analytics.riskfactor;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.ati.table.RiskDecompositionHolder;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An analytic for the factor t-statistics of a custom risk model.
 * Its values are expected to be pre-calculated and cached.
 * 
 */
public final class RiskFactorTstatAnalytic extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder> implements RiskFactorAnalytic 
{
  /**
   * Declared before CATALOG_ITEM, so it is already set when createCatalogItem logs a failed lookup
   * during static initialization.
   */
  private static final Logger LOG = Logger.getLogger(RiskFactorTstatAnalytic.class);

  public static final String RMM_STAT_NAME = "t-statistic";
  /** The catalog item describing this analytic */
  public static final  CatalogItem CATALOG_ITEM = createCatalogItem();

  
  public RiskFactorTstatAnalytic(SummaryStringAnalytic modelName) 
  {
    // The model name is held only as a dependency; evaluate never reads it.
    super(Lists.<Analytic<?,?>>newArrayList(modelName));
  }
   
  /**
   * Construct a new instance.
   * 
   * @param modelName The name of the risk model.
   */
  public RiskFactorTstatAnalytic(String modelName) 
  {
      // Wraps a plain name in a StringWrapper so both constructors register the same kind of
      // dependency. The catalog builds instances through the SummaryStringAnalytic constructor.
      this(new StringWrapper(modelName));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public CatalogItem getCatalogItem() 
  {
      return CATALOG_ITEM;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Double> evaluate(final EvaluationContext evaluationContext, RiskDecompositionHolder decompHolder) 
  {     

    // We should acutally be pre-calculated and cacheable, so this should never be called.
    String msg = getCatalogItem().getName() + " should be pre-calculated and cached";    
    // This always throws. Values for this analytic are only available pre-calculated, so every
    // direct evaluation fails.
    throw new EvaluationException(msg, evaluationContext.getBaseContext(), this);
  }

	
  /**
   * Create the {@link CatalogItem} representing this analytic.
   * 
   * @return the created {@link CatalogItem}.
   */
  private static CatalogItem createCatalogItem() 
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    
    String msg = "The model for which factor t-stat values are to be computed";
    parameters.add(ParameterDefinition.createStringParameter("modelName", msg));
    
    CatalogItem cItem = null;
    try 
    {
      // This must name the SummaryStringAnalytic constructor. If the lookup fails, the error is
      // logged and CATALOG_ITEM is null.
      Constructor<RiskFactorTstatAnalytic> ctor = RiskFactorTstatAnalytic.class.getConstructor(SummaryStringAnalytic.class);
      
      cItem = new CatalogItem(
          "customModelTstat", 
          "Analytic returning the t-stat of a custom risk model", 
          ctor, 
          ParameterType.CLASSIFICATION_NODE_DOUBLE, 
          parameters);
    }
    catch (NoSuchMethodException ex) 
    {
      LOG.error("Canot create CatalogItem", ex);  
    }
    
    return cItem;
  }

}
