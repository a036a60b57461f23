/*
 * Combines two factor-keyed maps of doubles with one arithmetic operator chosen at evaluation
 * time, giving a new map keyed by factor name. Three constructors accept the operator as a
 * SummaryStringAnalytic, a plain String or an ArithmeticOperator, and the last two chain down to
 * the first by wrapping the text. evaluate computes both operands against the same FactorPAHolder,
 * then resolves and validates the operator, then hands the pair to the matching map routine. The
 * catalog entry builds instances through the SummaryStringAnalytic constructor.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.analytics.riskfactor.PAFactorAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.FactorPAHolder;
import com.teltavo.model.attribute.AttributeUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

public final class FactorPADoubleOperator
  extends AbstractAnalytic<Map<String, Double>, FactorPAHolder>
  implements PAFactorAnalytic
{
  /**
   * Built once at class load; if the reflective constructor lookup fails, the stack trace is
   * printed and this stays null.
   */
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();
  
  private final PAFactorAnalytic leftOperand;
  private final PAFactorAnalytic rightOperand;
  private final SummaryStringAnalytic operatorStr;
  
  public FactorPADoubleOperator(PAFactorAnalytic leftOperandIn, PAFactorAnalytic rightOperandIn, SummaryStringAnalytic operatorStrIn)
  {
    // All three inputs are registered with the superclass as dependencies, in the same order as
    // the catalog parameters.
    super(Lists.newArrayList(new Analytic[] { leftOperandIn, rightOperandIn, operatorStrIn }));
    

    this.leftOperand = leftOperandIn;
    this.rightOperand = rightOperandIn;
    this.operatorStr = operatorStrIn;
  }
  
  public FactorPADoubleOperator(PAFactorAnalytic leftOperandIn, PAFactorAnalytic rightOperandIn, String operatorStrIn)
  {
    // Wraps the raw operator text so that it can be evaluated as a summary string analytic.
    this(leftOperandIn, rightOperandIn, new StringWrapper(operatorStrIn));
  }
  
  public FactorPADoubleOperator(PAFactorAnalytic leftOperandIn, PAFactorAnalytic rightOperandIn, ArithmeticOperator operatorIn)
  {
    // The enum's toString text becomes the operator string, which isSupportedOperator later parses
    // back with ArithmeticOperator.getOperator.
    this(leftOperandIn, rightOperandIn, operatorIn.toString());
  }
  
  @Override
  public CatalogItem getCatalogItem()
  {
    return CATALOG_ITEM;
  }
  

  @Override
  public String toString(BaseContext context)
  {
    StringBuilder builder = new StringBuilder();
    // Renders the expression in infix form with single spaces and the operator text passed through
    // stripQuotes; operands rendered as A and B with operator + give "A + B".
    builder.append(this.leftOperand.toString(context)).append(" ").append(AnalyticParameterUtils.stripQuotes(this.operatorStr.toString())).append(" ").append(this.rightOperand.toString(context));
    

    return builder.toString();
  }
  

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    // Same infix layout as the context-aware form, but uses each operand's plain toString.
    builder.append(this.leftOperand.toString()).append(" ").append(AnalyticParameterUtils.stripQuotes(this.operatorStr.toString())).append(" ").append(this.rightOperand.toString());
    

    return builder.toString();
  }
  
  @Override
  public Map<String, Double> evaluate(EvaluationContext context, FactorPAHolder factorHolder)
  {
    // Both operands are evaluated on the same holder before the operator is checked.
    Map<String, Double> map1 = context.evaluate(this.leftOperand, factorHolder);
    Map<String, Double> map2 = context.evaluate(this.rightOperand, factorHolder);
    // The operator analytic is evaluated with a null holder, and its result is the text the switch
    // below inspects.
    String operator = context.evaluate(this.operatorStr, null);
    // Rejects any text that ArithmeticOperator does not map to one of the four accepted operators,
    // throwing IllegalArgumentException that names the offending text.
    Preconditions.checkArgument(isSupportedOperator(operator), "invalid operator:" + operator);
    
    // Dispatch looks only at the first character, so accepted operator text starts with +, -, * or
    // /. The result replaces map1, which is then returned.
    switch (operator.charAt(0)) {
    case '+': 
      map1 = Analytics.computeAddition(map1, map2);
      break;
    case '-': 
      map1 = Analytics.computeSubtraction(map1, map2);
      break;
    case '*': 
      map1 = AttributeUtils.computePointwiseProduct(map1, map2);
      break;
    case '/': 
      map1 = AttributeUtils.computePointwiseDivision(map1, map2);
    }
    
    
    return map1;
  }
  

  /**
   * Parses the text with ArithmeticOperator.getOperator and accepts it only when the result equals
   * ADD, SUBTRACT, MULTIPLY or DIVIDE.
   */
  private boolean isSupportedOperator(String o)
  {
    ArithmeticOperator operator = ArithmeticOperator.getOperator(o);
    return (ArithmeticOperator.ADD.equals(operator)) || (ArithmeticOperator.SUBTRACT.equals(operator)) || (ArithmeticOperator.MULTIPLY.equals(operator)) || (ArithmeticOperator.DIVIDE.equals(operator));
  }
  
  /**
   * Declares two STRING_DOUBLE operands and then a string operator, in the order the reflected
   * constructor takes them. The item's result type is STRING_DOUBLE.
   */
  private static CatalogItem createCatalogItem()
  {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "firstOperand", "the first operand"));
    
    parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "secondOperand", "the second operand"));
    
    parameters.add(ParameterDefinition.createStringParameter("operator", "the operator for this analytic"));
    
    CatalogItem cItem = null;
    try {
      Constructor<FactorPADoubleOperator> ctor = FactorPADoubleOperator.class.getConstructor(PAFactorAnalytic.class, PAFactorAnalytic.class, SummaryStringAnalytic.class);
      cItem = new CatalogItem("fbpaDoubleOperator", "Analytic returning an operation on a double", ctor, ParameterType.STRING_DOUBLE, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
