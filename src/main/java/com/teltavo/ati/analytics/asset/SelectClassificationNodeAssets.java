/*
 * Builds a membership mask for one named classification node. evaluate reads the node name,
 * evaluates the classification over the given assets and looks for a node with that exact name,
 * checking the root first. It then maps each constituent asset found to 1.0. A leaf uses its own
 * constituents, while an inner node merges those reported for each direct child. An unknown name
 * gives an empty map. createCatalogItem binds the public constructor by reflection so the analytic
 * can be built from its catalog name and parameters.
 */
package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.AbstractAnalytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * An analytic that returns 1.0 for all the assets belong to the given node of a classification. 
 *
 */
public final class SelectClassificationNodeAssets extends AbstractAnalytic<Map<Asset, Double>, Set<Asset>> implements AssetDoubleAnalytic 
{
    /** the catalog item for the analytic */
	public static final CatalogItem CATALOG_ITEM = createCatalogItem();
	
	/** the analytic that evaluated to the classification */
	private final ClassificationAnalytic clsA;
    /** the analytic that evaluated to the name of the classification node */
	private final SummaryStringAnalytic nodeName;

    /**
     * Constructor.
     * 
     * @param cls 
     *            the analytic that evaluates to the classification.
     * @param nodeName
     *            the analytic that evaluates to the name of the classification node.
     */
	public SelectClassificationNodeAssets(ClassificationAnalytic cls, SummaryStringAnalytic nodeName)
	{
		// The operands are registered with the superclass in the same order as the constructor
		// parameters and the catalog parameter list.
		super(Lists.newArrayList(cls, nodeName));
		this.clsA = cls;
		this.nodeName = nodeName;
	}
		
	@Override
	public CatalogItem getCatalogItem()
	{
		return CATALOG_ITEM;
	}

	@Override
	public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> assets)
	{
	    // The node name is a single summary value, so it is evaluated with no restricted asset
	    // set.
	    String ndName = context.evaluate(this.nodeName, null);
		Map<Asset,Double> result = Maps.newHashMap();
		Classification clsf = context.evaluate(clsA, assets);
                ClassificationScheme scheme = clsf.getClassificationScheme();
                ClassificationNode node = scheme.getRoot();
                // The root is checked first so that a matching root needs no search. Otherwise the
                // scan takes the first node in getAllNodes order whose name matches exactly and
                // case-sensitively. A null name matches no node.
                if(node == null || !node.getName().equals(ndName)) {
                    node = null;
                    for(ClassificationNode n: ClassificationUtils.getAllNodes(scheme)) {
                        if(n.getName().equals(ndName)) {
                            node = n;
                            break;
                        }
                    }
                }
                // An unknown node name is not an error; callers get an empty mask.
                if(node == null) {
                    return result;
                }
                // A null constituent map is skipped through Optional. The constituent values are
                // ignored, and each asset key is set to 1.0.
                if(node.isLeaf()) {
                    Optional.ofNullable(ClassificationUtils.getNodeConstituents(clsf, node))
                            .ifPresent(
                                    item -> item.forEach((key, value) -> {Double d = result.put(key ,1d);}
                                    )
                            );
                }
                else {
                    // The result is a union over the children. An asset listed under several
                    // children appears once, still with value 1.0.
                    for(ClassificationNode subNode: node.getChildren()) {
                        Optional.ofNullable(ClassificationUtils.getNodeConstituents(clsf, subNode))
                                .ifPresent(
                                        item -> item.forEach((key, value) -> {Double d = result.put(key ,1d);}
                                        )
                                );
                    }
                }
		return result;
	}
	
    /**
     * Creates the catalog item describing this analytic
     */
    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "cls",
            "the classification"));
        parameters.add(new ParameterDefinition(ParameterType.STRING, "nodeName",
            "the name of the classification node"));        
        CatalogItem cItem = null;
        
        try
        {
            // The argument types must match the public constructor exactly. If they do not, the
            // exception is only printed, and CATALOG_ITEM ends up null.
            Constructor<SelectClassificationNodeAssets> ctor = SelectClassificationNodeAssets.class.getConstructor(ClassificationAnalytic.class, SummaryStringAnalytic.class);
            cItem = new CatalogItem("classificationNodeAssets",
                    "Analytic returns the assets under the classification node with value 1.0",
                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        return cItem;
    }
}
