/*
 * Maps operator symbols to five binary arithmetic operators and applies them to nullable Double
 * operands; precedence values let callers order operators when parsing expressions.
 */
package com.teltavo.ati.analytics;

public enum ArithmeticOperator {
    
  ADD("+", 1),
  SUBTRACT("-", 1),
  MULTIPLY("*", 2),
  DIVIDE("/", 2),
  POWER("^", 3);
  
  private String name;
  private int precedence;
  
  private ArithmeticOperator(String symbol, int precedence) {
    this.name = symbol;
    this.precedence = precedence;
  }
  
  public static ArithmeticOperator getOperator(String op) {
    if ("+".equals(op))
      return ADD;
    if ("-".equals(op))
      return SUBTRACT;
    if ("*".equals(op))
      return MULTIPLY;
    if ("/".equals(op))
      return DIVIDE;
    if ("^".equals(op))
      return POWER;
    
    // An unrecognised symbol gives null rather than an exception.
    return null;
  }
  
  @Override
  public String toString() {
    return this.name;
  }
  
  public static final Double performOperation(Double left, Double right, ArithmeticOperator operator) {
    if (left==null && right ==null)
      return null;
    
    // A single null operand counts as 0, so null - 3.0 gives -3.0; both null gives null.
    Double leftValue = left==null ? 0 : left;
    Double rightValue = right==null ? 0 : right;
    
    if (operator==ADD)
      return leftValue+rightValue;
    if (operator==SUBTRACT)
      return leftValue-rightValue;
    if (operator==MULTIPLY)
      return leftValue*rightValue;
    // Plain double division, so dividing by zero gives Infinity or NaN instead of throwing.
    if (operator==DIVIDE)
      return leftValue/rightValue;
    if (operator==POWER)
      return Math.pow(leftValue, rightValue);
    return null;
  }
  
  public static final int comparePrecedence(ArithmeticOperator o1, ArithmeticOperator o2) {
    // Positive means o1 binds tighter: POWER against ADD gives 3 - 1 = 2.
    return o1.precedence - o2.precedence;
  }
  
}
