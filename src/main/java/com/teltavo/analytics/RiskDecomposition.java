package com.teltavo.analytics;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationSchemeUtils;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;
import com.teltavo.model.riskmodel.UserFactorRiskModelPack;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.RealVector;

/**
 * Splits the variance of a holdings vector into Market Timing, Factor and Specific parts, and
 * breaks the Factor part down along a classification tree.
 */
public class RiskDecomposition {
	private ClassificationScheme scheme, userScheme;
	private FactorRiskModel frm;
	/**
	 * When false, every node whose name contains "Unexplained" is collapsed into a single
	 * "Unexplained" entry.
	 */
	private boolean keepNullSpace;
	
	/**
     * build a decomposition object based on factor risk model and default scheme (a list of factors to build classification scheme)
     * @param frmArg
     */
    public RiskDecomposition(FactorRiskModel frmArg){
    	// The default scheme is flat: every factor of the model is a leaf directly under a
    	// "Factor" root.
    	init(frmArg, buildDefaultScheme(frmArg), false);
    }
	
	/**
	 * build a decomposition object based on factor risk model and classification scheme. 
	 * 
	 * @param frmArg
	 * @param schemeArg
	 */
    public RiskDecomposition(FactorRiskModel frmArg, ClassificationScheme schemeArg, FactorRiskModelUtils.FactorRiskModelFocus focus){
        ClassificationSchemeUtils.checkScheme(frmArg, schemeArg);
        // The decomposition works on the focus-shifted model, not on frmArg.
        FactorRiskModel sfrm = FactorRiskModelUtils.getShiftedFocusFactorRiskModel(frmArg, schemeArg, null, focus).getLeft();
        init(sfrm, schemeArg, false);
    }
    
	public RiskDecomposition(FactorRiskModel frmArg, ClassificationScheme schemeArg, boolean keepNullSpace){
		ClassificationSchemeUtils.checkScheme(frmArg, schemeArg);
		init(frmArg, schemeArg, keepNullSpace);
	}
	
	public RiskDecomposition(FactorRiskModel frmArg, ClassificationScheme schemeArg){
		this(frmArg, schemeArg, false);
	}
	
	/**
	 * build a decomposition object based on factor risk model and classifications (a subset of leaf nodes). 
     * 
     * @param frmArg
     * @param classfiArg
     */
    public RiskDecomposition(FactorRiskModel frmArg, Classification classfiArg, boolean keepNullSpace) {
        UserFactorRiskModelPack pack = FactorRiskModelUtils.buildUserFactorRiskModelPack(frmArg, null, classfiArg);
        init(pack.getFactorRiskModel(), pack.getFactorScheme(), keepNullSpace);
    }
    
    /**
     * build a decomposition object based on factor risk model, classification scheme and classifications (a subset of leaf nodes). 
     * 
     * @param frmArg
     * @param schemeArg
     * @param classfiArg
     */
    public RiskDecomposition(FactorRiskModel frmArg, ClassificationScheme schemeArg, FactorRiskModelUtils.FactorRiskModelFocus focus, Classification classfiArg, boolean keepNullSpace) {
        ClassificationSchemeUtils.checkScheme(frmArg, schemeArg);
        FactorRiskModel sfrm = FactorRiskModelUtils.getShiftedFocusFactorRiskModel(frmArg, schemeArg, null, focus).getLeft();
        UserFactorRiskModelPack pack = FactorRiskModelUtils.buildUserFactorRiskModelPack(sfrm, null, classfiArg);
        init(pack.getFactorRiskModel(), pack.getFactorScheme(), keepNullSpace);
    }
    
    private void init(FactorRiskModel frmArg, ClassificationScheme schemeArg, boolean keepNullSpace){
        userScheme = schemeArg;
        frm = frmArg;
        this.keepNullSpace=keepNullSpace;
    }

	/**
	 * get an explicit variance map. The key of the map is the name of a particular node, e.g., Total/Factor/Global Industries/Sector/Specific Variance.
	 * There are two special nodes: MarketTiming (only when market is not-null), Specific.
	 * 
	 * @param currencyHoldings
	 * @param marketPortfolio
	 * @param covDist
	 * 
	 * @return explicit variance map
	 */
	public Map<String, Double> getVarianceMap(Map<Asset,Double> currencyHoldings, Map<Asset,Double> marketPortfolio, boolean covDist){
		return buildMap(currencyHoldings, marketPortfolio, covDist);
	}
	
	/**
	 * get the corresponding classification scheme that is used to perform the decomposition. 
	 * When a certain node is collapsed within classificationscheme the node is name as "Unexplained".
	 * 
	 * @param marketPortfolio
	 * @param covDist
	 * 
	 * @return classification
	 */
	public ClassificationScheme getDecompositionScheme(Map<Asset,Double> marketPortfolio, boolean covDist){
		// The scheme is built once and cached; later calls return it unchanged whatever
		// withMarketTiming or covDist they pass.
		if(scheme==null) buildScheme(marketPortfolio!=null, covDist);
		return scheme;
	}
	
	/**
	 * get an explicit variance map. The key of the map is the name of a particular node, e.g., Total/Factor/Global Industries/Sector/Specific Variance.
	 * @param currencyHoldings
	 * @param covDist
	 * 
	 * @return explicit variance map
	 */
	public Map<String, Double> getVarianceMap(Map<Asset,Double> currencyHoldings, boolean covDist){
		return buildMap(currencyHoldings, null, covDist);
	}
	
	/**
	 * get the corresponding classification scheme that is used to perform the decomposition. 
     * When a certain node is collapsed within classificationscheme the node is name as "Unexplained".
	 *  
	 * @param covDist
	 * 
	 * @return classification
	 */
	public ClassificationScheme getDecompositionScheme(boolean covDist){
		if(scheme==null) buildScheme(false, covDist);
		return scheme;
	}
	
	/**
     * Return a risk model which contains the shifted factors.
     * 
     * @return
     */
    public FactorRiskModel getDecompositionRiskModel(){
       return frm;
    }	
		
	private Map<String, Double> buildMap(Map<Asset,Double> currencyHoldings, Map<Asset,Double> marketPortfolio, boolean covDist){
		// The copy keeps the caller's holdings unchanged when the market component is subtracted.
		Map<Asset,Double> curHoldings = new HashMap<Asset,Double>(currencyHoldings);
		double beta, totalMTVar=0;
		if(marketPortfolio!=null){
			// get the beta
			beta = FactorRiskModelAnalytics.computePredictedBeta(frm, marketPortfolio, currencyHoldings);
		
			// compute delta portfolio h = u - beta*r_m
			Set<Asset> baseSet = new HashSet<Asset>(currencyHoldings.keySet());
			baseSet.addAll(marketPortfolio.keySet());
			// Residual holdings = u - beta * m over the union of assets, so an asset held only by
			// the market gets weight -beta * m.
			Analytics.computeScaledAdditionInPlace(curHoldings, marketPortfolio, -beta, baseSet);
			
			// get market tming risk
			totalMTVar = beta*beta*FactorRiskModelAnalytics.computeTotalVariance(frm, marketPortfolio);
		}
		
		// get total factor variance
		RealVector factorHoldings = FactorRiskModelAnalytics.computeFactorHoldings(frm, curHoldings);
		double totalFactorVar = FactorRiskModelAnalytics.computeFactorVariance(frm, factorHoldings);
		
		// get total specific risk
		double totalSpecificVar = FactorRiskModelAnalytics.computeTotalSpecificVariance(frm, curHoldings, 1.0);
		
		// compute total variance from all components
		double totalVar = totalMTVar + totalFactorVar + totalSpecificVar;
		
		// start from the root node, build the decomposition map
		ClassificationNode root = userScheme.getRoot();
		
		Map<String, Double> vMap=null;
		if(covDist) {
			vMap = FactorRiskModelAnalytics.computeCovDistAllFactorVariances(frm, factorHoldings);
		} else {
			vMap = FactorRiskModelAnalytics.computeAllFactorVariances(frm, factorHoldings);
		}
		
		// This must run before the Factor-Covariance step, which reads the group entries that
		// fillMap adds for top-level non-leaf nodes.
		fillMap(root, factorHoldings, vMap, covDist);
	
		// fill out some components as special nodes
		if(!covDist){
			double sumVar=0;
			for(ClassificationNode node : root.getChildren()){
				Double d = vMap.get(node.getName());
				if(d!=null) sumVar += d;
			}
			// Remainder of factor variance not explained by the top-level nodes, e.g. 0.05 - 0.045
			// = 0.005.
			addVarianceData(vMap, "Factor-Covariance", totalFactorVar - sumVar);
		}
		
		addVarianceData(vMap, "Factor", totalFactorVar);
		
		addVarianceData(vMap, "Specific", totalSpecificVar);

		if (marketPortfolio != null) {
			addVarianceData(vMap, "Market Timing", totalMTVar);
		}
		addVarianceData(vMap, "Total", totalVar);
		
		return vMap;
	}
	
	private void buildScheme(boolean withMarketTiming, boolean covDist){
		final Set<ClassificationNode> factorsToDrop = Sets.newHashSet();
		// get all nodes that need to be collapsed
		
		if(!keepNullSpace) {
		    // The match is by substring, so any node whose name contains "Unexplained", at any
		    // depth, is dropped.
		    for(ClassificationNode node : ClassificationUtils.getAllNodes(userScheme)){
	            String name = node.getName();
	            if(name.contains("Unexplained")){
	                factorsToDrop.add(node);
	            }
	        }
		}
		
		scheme = buildDecompositionScheme(userScheme, covDist, withMarketTiming, factorsToDrop);
	}
    
    /*
     * Fill out each non-leaf node. A special node contains a combination variances of a few factors with regards to the same parent node.
     * The name of the node is 'Unexplained', the variance is the sum of variances of all siblings. The covariance node is dropped.
     */
    private void fillMap(ClassificationNode node, RealVector factorHoldings, Map<String, Double> vMap, boolean covDist){
        for(ClassificationNode child : node.getChildren()){
            if(child.isLeaf()) continue; // top level, it is already processed, covariance node does not exist
            
            Set<String> allNames = Sets.newHashSet();
            // sumVar is taken before recursing, because a nested Unexplained node removes its
            // leaves' entries from vMap.
            double var, sumVar=0;
            String name;
            Double d;
            for(ClassificationNode c : ClassificationUtils.getAllLeafNodes(child)){
                name = c.getName();
                allNames.add(name);
                d=vMap.get(name);
                if(d!=null) sumVar += d;
            }
            
            // compute the compound variances
            var = FactorRiskModelAnalytics.computeFactorGroupVariance(frm, allNames, factorHoldings, 1.0);
            
            // Each collapsed node writes the same "Unexplained" key, so a second collapsed node
            // throws in addVarianceData.
            if(!keepNullSpace && child.getName().contains("Unexplained")){
                addVarianceData(vMap, "Unexplained", covDist? sumVar : var);
                
                // remove the factor children that are now collapsed
                for (final ClassificationNode nf : ClassificationUtils.getAllLeafNodes(child)) {
                    // Every leaf factor below the collapsed node is removed from vMap.
                    vMap.remove(nf.getName());
                }
                
                continue;
            }
            
            // process its children
            fillMap(child, factorHoldings, vMap, covDist);
            
            if(covDist){
                // In covariance-distribution mode a group is the plain sum of its leaves and has
                // no covariance node.
                addVarianceData(vMap, child.getName(), sumVar);
            } else {
                // add the compound variance
                addVarianceData(vMap, child.getName(), var);
                
                // add the covariance node
                addVarianceData(vMap, getCovarianceNodeName(child.getName()), var-sumVar);
            }
        }
    }
    
    /**
     * All node names in the map share one namespace, so a scheme node must not reuse "Factor",
     * "Specific", "Total", "Market Timing" or a "<name>-Covariance" key.
     */
    private void addVarianceData(Map<String,Double> varianceMap, String key, Double value){
       if(varianceMap.containsKey(key)) {
            throw new IllegalArgumentException("non unique name encountered, variance data already has a node name: "+key);
       }
       varianceMap.put(key, value);
    }
    
    private static String getCovarianceNodeName(String name){
        return name+"-Covariance";
    }
	
	private ClassificationScheme buildDefaultScheme(FactorRiskModel frm){
	    final Map<ClassificationNode, Double> children = Maps.newHashMap();
		for(String factor : frm.getFactorNames()){
			ClassificationNode node = new ClassificationNode(factor, factor, null);
			children.put(node, 1.0);
		}
		ClassificationNode root = new ClassificationNode("Factor", "Factor", null, children);
		final List<String> levels = Lists.newArrayList();
		levels.add("level 1");
		return new ClassificationScheme("Factors", "Factors", frm.getDate(), root, levels, null);
	}
	
	/**
	 * Build the tree starting from the root, add the top risk node, then build a second level node 
	 * special node called Factor, finally add the root node of the original classification tree as 
	 * a child of the second level node. 
	 * 
	 * In case of an Unexplained node, the nodes within this sub-tree are dropped instead. 
	 * 
	 * @return classification scheme for analytics processor
	 */
    public static ClassificationScheme buildDecompositionScheme(ClassificationScheme userScheme, boolean covDist, boolean withMarketTiming, Set<ClassificationNode> unexplainedNodes){
        final ClassificationNode root = userScheme.getRoot();
        
        // convert the current children map to a map of new children. During the process we keep nodes until an "unexplained" node is reached
        Map<ClassificationNode,Double> children = processNodes(root, covDist, unexplainedNodes);
        
        if(!covDist){
            // This name and its weight of 1.0 match the "Factor-Covariance" key written by
            // buildMap.
            ClassificationNode covNode = new ClassificationNode("Factor-Covariance", "covariance node", null);
            children.put(covNode, 1.0);
        }
        
        // build the second level
        final ClassificationNode factorRoot = new ClassificationNode("Factor", root.getDescription(), root.getCode(), children);
        children = Maps.newHashMap();
        
        // build the top risk nodes
        ClassificationNode specNode = new ClassificationNode("Specific", "Specific Variance node", null);
        children=Maps.newHashMap();
        
        if(withMarketTiming){
        	ClassificationNode mtRiskNode = new ClassificationNode("Market Timing", "Market Timing node", null);
            children = Maps.newHashMap();
            children.put(mtRiskNode, 1.0);
        }
        
        // Total's children are Specific, Factor and, only when withMarketTiming is set, Market
        // Timing.
        children.put(specNode, 1.0);
        children.put(factorRoot, 1.0);
        final ClassificationNode newRoot = new ClassificationNode("Total", "Total", root.getCode(), children);
        final List<String> levels = Lists.newArrayList();
        levels.add("ROOT level");
        // "ROOT level" is prepended to the user's non-root levels for the new tree.
        levels.addAll(userScheme.getNonRootLevels());
        return new ClassificationScheme(userScheme.getName(), userScheme.getDescription(), userScheme.getDate(), newRoot, levels, userScheme.getTags());
    }
    
    /*
     * A recursive algorithm to copy the tree, collapsing unexplained nodes and adding a covariance node to each non-leaf node unless covDist is set.
     */
    private static Map<ClassificationNode,Double> processNodes(ClassificationNode node, boolean covDist, Set<ClassificationNode> unexplainedNodes){
        Map<ClassificationNode,Double> children = Maps.newHashMap();
        
        for(ClassificationNode child : node.getChildren()){
            if(child.isLeaf()){
                // Leaf nodes are reused as they are and keep their weights in the parent.
                children.put(child, node.getWeight(child));
            } else {
                if(unexplainedNodes.contains(child)){
                    // A collapsed subtree becomes a single leaf named "Unexplained" that keeps the
                    // original description, code and weight.
                    ClassificationNode copyChild = new ClassificationNode("Unexplained", child.getDescription(), child.getCode());
                    children.put(copyChild, node.getWeight(child));
                } else {
                    Map<ClassificationNode,Double> childMap = processNodes(child, covDist, unexplainedNodes);
                    if(!covDist){
                        // Each copied group gets a covariance child with weight 1.0, matching the
                        // "<name>-Covariance" key filled by fillMap.
                        ClassificationNode covNode = new ClassificationNode(getCovarianceNodeName(child.getName()), child.getDescription(), child.getCode(), null);
                        childMap.put(covNode, 1.0);
                    }
                    ClassificationNode copyChild = new ClassificationNode(child.getName(), child.getDescription(), child.getCode(), childMap);
                    children.put(copyChild, node.getWeight(child));
                }
            }
        }
        
        return children;
    }

}
