/*
 * Looks up a named attribute of the current base context and returns it as a map from asset to
 * string. The name is itself an analytic, so evaluate first resolves it through the evaluation
 * context and then fetches the attribute restricted to the given asset set. It rejects an
 * attribute that is missing or whose unit type is not a string unit, and otherwise casts it. A
 * static catalog entry exposes the analytic as stringAttribute, built reflectively around the
 * constructor that takes the name analytic.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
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
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returns an Attribute from the current context. The Attribute value returned is a {@link
 * String}.
 */
public final class StringAttributeLookup extends AbstractAnalytic<Map<Asset, String>, Set<Asset>>
        implements AssetStringAnalytic {
    /**
     * Built once at class load; it stays null if the reflective constructor lookup fails, because
     * the exception is only printed.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final SummaryStringAnalytic attName;

    public StringAttributeLookup(String attName) {
        // A null name is passed on as null rather than wrapped, so the name analytic field can end
        // up null.
        this(attName == null ? null : new StringWrapper(attName));
    }

    public StringAttributeLookup(SummaryStringAnalytic attName) {
        // The name analytic is registered with the base class as the single child analytic.
        super(Lists.newArrayList(attName));
        this.attName = attName;
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, String> evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
        // Evaluated with a null restricted set because the name is a summary value, not a
        // per-asset one.
        String attrName = context.evaluate(attName, null);
        Attribute<?> att = context.getBaseContext().getAttribute(attrName, restrictedSet);
        // A missing attribute is reported as an entity-not-found error that carries the requested
        // name.
        if (att == null) {
            throw new EntityNotFoundException(attrName, context.getBaseContext(), this);
        }
        UnitType unit = att.getUnitType();
        // Only unit types in STRING_UNITS pass, so a numeric attribute fails here before any cast
        // is attempted.
        if (!UnitType.STRING_UNITS.contains(unit)) {
            throw new InvalidAttributeUnitException(att, unit, context.getBaseContext(), this);
        }
        return Attribute.cast(att, String.class);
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
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(ParameterDefinition.createStringParameter("attName",
                "The name of the string attribute to be returned"));
        CatalogItem cItem = null;
        try {
            // The lookup is by the SummaryStringAnalytic signature, so the catalog builds
            // instances through the analytic-taking constructor, not the String one.
            Constructor<StringAttributeLookup> ctor =
                    StringAttributeLookup.class.getConstructor(SummaryStringAnalytic.class);
            cItem = new CatalogItem("stringAttribute",
                    "Analytic returning the named string attribute from the context", ctor,
                    ParameterType.ASSET_STRING, parameters);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }

}
