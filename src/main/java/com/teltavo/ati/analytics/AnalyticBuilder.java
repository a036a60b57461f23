package com.teltavo.ati.analytics;

import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The Analytic builder class constructs an analytic given the analytic's catalog item and the catalog item's constructor.  
 * Using the AnalyticBuilder, the caller can set the analytic's parameter values using either the name or index of each parameter specified
 * by the analytic's catalog item.  After setting the analytic's parameters or arguments, the caller invokes the build method
 * to create the analytic.
 * 
 * <pre>
 * For example:
 * {@code
 * AnalyticBuilder builder = new AnalyticBuilder(catalogItem, constructor);
 * builder.setParameter("modelForecast", new BetaAnalytic());
 * builder.setParameter(1, new AssetIdHistoryAnalytic());
 * 
 * Analytic<?,?> analytic = builder.build();
 * }
 * </pre>
 */
public class AnalyticBuilder {
  private final Constructor<? extends Analytic<?,?>> constructor;
  private final ImmutableList<ParameterDefinition> paramDefs;
  private final CatalogItem catalogItem;
  private final Object[] paramObjs;

  /**
   * Constructs an instance of the Analytic builder using the specified analytic's catalog item and the constructor of the class
   * implementing the specified catalog item.
   * 
   * @param cItem the analytic's catalog item
   * @param constructor the constructor of the class implementing the specified catalog item
   */
  public AnalyticBuilder(CatalogItem cItem, Constructor<? extends Analytic<?, ?>> constructor) {
    this.catalogItem = cItem;
    this.paramDefs = cItem.getParameters();
    this.paramObjs = new Object[paramDefs.size()];
    this.constructor = constructor;
  }

  /**
   * Builds the analytic using the constructor and input arguments specified by arguments specified by this builder and the 
   * Analytic's catalog item.
   * 
   * @return an instance of the specified analytic with the input arguments set by this builder 
   */
  public Analytic<?,?> build() {
    // Defaults must be filled in before counting, so that defaulted parameters count as assigned.
    this.setDefaultParams();
    // Counts slots that are non-null or nullable; it equals the parameter count only when every
    // non-nullable parameter has been set or defaulted.
    int assignedParamCount = this.getAssignedParametersCount();
    
    Preconditions.checkState(paramDefs.size() == assignedParamCount,
        String.format("Analytic %s requires %d parameters, %d provided",
            this.catalogItem.getName(), paramDefs.size(), assignedParamCount));

    try {
        // Values are passed in catalog parameter order, so the constructor must declare its
        // parameters in that same order.
        return constructor.newInstance(paramObjs);
    } catch (InstantiationException e) {
        throw new IllegalStateException("Can't instantiate Analytic " + this.catalogItem.getName(), e);
    } catch (IllegalAccessException e) {
        throw new IllegalStateException("Can't instantiate Analytic " + this.catalogItem.getName(), e);
    } catch (InvocationTargetException e) {
        throw new IllegalStateException("Can't instantiate Analytic " + this.catalogItem.getName(), e);
    } catch (IllegalArgumentException e) {
        // The constructor rejected the argument types; every value is listed in the message to
        // show what was passed.
        StringBuffer buf = new StringBuffer();
        for (Object o : paramObjs) {
          buf.append(String.valueOf(o));
          buf.append(',');
        }
        throw new IllegalStateException(String.format("Incorrect arguments passed for instantation of %s: %s", this.catalogItem.getName(), buf.toString()), e);
    }
  }

  /**
   * Returns the analytic's constructor used by this builder for instantiating the analytic.
   * 
   * @return the analytic's constructor 
   */
  public Constructor<? extends Analytic<?,?>> getConstructor() {
    return this.constructor;
  }

  /**
   * Sets the parameter specified by the parameter id to the parameter value.
   * 
   * @param paramId the parameter id
   * @param paramValue parameter value
   * @throws IllegalArgumentException if the specified parameter id is {@code null}, empty, 
   *                                  or corresponds to an invalid parameter name
   * @return this builder
   */
  public AnalyticBuilder setParameter(String paramId, Analytic<?,?> paramValue) {
    Preconditions.checkNotNull(paramId, "AnalyticBuilder's parameter id cannot be null.");
    Preconditions.checkState(!paramId.isEmpty(), "AnalyticBuilder's parameter id cannot be empty.");
    Preconditions.checkArgument(catalogItem.containsParameterID(paramId), "Specified parameter id \"%s\" does not correspond to a valid parameter name.", paramId);
    
    // Names are resolved to an index so both setters share the same validation.
    int index = catalogItem.getParameterIndex(paramId); 
    return setParameter(index, paramValue);
  }

  /**
   * Sets the parameter at the specified parameter index to the parameter value
   * 
   * @param index the parameter index
   * @param paramValue parameter value
   * @throws IllegalArgumentException if the specified parameter index is invalid
   * @return this builder
   */
  public AnalyticBuilder setParameter(int index, Analytic<?, ?> paramValue) {
    Preconditions.checkArgument(index >= 0 && index < this.paramObjs.length, "Invalid specified parameter index.");
    ParameterDefinition pDef = paramDefs.get(index);
    // The constructor's parameter at the same index supplies the Java type, which again relies on
    // catalog order and constructor order matching.
    Class<?> pType = constructor.getParameterTypes()[index];
    if (!pDef.isNullable())
      Preconditions.checkNotNull(paramValue, "AnalyticBuilder's parameter value cannot be null.");
    // Only the constructor's declared type is checked; the catalog type appears only in the
    // message.
    if (paramValue != null) 
      Preconditions.checkArgument(pType.isAssignableFrom(paramValue.getClass()),
          "Wrong class for argument %s: requires %s, provided %s",
          pDef.getName(),
          pDef.getType().name(),
          paramValue.getCatalogItem().getReturnType());
    // Setting a parameter again overwrites it; null is stored only for nullable parameters.
    paramObjs[index] = paramValue;
    return this;
  }

  /** 
   * Set the analytic's parameter arguments to their default value if parameter is not yet set and 
   * analytic parameter is not nullable
   */
  private void setDefaultParams() {
    for (int index=0; index<paramDefs.size(); index++) {
      ParameterDefinition pDef = this.paramDefs.get(index);
      Object value = this.paramObjs[index];
      // Nullable parameters stay null even when they have a default; only unset non-nullable
      // parameters take their default.
      if (value == null && !pDef.isNullable())
        if (pDef.getDefaultValue() != null)
          this.paramObjs[index] = pDef.getDefaultValue();
    }
  }
  
  /**
   * Returns the number of arguments or parameters that have been set for this builder.
   * 
   * @return the number of arguments or parameters that have been set for this builder.
   */
  private int getAssignedParametersCount() {
    int count = 0;
    ParameterDefinition param;
    for (int index = 0; index < this.paramObjs.length; index++) {
      param = paramDefs.get(index);
      if(this.paramObjs[index] != null || param.isNullable())
        count++;
    }
    return count;
  }
}
