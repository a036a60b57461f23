/*
 * Builds an asset set from the assets returned by the first operand analytic that the second
 * operand does not return, and maps each of them to 1.0. The constructor passes both operands to
 * the superclass as its inputs and also keeps them for evaluation. During evaluation both operands
 * are run through the context, and only the key sets of their results are compared. A static block
 * registers a catalog item that refers to the two-argument constructor by reflection.
 */
package com.teltavo.ati.universe;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.analytics.asset.AssetAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An analytic for handling asset sets result of the complement operation on two other sets of assets, whose results are available by evaluating them.
 *
 */
public final class AssetComplementAnalytic extends AbstractAssetDoubleAnalytic {

  /* Catalog item for instances of this class. */
  public static final CatalogItem CATALOG_ITEM;

  /**
   * An asset from this operand is kept unless the second operand also returns it; the Double
   * values of its result are ignored.
   */
  private final AssetAnalytic<?> firstAssetSet;
  private final AssetAnalytic<?> secondAssetSet;

  public AssetComplementAnalytic(AssetAnalytic<?> firstAssetSet, AssetAnalytic<?> secondAssetSet) {
    super(Lists.newArrayList(firstAssetSet, secondAssetSet));

    this.firstAssetSet = firstAssetSet;
    this.secondAssetSet = secondAssetSet;
  }

  @Override
  public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
    // Both operands are evaluated with a null restriction, so the restrictedSet argument has no
    // effect here. The difference is copied into a set of its own rather than kept as a view over
    // the two key sets. Example: first {A, B, C} and second {B} give {A, C}.
    Set<Asset> resultAssetSet = ImmutableSet.copyOf(Sets.difference(context.evaluate(firstAssetSet, null).keySet(), context.evaluate(secondAssetSet, null).keySet()));

    Map<Asset, Double> result = Maps.newHashMap();
    for (Asset a : resultAssetSet) {
      // Each member gets 1.0, so the value marks membership and carries no measure.
      result.put(a, 1.0);
    }

    return result;
  }

  @Override
  public CatalogItem getCatalogItem() {
    return CATALOG_ITEM;
  }

  static {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    final ParameterType type = ParameterType.ASSET_SET;
    parameters.add(ParameterDefinition.createParameter(type, "assetset1", "The first set of assets for set operation"));
    parameters.add(ParameterDefinition.createParameter(type, "assetset2", "The second set of assets for set operation"));

    CatalogItem cItem = null;
    try {
      // The lookup uses the two AssetAnalytic parameter types and must match the public
      // constructor. If no such constructor exists, the stack trace is printed and CATALOG_ITEM
      // stays null.
      Constructor<AssetComplementAnalytic> ctor = AssetComplementAnalytic.class.getConstructor(AssetAnalytic.class, AssetAnalytic.class);
      cItem = new CatalogItem("assetComplementAnalytic", "Analytic returning the result of the complement set operation defined by this instance applied to sets of assets", ctor, ParameterType.ASSET_SET, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    CATALOG_ITEM = cItem;
  }

}
