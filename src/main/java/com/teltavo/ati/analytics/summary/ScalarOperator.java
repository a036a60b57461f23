package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * SummaryDoubleAnalytic that provides the ability to perform arithmetic on the results of two different analytics
 */
public final class ScalarOperator extends AbstractAnalytic<Double, Void> implements SummaryDoubleAnalytic {
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final SummaryDoubleAnalytic leftOperand;
  private final SummaryDoubleAnalytic rightOperand;
  private final SummaryStringAnalytic operatorStr;
  
  /**
   * Constructor
   * 
   * @param leftOperand First operand for this analytic.
   * @param rightOperand Second operand for this analytic.
   * @param operator  operator (should match strings handled by ArithmeticOperator) 
   */
  public ScalarOperator(SummaryDoubleAnalytic leftOperand, SummaryDoubleAnalytic rightOperand, StringWrapper operator) {
    // The explicit type argument lets operands of different types share one List<Analytic<?,?>>.
    super(Lists.<Analytic<?,?>>newArrayList(leftOperand, rightOperand, operator));
    this.leftOperand = leftOperand;
    this.rightOperand = rightOperand;
    this.operatorStr = operator;
  } 
  
  /**
   * Alternate constructor taking a String.
   * 
   * @param leftOperand First operand for this analytic.
   * @param rightOperand Second operand for this analytic.
   * @param operator  operator (should match strings handled by ArithmeticOperator) 
   */
  public ScalarOperator(SummaryDoubleAnalytic leftOperand, SummaryDoubleAnalytic rightOperand, String operator) {
    this(leftOperand, rightOperand, new StringWrapper(operator));
  }
  
  /**
   * Alternate constructor taking an ArithmeticOperator.
   * @param leftOperand First operand for this analytic.
   * @param rightOperand Second operand for this analytic.
   * @param operator  operator
   */
  public ScalarOperator(SummaryDoubleAnalytic leftOperand, SummaryDoubleAnalytic rightOperand, ArithmeticOperator operator) {
    // Stored as its toString text, which is parsed back at evaluation, so that text must be one
    // getOperator recognizes.
    this(leftOperand, rightOperand, new StringWrapper(operator.toString()));
  }

  /** {@inheritDoc} */
  @Override
  public CatalogItem getCatalogItem() {
    return CATALOG_ITEM;
  }

  /** {@inheritDoc} */
  @Override
  public Double evaluate(EvaluationContext ec, Void helper) {
    Double d1 = ec.evaluate(leftOperand, null);
    Double d2 = ec.evaluate(rightOperand, null);
    // The operator text is evaluated on every call, so it can differ by context. An unrecognized
    // name yields null and is rejected just below.
    ArithmeticOperator operator = ArithmeticOperator.getOperator(ec.evaluate(operatorStr, null));
    if(operator == null) {
      throw new IllegalArgumentException("Unknown Operator: " + AnalyticParameterUtils.stripQuotes(operatorStr.toString(ec.getBaseContext())));
    }
    return ArithmeticOperator.performOperation(d1, d2, operator);    
  }
  
  public ArithmeticOperator getOperator(BaseContext context) {
    // A null context falls back to the context-free rendering. Quotes are stripped so the lookup
    // sees the bare symbol.
    String operatorStr = (context == null) 
                         ? AnalyticParameterUtils.stripQuotes(this.operatorStr.toString())
                         : AnalyticParameterUtils.stripQuotes(this.operatorStr.toString(context));
    return ArithmeticOperator.getOperator(operatorStr);
  }
  
  /** Renders the expression without a context, parenthesizing operands of lower precedence. */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // The left operand is parenthesized only when its operator binds strictly weaker. The right
    // operand is also parenthesized at equal precedence. Example: (a + b) under * renders "(a + b)
    // * c", and (b - c) as the right side of - renders "a - (b - c)".
    if(leftOperand instanceof ScalarOperator && ArithmeticOperator.comparePrecedence(((ScalarOperator)leftOperand).getOperator(null), getOperator(null)) < 0) {
      builder.append('(').append(leftOperand.toString()).append(')');
    } else {
      builder.append(leftOperand.toString());
    }
    
    builder.append(' ').append(AnalyticParameterUtils.stripQuotes(operatorStr.toString())).append(' ');
    
    if(rightOperand instanceof ScalarOperator && ArithmeticOperator.comparePrecedence(((ScalarOperator)rightOperand).getOperator(null), getOperator(null)) <= 0) {
      builder.append('(').append(rightOperand.toString()).append(')');
    } else {
      builder.append(rightOperand.toString());
    }
    return builder.toString();
  }
  
  /** {@inheritDoc} */
  @Override
  public String toString(BaseContext context) {
    StringBuilder builder = new StringBuilder();
    // Same grouping rules as toString(), but operator and operand text come from the context.
    if(leftOperand instanceof ScalarOperator && ArithmeticOperator.comparePrecedence(((ScalarOperator)leftOperand).getOperator(context), getOperator(context)) < 0) {
      builder.append('(').append(leftOperand.toString(context)).append(')');
    } else {
      builder.append(leftOperand.toString(context));
    }
    
    builder.append(' ').append(AnalyticParameterUtils.stripQuotes(operatorStr.toString(context))).append(' ');
    
    if(rightOperand instanceof ScalarOperator && ArithmeticOperator.comparePrecedence(((ScalarOperator)rightOperand).getOperator(context), getOperator(context)) <= 0) {
      builder.append('(').append(rightOperand.toString(context)).append(')');
    } else {
      builder.append(rightOperand.toString(context));
    }
    return builder.toString();
  }

  private static CatalogItem createCatalogItem() {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(ParameterDefinition.createDoubleParameter("firstOperand", "the first operand"));
    parameters.add(ParameterDefinition.createDoubleParameter("secondOperand", "the second operand"));
    parameters.add(ParameterDefinition.createStringParameter("operator","the operator for this analytic"));

    CatalogItem cItem = null;
    try {
      // The catalog binds to the StringWrapper constructor, matching the string parameter declared
      // above.
      Constructor<ScalarOperator> ctor = ScalarOperator.class.getConstructor(SummaryDoubleAnalytic.class, SummaryDoubleAnalytic.class, StringWrapper.class);
      cItem = new CatalogItem("scalarOperator", "Analytic returning an operation on a scalar", ctor, ParameterType.DOUBLE, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
