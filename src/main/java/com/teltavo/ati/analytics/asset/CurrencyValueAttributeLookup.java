/*
 * Looks up a named attribute in the base context, checks that its unit is a currency-value unit
 * and returns it as a map from asset to CurrencyValue. The name comes from a string analytic that
 * is evaluated first, so it can be a literal wrapped by the String constructor or the result of
 * another analytic.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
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
import com.teltavo.model.currency.CurrencyValue;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analytic returning the named currency-value attribute.
 *
 */
public final class CurrencyValueAttributeLookup extends AbstractAnalytic<Map<Asset, CurrencyValue>, Set<Asset>>
        implements AssetCurrencyValueAnalytic {
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final SummaryStringAnalytic attName;

    /**
     * Create a CurrencyValueAttributeLookup with the given attribute name.
     * 
     * @param attName The name of the attribute.
     */
    public CurrencyValueAttributeLookup(SummaryStringAnalytic attName) {
        super(Lists.newArrayList(attName));
        this.attName = attName;
    }
    
    /**
     * This overload wraps a literal name in a StringWrapper; the catalog uses the
     * SummaryStringAnalytic constructor instead.
     */
    public CurrencyValueAttributeLookup(String attName) {
        this(new StringWrapper(attName));
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    /**
     * The name is rendered against the context and its quotes are stripped; evaluate does not call
     * this and uses the evaluated name as it is.
     */
    public String getAttributeName(BaseContext context) {
        return AnalyticParameterUtils.stripQuotes(attName.toString(context));
    }

    @Override
    public Map<Asset, CurrencyValue> evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
        String attName = context.evaluate(this.attName, null);
        // Only the attribute lookup is limited to restrictedSet; the name itself was evaluated
        // with null.
        Attribute<?> att = context.getBaseContext().getAttribute(attName, restrictedSet);
        if (null == att) {
            throw new EntityNotFoundException(attName, context.getBaseContext(), this);
        }
        UnitType unit = att.getUnitType();
        // An attribute that exists but has a unit outside CURRENCY_VALUE_UNITS is rejected here,
        // so the cast below is reached only for currency-value units.
        if (!UnitType.CURRENCY_VALUE_UNITS.contains(unit)) {
            throw new InvalidAttributeUnitException(att, unit, context.getBaseContext(), this);
        }
        return Attribute.cast(att, CurrencyValue.class);
    }

    @Override
    public String toString() {
        return attName.toString();
    }
    
    @Override
    public String toString(BaseContext context) {
        return attName.toString(context);
    }

    private static CatalogItem createCatalogItem() {
        final List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createStringParameter("attName", "The name of the currency-value attribute to be returned"));

        CatalogItem cItem = null;

        try {
            // Reflection picks the SummaryStringAnalytic constructor; on NoSuchMethodException the
            // trace is printed and CATALOG_ITEM is left null.
            Constructor<CurrencyValueAttributeLookup> ctor = CurrencyValueAttributeLookup.class.getConstructor(SummaryStringAnalytic.class);

            cItem = new CatalogItem("currencyValueAttribute", "Analytic returning the named currency-value attribute from the context", ctor,
                    ParameterType.ASSET_CURRENCYVALUE, parameters);

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }

        return cItem;
    }
}
