package com.teltavo.ati.analytics.asset;

import com.teltavo.ati.EvaluationContext;
import com.teltavo.ati.analytics.Analytic;
import com.teltavo.ati.analytics.classification.ClassificationAnalytic;
import com.teltavo.ati.analytics.summary.SummaryStringAnalytic;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;
import com.teltavo.ati.catalog.ParameterType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * Normalize attribute by given classification levels.
 * The attribute values will be normalized by subtracting their means and divide them by their standard deviations at the nodes of the selected level.
 * Normalization is done by flatting the nodes of all higher levels and adding their values to their parent nodes at current level. 
 *
 */
public final class NormalizeAttributeByClassificationLevel extends AbstractAssetDoubleAnalytic 
{
    /** the catalog item for the analytic */
    public static final CatalogItem CATALOG_ITEM = createCatalogItem();
    /** the classification level */
    private final SummaryStringAnalytic clsLevelA;
    /** the value to adjust */
    private final AssetDoubleAnalytic attribute;
    /** the classification analytic */
    private final ClassificationAnalytic classf;

    /**
     * Constructor.
     * 
     * @param attribute 
     *            the delegate *asset-* (double) analytic whose values this analytic will normalize.
     * @param classf 
     *            the classification.
     * @param clsLevel 
     *            the classification level to which the classification will be flatten.
     */
    public NormalizeAttributeByClassificationLevel(AssetDoubleAnalytic attribute, ClassificationAnalytic classf, SummaryStringAnalytic clsLevel)
    {
        super(Lists.newArrayList(new Analytic[]{attribute, classf, clsLevel}));
        this.clsLevelA = clsLevel;
        this.attribute = attribute;
        this.classf = classf;
    }

    @Override
    public CatalogItem getCatalogItem()
    {
        return CATALOG_ITEM;
    }

    @Override
    public Map<Asset, Double> evaluate(EvaluationContext context, Set<Asset> restrictedSet) 
    {
        Classification clf = context.evaluate(classf, restrictedSet);
        String clsLevel = context.evaluate(this.clsLevelA, null);
        List<String> levels = clf.getClassificationScheme().getLevels();
        // get the level number
        int level = -1;
        // The match is exact and case-sensitive. The last matching index wins, and level stays -1
        // when no name matches.
        for(int l = 0; l<levels.size();l++)
        {
            if(levels.get(l).equals(clsLevel))
            {
                level = l;
            }
        }
        // The attribute is evaluated over the same restricted set as the classification.
        Map<Asset, Double> attValues = context.evaluate(attribute, restrictedSet);
    	LevelAttributeCollector lac = new LevelAttributeCollector(clf, level, attValues);
    	// Depth counting starts at 0 for the root, and the visitor compares it with the level
    	// index taken from getLevels.
    	ClassificationUtils.traverseDepthFirst(clf.getClassificationScheme().getRoot(), lac, true, 0);
    	Map<Asset, Double> normAtt = Maps.newHashMap();
        // Commons Math StandardDeviation is bias-corrected (n - 1) by default. For example, values
        // 1, 2, 3 give mean 2 and std 1, so they normalize to -1, 0, 1.
        StandardDeviation sd = new StandardDeviation();
    	for(Map<Asset, Double> att : lac.getLevelValueMaps())
    	{
    		double[] values = ArrayUtils.toPrimitive(att.values().toArray(new Double[att.size()])); 
    		double mean = StatUtils.mean(values);
    		// The mean computed above is passed in, so it is not computed a second time.
    		double std = sd.evaluate(values, mean);
    		for(Map.Entry<Asset, Double> attEntry : att.entrySet())
    		{
    			double d = std == 0 ? 0.0 : (attEntry.getValue()-mean)/std;
    			// A later group overwrites an asset that was already written.
    			normAtt.put(attEntry.getKey(), d);
    		}	
    	}
    	return normAtt;
    }
    
    /**
     * Creates the catalog item describing this analytic
     */
    private static CatalogItem createCatalogItem()
    {
        List<ParameterDefinition> parameters = Lists.newArrayList();
        // The definitions follow the constructor's parameter order.
        parameters.add(new ParameterDefinition(ParameterType.ASSET_DOUBLE, "attribute",
            "The name of the attribute to be returned as base currency double analytic"));
        parameters.add(new ParameterDefinition(ParameterType.CLASSIFICATION, "classification",
                "The the classification to be used"));
        parameters.add(new ParameterDefinition(ParameterType.STRING, "classificationLevel",
                "The name of the classification level to be used"));
        CatalogItem cItem = null;
        
        
        try
        {
            Constructor<NormalizeAttributeByClassificationLevel> ctor = NormalizeAttributeByClassificationLevel.class.getConstructor(AssetDoubleAnalytic.class, ClassificationAnalytic.class, SummaryStringAnalytic.class);
            cItem = new CatalogItem("normalizedAttributeByClassificationLevel",
                    "Analytic returning the named attribute from the context converted to base currency values as double",
                    ctor, ParameterType.ASSET_DOUBLE, parameters);
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
        }
        return cItem;
    }
}
