/*
 * Builds a new classification scheme whose root is a named node of an existing scheme. evaluate()
 * gets the node name and the source scheme, then finds the first node with that name in
 * ClassificationUtils.getAllNodes order. It raises an EvaluationException if there is no such
 * node. It then takes the level names that cover the node's depth from the source scheme's
 * non-root levels and constructs a new scheme around the existing node. The catalog entry
 * classificationSchemeNode maps its scheme and node-name parameters onto the
 * ClassificationSchemeAnalytic, SummaryStringAnalytic constructor.
 */
package com.teltavo.ati.analytics.classification;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.summary.StringWrapper;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.ati.table.EvaluationException;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Analytic to get a scheme with the given node as the top
 * 
 */
public final class SelectClassificationSchemeNode
  extends AbstractAnalytic<ClassificationScheme, Void>
  implements ClassificationSchemeAnalytic {

  public static final CatalogItem CATALOG_ITEM = createCatalogItem();


  private final ClassificationSchemeAnalytic schemeA;
  private final SummaryStringAnalytic nodeNameA;

  public SelectClassificationSchemeNode(ClassificationSchemeAnalytic scheme,
          SummaryStringAnalytic nodeName) {
    super(Lists.newArrayList(scheme, nodeName));
    schemeA = scheme;
    nodeNameA = nodeName;

  }

  public SelectClassificationSchemeNode(ClassificationSchemeAnalytic scheme,
          String nodeName) {
    this(scheme, new StringWrapper(nodeName));
  }


  public SelectClassificationSchemeNode(String schemeName, String nodeName) {
    // The name-only form looks the source scheme up through ClassificationSchemeLookup, so an
    // unknown scheme name fails with that analytic's EntityNotFoundException.
    this(new ClassificationSchemeLookup(schemeName), new StringWrapper(nodeName));
  }

  @Override
  public CatalogItem getCatalogItem() {
    return CATALOG_ITEM;
  }

  @Override
  public ClassificationScheme evaluate(EvaluationContext context, Void helper) {
    String nodeName=context.evaluate(nodeNameA,null);
    ClassificationScheme scheme = context.evaluate(schemeA, null);
    ClassificationNode node = null;
    // Names are compared with equals, so matching is exact and the scan stops at the first match.
    for (ClassificationNode n : ClassificationUtils.getAllNodes(scheme)) {
      if (n.getName().equals(nodeName)) {
        node = n;
        break;
      }
    }
    if (node == null) {
      String msg = String.format("[%s] is not a node in classification scheme [%s]", nodeName, scheme.getName());
      throw new EvaluationException(msg, context.getBaseContext(), this);
    }
    // newNumLevels counts the node's own level plus its maximum depth below it, as reported by
    // getMaxDepth.
    int newNumLevels=ClassificationUtils.getMaxDepth(node)+1;
    // With N = getNumberOfLevels() and n = newNumLevels, the sublist runs from index N - n up to N
    // - 1 exclusive, so it always holds n - 1 names. For N = 4 and a node of depth 1, n = 2 and
    // the sublist is index 2 alone. The start index must not be negative, so n may not exceed N,
    // or subList throws IndexOutOfBoundsException.
    List<String> newLevels = scheme.getNonRootLevels().subList(scheme.getNumberOfLevels() - newNumLevels, scheme.getNumberOfLevels() - 1);
    LocalDate date = context.getBaseContext().getDate();
    // The new scheme is named after the source plus " Subnode scheme" (no dot, so
    // ClassificationFromScheme still reads the factor model prefix) and is dated with the base
    // context date. The existing node is reused as its root, and the final argument is an empty
    // set.
    return new ClassificationScheme(scheme.getName() + " Subnode scheme",
                                    "Generated scheme", date, node, newLevels,
                                    Collections.emptySet());
  }

  private static CatalogItem createCatalogItem() {
    List<ParameterDefinition> parameters = Lists.newArrayList();
    parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION_SCHEME,
            "scheme", "the classification scheme"));
    parameters.add(new ParameterDefinition(ParameterType.STRING,
            "nodeName", "the name of the classification node that will be the root of the created scheme"));

    CatalogItem cItem = null;
    try {
      Constructor<SelectClassificationSchemeNode> ctor = SelectClassificationSchemeNode.class.getConstructor(new Class[]{ClassificationSchemeAnalytic.class, SummaryStringAnalytic.class});
      cItem = new CatalogItem("classificationSchemeNode",
              "Analytic that make the given node the root of a new classification scheme",
              ctor, ParameterType.CLASSIFICATION_SCHEME, parameters);
    }
    catch (NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    return cItem;
  }
}
