package com.teltavo.ati.analytics.asset;

import com.teltavo.analytics.Analytics;
import com.teltavo.ati.AnalyticsContext;
import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.account.PortfolioUtils;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Standardize an asset exposure by the mean and standard deviation of a sector(classification node), if a
 * classification and classification level is provided.
 * For a given asset, i-th asset, in sector s, its exposure_{s, i} to some style factor k will be standardized as
 * (exposure_{s, i} - mean(exposure_{s, .})) / std(exposure_{s, .})
 * where mean(exposure_{s, .}) is the (weighted, if asset weight is provided) mean exposure to k in sector s and 
 * std(exposure_{s, .}) is the standard deviation of the exposure to k in sector s.
 * 
 * If the standard deviation of sector s is zero, the exposure_{s, i} will only be adjusted by the mean, i.e.
 * exposure_{s, i} - mean(exposure_{s, .}).
 * 
 * If no asset weight provided, mean(exposure_{s, .}) will be calculated as
 * 1 / N_{s} sum_{i = 1}^{N_{s}} exposure_{s, i},
 * where N_{s} is the number of assets in sector s.
 * 
 * Similarly, if no asset weight provided, std(exposure_{s, .}) will be calculated as
 * sqrt(1 / (N_{s} - 1) sum_{i = 1}^{N_{s}} ((exposure_{s, i} - mean(exposure_{s, .}))^2)).
 * 
 * If asset weight is provided, mean(exposure_{s, .}) will be calculated as
 * sum_{i = 1}^{N_{s}} (w_{s, i} * exposure_{s, i}) / sum_{i = 1}^{N_{s}} w_{s, i},
 * where w_{s, i} is the weight for asset_{s, i}.
 * 
 * Similarly, if asset weight is provided, std(exposure_{s, .}) will be calculated as
 * sqrt(1 / (N_{s, w} - 1) sum_{i = 1}^{N_{s, w}} ((exposure_{s, i} - mean(exposure_{s, .}))^2)),
 * where N_{s, w} is the number of assets in sector s with non-zero weight
 *
 */
public final class ExposureStandardizationAnalytic extends AbstractAssetDoubleAnalytic 
{
    /** The catalog item describing the analytic */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();

    /** The Logger */
    private static final Logger LOG = Logger.getLogger(ExposureStandardizationAnalytic.class);

    /** The zero tolerance */
    private static final Double ZERO_TOL = 1e-20;

    /** the exposure analytic */
    private final AssetDoubleAnalytic exposures;
    /** the asset weights */
    private final AssetDoubleAnalytic weights; 
    /** the classification of the assets */
    private final ClassificationAnalytic classification;
    /** the label of the classification level to group the assets */
    private final SummaryStringAnalytic classificationLevel;

    /**
     * Constructs a instance of this class.
     * 
     * @param exposures 
     *            the asset exposure values this analytic will standardize.
     * @param weights
     *            the weights to be applied to the exposure.
     * @param classification
     *            the classification for the assets. If it is <code>null</code> all the assets will be within the
     *            same sector.
     * @param classificationLevel
     *            the classification level to group assets. If it is <code>null</code> all the assets will be within
     *            the same sector.
     */
    public ExposureStandardizationAnalytic(AssetDoubleAnalytic exposures, @Nullable AssetDoubleAnalytic weights,
                                           @Nullable ClassificationAnalytic classification,
                                           @Nullable SummaryStringAnalytic classificationLevel)
    {
        // The cast makes Analytic the list's element type, so the four differently typed inputs
        // share one list. The optional inputs go in as null.
        super(Lists.newArrayList((Analytic)exposures, weights, classification, classificationLevel));
        this.exposures = exposures;
        this.weights = weights;
        this.classification = classification;
        this.classificationLevel = classificationLevel;
    }

    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet)
    {
        // get the asset exposure values
        Map<Asset, Double> exposureAttribute = context.evaluate(exposures, null);
        // get the classification level to group the assets
        String level = classificationLevel == null ? null : context.evaluate(classificationLevel, null);
        // get the classification
        Classification cls = classification == null ? null : context.evaluate(classification, exposureAttribute.keySet());
        // get the weights for the assets
        Map<Asset, Double> assetWeight = weights == null ? null : context.evaluate(weights,exposureAttribute.keySet());

        // The checks run on the evaluated results, so a missing level fails here with a message
        // naming the analytic, before the squeeze below uses it.
        checkParameters(exposureAttribute, cls, level, assetWeight, context.getBaseContext());
        // squeeze the classification scheme if necessary and flatten it at the 'classificationLevel'.
        if (!isRootClassificationLevel(cls, level)) {
            // This is reached only with a classification and a level other than ROOT. The single
            // level is passed as a one-element list.
            List<String> levelList = Lists.newArrayList();
            levelList.add(level);
            cls = ClassificationUtils.squeezeClassification(levelList, cls);
        }

        return getStandardizedAttributeForSectors(exposureAttribute, cls, level, assetWeight);
    }

    /**
     * Checks the parameters passed into the
     * {@link #evaluate(EvaluationContext, Set)} method
     * 
     * @param exposureAttribute
     *            the asset exposure values this analytic will standardize
     * @param cls
     *            the classification of the assets
     * @param level
     *            the classification level label for the assets
     * @param assetWeight
     *            the weights to be applied to the exposures
     * @param context
     *            the analytics context
     * @throws NullPointerException
     *             if the exposure values are null
     * @throws IllegalArgumentException
     *             if the optional classification/level/weight analytic was specified but returned null, or the
     *             level is not in the classification
     */
    private void checkParameters(Map<Asset, Double> exposureAttribute, Classification cls, String level, 
                                 Map<Asset, Double> assetWeight, AnalyticsContext context)
    {
        // Unlike the optional inputs, the exposures have no fallback, and a null result fails with
        // NullPointerException.
        Preconditions.checkNotNull(exposureAttribute, String.format("exposure attribute %s must not be null", exposures.toString(context)));
        // if classification is provided, ensure the classification is not null
        if(classification != null)
        {
            // A classification analytic that was given but yields null is an error. Only an absent
            // analytic puts all assets in one sector.
            Preconditions.checkArgument(cls != null, String.format("Cannot standardize the exposure. Classification %s is not expected null.", classification.toString(context)));
        }
        // if classification and classification level are provided, ensure the level exists in the classification
        if(cls != null && classificationLevel != null)
        {
            Preconditions.checkArgument(level != null, String.format("Cannot standardize the exposure. Classification level %s is not expected null.", classificationLevel.toString(context)));
            // ROOT is accepted in any case even when the scheme has no level of that name. Any
            // other label must equal a scheme level exactly, including case.
            Preconditions.checkArgument("ROOT".equalsIgnoreCase(level) || cls.getClassificationScheme().getLevels().contains(level), String.format("Cannot standardize the exposure. Classification level %s is not in the classification '%s'.", classificationLevel.toString(context), cls.getName()));
        }
        // if asset weight is provided, ensure the asset weight is not null
        if(weights != null)
        {
            // A weight analytic that was given but yields null is an error, not a switch to
            // unweighted statistics.
            Preconditions.checkArgument(assetWeight != null, String.format("Cannot standardize the exposure. Asset weight %s is not expected null.", weights.toString(context)));            
        }
    }

    /**
     * Returns whether the classification level label is actually the root level.
     */
    private boolean isRootClassificationLevel(Classification cls, String level)
    {
        // ROOT is matched ignoring case, as in checkParameters. If any condition holds, grouping
        // stays at the root.
        return cls == null || level == null || "ROOT".equalsIgnoreCase(level);
    }

    /**
     * Standardize an asset attribute by the mean and standard deviation of the asset sectors.
     * 
     * @param exposureAttribute
     *            the asset exposure values to standardize.
     * @param cls
     *            the classification of the assets. It could be <code>null</code> if all the assets have to be within
     *            the same sector.
     * @param level
     *            the classification level to group the assets. It could be <code>null</code> if all the assets have to
     *            be within the same sector.
     * @param assetWeight
     *            the weights to be applied to the exposure. It could be <code>null</code> if the mean and standard
     *            deviation of asset exposure is not weighted.
     * @return the standardized asset exposures.
     */
    private Map<Asset, Double> getStandardizedAttributeForSectors(Map<Asset, Double> exposureAttribute, 
                                                                  Classification cls, String level, 
                                                                  Map<Asset, Double> assetWeight)
    {
        // This collects results from every sector. Each asset may be written only once, which
        // createStandardizedAttribute enforces.
        Map<Asset, Double> standardizedAttribute = Maps.newHashMap();
        // if all the assets are within the same sector
        if(cls == null)
        {
            // adjusted the exposure by the (weighted) mean and try to divide it by the (weighted) standard deviation in this
            // sector
            createStandardizedAttribute("ROOT", exposureAttribute, assetWeight, standardizedAttribute);
            return standardizedAttribute;
        }

        // get the sectors, i.e. the nodes at the 'level' or the root if nothing specified
        if(level != null && !"ROOT".equalsIgnoreCase(level))
        {
            // Each node at the level is a separate sector with its own mean and standard
            // deviation.
            for(ClassificationNode node : ClassificationUtils.getAllNodesAtLevel(level, cls))
            {
                createStandardizedAttributeUnderNode(cls, node, exposureAttribute, assetWeight, standardizedAttribute);
            }
        }
        else
        {
            // With a classification but a null or ROOT level, the root is the single sector and
            // covers all assets of the classification.
            ClassificationNode root = cls.getClassificationScheme().getRoot();
            createStandardizedAttributeUnderNode(cls, root, exposureAttribute, assetWeight, standardizedAttribute);
        }
        // standardize the unclassified asset exposures
        Map<Asset, Double> unclassifiedData = Maps.newHashMap(exposureAttribute);
        // The copy leaves exposureAttribute intact. Assets with an exposure but in none of the
        // visited sectors remain, and they are standardized together as one extra group.
        unclassifiedData.keySet().removeAll(standardizedAttribute.keySet());
        if(!unclassifiedData.isEmpty())
        {
            // The name is used only in the zero-deviation warning.
            createStandardizedAttribute("Unclassified Node", unclassifiedData, assetWeight, standardizedAttribute);
        }
        return standardizedAttribute;
    }

    /**
     * Creates the standardized asset exposure under a specific node (sector).
     */
    private void createStandardizedAttributeUnderNode(Classification cls, ClassificationNode node, 
                                                      Map<Asset, Double> exposureAttribute, Map<Asset, Double> assetWeight,
                                                      Map<Asset, Double> standardizedAttribute)
    {
        Set<Asset> allSectionAssets;
        if(cls.getClassificationScheme().getRoot().equals(node))
        {
            // if the node is the root, take all assets of the classification instead of the node constituents
            allSectionAssets = cls.getAllAssets();
        }
        else
        {
            Attribute<Double> constituents = cls.getConstituents(node);
            allSectionAssets = constituents.keySet();
        }
        // Sector assets without an exposure are left out, so they get no result and do not count
        // toward the mean or N.
        Map<Asset, Double> sectionAttribute = Maps.newHashMap();
        for (Asset a : allSectionAssets)
        {
            Double v = exposureAttribute.get(a);
            if (v != null)
            {
                sectionAttribute.put(a, v);
            }
        }
        createStandardizedAttribute(node.getName(), sectionAttribute, assetWeight, standardizedAttribute);
    }

    /**
     * Standardize the sector attribute by the mean and standard deviation.
     */
    private void createStandardizedAttribute(String nodeName, Map<Asset, Double> sectionAttribute, 
                                             Map<Asset, Double> assetWeight, Map<Asset, Double> standardizedAttribute)
    {
        // An empty sector adds nothing. This also keeps the unweighted mean from dividing by a
        // size of zero.
        if(sectionAttribute.isEmpty())
        {
            return;
        }

        // get the (weighted) mean exposure in this section
        double mean = getWeightedMean(sectionAttribute, assetWeight);
        // get the standard deviation of exposure in this section
        double std = getStd(sectionAttribute, assetWeight, mean);
        // With std set to 1.0 the division leaves exposure minus mean; e.g. exposures 2, 2, 2 all
        // become 0. getStd also returns 0 for a single counted asset or no nonzero weights, so
        // those sectors end up here too.
        if(Math.abs(std) < ZERO_TOL)
        {
            LOG.warn(String.format("Standard deviation of the asset exposure is zero under %s. Only adjust the exposure by the weighted mean.", nodeName));
            std = 1.0;
        }

        for(Map.Entry<Asset, Double> entry : sectionAttribute.entrySet())
        {
            Asset asset = entry.getKey();
            // An asset reached from two sectors fails the whole evaluation with
            // IllegalStateException. Unclassified assets cannot trigger this, as the sector assets
            // were removed from their group beforehand.
            Preconditions.checkState(!standardizedAttribute.containsKey(asset), "Cannot standardize the exposure. Some assets are in multiple sectors. E.g. "+asset.getSymbol());
            // Unweighted example: exposures 1, 2, 3 give mean 2 and std sqrt(2 / 2) = 1, so the
            // results are -1, 0, 1.
            standardizedAttribute.put(entry.getKey(), (entry.getValue()-mean)/std);
        }
    }

    /**
     * Gets the (weighted, if asset weight is provided) mean asset exposure, i.e. sum(w_{s, .} * exposure_{s, .}) / sum(w_{s, .}).
     */
    private double getWeightedMean(Map<Asset, Double> attribute, Map<Asset, Double> weight)
    {
        if (weight == null)
        {
            // The size is at least 1, because empty sectors return before reaching here.
            return Analytics.getSumOfElements(attribute) / attribute.size();
        }

        // Only weights of assets in this section count. An asset with no weight adds nothing.
        double totalWeight = 0.0;
        for (Asset a : attribute.keySet())
        {
            Double w = weight.get(a);
            if (w != null)
            {
                totalWeight += w;
            }
        }
        // A total weight that PortfolioUtils treats as zero gives a mean of 0, so the exposures
        // are then only divided by the deviation.
        if(PortfolioUtils.isZeroHoldingValue(totalWeight))
        {
            return 0.0;
        }
        
        // E.g. exposures 1 and 3 with weights 1 and 3 give (1 + 9) / 4 = 2.5.
        return Analytics.getSumOfElements(Analytics.computePointwiseProduct(attribute, weight)) / totalWeight;
    }

    /**
     * Gets the standard deviation of the asset exposure, i.e. 
     * sqrt(1 / (N - 1) * sum((exposure_{s, .} - mean(exposure_{s, .}))^2)), where only assets with non-zero weight
     * are counted if asset weight is provided.
     */
    private double getStd(Map<Asset, Double> sectionAttribute, Map<Asset, Double> weight, double mean)
    {
        // Weights only select which assets count. The squared deviations themselves are unweighted
        // and are taken about the mean passed in, which may be weighted.
        int nAsset = 0;
        double variance = 0.0;
        if (weight == null)
        {
            for(Map.Entry<Asset, Double> entry : sectionAttribute.entrySet())
            {
                double exposure = entry.getValue();
                variance += (exposure - mean) * (exposure - mean);
            }
            nAsset = sectionAttribute.size();
        }
        else
        {
            for(Map.Entry<Asset, Double> entry : sectionAttribute.entrySet())
            {
                Asset a = entry.getKey();
                // Assets with a zero or missing weight are left out of the variance and the count,
                // but the caller still gives them a standardized value.
                if(isNonZeroWeight(weight, a))
                {
                    double exposure = entry.getValue();
                    variance += (exposure - mean) * (exposure - mean);
                    ++nAsset;
                }
            }
        }
        // if only one asset or all assets have zero weight, return zero.
        if (nAsset <= 1)
        {
            return 0.0;
        }

        // This is the sample form with N - 1; e.g. deviations -1, 0, 1 give sqrt(2 / 2) = 1.
        return Math.sqrt(variance / (nAsset - 1));
    }

    private boolean isNonZeroWeight(Map<Asset, Double> weight, Asset a)
    {
        // The tolerance is absolute and applies to the magnitude, so negative weights count as
        // nonzero.
        return weight.containsKey(a) && Math.abs(weight.get(a)) > ZERO_TOL;
    } 

    /**
     * Creates the catalog item describing this analytic
     * 
     * @return the catalog item describing the analytic
     */
    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        
        // The definitions follow the constructor's parameter order.
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "exposures", "the asset exposure values this analytic will normalize"));
        parameters.add(ParameterDefinition.createParameter(ParameterType.ASSET_DOUBLE, "weights", "the weights to be applied to the exposure values", true, null));        
        parameters.add(ParameterDefinition.createParameter(ParameterType.CLASSIFICATION, "classification", "the classification for the assets", true, null));
        parameters.add(ParameterDefinition.createNullableStringParameter("classificationLevel", "the classification level to group assets"));
        CatalogItem cItem = null;
        try
        {
            // The parameter types must match the public constructor exactly. If the lookup fails,
            // the catalog item stays null.
            Constructor<ExposureStandardizationAnalytic> ctor = ExposureStandardizationAnalytic.class.getConstructor(AssetDoubleAnalytic.class, AssetDoubleAnalytic.class, ClassificationAnalytic.class, SummaryStringAnalytic.class);
            cItem = new CatalogItem("exposureStandardization", "Analytic returning the standardized exposure attribute", ctor, ParameterType.ASSET_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        return cItem;
    }
}
