/*
 * Returns a named double attribute, or portfolio, from the base context as a map from asset to
 * Double. The name is itself an analytic that the context evaluates first. The lookup is limited
 * to the caller's restricted set, and the result is checked against DOUBLE_UNITS before it is
 * cast. A missing name or a wrong unit raises an evaluation exception tied to this analytic.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EntityNotFoundException;
import com.teltavo.ati.table.InvalidAttributeUnitException;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic returning the named double attribute or portfolio
 *
 */
public final class DoubleAttributeLookup extends AbstractAssetDoubleAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final SummaryStringAnalytic attName;

    /**
     * Create a DoubleAttributeLookup with the given attribute or portfolio name.
     * @param attrName The name of the attribute or portfolio.
     */
     public DoubleAttributeLookup(String attrName) {
        // A literal name is wrapped in a StringWrapper and handed to the main constructor.
        this(new StringWrapper(attrName));
     }

    /**
     * Create a DoubleAttributeLookup with the given attribute or portfolio name.
     *
     * @param attName The name of the attribute or portfolio.
     */
    public DoubleAttributeLookup(SummaryStringAnalytic attName) {
        super(Lists.newArrayList(attName));
        // This check runs after super has already received the list; a null name stops
        // construction with a NullPointerException carrying this message.
        Preconditions.checkNotNull(attName, "DoubleAttributeLookup's attribute name cannot be null.");
        this.attName = attName;
    }

    /**
     * The name is rendered against the context with its quotes stripped; evaluate does not use
     * this form.
     */
    public String getAttributeName(BaseContext context) {
        return AnalyticParameterUtils.stripQuotes(attName.toString(context));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
        // The name analytic is evaluated with no restriction; restrictedSet applies only to the
        // attribute lookup below.
        String attrName = context.evaluate(attName, null);
        Attribute<?> att = context.getBaseContext().getAttribute(attrName, restrictedSet);
        if (null == att) {
            // When the base context returns null for the name, the failure is reported with the
            // evaluated name and this analytic.
            throw new EntityNotFoundException(attrName, context.getBaseContext(), this);
        }
        UnitType unit = att.getUnitType();
        // Units outside DOUBLE_UNITS are rejected, so the Double cast below only receives
        // double-unit attributes.
        if (!UnitType.DOUBLE_UNITS.contains(unit)) {
            throw new InvalidAttributeUnitException(att, unit, context.getBaseContext(), this);
        }
        return Attribute.cast(att, Double.class);
    }

    @Override
    public String toString() {
        // Both toString forms delegate to the name analytic, so an instance prints the same way
        // its name analytic does.
        return attName.toString();
    }
    
    @Override
    public String toString(BaseContext context) {
        return attName.toString(context);
    }

    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createStringParameter("attName", "The name of the double attribute or portfolio to be returned"));

        CatalogItem cItem = null;

        try {
            // The catalog builds instances through the SummaryStringAnalytic constructor found
            // here; if the lookup fails, the trace is printed and CATALOG_ITEM stays null.
            Constructor<DoubleAttributeLookup> ctor = DoubleAttributeLookup.class.getConstructor(SummaryStringAnalytic.class);

            cItem = new CatalogItem("doubleAttribute", "Analytic returning the named double attribute from the context", ctor, ParameterType.ASSET_DOUBLE,
                    parameters);

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
