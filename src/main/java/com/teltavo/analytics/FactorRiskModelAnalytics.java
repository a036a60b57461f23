package com.teltavo.analytics;

import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.riskmodel.FactorRiskModelUtils;
import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Risk model analytics
 */
public final class FactorRiskModelAnalytics {
  /**
   * All members are static; the private constructor prevents instances.
   */
  private FactorRiskModelAnalytics() {
  }

  /**
   * Cut-off for alpha-factor normalisation and for the pseudo-inverses in computeQinvVec.
   */
  public static final double TOLERANCE = 1e-9;

  public static RealVector computeAllFactorVariances(FactorRiskModel frm, RealVector factorExp, double scale) {
    int numFactor = frm.getFactorCount();
    RealVector d = new ArrayRealVector(numFactor);
    for (int i = 0; i < numFactor; i++) {
      double singleFactorExp = factorExp.getEntry(i);
      // Standalone variance of each factor, h_i^2 * Cov_ii * scale, with no cross terms. For
      // example, 2*2*0.04*1 = 0.16. The entries need not add up to the total factor variance.
      d.setEntry(i, singleFactorExp * singleFactorExp * frm.getCovariance(i, i) * scale);
    }
    return d;
  }

  public static Map<String, Double> computeAllFactorVariances(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    RealVector vec = computeAllFactorVariances(frm, computeFactorHoldings(frm, currencyHoldings), 1.0d);
    Map<String, Double> vars = Maps.newHashMap();
    // Keys the result by factor name, reading the entry at that factor's index.
    for (Map.Entry<String, Integer> e : frm.getFactorIndices().entrySet())
      vars.put(e.getKey(), vec.getEntry(e.getValue().intValue()));
    return vars;
  }

  public static Map<String, Double> computeAllFactorVariances(FactorRiskModel frm, RealVector factorHoldings) {
    RealVector vec = computeAllFactorVariances(frm, factorHoldings, 1.0d);
    Map<String, Double> vars = Maps.newHashMap();
    for (Map.Entry<String, Integer> e : frm.getFactorIndices().entrySet())
      vars.put(e.getKey(), vec.getEntry(e.getValue().intValue()));
    return vars;
  }

  /**
   * Computes the factor variances based on PW cov distributions.
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static Map<String, Double> computeCovDistAllFactorVariances(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    RealVector factorHoldings = Analytics.mMult(frm.getFactorExposures(), currencyHoldings);
    // Entry k is (Cov h)_k * h_k, which includes cross terms, so the entries sum to h' Cov h.
    // preMultiply gives h' Cov, which equals Cov h for a symmetric covariance. With h=(1,2) and
    // Cov=[[0.04,0.01],[0.01,0.09]], Cov h=(0.06,0.19), the entries are (0.06,0.38), and the total
    // is 0.44.
    RealVector factorVars = frm.getCovarianceMatrix().preMultiply(factorHoldings).ebeMultiply(factorHoldings);
    Map<String, Double> retVal = Maps.newHashMap();
    for (Map.Entry<String, Integer> e : frm.getFactorIndices().entrySet())
      retVal.put(e.getKey(), factorVars.getEntry(e.getValue().intValue()));
    return retVal;
  }

  /**
   * Computes the factor variances based on PW cov distributions.
   *
   * @param frm
   * @param factorHoldings
   * @return
   */
  public static Map<String, Double> computeCovDistAllFactorVariances(FactorRiskModel frm, RealVector factorHoldings) {
    RealVector factorVars = frm.getCovarianceMatrix().preMultiply(factorHoldings).ebeMultiply(factorHoldings);
    Map<String, Double> retVal = Maps.newHashMap();
    for (Map.Entry<String, Integer> e : frm.getFactorIndices().entrySet())
      retVal.put(e.getKey(), factorVars.getEntry(e.getValue().intValue()));
    return retVal;
  }

  /**
   * Computes the total variance invested in the active factors.
   *
   * @param frm
   * @param factorExp
   * @param scale
   * @return
   */
  public static double computeActiveFactorVariance(FactorRiskModel frm, RealVector factorExp, double scale) {
    double d = frm.getCovarianceMatrix().preMultiply(factorExp).dotProduct(factorExp);
    // Any negative value throws, including one of rounding size; it is not clamped to zero.
    if (d < 0) {
      throw new IllegalArgumentException("Variance cannot be negative! Something seems to be wrong with the covariance matrix!");
    }
    return d * scale;
  }

  /**
   * Computes the factor variance
   *
   * @param frm
   * @param currencyHoldings
   * @param scale
   * @return
   */
  public static double computeFactorVariance(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, double scale) {
    RealVector factorExp = Analytics.mMult(frm.getFactorExposures(), currencyHoldings);
    double d = frm.getCovarianceMatrix().preMultiply(factorExp).dotProduct(factorExp);
    if (d < 0) {
      throw new IllegalArgumentException("Variance cannot be negative! Something seems to be wrong with the covariance matrix!");
    }
    return d * scale;
  }

  /**
   * Computes b' * Cov * b
   *
   * @param frm
   * @param factorHoldings
   * @return
   */
  public static double computeFactorVariance(FactorRiskModel frm, RealVector factorHoldings) {
    double d = frm.getCovarianceMatrix().preMultiply(factorHoldings).dotProduct(factorHoldings);
    if (d < 0) {
      throw new IllegalArgumentException("Variance cannot be negative! Something seems to be wrong with the covariance matrix!");
    }
    return d;
  }

  /**
   * Computes the factor returns
   *
   * @param frm
   * @param factorReturns
   * @return
   */
  public static RealVector computeFactorReturns(FactorRiskModel frm, Map<String, Double> factorReturns) {
    return FactorRiskModelUtils.getFactorReturnsVector(frm, factorReturns);
  }

  /**
   * Computes the specific variances (omega_i * h_i^2 )
   *
   * @param frm
   * @param currencyHoldings
   * @param scale
   * @return
   */
  public static Map<Asset, Double> computeSpecificVariances(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, double scale) {
    return Analytics.scale(Analytics.computePointwiseProduct(frm.computeSpecQw(currencyHoldings), currencyHoldings), scale);
  }

  /**
   * Computes the total specific variance.
   *
   * @param frm
   * @param currencyHoldings
   * @param scale
   * @return
   */
  public static double computeTotalSpecificVariance(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, double scale) {
    // Sum of w_i * (specific Q w)_i, the specific part of w' Q w.
    return Analytics.computeInnerProduct(frm.computeSpecQw(currencyHoldings), currencyHoldings, null) * scale;
  }

  /**
   * Computes the total variances for each asset.
   *
   * @param frm
   * @param baseSet
   * @param scale
   * @return
   */
  public static Map<Asset, Double> computeAssetVariances(FactorRiskModel frm, Set<Asset> baseSet, double scale) {
    if (baseSet.isEmpty()) {
      // An empty base set returns a new empty map without consulting the model.
      return Maps.newHashMap();
    }
    Map<Asset, Double> retMap = Maps.newHashMap();
    for (Asset asset : baseSet) {
      Map<Asset, Double> currencyHoldings = new HashMap<Asset, Double>();
      currencyHoldings.put(asset, 1.0);
      // Qw of a unit holding in one asset gives Q_aa, the asset's total variance. An asset with no
      // resulting entry is omitted rather than set to 0.
      Double d = computeQw(frm, currencyHoldings).get(asset);
      if (d != null) {
        retMap.put(asset, d);
      }
    }
    return Analytics.scale(retMap, scale);
  }

  /**
   * Computes the factor contributions for each asset.
   *
   * @param frm
   * @param currencyHoldings
   * @param fReturns
   * @param baseSet
   * @return
   */
  public static Map<Asset, Double> computeAssetLevelFactorContributions(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, RealVector fReturns,
    Set<Asset> baseSet) {
    Map<Asset, Double> assetFactorReturns = Analytics.mMult(frm.getFactorExposures(), fReturns, baseSet);
    return Analytics.computePointwiseProduct(currencyHoldings, assetFactorReturns);
  }

  /**
   * Computes the factor level contributions for each asset.
   *
   * @param assetFactorReturns
   * @param currencyHoldings
   * @return
   */
  public static Map<Asset, Double> computeAssetLevelFactorContributions(Map<Asset, Double> assetFactorReturns, Map<Asset, Double> currencyHoldings) {
    return Analytics.computePointwiseProduct(currencyHoldings, assetFactorReturns);
  }

  /**
   * Computes the factor holdings.
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static RealVector computeFactorHoldings(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    return Analytics.mMult(frm.getFactorExposures(), currencyHoldings);
  }

  /**
   * For each asset the factor return is computed as: sum_j (B_ij f_j )
   *
   * @param frm
   * @param fReturns
   *          - the factor return expectations
   * @param baseSet
   *          all assets
   * @return asset level factor returns.
   */
  public static Map<Asset, Double> computeAssetFactorReturns(FactorRiskModel frm, RealVector fReturns, Set<Asset> baseSet) {
    return Analytics.mMult(frm.getFactorExposures(), fReturns, baseSet);
  }

  /**
   * Computes the factor variance for group of factors.
   *
   * @param factorHoldings
   * @param factorGroup
   * @return sum_k(sum_l(b_k * b_l * Cov_kl))
   */
  public static double computeFactorGroupVariance(FactorRiskModel frm, Set<String> factorGroup, RealVector factorHoldings, double scale) {
    // A null or empty group returns 0 before any scaling.
    if (factorGroup == null || factorGroup.isEmpty()) {
      return 0.0d;
    }
    return computeFactorGroupVariance(frm, factorHoldings, getFactorIndices(frm, factorGroup)) * scale;
  }

  /**
   * Determines the factor indices for a factor group.
   *
   * @param frm
   * @param factorGroup
   * @return
   */
  public static int[] getFactorIndices(FactorRiskModel frm, Set<String> factorGroup) {
    Map<String, Integer> indexMap = frm.getFactorIndices();
    List<Integer> indices = Lists.newArrayList();
    for (String f : factorGroup) {
      Integer index = indexMap.get(f);
      if (index != null) {
        indices.add(index);
      }
    }
    // Names unknown to the model are dropped, so the array may be shorter than the group. Its
    // order follows the set's iteration order.
    int[] findices = new int[indices.size()];
    for (int i = 0; i < indices.size(); i++) {
      findices[i] = indices.get(i);
    }
    return findices;
  }

  /**
   * Computes the variance for a group of named factors from the factor covariance matrix.
   *
   * @param frm
   * @param factorHoldings
   * @param fIndices
   * @return sum_k(sum_l(b_k * b_l * Cov_kl))
   */
  public static double computeFactorGroupVariance(FactorRiskModel frm, RealVector factorHoldings, int[] fIndices) {
    // Returning early matters because getSubMatrix rejects empty index arrays.
    if (fIndices == null || fIndices.length == 0) {
      return 0.0d;
    }
    // Compute b_g' * Cov_gg * b_g over the group's factors only
    RealMatrix subM = frm.getCovarianceMatrix().getSubMatrix(fIndices, fIndices);
    RealVector subV = new ArrayRealVector(fIndices.length);
    for (int i = 0; i < fIndices.length; i++) {
      subV.setEntry(i, factorHoldings.getEntry(fIndices[i]));
    }
    // Equals b_g' Cov_gg b_g, so cross terms between group members count but terms with outside
    // factors do not.
    return subM.preMultiply(subV).dotProduct(subV);
  }

  /**
   * @param frm
   * @param factorHoldings
   * @param factorGroup
   * @return - sum_k(b_k)
   */
  public static double computeFactorGroupExposure(FactorRiskModel frm, RealVector factorHoldings, Set<String> factorGroup) {
    if (factorGroup == null || factorGroup.isEmpty()) {
      return 0.0d;
    }
    Map<String, Integer> indexMap = frm.getFactorIndices();
    double value = 0.0d;

    for (String f : factorGroup) {
      Integer index = indexMap.get(f);
      if (index != null) {
        // Names the model does not know are skipped.
        value += factorHoldings.getEntry(index);
      }
    }
    return value;
  }

  /**
   * @param frm
   * @param factorHoldings
   * @param fReturns
   * @param factorGroup
   * @return - sum_k(b_k * f_k) for the factors in the set.
   */
  public static double computeFactorGroupContribution(FactorRiskModel frm, RealVector factorHoldings, RealVector fReturns, Set<String> factorGroup) {
    if (factorGroup == null || factorGroup.isEmpty()) {
      return 0.0d;
    }
    Map<String, Integer> indexMap = frm.getFactorIndices();
    double value = 0.0d;

    for (String f : factorGroup) {
      Integer index = indexMap.get(f);
      if (index != null) {
        value += factorHoldings.getEntry(index) * fReturns.getEntry(index);
      }
    }
    return value;
  }

  /**
   * Computes the specific variances for each asset.
   *
   * @param frm
   * @param baseSet
   * @param scale
   * @return
   */
  public static Map<Asset, Double> computeSpecificVariances(FactorRiskModel frm, Set<Asset> baseSet, double scale) {
    if (baseSet.isEmpty()) {
      return Maps.newHashMap();
    }
    Map<Asset, Double> retMap = Maps.newHashMap();
    for (Asset asset : baseSet) {
      Map<Asset, Double> currencyHoldings = new HashMap<Asset, Double>();
      currencyHoldings.put(asset, 1.0);
      // With a unit holding the specific Qw entry is the asset's own specific variance.
      Double d = frm.computeSpecQw(currencyHoldings).get(asset);
      if (d != null) {
        retMap.put(asset, d);
      }
    }
    return Analytics.scale(retMap, scale);
  }

  /**
   * For each asset the residual asset return is computed as: forwardReturn(i) - sum_j (B_ij f_j ) - R_F
   *
   * @param frm
   * @param baseSet
   *          all assets
   * @param forwardReturns
   *          - the forward return expectations
   * @param fReturns
   *          - the factor return expectations
   * @param riskFreeRate
   *          - R_F
   * @return residual asset level returns.
   */
  public static Map<Asset, Double> computeAssetSpecificReturns(FactorRiskModel frm, RealVector fReturns, Map<Asset, Double> forwardReturns, double riskFreeRate,
    Set<Asset> baseSet) {
    Map<Asset, Double> assetFactorReturns = computeAssetFactorReturns(frm, fReturns, baseSet);
    Map<Asset, Double> attr = Analytics.computeSubtraction(forwardReturns, assetFactorReturns);
    // Subtracts the risk-free rate from each baseSet asset after the factor returns. For example,
    // 0.08 - 0.05 - 0.01 = 0.02.
    attr = Analytics.computeSubtraction(attr, riskFreeRate, baseSet);
    return attr;
  }

  /**
   * Computes the total variance of the holdings.
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static double computeTotalVariance(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    return computeTotalVariance(frm, currencyHoldings, currencyHoldings.keySet());
  }

  /**
   * Computes the total variance invested in selected assets - the cross-correlation terms of this computation are determined by the full set of assets.
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return
   */
  public static double computeTotalVariance(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> filteredHoldings = filterHoldings(frm, currencyHoldings, baseSet);
    // w' Q w over the filtered holdings. Base-set assets that are not held enter with 0 and add
    // nothing.
    return Analytics.computeInnerProduct(filteredHoldings, computeQw(frm, filteredHoldings));
  }

  /**
   * Computes the total risk
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static double computeTotalRisk(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    return StrictMath.sqrt(computeTotalVariance(frm, currencyHoldings));
  }

  /**
   * Similar to TotalRisk but subtracts the benchmark holdings, scaled to the reference size, first.
   *
   * @param frm
   * @param currencyHoldings
   * @param benchmark
   * @param referenceSize
   * @return
   */
  public static double computeTotalActiveRisk(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Map<Asset, Double> benchmark, double referenceSize) {
    // Active holdings are the holdings minus the benchmark rescaled to referenceSize.
    return computeTotalRisk(frm, Analytics.computeSubtraction(currencyHoldings, Analytics.scaleToReferenceValue(benchmark, referenceSize)));
  }

  /**
   * Computes the factor returns analytic for a set assets.
   *
   * @param frm
   * @param factorReturns
   * @param currencyHoldings
   * @return
   */
  public static double computeFactorReturns(FactorRiskModel frm, RealVector factorReturns, Map<Asset, Double> currencyHoldings) {
    // Sum over factors of b_k * f_k.
    return Analytics.getSumOfElements(Analytics.computeAllFactorReturns(computeFactorHoldings(frm, currencyHoldings), factorReturns));
  }

  /**
   * Computes the specific return: the total return minus the return explained by the factors.
   *
   * @param frm
   * @param factorReturns
   * @param currencyHoldings
   * @param returns
   * @return
   */
  public static double computeSpecificReturns(FactorRiskModel frm, RealVector factorReturns, Map<Asset, Double> currencyHoldings, Map<Asset, Double> returns) {
    // TODO: Compute returns contributes by setting up exposures. (predicted returns)
    double totalReturns = Analytics.computeReturns(currencyHoldings, returns);
    double factorOnlyReturns = Analytics.getSumOfElements(Analytics.computeAllFactorReturns(computeFactorHoldings(frm, currencyHoldings), factorReturns));

    // Whatever the factors do not explain is attributed to specific return.
    return (totalReturns - factorOnlyReturns);
  }

  /**
   * Computes the vector of factor risk contributions.
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static RealVector computeAllFactorRisks(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    Map<String, Integer> indices = frm.getFactorIndices();
    RealVector factorRisks = new ArrayRealVector(indices.size());
    for (Map.Entry<String, Integer> e : indices.entrySet()) {
      int factorIndex = indices.get(e.getKey()).intValue();
      // Standalone factor volatility sqrt(Cov_kk) times the factor holding. The holding's sign is
      // kept, so an entry can be negative.
      factorRisks.setEntry(e.getValue().intValue(), StrictMath.sqrt(frm.getCovariance(factorIndex, factorIndex))
          * Analytics.computeInnerProduct(frm.getFactorExposures().get(factorIndex), currencyHoldings));
    }
    return factorRisks;
  }

  /**
   * Computes the risk contribution for each factor
   *
   * @param frm
   * @param factorHoldings
   * @return
   */
  public static Map<String, Double> computeAllFactorRisks(FactorRiskModel frm, RealVector factorHoldings) {
    Map<String, Integer> indices = frm.getFactorIndices();
    Map<String, Double> factorRisks = new HashMap<String, Double>(indices.size());
    for (Map.Entry<String, Integer> e : indices.entrySet()) {
      int factorIndex = indices.get(e.getKey()).intValue();
      // The same standalone risk, from precomputed factor holdings.
      factorRisks.put(e.getKey(), StrictMath.sqrt(frm.getCovariance(factorIndex, factorIndex)) * factorHoldings.getEntry(factorIndex));
    }
    return factorRisks;
  }

  /**
   * Computes the total return attributable to a factor group.
   *
   * @param frm
   * @param factorHoldings
   * @param factorReturns
   * @param factorNames
   * @return
   */
  public static double computeFactorGroupReturns(FactorRiskModel frm, RealVector factorHoldings, RealVector factorReturns, Set<String> factorNames) {
    double groupReturns = 0.0;
    Map<String, Integer> indicesMap = frm.getFactorIndices();
    RealVector allFactorReturns = Analytics.computeAllFactorReturns(factorHoldings, factorReturns);
    for (String factor : factorNames) {
      // Every name must be a model factor. An unknown name makes get return null, which throws
      // NullPointerException on unboxing; the exposure and contribution methods skip such names
      // instead.
      groupReturns += allFactorReturns.getEntry(indicesMap.get(factor));
    }
    return groupReturns;
  }

  /**
   * Computes the total risk attributable to a factor group.
   *
   * @param frm
   * @param factorHoldings
   * @param factorNames
   * @return
   */
  public static double computeFactorGroupRisk(FactorRiskModel frm, RealVector factorHoldings, Set<String> factorNames) {
    // Includes the covariance between factors inside the group.
    return StrictMath.sqrt(computeFactorGroupVariance(frm, factorNames, factorHoldings, 1.0));
  }

  /**
   * Computes the total factor risk.
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static double computeFactorRisk(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    // Passing all factor names makes the group the whole model, so this is sqrt(b' Cov b).
    return computeFactorGroupRisk(frm, computeFactorHoldings(frm, currencyHoldings), frm.getFactorNames());
  }

  /**
   * Computes the total specific risk
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static double computeSpecificRisk(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    return StrictMath.sqrt(computeTotalSpecificVariance(frm, currencyHoldings, 1.0));
  }

  public static int computeTotalRejectedNames(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    Set<Asset> assets = Sets.newHashSet(currencyHoldings.keySet());
    // Counts held assets that the model does not cover.
    assets.removeAll(frm.getAllAssets());
    return assets.size();
  }

  /**
   * Computes the predicted portfolio beta of holdings relative to a benchmark portfolio.
   *
   * @param frm
   * @param benchmark
   * @param currencyHoldings
   * @return predicted portfolio beta.
   */
  public static double computePredictedBeta(FactorRiskModel frm, Map<Asset, Double> benchmark, Map<Asset, Double> currencyHoldings) {
    // Portfolio beta is linear in holdings: sum of w_i * beta_i. Assets missing from the beta map
    // do not contribute.
    return Analytics.computeInnerProduct(computePredictedBetas(frm, benchmark), currencyHoldings);
  }

  /**
   * Computes the predicted beta of each asset relative to a benchmark portfolio
   *
   * @param frm
   * @param bm
   *          Market portfolio to compute the betas against
   * @return Map of predicted betas
   */
  public static Map<Asset, Double> computePredictedBetas(FactorRiskModel frm, Map<Asset, Double> bm) {
    double marketVar = computeTotalVariance(frm, bm);
    // A market variance equal to zero within the comparator's tolerance counts as riskless, which
    // keeps the division below finite.
    if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(marketVar, 0.0d) == 0) {
      throw new IllegalArgumentException("Cannot compute beta for a riskless market");
    }

    // covMat comes from the RiskModel, RealMatrix
    RealVector mtBtE = frm.getCovarianceMatrix().preMultiply(computeFactorHoldings(frm, bm));

    // Step is to calculate b*F*b'*e, which is done below
    // Do factor* part
    Set<Asset> masterSet = frm.getAllAssets();
    Map<Asset, Double> factorQw = Analytics.mMult(frm.getFactorExposures(), mtBtE, masterSet);

    // Do specific (diagonal) part: omega*e
    Map<Asset, Double> specQw = frm.computeSpecQw(bm);

    // beta_i = (Q bm)_i / (bm' Q bm), where Q bm is the factor part B Cov B' bm plus the specific
    // part. A covariance with the market of 0.03 against a market variance of 0.02 gives a beta of
    // 1.5. The factor part covers every model asset.
    return Analytics.scale(Analytics.computeAddition(factorQw, specQw), 1.0d / marketVar);
  }

  /**
   * Computes (BTB)^-1 pseudoInverse as independent part of formulas
   *
   * @param frm
   * @param baseSet
   * @return
   */
  public static RealMatrix computeBTBPlus(FactorRiskModel frm, Set<Asset> baseSet) {
    // A pseudo-inverse is used so that a rank-deficient B'B still yields a result.
    return Analytics.computePseudoInverse(FactorRiskModelUtils.computeBTB(frm.getFactorExposures(), baseSet));
  }

  /**
   * Computes the apparent variance stemming from the alpha factor.
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @param vol
   *          likely value is 4* Sum_i(variance(alphaExpectations_i))/NumberOfAssets
   * @return
   */
  public static double computeAlphaFactorVariance(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet, double vol) {
    Map<Asset, Double> w = filterHoldings(frm, currencyHoldings, baseSet);
    // Passes the raw holdings because computeAlphaFactor applies the same filterHoldings itself,
    // so f and w share one asset set.
    Map<Asset, Double> f = computeAlphaFactor(frm, currencyHoldings, baseSet);
    double fw = Analytics.computeInnerProduct(f, w);
    // If (B'B)^+ is the Moore–Penrose inverse, f is the unit residual of w and fw equals that
    // residual's length. The result is then vol times its squared length; a residual norm of 0.2
    // with vol 0.5 gives 0.02.
    return vol * fw * fw;
  }

  /**
   * Computes the total risk from factor, specific, and alpha factor.
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @param vol
   *          likely value is 4* Sum_i(variance(alphaExpectations_i))/NumberOfAssets
   * @return
   */
  public static double computeTotalRiskWithAlphaFactor(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet, double vol) {
    return StrictMath.sqrt(computeTotalVariance(frm, currencyHoldings, baseSet) + computeAlphaFactorVariance(frm, currencyHoldings, baseSet, vol));
  }

  /**
   * Computes the alpha factor given portfolio current holdings and assets.
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return
   */
  public static Map<Asset, Double> computeAlphaFactor(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    // First we have to filter out anything that's not the base set
    Map<Asset, Double> w = filterHoldings(frm, currencyHoldings, baseSet);
    List<Attribute<Double>> b = frm.getFactorExposures();
    // NOTE: We use the pinv of the entire set
    RealVector btbPlusBtW = computeBTBPlus(frm, baseSet).preMultiply(Analytics.mMult(b, w));
    // The alpha factor is the part of w left after projecting onto the span of the factor
    // exposures over baseSet: w - B (B'B)^+ B' w. Its inner product with every exposure column is
    // then zero.
    Map<Asset, Double> factor = Analytics.computeSubtraction(w, Analytics.mMult(b, btbPlusBtW, baseSet));

    // Normalize the factor to unit length unless it is (near) zero
    double norm = Analytics.compute2Norm(factor);
    // A (near) zero residual is returned unscaled, which avoids dividing by almost zero. The
    // result is then not unit length.
    if (norm > TOLERANCE)
      return Analytics.scale(factor, 1.0d / norm);
    else
      return factor;
  }

  /**
   * Returns a copy keyed exactly by (baseSet ∩ model assets), or by all model assets when baseSet
   * is null. Holdings outside that set are dropped and absent members get 0. Holdings {A:5, X:2},
   * baseSet {A,B}, model {A,B,C} give {A:5, B:0}. The input map is not modified.
   */
  private static Map<Asset, Double> filterHoldings(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> holdings = Maps.newHashMap(currencyHoldings);
    Set<Asset> assets;
    if (baseSet != null) {
      assets = Sets.newHashSet(baseSet);
      assets.retainAll(frm.getAllAssets());
    } else
      assets = Sets.newHashSet(frm.getAllAssets());
    holdings.keySet().retainAll(assets);
    // Add missing assets with zero holdings
    assets.removeAll(holdings.keySet());
    for (Asset a : assets) {
      holdings.put(a, 0.0d);
    }
    return holdings;
  }

  /**
   * Computes the Marginal Risk Contributions (MRC) from factor risk for the given asset set
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return MFCR[A] = qw(A)/Vol(Portfolio)
   */
  public static Map<Asset, Double> computeMCFR(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> filteredHoldings = filterHoldings(frm, currencyHoldings, baseSet);
    Map<Asset, Double> qw = computeFactorQw(frm, filteredHoldings);
    double factorRisk = StrictMath.sqrt(Analytics.computeInnerProduct(qw, filteredHoldings));
    // Divides by the factor risk without a guard. Zero factor risk gives infinite or NaN entries,
    // not an exception.
    return Analytics.scale(qw, 1.0d / factorRisk);
  }

  /**
   * Computes the Marginal Risk Contributions (MRC) from specific risk for the given asset set
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return MFCR[A] = omega*w(A)/Vol(Portfolio) filtered by baseSet if included.
   */
  public static Map<Asset, Double> computeMCSR(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> filteredHoldings = filterHoldings(frm, currencyHoldings, baseSet);
    Map<Asset, Double> specQw = frm.computeSpecQw(currencyHoldings);
    double specifiRisk = StrictMath.sqrt(Analytics.computeInnerProduct(specQw, filteredHoldings));
    Map<Asset, Double> mcsr = Analytics.scale(specQw, 1.0d / specifiRisk);
    if (baseSet != null) {
      // Trimming to baseSet happens after the risk is computed, so the normalisation uses every
      // filtered holding. A null baseSet keeps every entry.
      mcsr.keySet().retainAll(baseSet);
    }
    return mcsr;
  }

  /**
   * Computes the Marginal Risk Contributions (MRC) from total risk for the given asset set
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return MTCR[A] = qw(A)/Vol(Portfolio)
   */
  public static Map<Asset, Double> computeMCTR(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> filteredHoldings = filterHoldings(frm, currencyHoldings, baseSet);
    Map<Asset, Double> qw = computeQw(frm, filteredHoldings);
    double totalRisk = StrictMath.sqrt(Analytics.computeInnerProduct(qw, filteredHoldings));
    Map<Asset, Double> mctr = Analytics.scale(qw, 1.0d / totalRisk);
    if (baseSet != null) {
      mctr.keySet().retainAll(baseSet);
    }
    return mctr;
  }

  /**
   * Computes Q*w which reflects the transformation of the risk model from a lower rank operator into a full rank identity matrix...
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static Map<Asset, Double> computeQw(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    // Uses the holdings' own assets as the base set, so the factor part is evaluated only where
    // there are holdings.
    return computeQw(frm, currencyHoldings, currencyHoldings.keySet());
  }

  /**
   * Computes Q(baseSet)*w which reflects the transformation of the risk model from a lower rank operator into a full rank identity matrix...
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return
   */
  public static Map<Asset, Double> computeQw(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> specQw = frm.computeSpecQw(currencyHoldings);
    Map<Asset, Double> factorQw = computeFactorQw(frm, currencyHoldings, baseSet);
    return Analytics.computeAddition(factorQw, specQw);
  }

  /**
   * Computes Q*w which reflects the transformation of the risk model from a lower rank operator into a full rank identity matrix...
   *
   * @param frm
   * @param currencyHoldings
   * @return
   */
  public static Map<Asset, Double> computeFactorQw(FactorRiskModel frm, Map<Asset, Double> currencyHoldings) {
    return computeFactorQw(frm, currencyHoldings, currencyHoldings.keySet());
  }

  /**
   * Computes Q*w which reflects the transformation of the risk model from a lower rank operator into a full rank identity matrix...
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return
   */
  public static Map<Asset, Double> computeFactorQw(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    // Maps holdings into factor space, applies the covariance, and maps back onto the baseSet
    // assets: B Cov B' w.
    RealVector fQw = frm.getCovarianceMatrix().preMultiply(computeFactorHoldings(frm, currencyHoldings));
    return Analytics.mMult(frm.getFactorExposures(), fQw, baseSet);
  }

  /**
   * Computes the Marginal Contributions of each asset to active risk
   *
   * @param frm
   * @param portfolioHoldings
   * @param benchmark
   * @param referenceSize
   * @param baseSet
   * @return
   */
  public static Map<Asset, Double> computeMCAR(FactorRiskModel frm, Map<Asset, Double> portfolioHoldings, Map<Asset, Double> benchmark, double referenceSize,
    Set<Asset> baseSet) {
    // Marginal contributions to total risk taken on the active holdings.
    return computeMCTR(frm, Analytics.computeActiveHoldings(portfolioHoldings, benchmark, referenceSize), baseSet);
  }

  /**
   * Computes the Marginal Factor Contributions of to factor risk for each factor.
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return MFCR = b(F)Q*w/std(w)
   */
  public static Map<String, Double> computeFactorMCFR(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> filteredHoldings = filterHoldings(frm, currencyHoldings, baseSet);
    RealVector fQw = frm.getCovarianceMatrix().preMultiply(computeFactorHoldings(frm, filteredHoldings));

    double factorRisk = computeFactorRisk(frm, filteredHoldings);
    Map<String, Double> mctr = Maps.newHashMap();
    Map<String, Integer> indices = frm.getFactorIndices();
    for (Map.Entry<String, Integer> e : indices.entrySet())
      mctr.put(e.getKey(), fQw.getEntry(e.getValue().intValue()) / factorRisk);
    return mctr;
  }

  /**
   * Computes the Marginal Factor Contributions of to total risk for each factor.
   *
   * @param frm
   * @param currencyHoldings
   * @param baseSet
   * @return MFCR = b(F)Q*w/std(w)
   */
  public static Map<String, Double> computeFactorMCTR(FactorRiskModel frm, Map<Asset, Double> currencyHoldings, Set<Asset> baseSet) {
    Map<Asset, Double> filteredHoldings = filterHoldings(frm, currencyHoldings, baseSet);
    RealVector fQw = frm.getCovarianceMatrix().preMultiply(computeFactorHoldings(frm, filteredHoldings));

    double totalRisk = computeTotalRisk(frm, filteredHoldings);
    Map<String, Double> mctr = Maps.newHashMap();
    Map<String, Integer> indices = frm.getFactorIndices();
    for (Map.Entry<String, Integer> e : indices.entrySet())
      mctr.put(e.getKey(), fQw.getEntry(e.getValue().intValue()) / totalRisk);
    return mctr;
  }

  /**
   * Computes the Marginal Factor Contributions to active risk (MFCAR). The factor sensitivities to active risk.
   *
   * @param frm
   * @param portfolioHoldings
   * @param benchmark
   * @param referenceSize
   * @param baseSet
   * @return MFCAR = b(F)'Q*w(active)/std(w)
   */
  public static Map<String, Double> computeFactorMCAR(FactorRiskModel frm, Map<Asset, Double> portfolioHoldings, Map<Asset, Double> benchmark, double referenceSize,
    Set<Asset> baseSet) {
    return computeFactorMCTR(frm, Analytics.computeActiveHoldings(portfolioHoldings, benchmark, referenceSize), baseSet);
  }

  /**
   * Computes Implied Alpha of an optimal portfolio
   *
   * @param frm
   * @param benchmark
   * @param aversion
   * @param refSize
   * @param baseSet
   * @return iAlpha = (lambda/refSize)*Vol(bench)*Q*bench = (lambda*2/refSize)*Q* bench
   */
  public static Map<Asset, Double> computeImpliedAlpha(FactorRiskModel frm, Map<Asset, Double> benchmark, double aversion, double refSize, Set<Asset> baseSet) {
    // Q bench is evaluated only on the benchmark's own assets, because computeQw uses the
    // holdings' key set as its base set.
    Map<Asset, Double> qw = computeQw(frm, benchmark);
    Map<Asset, Double> iAlpha = Maps.newHashMap();
    for (Asset a : baseSet) {
      Double d = qw.get(a);
      if (d != null) {
        iAlpha.put(a, d);
      }
    }
    // iAlpha = (2 * aversion / refSize) * Q bench. Aversion 0.5 and refSize 100 scale by 0.01.
    // baseSet assets that get no entry in Q bench are left out rather than set to 0.
    return Analytics.scale(iAlpha, 2.0d * aversion / refSize);
  }

  /**
   * Computes the VaR of a portfolio
   *
   * @param riskmodel
   * @param holdings
   * @param benchmark
   * @param referenceValue
   * @param probability
   * @return
   */
  public static double computeValueAtRisk(FactorRiskModel riskmodel, Map<Asset, Double> holdings, Map<Asset, Double> benchmark, double referenceValue,
    double probability) {
    // Probability of loss:
    NormalDistribution nd = new NormalDistribution();
    double valueAtRisk = 0.0;
    if (benchmark == null) {
      // |z_p| times risk. p=0.05 gives z≈-1.645, so a risk of 10 yields about 16.45. The absolute
      // value makes p and 1-p give the same result. The default NormalDistribution has mean 0 and
      // standard deviation 1.
      valueAtRisk = nd.inverseCumulativeProbability(probability) * computeTotalRisk(riskmodel, holdings);
    } else {
      valueAtRisk = nd.inverseCumulativeProbability(probability) * FactorRiskModelAnalytics.computeTotalActiveRisk(riskmodel, holdings, benchmark, referenceValue);
    }
    return Math.abs(valueAtRisk);
  }

  /**
   * Computes the r2_dist = (q(b)'*w)^2/(sigma(w)*sigma(b))
   *
   * @param frm
   * @param holdings
   * @param benchmark
   * @return
   */
  public static double computeCoefficientOfDetermination(FactorRiskModel frm, Map<Asset, Double> holdings, Map<Asset, Double> benchmark) {
    Set<Asset> allAssets = Sets.newHashSet(holdings.keySet());
    allAssets.addAll(benchmark.keySet());

    // qb is evaluated over the union of both key sets, so held assets outside the benchmark still
    // get an entry.
    Map<Asset, Double> qb = computeQw(frm, benchmark, allAssets);
    double num = Analytics.computeInnerProduct(qb, holdings);
    double denom1 = computeTotalVariance(frm, holdings);
    double denom2 = Analytics.computeInnerProduct(qb, benchmark);
    if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(denom2, 0.0d) == 0) {
      throw new IllegalArgumentException("Cannot compute Coefficient Of Determination for a riskless benchmark");
    }
    // Squared correlation (w'Qb)^2 / (w'Qw * b'Qb). Only the benchmark variance is checked, so a
    // zero-variance portfolio yields NaN or infinity rather than an exception.
    return (num * num) / (denom1 * denom2);
  }

  /**
   * Computes the transfer coefficient assuming mean-variance optimality (i.e. IR)
   *
   * @param frm
   * @param alpha
   * @param portfolio
   * @return <alpha, h> / Vol(alpha, Qinv) * Vol(h)
   */
  public static double computeTransferCoefficient(FactorRiskModel frm, Map<Asset, Double> alpha, Map<Asset, Double> portfolio) {
    double risk = computeTotalRisk(frm, portfolio);
    double ir = StrictMath.sqrt(Analytics.computeInnerProduct(alpha, computeQinvVec(frm, alpha)));
    if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(risk, 0.0d) == 0) {
      throw new IllegalArgumentException("Cannot compute transfer coefficient for a riskless portfolio");
    }
    if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(ir, 0.0d) == 0) {
      throw new IllegalArgumentException("Cannot compute transfer coefficient for alpha that has zero mean-variance IR");
    }
    // alpha·h / (sqrt(alpha' Q^-1 alpha) * sqrt(h' Q h)). For a positive definite Q this lies in
    // [-1, 1] by Cauchy–Schwarz.
    return Analytics.computeInnerProduct(alpha, portfolio) / (ir * risk);
  }

  /**
   * Provides an efficient method of computing the Qinv*vec where vec is a vector of expected returns.
   *
   * @param frm
   * @param vec
   * @return
   */
  public static Map<Asset, Double> computeQinvVec(FactorRiskModel frm, Map<Asset, Double> vec) {
    // Uses the Woodbury identity. With Q = B C B' + Delta, Q^-1 vec = Delta^-1 vec - Delta^-1 B
    // (C^-1 + B' Delta^-1 B)^-1 B' Delta^-1 vec. Only factor-by-factor matrices are inverted,
    // never the asset-by-asset Q. Pseudo-inverses cut at TOLERANCE stand in for the inverses, so a
    // singular C still gives a result.
    List<Map<Asset, Double>> deltaInvB = computeDeltaInvB(frm);// computing Delta^-1B
    RealMatrix covInv = FactorRiskModelUtils.computePseudoInverse(frm.getCovarianceMatrix(), TOLERANCE);// Computing Covariance inverse
    // Computing (B'Delta^-1B + (cInverse) ^-1)
    RealMatrix bTDeltaInvB = computeBTDeltaInvB(frm, deltaInvB);
    RealMatrix invOfCovInvPlusBTDeltaInvB = FactorRiskModelUtils.computePseudoInverse(covInv.add(bTDeltaInvB), TOLERANCE);
    // x=(((Q^-1)^-1+B'Delta^-1B square)rectangular inverse)(B'Delta^-1)vec
    Map<Asset, Double> prod = computeDeltaInvVec(frm, vec);// Delta^-1*vec
    // Each element of deltaInvB is Delta^-1 times one factor's exposures, so this yields the
    // factor-length vector B' Delta^-1 vec.
    RealVector xterm = Analytics.mMult(deltaInvB, vec);// B'Delta^-1vec
    xterm = invOfCovInvPlusBTDeltaInvB.preMultiply(xterm);
    // Maps the factor-space correction back onto every model asset. It must cover the same asset
    // universe as prod so the subtraction lines up.
    Map<Asset, Double> term2 = Analytics.mMult(deltaInvB, xterm, frm.getAllAssets());
    return Analytics.computeSubtraction(prod, term2);
  }

  private static RealMatrix computeBTDeltaInvB(FactorRiskModel frm, List<Map<Asset, Double>> deltaInvB) {
    List<Attribute<Double>> exp = frm.getFactorExposures();
    int numFactors = exp.size();
    RealMatrix bTDeltaInvB = new Array2DRowRealMatrix(numFactors, numFactors);
    for (int i = 0; i < numFactors; i++) {
      // Fills only j >= i and mirrors each value, since B' Delta^-1 B is symmetric. With 3 factors
      // this takes 6 inner products instead of 9.
      for (int j = i; j < numFactors; j++) {
        Attribute<Double> attrCol = exp.get(j);
        Map<Asset, Double> attrRow = deltaInvB.get(i);
        double val = Analytics.computeInnerProduct(attrRow, attrCol);
        bTDeltaInvB.setEntry(i, j, val);
        bTDeltaInvB.setEntry(j, i, val);
      }
    }
    return bTDeltaInvB;
  }

  public static List<Map<Asset, Double>> computeDeltaInvB(FactorRiskModel frm) {
    List<Attribute<Double>> exp = frm.getFactorExposures();
    int numFactors = exp.size();

    List<Map<Asset, Double>> deltaInvB = new ArrayList<Map<Asset, Double>>(numFactors);
    for (int i = 0; i < numFactors; i++) {
      deltaInvB.add(computeDeltaInvVec(frm, exp.get(i)));
    }
    return deltaInvB;
  }

  public static Map<Asset, Double> computeDeltaInvVec(FactorRiskModel frm, Map<Asset, Double> vec) {
    // Entry i is vec_i divided by asset i's entry of getSpecificRisks(), which applies the
    // diagonal Delta^-1.
    return Analytics.computePointwiseDivision(vec, frm.getSpecificRisks(), true);// takes inverse of vector
  }

  /**
   * Computes GLS regression of the model from alphas.
   *
   * @param frm
   * @param r
   * @param alpha
   * @return
   */
  public static Pair<Double, Map<Asset, Double>> computeGLSRegression(FactorRiskModel frm, Map<Asset, Double> r, Map<Asset, Double> alpha) {
    // The GLS beta is computed as cov(r,alpha)/var(alpha)
    double numer = Analytics.computeInnerProduct(computeQinvVec(frm, r), alpha);
    double denom = Analytics.computeInnerProduct(computeQinvVec(frm, alpha), alpha);
    // beta = (r' Q^-1 alpha) / (alpha' Q^-1 alpha); 0.3 / 0.6 gives 0.5. There is no guard, so a
    // zero denominator yields an infinite or NaN beta.
    double beta = numer / denom;
    // Residual is e = r- beta*alpha
    Map<Asset, Double> residual = Analytics.computeSubtraction(r, Analytics.scale(alpha, beta));
    return Pair.of(beta, residual);
  }
}
