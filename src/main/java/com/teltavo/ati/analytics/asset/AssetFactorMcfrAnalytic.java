package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.analytics.FactorRiskModelAnalytics;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.classification.DefaultCommonFactorsScheme;
import com.teltavo.ati.analytics.riskmodel.FactorRiskModelAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.RealVector;

/**
 * Computes the asset factor marginal contribution to factor risk (MCFR)
 */
public final class AssetFactorMcfrAnalytic extends AbstractAssetDoubleAnalytic {
    /**
     * Built once during class initialisation; it is null if the constructor lookup fails.
     */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    private final FactorRiskModelAnalytic frmAnalytic;
    private final AssetDoubleAnalytic holdings;
    private final SummaryStringAnalytic factorNodeName;

    public AssetFactorMcfrAnalytic(FactorRiskModelAnalytic factorRiskModel,
    		                           SummaryStringAnalytic factorNodeName,
    		                           AssetDoubleAnalytic holdings) {
        super(Lists.newArrayList((Analytic<?, ?>) factorRiskModel, 
                (Analytic<?,?>) factorNodeName,
                (Analytic<?, ?>) holdings));
        this.frmAnalytic = factorRiskModel;
        this.holdings = holdings;
        this.factorNodeName = factorNodeName;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedAssets) {
    	AssetDoubleAnalytic portfolioAnalytic = new CompositeAssetConstituentsResolver(holdings);
        // The holdings are evaluated over all assets, and the restriction is applied only through
        // the derived model asset set.
        Map<Asset, Double> holdings = context.evaluate(portfolioAnalytic, null);
        Set<Asset> frmRestrictedAssets = AssetMctrAnalytic.getFrmRestrictedAssets(holdings, restrictedAssets);
        FactorRiskModel frm = context.evaluate(frmAnalytic, frmRestrictedAssets);
        String factorGroupNames = context.evaluate(factorNodeName, null);
        // The selected names are the leaf factors under the named node, not the node itself.
        List<String> factorNames = getFactors(context, factorGroupNames);
        
        // RealVector.preMultiply gives the row vector h times Q, where h is the factor holdings
        // and Q is the covariance matrix. Entry k is therefore the sum over j of h_j times Q_jk,
        // and each factor's weight is read by its index in the model.
        RealVector fQw = frm.getCovarianceMatrix().preMultiply(FactorRiskModelAnalytics.computeFactorHoldings(frm, holdings));
        Map<Asset, Double> assetFactorBlockValues = Maps.newHashMap();
        for (String factorName: factorNames) {
	        Attribute<Double> exposure = frm.getFactorByName(factorName);
	        int index = frm.getFactorIndex(factorName);
	        // The same map is updated on each pass, so contributions from every factor in a group
	        // accumulate; only assets in frmRestrictedAssets are passed.
	        Analytics.computeScaledAdditionInPlace(assetFactorBlockValues, exposure, fQw.getEntry(index), frmRestrictedAssets);
        }
        double totalFactorRisk = FactorRiskModelAnalytics.computeFactorRisk(frm, holdings);
        // Every accumulated value is divided by total factor risk; a zero risk gives an infinite
        // factor under double arithmetic.
        return Analytics.scale(assetFactorBlockValues, 1.0/totalFactorRisk);
    }

    /**
     * The scheme comes from the same risk model analytic, and a null scheme fails at once with the
     * model named in the message. If no node matches the name, the list stays empty, so evaluate
     * returns an empty map.
     */
    private List<String> getFactors(EvaluationContext context, String nodeName) {
    	ClassificationScheme scheme = context.evaluate(new DefaultCommonFactorsScheme(frmAnalytic), null);
    	Preconditions.checkNotNull(scheme, "Classification Scheme is null for " + frmAnalytic);
    	List<String> factorNames = Lists.newArrayList();
        String factorGroupName = context.evaluate(factorNodeName, null);
        ClassificationNode node = getClassificationNodeByName(scheme.getRoot(), factorGroupName);
        takeFactorNames(node, factorNames);
        return factorNames;
    }

    /**
     * Collects the leaf names depth-first in child order. For example, a group with a leaf A and a
     * child B that has leaves B1 and B2 gives [A, B1, B2]; a leaf passed in directly gives just
     * its own name.
     */
    private void takeFactorNames(ClassificationNode node, List<String> factorNames) {
        if (node == null) return;
        if (node.getChildren().isEmpty()) {
            factorNames.add(node.getName());
            
        } else {
            for (ClassificationNode child: node.getChildren()) {
                takeFactorNames(child, factorNames);
            } 
        }
    }

    /**
     * The search is pre-order depth-first, so the first node with a matching name wins, checking
     * the node itself before its children; null means no match anywhere in the subtree.
     */
    private ClassificationNode getClassificationNodeByName(ClassificationNode node, String nodeName) {
        if (node.getName().equals(nodeName)) {
            return node;
        }
        for (ClassificationNode childNode: node.getChildren()) {
            ClassificationNode nodeFound = getClassificationNodeByName (childNode, nodeName);
            if(nodeFound != null ) return nodeFound;
        }
        return null;
    }


    @Override
    public CatalogItem getCatalogItem() {
        return CATALOG_ITEM;
    }

    /**
     * The parameter order, with model, factor node name and holdings, must match the
     * getConstructor argument types below. A lookup failure prints the stack trace and returns
     * null.
     */
    private static CatalogItem createCatalogItem() {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        String msg = "The risk model";
        parameters.add(ParameterDefinition.createRiskModelParameter(msg));
        msg = "Factor or factor group name in the default common factor scheme of the risk model";
        parameters.add(ParameterDefinition.createStringParameter("factorNodeName", msg));
        msg = "The portfolio holdings";
        parameters.add(ParameterDefinition.createHoldingsParameter(msg));
        CatalogItem cItem = null;
        try {
            Constructor<AssetFactorMcfrAnalytic> ctor =
            		AssetFactorMcfrAnalytic.class.getConstructor(
                    FactorRiskModelAnalytic.class, 
                    SummaryStringAnalytic.class,
                    AssetDoubleAnalytic.class);
            cItem = new CatalogItem(
            		 "assetFactorMcfr", "Analytic returning the factor or factor group's marginal contribution to factor risk for each asset of the given portfolio holdings",                   
                    ctor, ParameterType.ASSET_DOUBLE, parameters);            
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        return cItem;
    }
}
