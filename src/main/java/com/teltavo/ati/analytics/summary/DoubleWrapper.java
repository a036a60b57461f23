/*
 * Constant analytic: evaluate returns the stored value and ignores both the context and the
 * helper. ZERO, ONE and TWO are shared ready-made instances. The catalog entry uses the
 * six-argument CatalogItem constructor, passing an extra false that the other catalog items in
 * this package do not pass.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * A simple {@code Analytic} implementation that wraps a Double value.
 */
public final class DoubleWrapper extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic 
{
  /**
   * Static fields initialise in textual order, so this catalog item exists before ZERO, ONE and
   * TWO are constructed.
   */
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  
  public static final DoubleWrapper ZERO = new DoubleWrapper(0.0);
  public static final DoubleWrapper ONE = new DoubleWrapper(1.0);
  public static final DoubleWrapper TWO = new DoubleWrapper(2.0);
  
  private final Double value;
  
  public DoubleWrapper(Double value) 
  {
    // The Double[] is spread by newArrayList into a one-element list, so the value itself becomes
    // the superclass's only child; super must run first, so the null check comes after it.
    super(Lists.newArrayList(new Double[]{value}));
    // A null value ends construction with a NullPointerException here.
    this.value = Preconditions.checkNotNull(value);
  }
  
  @Override
  public CatalogItem getCatalogItem() 
  {
    return CATALOG_ITEM;
  }

  @Override
  public Double evaluate(EvaluationContext context, Void helper) 
  {
    return this.value;
  }
  
  /**
   * Both toString forms give the value's plain text, e.g. 2.0 gives "2.0"; the BaseContext
   * overload ignores its argument.
   */
  public String toString()
  {
    return this.value.toString();
  }
  
  public String toString(BaseContext baseContext)
  {
    return this.value.toString();
  }
  
  private static CatalogItem createCatalogItem() 
  {
    List<ParameterDefinition> parameters = ImmutableList.of(
        ParameterDefinition.createParameter(
            ParameterType.PRIMITIVE_DOUBLE,
            "value",
            "The double value this analytic will wrap"));
    
    CatalogItem cItem = null;
    try 
    {
      Constructor<DoubleWrapper> ctor = DoubleWrapper.class.getConstructor(Double.class);
      cItem = new CatalogItem("double-wrapper",
          "Analytic returning the specific double",
          ctor,
          ParameterType.DOUBLE,
          parameters,
          false);
    } catch (NoSuchMethodException ex) 
    {
      ex.printStackTrace();
    }
    return cItem;
  }
}
