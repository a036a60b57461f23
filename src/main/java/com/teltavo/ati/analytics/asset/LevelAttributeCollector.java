package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationNodeVisitor;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * A visitor which calculates values for all nodes by summing the values associated with their 
 * children or values for leaf nodes taken from the external mapping of assets to values.
 * It collects all the value vectors corresponding to the specified level from root into a set. If the node at this level
 * is also the leaf, the vector at this node is collected as well.
 */
class LevelAttributeCollector implements ClassificationNodeVisitor 
{
	private final Map<ClassificationNode, Map<Asset, Double>> atts = Maps.newHashMap();
	private final Set<Map<Asset, Double>> levelValues = Sets.newHashSet();
	private final int level;
	private final Classification classf;
	private final Map<Asset, Double> weights;
	
	public LevelAttributeCollector(Classification c, int l, Map<Asset, Double> w) {
		level = l;
		classf = c;
		weights = w;
	}

	public Set<Map<Asset, Double>> getLevelValueMaps()
	{
		return levelValues;
	}
	
	@Override
    public void visit(ClassificationNode n, int l)
    {
		// Every node starts from a fresh copy of the external value map, so the stored maps never
		// share state.
		Map<Asset, Double> att = Maps.newHashMap(weights);
		if (n.isLeaf())
		{
			att = Analytics.computePointwiseProduct(att, classf.getConstituents(n));	// do attribution
		}
		else
		{
			Map<Asset, Double> aggAtt = Maps.newHashMap();
			// Each child's map is read from atts, so every child must have been visited before its
			// parent.
			for (ClassificationNode child : n.getChildren()) {
				aggAtt = Analytics.computeAddition(aggAtt, atts.get(child));
			}
			att = Maps.newHashMap(aggAtt);
		}
		atts.put(n, att);	
		if (l == level)
		{
			// levelValues is a set of maps, so two nodes at the level with equal maps are kept as
			// a single entry.
			levelValues.add(att);
		}
	}

}
