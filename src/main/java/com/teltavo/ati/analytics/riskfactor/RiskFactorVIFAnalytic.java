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
 * An analytic for the factor VIF values of a custom risk model.
 * Its values are expected to be pre-calculated and cached.
 * 
 */
public final class RiskFactorVIFAnalytic extends AbstractAnalytic<Map<String, Double>, RiskDecompositionHolder> implements RiskFactorAnalytic 
{
  /**
   * Must stay above CATALOG_ITEM, because static fields initialize in order and createCatalogItem
   * may log through it.
   */
  private static final Logger LOG = Logger.getLogger(RiskFactorVIFAnalytic.class);

  public static final String RMM_STAT_NAME = "VIF";
  /** The catalog item describing this analytic */
  public static final  CatalogItem CATALOG_ITEM = createCatalogItem();

  
  public RiskFactorVIFAnalytic(SummaryStringAnalytic modelName) 
  {
    // The model name is only registered as a dependency; nothing in evaluate reads it.
    super(Lists.<Analytic<?,?>>newArrayList(modelName));
  }
   
  /**
   * Construct a new instance.
   * 
   * @param modelName The name of the risk model.
   */
  public RiskFactorVIFAnalytic(String modelName) 
  {
      // A plain name is wrapped as a StringWrapper. Catalog construction instead goes through the
      // SummaryStringAnalytic constructor.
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
    // Every call ends here with an EvaluationException, since these values are expected only from
    // the pre-calculated cache.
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
    
    String msg = "The model for which factor return values are to be computed";
    parameters.add(ParameterDefinition.createStringParameter("modelName", msg));
    
    CatalogItem cItem = null;
    try 
    {
      // A signature mismatch is only logged, leaving CATALOG_ITEM null rather than failing class
      // loading.
      Constructor<RiskFactorVIFAnalytic> ctor = RiskFactorVIFAnalytic.class.getConstructor(SummaryStringAnalytic.class);
      
      cItem = new CatalogItem(
          "customModelVolatilityInflationFactor", 
          "Analytic returning the factor return of a custom risk model", 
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
