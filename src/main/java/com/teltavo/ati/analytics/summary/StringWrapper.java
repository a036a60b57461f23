/*
 * Wraps a fixed piece of text as a string analytic whose result is that text with each ${key}
 * placeholder replaced by the matching value from the base context's parameters. Both evaluate and
 * toString(BaseContext) go through substituteParameters, which walks the parameter map and hands
 * each entry to substituteParameter for one literal replace-all. The plain toString skips
 * substitution and quotes the raw text.
 */
package com.teltavo.ati.analytics.summary;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.AnalyticParameterUtils;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringWrapper extends AbstractAnalytic<String, Void> implements SummaryStringAnalytic {

    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    private final String text;

    /**
     * Constructs an instance wrapping the given text.
     * 
     * @param text the text to wrap; <code>${key}</code> placeholders are replaced by context parameters
     */
    public StringWrapper(String text) {
        // The text is also handed to the base class as this analytic's only parameter;
        // checkNotNull then throws NullPointerException for null text.
        super(Lists.newArrayList(new String[] {text}));
        this.text = Preconditions.checkNotNull(text);
    }

    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    @Override
    public String evaluate(EvaluationContext context, Void helper) {
        return substituteParameters(context.getBaseContext(), this.text);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString(BaseContext context) {
        return AnalyticParameterUtils.addQuotes(substituteParameters(context, text));
    }

    @Override
    public String toString() {
        return AnalyticParameterUtils.addQuotes(text);
    }
    
    /**
     * Creates a {@link CatalogItem} describing this <code>Analytic</code>.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = ImmutableList.of(
            ParameterDefinition.createParameter(ParameterType.PRIMITIVE_STRING, "value", "The string value this analytic will wrap"));
        CatalogItem cItem = null;
        try {
            // Looks up the public one-argument String constructor; if the lookup fails the stack
            // trace is printed and null is returned, leaving CATALOG_ITEM null.
            Constructor<StringWrapper> ctor = StringWrapper.class.getConstructor(new Class<?>[] {String.class});
            cItem = new CatalogItem("string-wrapper", "Analytic returning the specific string as text", ctor, ParameterType.STRING, parameters);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
    
    private String substituteParameter(String property, String paramKey, String paramValue) {
        // key and value are taken literally, not as regex or replacement syntax
        if (paramValue == null) {
            // A parameter with a null value leaves its placeholder untouched in the text.
            return property;
        }
        // Key and value are quoted so regex characters in either are matched and inserted
        // literally; with key "name" and value "A$1", "Fund ${name}" becomes "Fund A$1" rather
        // than a group reference.
        String replacement = Matcher.quoteReplacement(paramValue);
        return property.replaceAll(Pattern.quote("${" + paramKey + "}"), replacement);
    }

    private String substituteParameters(BaseContext context, String property) {
        String subProperty = property;
    
        Iterator<Map.Entry<String, String>> it = context.getParameters().entrySet().iterator();
        // The loop stops as soon as no "${" remains or the parameters run out; a value that itself
        // contains ${other} is replaced only if the entry for other comes later in iteration.
        while (subProperty.contains("${") && it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            subProperty = substituteParameter(subProperty, entry.getKey(), entry.getValue());
        }
        return subProperty;
    }
}
