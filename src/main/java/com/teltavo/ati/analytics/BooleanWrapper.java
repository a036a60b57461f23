package com.teltavo.ati.analytics;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.summary.SummaryAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Analytic consisting of a boolean value retrievable at evaluation.
 */
public class BooleanWrapper extends AbstractAnalytic<Boolean, Void> implements SummaryAnalytic<Boolean> {
  /**
   * Set when the class is loaded, before any instance exists, so getCatalogItem() already works
   * when the superclass constructor calls it.
   */
  public final static CatalogItem CATALOG_ITEM = createCatalogItem();
  private final Boolean boo;

  /**
   * Constructor for a boolean wrapper. 
   * 
   * @param value the boolean stored and retrievable through the analytic
   */
  public BooleanWrapper(Boolean value) { 
    // The superclass validates and stores the argument list first; the explicit check below
    // rejects null even if the catalog parameter allowed it.
    super(Lists.newArrayList(value)); 
    this.boo = Preconditions.checkNotNull(value);
  }
  
  /**
   * Calculates the result of this analytic (i.e. the wrapped boolean value) in the evaluation context.
   * The evaluation result is the boolean value. The parameter is helper is ignored.
   * 
   * @param context the runtime context in which this analytic is evaluated
   * @param helper the additional parameter providing more information about the analytic to be processed.
   * @return the value of the boolean
   */
  @Override
  public Boolean evaluate(EvaluationContext context, Void helper) {
    return this.boo;
  }
  
  /**
   * Gets the corresponding catalog item that describes this analytic.
   * 
   * @return CatalogItem the catalog item of the stored boolean
   */
  @Override
  public CatalogItem getCatalogItem() {
    return CATALOG_ITEM;
  }
  
  @Override
  public String toString() {
    // Prints only the value, such as "true", rather than the catalog name and argument list of the
    // base format.
    return this.boo.toString();
  }
  
  @Override
  public String toString(BaseContext context) {
    return this.boo.toString();
  }
  
  private static CatalogItem createCatalogItem() {
    // One parameter, matching the one-element argument list passed to the superclass.
    List<ParameterDefinition> parameters = ImmutableList.of(ParameterDefinition.createParameter(ParameterType.PRIMITIVE_BOOLEAN, "value", "The boolean value this analytic will wrap"));
    CatalogItem cItem = null;
    try {
      // The lookup must match the public constructor's signature. If it fails, CATALOG_ITEM stays
      // null and every later construction fails when the superclass reads the catalog item.
      Constructor<BooleanWrapper> ctor = BooleanWrapper.class.getConstructor(Boolean.class);
      cItem = new CatalogItem("booleanWrapper", "Analytic returning the boolean", ctor, ParameterType.BOOLEAN, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
