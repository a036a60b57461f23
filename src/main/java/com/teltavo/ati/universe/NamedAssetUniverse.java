/*
 * Turns a collection of asset ID strings into a map from each asset found to 1.0. The constructor
 * passes the ID collection to the superclass as its single input and keeps a de-duplicated copy.
 * During evaluation each ID is looked up through the controller of the context's base context. The
 * catalog item is built by a static factory method when the class is initialised.
 */
package com.teltavo.ati.universe;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.DSL_UNSUPPORTED;
import com.teltavo.ati.analytics.asset.AbstractAssetDoubleAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This special universe gives access to assets by their <em>IDs</em>.
 *
 */
@DSL_UNSUPPORTED
public final class NamedAssetUniverse extends AbstractAssetDoubleAnalytic {

  /* Catalog item for instances of this class. */
  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  /**
   * This is a hash-set copy, so duplicate IDs collapse and the lookup order is not fixed.
   */
  private final Set<String> assets;

  public NamedAssetUniverse(Collection<String> assets) {
    // The whole collection becomes one element of the argument list, not one element per ID.
    super(Lists.newArrayList(new Collection<?>[]{assets}));
    this.assets = Sets.newHashSet(assets);
  }
  @Override
  public CatalogItem getCatalogItem() {
    return CATALOG_ITEM;
  }

  @Override
  public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet) {
    Map<Asset, Double> ret = Maps.newHashMap();
    for (String aid : assets) {
      // The restrictedSet argument is not consulted. An ID for which the controller returns null
      // is skipped without error, so the result can hold fewer entries than there are IDs.
      Asset a = context.getBaseContext().getController().getAsset(aid);
      if (a != null) {
        ret.put(a, 1.0);
      }
    }
    return ret;
  }

  private static CatalogItem createCatalogItem() {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(ParameterDefinition.createParameter(ParameterType.STRINGS, "holdings", "Assets as assetId collection"));
    CatalogItem cItem = null;
    try {
      // If the public constructor taking a Collection is not found, the stack trace is printed and
      // null is returned as the catalog item.
      Constructor<NamedAssetUniverse> ctor = NamedAssetUniverse.class.getConstructor(Collection.class);
      // The declared result type is ASSET_DOUBLE, while the three set-operation analytics declare
      // ASSET_SET.
      cItem = new CatalogItem("named-universe", "turns a set of assetIds into the corresponding assets", ctor, ParameterType.ASSET_DOUBLE, parameters);
    } catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }

}
