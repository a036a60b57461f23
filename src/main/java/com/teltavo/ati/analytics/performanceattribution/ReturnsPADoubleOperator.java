/*
 * Combines two return-based PA analytics, each yielding a map from string key to double, with one
 * of four arithmetic operators. The constructor stores both operands and the operator text, then
 * checks that the text resolves through ArithmeticOperator to add, subtract, multiply or divide.
 * evaluate has the context evaluate the left and then the right operand with the same holder, and
 * picks a pointwise helper by the first character of the operator. The toString methods render the
 * expression in infix form. CATALOG_ITEM is built once when the class loads and points at the
 * String-operator constructor.
 */
package com.teltavo.ati.analytics.performanceattribution;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.ArithmeticOperator;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.ReturnsPAHolder;
import com.teltavo.model.attribute.AttributeUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/**
 * Class representing an arithmetic operation involving two returns based PA analytics.
 */
public final class ReturnsPADoubleOperator extends AbstractAnalytic<Map<String, Double>, ReturnsPAHolder> implements ReturnBasedPAAnalytic {

    /**
     * Built during class initialisation; createCatalogItem only looks the constructor up and never
     * calls it, so no instance is created here.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final ReturnBasedPAAnalytic leftOperand;
    private final ReturnBasedPAAnalytic rightOperand;
    /**
     * Kept as text because that form goes to the superclass and to toString; evaluate looks only
     * at its first character.
     */
    private final String operator;

    public ReturnsPADoubleOperator(ReturnBasedPAAnalytic leftOperand, ReturnBasedPAAnalytic rightOperand, ArithmeticOperator operator) {
        // The enum's toString text goes through the same validation as the String constructor.
        this(leftOperand, rightOperand, operator.toString());
    }

    public ReturnsPADoubleOperator(ReturnBasedPAAnalytic leftOperand, ReturnBasedPAAnalytic rightOperand, String operator) {
        // Operands and operator reach the superclass in this order, with the operator as text.
        super(Lists.newArrayList(new Object[] {leftOperand, rightOperand, operator}));
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        this.operator = operator;
        // Runs after the fields are set, so the message can use this.operator; an unsupported text
        // makes checkArgument throw IllegalArgumentException.
        Preconditions.checkArgument(isSupportedOperator(operator), "invalid operator:" + this.operator);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<String, Double> evaluate(EvaluationContext context, ReturnsPAHolder perfatt) {
        // Both operands are evaluated against the same holder, left first.
        Map<String, Double> map1 = context.evaluate(leftOperand, perfatt);
        Map<String, Double> map2 = context.evaluate(rightOperand, perfatt);
        // Operand order matters for '-' and '/': for example '-' computes map1 minus map2.
        switch (operator.charAt(0)) {
            case '+':
                map1 = Analytics.computeAddition(map1, map2);
                break;
            case '-':
                map1 = Analytics.computeSubtraction(map1, map2);
                break;
            case '*':
                // Product and division use AttributeUtils helpers, while addition and subtraction
                // use Analytics.
                map1 = AttributeUtils.computePointwiseProduct(map1, map2);
                break;
            case '/':
                map1 = AttributeUtils.computePointwiseDivision(map1, map2);
                break;
        }

        // map1 now holds the combined result.
        return map1;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // For example, operands rendering as "a" and "b" with "*" give "a * b".
        builder.append(leftOperand.toString()).append(" ").append(operator).append(" ").append(rightOperand.toString());
        return builder.toString();
    }

    private boolean isSupportedOperator(String o) {
        ArithmeticOperator operator = ArithmeticOperator.getOperator(o);
        // Text is accepted only if the resolved operator equals one of these four constants.
        return ArithmeticOperator.ADD.equals(operator) || ArithmeticOperator.SUBTRACT.equals(operator) ||
               ArithmeticOperator.MULTIPLY.equals(operator) || ArithmeticOperator.DIVIDE.equals(operator);
    }

    @Override
    public String toString(BaseContext context) {
        StringBuilder builder = new StringBuilder();
        // Same layout as toString(), but each operand is rendered with the given context.
        builder.append(leftOperand.toString(context)).append(" ").append(operator).append(" ").append(rightOperand.toString(context));
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        // Parameters are declared in the same order as the reflected constructor's arguments: two
        // STRING_DOUBLE operands, then the operator text.
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "firstOperand", "the first operand"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.STRING_DOUBLE, "secondOperand", "the second operand"));
        parameters.add(ParameterDefinition.createStringParameter("operator", "the operator for this analytic"));

        CatalogItem cItem = null;
        try {
            // Only the String-operator constructor is registered; the ArithmeticOperator overload
            // cannot be reached through the catalog.
            Constructor<ReturnsPADoubleOperator> ctor = ReturnsPADoubleOperator.class.getConstructor(
                                                               ReturnBasedPAAnalytic.class,
                                                               ReturnBasedPAAnalytic.class,
                                                               String.class);
            // Registered under "rbpaDoubleOperator" with result type STRING_DOUBLE.
            cItem = new CatalogItem("rbpaDoubleOperator", "Analytic returning an operation on a double", ctor, ParameterType.STRING_DOUBLE,
                                    parameters);
        } catch (NoSuchMethodException ex) {
            // If the lookup fails, the stack trace is printed and null is returned as the catalog
            // item.
            ex.printStackTrace();
        }

        return cItem;
    }
}
