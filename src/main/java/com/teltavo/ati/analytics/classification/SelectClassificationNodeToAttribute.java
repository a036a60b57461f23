/*
 * Maps each asset to the name of the child node it falls under, below a chosen node of a
 * classification. evaluate() evaluates the classification for the received assets and finds the
 * node by name in its scheme. For each direct child of that node it reads the child's constituents
 * through ClassificationUtils.getNodeConstituents and records the child's name against each
 * constituent asset. Each call builds a new HashMap, and an unknown node name gives an empty map.
 * The catalog entry classificationNodeAttribute returns ASSET_STRING and maps its two parameters
 * onto the only constructor.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.asset.AssetStringAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SelectClassificationNodeToAttribute
  extends AbstractAnalytic<Map<Asset,String>, Set<Asset>>
  implements AssetStringAnalytic {

  public static final CatalogItem CATALOG_ITEM = createCatalogItem();

  private final ClassificationAnalytic clsA;
  private final SummaryStringAnalytic nodeName;

  public SelectClassificationNodeToAttribute(ClassificationAnalytic cls,
                                             SummaryStringAnalytic nodeName) {
    // The explicit Analytic type argument lets the two differently typed inputs share one list.
    super(Lists.<Analytic>newArrayList(cls, nodeName));
    clsA=cls;
    this.nodeName=nodeName;
  }


  @Override
  public CatalogItem getCatalogItem() {
    return CATALOG_ITEM;
  }


  @Override
  public Map<Asset, String> evaluate(EvaluationContext context, Set<Asset> assets) {
    String ndName=context.evaluate(nodeName,null);
    Map<Asset,String> result=Maps.newHashMap();
    Classification clsf=context.evaluate(clsA, assets);
    ClassificationScheme scheme=clsf.getClassificationScheme();
    ClassificationNode node=scheme.getRoot();
    // The root is checked first so that a match there skips the full node scan; otherwise the
    // first node in getAllNodes order with an equal name wins.
    if (node==null || !node.getName().equals(ndName)) {
      node=null;
      for (ClassificationNode n : ClassificationUtils.getAllNodes(scheme)) {
        if (n.getName().equals(ndName)) {
          node=n;
          break;
        }
      }
    }
    // No node of that name means there are no constituents to report, so an empty map is returned
    // rather than an exception.
    if (node==null)
      return result;
    for (ClassificationNode subNode : node.getChildren()) {
      // This local shadows the nodeName field; it holds the child's name, not the selected node's
      // name.
      String nodeName=subNode.getName();
      Attribute<Double> assetAttr=ClassificationUtils.getNodeConstituents(clsf, subNode);
      if (assetAttr!=null) {
        for (Asset a : assetAttr.keySet()) {
          // If an asset appears under more than one child, the later child in getChildren order
          // overwrites the earlier entry.
          result.put(a, nodeName);
        }
      }
    }
    return result;
  }

  private static CatalogItem createCatalogItem() {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION,
                                           "cls", "the classification"));
    parameters.add(new ParameterDefinition(ParameterType.STRING,
                                           "nodeName", "the name of the classification node"));

    CatalogItem cItem = null;
    try {
      Constructor<SelectClassificationNodeToAttribute> ctor = SelectClassificationNodeToAttribute.class.getConstructor(new Class[] { ClassificationAnalytic.class, SummaryStringAnalytic.class });
      cItem = new CatalogItem("classificationNodeAttribute",
                              "Analytic converting the classification under the node into an asset-nodename map",
                              ctor, ParameterType.ASSET_STRING,
                              parameters);
    }
    catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
