package com.teltavo.model.riskmodel;

import com.teltavo.model.Tag;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.currency.Currency;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

/**
 * A factor risk model: asset covariance Q = B C B' + Delta, where column i of B is the exposure
 * attribute of factor i (named by the attribute's name), C is the factor covariance matrix (row
 * and column i belong to factor i) and Delta is diagonal with the squared specific risks.
 */
public class FactorRiskModel {
	private final String name;
	private final String description;
	private final LocalDate date;
	private final Attribute<Double> specificRisks;
	private final List<Attribute<Double>> factorExposures;
	private final RealMatrix covariance;
	private final Currency baseCurrency;
	private final Set<Tag> tags;
	private final Map<String, Integer> factorIndices = Maps.newLinkedHashMap();
	private final Set<Asset> allAssets = Sets.newTreeSet();

	/**
	 * The list and matrix are not changed, so models may share them. tags may be null.
	 */
	public FactorRiskModel(String name, String description, LocalDate date, Attribute<Double> specificRisks, List<Attribute<Double>> factorExposures,
			RealMatrix covariance, Currency baseCurrency, Set<Tag> tags) {
		this.name = name;
		this.description = description;
		this.date = date;
		this.specificRisks = specificRisks;
		this.factorExposures = ImmutableList.copyOf(factorExposures);
		this.covariance = covariance;
		this.baseCurrency = baseCurrency;
		this.tags = tags == null ? Sets.<Tag>newHashSet() : Sets.newHashSet(tags);
		for (Attribute<Double> exposure : factorExposures) {
			factorIndices.put(exposure.getName(), factorIndices.size());
			allAssets.addAll(exposure.keySet());
		}
		allAssets.addAll(specificRisks.keySet());
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public LocalDate getDate() {
		return date;
	}

	public Currency getBaseCurrency() {
		return baseCurrency;
	}

	public Set<Tag> getTags() {
		return tags;
	}

	public void addTag(Tag tag) {
		tags.add(tag);
	}

	/**
	 * The exposures in factor-index order.
	 */
	public List<Attribute<Double>> getFactorExposures() {
		return factorExposures;
	}

	/**
	 * The exposure attribute held in getFactorExposures(), or null for an unknown factor.
	 */
	public Attribute<Double> getFactorByName(String factor) {
		Integer index = factorIndices.get(factor);
		return index == null ? null : factorExposures.get(index);
	}

	/**
	 * 0.0 when the asset has no exposure to the factor.
	 */
	public double getFactorExposure(String factor, Asset asset) {
		Attribute<Double> exposure = getFactorByName(factor);
		Double value = exposure == null ? null : exposure.get(asset);
		return value == null ? 0.0d : value;
	}

	/**
	 * The factor names in index order.
	 */
	public Set<String> getFactorNames() {
		return Collections.unmodifiableSet(factorIndices.keySet());
	}

	public int getFactorCount() {
		return factorExposures.size();
	}

	/**
	 * Factor name to index, iterating in ascending index order from 0.
	 */
	public Map<String, Integer> getFactorIndices() {
		return Collections.unmodifiableMap(factorIndices);
	}

	public int getFactorIndex(String factor) {
		Integer index = factorIndices.get(factor);
		if (index == null) {
			throw new IllegalArgumentException("factor '" + factor + "' is not in risk model " + name);
		}
		return index;
	}

	public RealMatrix getCovarianceMatrix() {
		return covariance;
	}

	public double getCovariance(int i, int j) {
		return covariance.getEntry(i, j);
	}

	public double getCovariance(String factor1, String factor2) {
		return covariance.getEntry(getFactorIndex(factor1), getFactorIndex(factor2));
	}

	/**
	 * The specific risk (a standard deviation) of each asset; Delta holds their squares.
	 */
	public Attribute<Double> getSpecificRisks() {
		return specificRisks;
	}

	/**
	 * Delta h: entry a is s_a^2 * h_a, for the held assets that have a specific risk s_a.
	 */
	public Map<Asset, Double> computeSpecQw(Map<Asset, Double> holdings) {
		Map<Asset, Double> specQw = Maps.newHashMap();
		for (Map.Entry<Asset, Double> e : holdings.entrySet()) {
			Double risk = specificRisks.get(e.getKey());
			if (risk != null) {
				specQw.put(e.getKey(), risk * risk * e.getValue());
			}
		}
		return specQw;
	}

	/**
	 * The assets with an exposure or a specific risk, in asset order.
	 */
	public Set<Asset> getAllAssets() {
		return Collections.unmodifiableSet(allAssets);
	}
}
