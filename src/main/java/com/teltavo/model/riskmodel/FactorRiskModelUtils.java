package com.teltavo.model.riskmodel;

import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.attribute.AttributeUtils;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Changes of factor basis for factor risk models, and the matrix helpers they use. A basis change
 * takes factor returns f to M f, and the covariance C to M C M'; the exposures are chosen so that
 * B C B' is unchanged, so every portfolio keeps its factor and total variance.
 */
public final class FactorRiskModelUtils {
	/**
	 * Singular values, and residual exposure norms relative to the original ones, up to this size
	 * count as zero.
	 */
	private static final double TOLERANCE = 1e-9;
	private static final String UNEXPLAINED = "Unexplained";

	private FactorRiskModelUtils() {
	}

	/**
	 * Which factors carry the market component of a model with market and country factors.
	 */
	public enum FactorRiskModelFocus {
		/** The market factors carry it: the model as it is. */
		MARKET_FOCUS,
		/** The country factors carry it: each one absorbs the market factors' returns. */
		COUNTRY_FOCUS;

		/**
		 * The token naming the focus in analytic expressions.
		 */
		public String toName() {
			return name();
		}
	}

	/**
	 * The model in the basis of the given focus, with the same factor names. With new factor
	 * returns f' = T f, the exposures become B T^-1 and the covariance T C T'. MARKET_FOCUS keeps
	 * T = I. COUNTRY_FOCUS adds the return of every market factor to each country factor
	 * (T(c,m) = 1), so a market exposure becomes the market exposure minus the country exposures.
	 * The market and country factors are the leaves below the first scheme node named "Market" or
	 * "Country" (or ending in ".Market", ".Country"). The right side holds factorReturns in the
	 * new basis, or null when factorReturns is null.
	 */
	public static Pair<FactorRiskModel, Map<String, Double>> getShiftedFocusFactorRiskModel(FactorRiskModel frm, ClassificationScheme scheme,
			Map<String, Double> factorReturns, FactorRiskModelFocus focus) {
		RealMatrix t = MatrixUtils.createRealIdentityMatrix(frm.getFactorCount());
		if (focus == FactorRiskModelFocus.COUNTRY_FOCUS) {
			for (int country : getGroupFactorIndices(frm, scheme, "Country")) {
				for (int market : getGroupFactorIndices(frm, scheme, "Market")) {
					t.setEntry(country, market, 1.0d);
				}
			}
		}
		RealMatrix tInverse = MatrixUtils.inverse(t);
		List<Attribute<Double>> exposures = Lists.newArrayList();
		for (int j = 0; j < frm.getFactorCount(); j++) {
			Attribute<Double> exposure = frm.getFactorExposures().get(j).makeMetaDataOnlyCopy();
			addCombination(exposure, frm.getFactorExposures(), tInverse.getColumnVector(j));
			exposures.add(exposure);
		}
		FactorRiskModel shifted = new FactorRiskModel(frm.getName(), frm.getDescription(), frm.getDate(), frm.getSpecificRisks(), exposures,
				t.multiply(frm.getCovarianceMatrix()).multiply(t.transpose()), frm.getBaseCurrency(), frm.getTags());
		return Pair.of(shifted, transformFactorReturns(frm, factorReturns, t, shifted));
	}

	/**
	 * The model over the user factors given by the leaf constituents of a classification, grouped
	 * by its scheme; see the list form.
	 */
	public static UserFactorRiskModelPack buildUserFactorRiskModelPack(FactorRiskModel frm, Map<String, Double> factorReturns,
			Classification userFactors) {
		ClassificationScheme scheme = userFactors.getClassificationScheme();
		List<Attribute<Double>> exposures = Lists.newArrayList();
		for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(scheme)) {
			Attribute<Double> constituents = userFactors.getConstituents(leaf);
			exposures.add(Attribute.getDoubleInstance(leaf.getName(), leaf.getDescription(), userFactors.getDate(), UnitType.NUMBER,
					constituents == null ? null : constituents.entrySet(), null));
		}
		return buildUserFactorRiskModelPack(frm, factorReturns, exposures, scheme);
	}

	/**
	 * The model re-expressed over user factors U, restricted to the model's assets. Each model
	 * factor's exposures are regressed on U: B_j = U A_j + R_j with A = (U'U)^+ U'B. Every residual
	 * R_j that is not zero, the part of factor j the user factors do not span, becomes a factor
	 * "Unexplained <factor j>". With M = [A; a unit row for each kept residual] the covariance is
	 * M C M', so that [U R] M C M' [U R]' = B C B' and every portfolio keeps its variance. The
	 * scheme holds the user factors as userScheme groups them (flat when null) and, below one
	 * "Unexplained" node, the residual factors. factorReturns are not used.
	 */
	public static UserFactorRiskModelPack buildUserFactorRiskModelPack(FactorRiskModel frm, Map<String, Double> factorReturns,
			List<Attribute<Double>> userFactorExposures, ClassificationScheme userScheme) {
		List<Attribute<Double>> b = frm.getFactorExposures();
		List<Attribute<Double>> exposures = Lists.newArrayList();
		for (Attribute<Double> u : userFactorExposures) {
			Attribute<Double> exposure = Attribute.getDoubleInstance(u.getName(), u.getDescription(), u.getDate(), UnitType.NUMBER);
			AttributeUtils.computeScaledAdditionInPlace(exposure, u, 1.0d, frm.getAllAssets());
			exposures.add(exposure);
		}
		RealMatrix utb = new Array2DRowRealMatrix(exposures.size(), b.size());
		for (int i = 0; i < exposures.size(); i++) {
			for (int j = 0; j < b.size(); j++) {
				utb.setEntry(i, j, innerProduct(exposures.get(i), b.get(j), null));
			}
		}
		RealMatrix a = computePseudoInverse(computeXTX(exposures, null), TOLERANCE).multiply(utb);
		List<double[]> rows = Lists.newArrayList(a.getData());
		List<Attribute<Double>> userExposures = Lists.newArrayList(exposures);
		Map<ClassificationNode, Double> unexplained = Maps.newLinkedHashMap();
		for (int j = 0; j < b.size(); j++) {
			Attribute<Double> residual = Attribute.getDoubleInstance(UNEXPLAINED + " " + b.get(j).getName(), b.get(j).getDescription(), frm.getDate(), UnitType.NUMBER);
			AttributeUtils.computeScaledAdditionInPlace(residual, b.get(j), 1.0d);
			addCombination(residual, userExposures, a.getColumnVector(j).mapMultiply(-1.0d));
			if (Math.sqrt(innerProduct(residual, residual, null)) > TOLERANCE * Math.sqrt(innerProduct(b.get(j), b.get(j), null))) {
				exposures.add(residual);
				double[] row = new double[b.size()];
				row[j] = 1.0d;
				rows.add(row);
				unexplained.put(new ClassificationNode(residual.getName(), residual.getDescription(), null), 1.0d);
			}
		}
		RealMatrix m = new Array2DRowRealMatrix(rows.toArray(new double[rows.size()][]));
		FactorRiskModel userModel = new FactorRiskModel(frm.getName(), frm.getDescription(), frm.getDate(), frm.getSpecificRisks(), exposures,
				m.multiply(frm.getCovarianceMatrix()).multiply(m.transpose()), frm.getBaseCurrency(), frm.getTags());

		Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
		if (userScheme == null) {
			for (Attribute<Double> u : userExposures) {
				children.put(new ClassificationNode(u.getName(), u.getDescription(), null), 1.0d);
			}
		} else {
			for (ClassificationNode child : userScheme.getRoot().getChildren()) {
				children.put(child, userScheme.getRoot().getWeight(child));
			}
		}
		if (!unexplained.isEmpty()) {
			children.put(new ClassificationNode(UNEXPLAINED, "Not spanned by the user factors", null, unexplained), 1.0d);
		}
		ClassificationScheme scheme = userScheme == null
				? new ClassificationScheme("User Factors", "User Factors", frm.getDate(), new ClassificationNode("Factor", "User Factors", null, children),
						Lists.newArrayList("factors"), null)
				: new ClassificationScheme(userScheme.getName(), userScheme.getDescription(), frm.getDate(), new ClassificationNode(userScheme.getRoot().getName(),
						userScheme.getRoot().getDescription(), userScheme.getRoot().getCode(), children), userScheme.getNonRootLevels(), userScheme.getTags());
		return new UserFactorRiskModelPack(userModel, scheme);
	}

	/**
	 * Entry i is the return of factor i; a factor missing from factorReturns gives 0.
	 */
	public static RealVector getFactorReturnsVector(FactorRiskModel frm, Map<String, Double> factorReturns) {
		RealVector returns = new ArrayRealVector(frm.getFactorCount());
		for (Map.Entry<String, Integer> e : frm.getFactorIndices().entrySet()) {
			Double value = factorReturns.get(e.getKey());
			if (value != null) {
				returns.setEntry(e.getValue(), value);
			}
		}
		return returns;
	}

	/**
	 * Moore-Penrose pseudo-inverse V S^+ U' from the singular value decomposition, where singular
	 * values up to tol count as zero.
	 */
	public static RealMatrix computePseudoInverse(RealMatrix m, double tol) {
		SingularValueDecomposition svd = new SingularValueDecomposition(m);
		double[] singularValues = svd.getSingularValues();
		RealMatrix sInverse = new Array2DRowRealMatrix(singularValues.length, singularValues.length);
		for (int i = 0; i < singularValues.length; i++) {
			if (singularValues[i] > tol) {
				sInverse.setEntry(i, i, 1.0d / singularValues[i]);
			}
		}
		return svd.getV().multiply(sInverse).multiply(svd.getUT());
	}

	/**
	 * B'B with B(a,i) the exposure of asset a to factor i, over baseSet (null: all assets).
	 */
	public static RealMatrix computeBTB(List<Attribute<Double>> exposures, Set<Asset> baseSet) {
		return computeXTX(exposures, baseSet);
	}

	/**
	 * X'X for the columns X_i, summed over the keys in baseSet (null: all keys); a missing entry is 0.
	 */
	public static <K> RealMatrix computeXTX(List<? extends Map<K, Double>> columns, Set<K> baseSet) {
		RealMatrix xtx = new Array2DRowRealMatrix(columns.size(), columns.size());
		for (int i = 0; i < columns.size(); i++) {
			for (int j = i; j < columns.size(); j++) {
				double value = innerProduct(columns.get(i), columns.get(j), baseSet);
				xtx.setEntry(i, j, value);
				xtx.setEntry(j, i, value);
			}
		}
		return xtx;
	}

	private static <K> double innerProduct(Map<K, Double> a, Map<K, Double> b, Set<K> baseSet) {
		double sum = 0.0d;
		for (Map.Entry<K, Double> e : a.entrySet()) {
			Double value = b.get(e.getKey());
			if (value != null && (baseSet == null || baseSet.contains(e.getKey()))) {
				sum += e.getValue() * value;
			}
		}
		return sum;
	}

	/**
	 * target += sum_i coefficients(i) * columns(i).
	 */
	private static void addCombination(Map<Asset, Double> target, List<Attribute<Double>> columns, RealVector coefficients) {
		for (int i = 0; i < columns.size(); i++) {
			if (coefficients.getEntry(i) != 0.0d) {
				AttributeUtils.computeScaledAdditionInPlace(target, columns.get(i), coefficients.getEntry(i));
			}
		}
	}

	/**
	 * The returns M f of the factors of newModel, or null when factorReturns is null.
	 */
	private static Map<String, Double> transformFactorReturns(FactorRiskModel frm, Map<String, Double> factorReturns, RealMatrix m, FactorRiskModel newModel) {
		if (factorReturns == null) {
			return null;
		}
		RealVector returns = m.operate(getFactorReturnsVector(frm, factorReturns));
		Map<String, Double> result = Maps.newLinkedHashMap();
		for (Map.Entry<String, Integer> e : newModel.getFactorIndices().entrySet()) {
			result.put(e.getKey(), returns.getEntry(e.getValue()));
		}
		return result;
	}

	/**
	 * The indices of the model factors below the first node, in getAllNodes order, named group or
	 * ending in "." + group; empty when there is none.
	 */
	private static Set<Integer> getGroupFactorIndices(FactorRiskModel frm, ClassificationScheme scheme, String group) {
		Set<Integer> indices = Sets.newHashSet();
		for (ClassificationNode node : ClassificationUtils.getAllNodes(scheme)) {
			if (node.getName().equals(group) || node.getName().endsWith("." + group)) {
				for (ClassificationNode leaf : ClassificationUtils.getAllLeafNodes(node)) {
					Integer index = frm.getFactorIndices().get(leaf.getName());
					if (index != null) {
						indices.add(index);
					}
				}
				return indices;
			}
		}
		return indices;
	}
}
