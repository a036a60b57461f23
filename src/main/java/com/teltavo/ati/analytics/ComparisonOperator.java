/*
 * Maps comparison and logical symbols to operators and evaluates them on two Doubles, giving a
 * boolean.
 */
package com.teltavo.ati.analytics;

public enum ComparisonOperator {
  
  LTE("<="),
  LT("<"),
  EQ("=="),
  GT(">"),
  GTE(">="),
  NEQ("!="),
  AND("and"),
  OR("or");

  private final String name;

  private ComparisonOperator(String symbol) {
    this.name = symbol;
  }

  /**
   * Linear scan of the constants; no match returns null.
   */
  public static ComparisonOperator getOperator(String opName) {
    for (ComparisonOperator op : ComparisonOperator.values()) {
      if (op.name.equals(opName)) {
        return op;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return this.name;
  }

  public static final boolean performOperation(Double left, Double right, ComparisonOperator operator) {
    boolean val = false;
    switch (operator) {
      case GTE:
        // Unboxing makes a null operand throw NullPointerException.
        val = left >= right;
        break;
      case GT:
        val = left > right;
        break;
      case EQ:
        // Double.equals counts NaN as equal to NaN and 0.0 as unequal to -0.0.
        val = left.equals(right);
        break;
      case NEQ:
        val = !left.equals(right);
        break;
      case LT:
        val = left < right;
        break;
      case LTE:
        val = left <= right;
        break;
      case AND:
        // Nonzero means true: 2.0 and 0.0 gives false.
        val = left != 0 && right != 0;
        break;
      case OR:
        val = left != 0 || right != 0;
        break;
      default:
        val = true;
    }
    return val;
  }

}
