package com.teltavo.ati.analytics;

import com.teltavo.ati.BaseContext;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An abstract implementation of {@link Analytic} which implements the methods describing the analytic corresponding to a catalog item.
 * 
 * <p> The catalog item is implemented by all subclasses.
 */
public abstract class AbstractAnalytic<V, C> implements Analytic<V, C> {
  private final List<Object> arguments;
  private final List<Analytic<?, ?>> analyticDependends;
  
  /**
   * Constructs the analytic with the arguments provided.
   * 
   * @param args the arguments of the analytic
   * @throws IllegalArgumentException if the number of provided arguments does not match the number of arguments required by
   *                                  the analytic referred by this catalog item.
   * @throws NullPointerException if argument at a position that does not allow null arguments is {@code null}.
   */
  public AbstractAnalytic(List<? extends Object> args) {
    // This abstract method is called from the constructor, before subclass fields are initialized,
    // so implementations must not rely on instance fields; a static catalog item works.
    CatalogItem catalogItem = getCatalogItem();
    List<ParameterDefinition> parameters = catalogItem.getParameters();
    // The argument count must equal the catalog's parameter count, including nullable parameters
    // passed as null.
    Preconditions.checkArgument(args.size()==parameters.size(), "%s arguments required, %s provided", parameters.size(), args.size());
    for (int i=0; i<parameters.size(); i++) {
      ParameterDefinition parameter = parameters.get(i);
      if (!parameter.isNullable())
        Preconditions.checkNotNull(args.get(i), "Parameter %s for Analytic %s cannot be null.", parameters.get(i).getName(),
            getCatalogItem().getName());
    }
    
    // The list is copied and wrapped, so later changes to the caller's list cannot change equals,
    // hashCode or the dependents.
    this.arguments = Collections.unmodifiableList(new ArrayList<Object>(args));
    // Must run after arguments is assigned, because dependents are collected through
    // getArguments().
    this.analyticDependends = getAnalyticDependents(this);
  }
  
  /** Gets the analytic dependents of this analytic's arguments */
  public static List<Analytic<?,?>> getAnalyticDependents(Analytic<?,?> analytic) {
    // A set drops analytics that are equal by catalog item and arguments; the order of the
    // returned list is not defined.
    Set<Analytic<?,?>> analyticSet = Sets.newHashSet();
    addDependent(analyticSet, analytic.getArguments());
    return Lists.newArrayList(analyticSet);
  }

  /**
   * Adds any analytic dependents from list of arguments to the set
   * @param analyticSet the set which contains all the analytic dependencies of an analytic
   * @param arguments the list of arguments
   */
  private static void addDependent(Set<Analytic<?, ?>> analyticSet, List<?> arguments) {
    for (Object arg : arguments) {
      if (arg == null)
        continue;
      
      if (arg instanceof Analytic) {
        Analytic<?,?> analytic = (Analytic<?, ?>) arg;
        analyticSet.add(analytic);
        // Each nested analytic already holds its full dependents, gathered when it was built, so
        // one level is added here and no further recursion is needed.
        List<Analytic<?, ?>> dependents = analytic.getAnalyticDependents();
        if (dependents != null)
          analyticSet.addAll(dependents);
      } else if (arg instanceof List) {
        // Lists among the arguments are searched at any depth; other argument types are ignored.
        addDependent(analyticSet, (List<?>) arg);
      }
    }
  }

  @Override
  public abstract CatalogItem getCatalogItem();

  /**
   * Returns true if and only if both analytics have the same catalog item and the same arguments.
   */
  @Override
  public boolean equals(Object obj) {
    // Any Analytic implementation can be equal to this one if its catalog item and arguments
    // match, not only subclasses of this class.
    if ((obj instanceof Analytic<?,?>)) {
      Analytic<V,C> other = (Analytic<V,C>) obj;
      if (!getCatalogItem().equals(other.getCatalogItem()))
        return false;
      
      List<Object> myArgs = getArguments();
      List<Object> otherArgs = other.getArguments();
      int numArgs = myArgs.size();
      for (int i=0; i<numArgs; i++)
        if (myArgs.get(i)==null ? otherArgs.get(i)!=null : !myArgs.get(i).equals(otherArgs.get(i)))
          return false;
      return true;
    }
    return false;
  }

  /**
   * Calculates the hashcode by hashing each value of the arguments.
   */
  @Override
  public int hashCode() {
    int result = getCatalogItem().hashCode();
    for (Object arg : getArguments()) {
      int argHashCode = arg != null ? arg.hashCode(): 0;
      // Null arguments hash as 0. Example: catalog hash 1 and argument hashes 2 and 3 give 13*1 +
      // 2 = 15, then 13*15 + 3 = 198.
      result = 13 * result + argHashCode; 
    }
    return result;
  }
  
  /**
   * Get the analytic as a string. The name of the catalog is printed, followed by each parameter value (as returned by
   * <code>toString</code>), listed in order and separated by commas.
   */
  @Override
  public String toString() {
    StringBuilder build = new StringBuilder();
    String catalogName = getCatalogItem().getName();
    build.append(catalogName+"(");
    boolean first = true;
    for (Object argument : getArguments()) {
      if (!first)
        build.append(',');
      else
        first = false;
      
      // A null argument is printed as "null".
      build.append(argument);
    }
    build.append(')');
    return build.toString();
  }
  
  /**
   * Get the analytic as a string. CatalogId, followed by each parameter value, listed in order and separated by commas.
   * Analytic are enclosed in brackets.
   */
  @Override
  public String toString(BaseContext context) {
    StringBuilder build = new StringBuilder();
    String catalogName = getCatalogItem().getName();
    build.append(catalogName+"(");
    boolean first = true;
    for (Object argument : getArguments()) {
      if (!first)
        build.append(',');
      else
        first = false;
      
      // Nested analytics are printed with the same context, so the context applies at every level.
      if (argument instanceof Analytic)
        build.append(((Analytic<?, ?>) argument).toString(context));
      else
        build.append(String.valueOf(argument));
    }
    build.append(')');
    return build.toString();
  }

  /**
   * Gets the analytic dependencies of this analytic
   */
  @Override
  public List<Analytic<?, ?>> getAnalyticDependents() {
    return this.analyticDependends;
  }
  
  /**
   * Gets the list of arguments for this analytic
   */
  @Override
  public List<Object> getArguments() {
    return this.arguments;
  }
  
}
