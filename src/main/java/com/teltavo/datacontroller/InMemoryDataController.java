/*
 * Serves the data controller lookups from collections filled by the save methods. Assets and
 * currencies sit in hash maps, and each dated entity type sits in a TreeBasedTable with names as
 * rows and dates as columns. Lookups need the exact name and date, and date queries walk a name's
 * sorted row through range. Attribute lookups return copies made by restrict. Classification and
 * risk model lookups return the stored object unless given an asset set.
 */
package com.teltavo.datacontroller;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationSchemeUtils;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeBasedTable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * A data controller that keeps everything saved to it in memory. Dated entities are kept by name and
 * their own date; saving one again under the same name and date replaces it. It keeps no tasks, so
 * the task lookups find nothing.
 */
public class InMemoryDataController implements IDataController {
	/**
	 * Keyed by getSymbol at save time, so a second asset with the same symbol replaces the first.
	 */
	private final Map<String, Asset> assets = Maps.newHashMap();
	private final Map<String, Currency> currencies = Maps.newHashMap();
	/**
	 * Rows are sorted by name and columns by date, so row(name) is a SortedMap that range can cut
	 * by date.
	 */
	private final TreeBasedTable<String, LocalDate, Attribute<?>> attributes = TreeBasedTable.create();
	private final TreeBasedTable<String, LocalDate, CurrencyAttribute> currencyAttributes = TreeBasedTable.create();
	private final TreeBasedTable<String, LocalDate, AbstractPortfolio> portfolios = TreeBasedTable.create();
	private final TreeBasedTable<String, LocalDate, Classification> classifications = TreeBasedTable.create();
	private final TreeBasedTable<String, LocalDate, ClassificationScheme> schemes = TreeBasedTable.create();
	private final TreeBasedTable<String, LocalDate, FactorRiskModel> models = TreeBasedTable.create();
	private final TreeBasedTable<String, LocalDate, FactorAttribute> factorAttributes = TreeBasedTable.create();

	/**
	 * The entries of name dated in [from, to]; a null bound is open.
	 */
	private static <T> SortedMap<LocalDate, T> range(TreeBasedTable<String, LocalDate, T> table, String name, LocalDate from,
			LocalDate to) {
		// row gives a live view of one name's entries, which is empty for a name never saved, so
		// an unknown name yields an empty range rather than null.
		SortedMap<LocalDate, T> row = table.row(name);
		row = from == null ? row : row.tailMap(from);
		// headMap excludes its bound, so moving it one day on makes to inclusive. For example, to
		// set to day D keeps D's entry and drops the entry for D + 1.
		return to == null ? row : row.headMap(to.plusDays(1));
	}

	/**
	 * A copy of the attribute holding only the assets of restrictSet (all of them when it is null),
	 * so callers that change the result leave the stored attribute as it was.
	 */
	private static <T> Attribute<T> restrict(Attribute<T> attribute, Set<Asset> restrictSet) {
		// A missing attribute stays null instead of becoming an empty copy, which lets
		// getAttributes and getFactorExposures tell absence from an empty result.
		if (attribute == null) {
			return null;
		}
		// The copy starts from the metadata-only copy and receives only the kept entries. The
		// values put into it are the stored value objects themselves.
		Attribute<T> restricted = attribute.makeMetaDataOnlyCopy();
		for (Map.Entry<Asset, T> entry : attribute.entrySet()) {
			// A null set keeps every asset, while an empty set keeps none.
			if (restrictSet == null || restrictSet.contains(entry.getKey())) {
				restricted.put(entry.getKey(), entry.getValue());
			}
		}
		return restricted;
	}

	@Override
	public Asset getAsset(String symbol) {
		return assets.get(symbol);
	}

	@Override
	public SortedSet<Asset> getAssetSet() {
		// Builds a new TreeSet on each call, ordered by the assets' natural order, so adding to or
		// removing from it leaves the stored map unchanged.
		return Sets.newTreeSet(assets.values());
	}

	@Override
	public Set<Asset> getUnsortedAssetSet() {
		return Sets.newHashSet(assets.values());
	}

	@Override
	public Currency getCurrency(String code) {
		return currencies.get(code);
	}

	@Override
	public Attribute<?> getAttribute(String name, LocalDate date) {
		// Passing null still goes through restrict, so the caller gets a full copy and never the
		// stored attribute.
		return getAttribute(name, date, null);
	}

	@Override
	public Attribute<?> getAttribute(String name, LocalDate date, Set<Asset> restrictSet) {
		// Table.get needs the exact date, with no fallback to the nearest earlier one, so a date
		// with no saved attribute gives null.
		return restrict(attributes.get(name, date), restrictSet);
	}

	@Override
	public Collection<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> restrictSet) {
		List<Attribute<?>> found = Lists.newArrayList();
		// Names with no attribute on that date are skipped, so the result can hold fewer entries
		// than names and does not say which were missing.
		for (String name : names) {
			Attribute<?> attribute = getAttribute(name, date, restrictSet);
			if (attribute != null) {
				found.add(attribute);
			}
		}
		return found;
	}

	@Override
	public SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate from, LocalDate to) {
		// The returned set is a copy in ascending order, so it stays the same if attributes are
		// saved later.
		return Sets.newTreeSet(range(attributes, name, from, to).keySet());
	}

	@Override
	public CurrencyAttribute getCurrencyAttribute(String name, LocalDate date) {
		return currencyAttributes.get(name, date);
	}

	@Override
	public AbstractPortfolio getPortfolio(String name, LocalDate date) {
		return portfolios.get(name, date);
	}

	@Override
	public SortedSet<LocalDate> getPortfolioDates(String name, LocalDate from, LocalDate to) {
		return Sets.newTreeSet(range(portfolios, name, from, to).keySet());
	}

	@Override
	public Classification getClassification(String name, LocalDate date) {
		return classifications.get(name, date);
	}

	@Override
	public Classification getClassification(String name, LocalDate date, Set<Asset> restrictSet) {
		Classification classification = classifications.get(name, date);
		// Without an asset set the stored classification is returned, not a copy.
		if (classification == null || restrictSet == null) {
			return classification;
		}
		Map<ClassificationNode, Attribute<Double>> constituents = Maps.newHashMap();
		// Every node of the scheme is visited, and nodes with no constituents are left out of the
		// new map rather than given an empty attribute.
		for (ClassificationNode node : ClassificationUtils.getAllNodes(classification.getClassificationScheme())) {
			Attribute<Double> nodeConstituents = classification.getConstituents(node);
			if (nodeConstituents != null) {
				constituents.put(node, restrict(nodeConstituents, restrictSet));
			}
		}
		// The copy shares name, description, scheme and tags with the stored one. Its date is the
		// lookup date, which equals the stored date because the lookup is exact.
		return new Classification(classification.getName(), classification.getDescription(), date,
				classification.getClassificationScheme(), constituents, classification.getTags());
	}

	@Override
	public ClassificationScheme getClassificationScheme(String name, LocalDate date) {
		return schemes.get(name, date);
	}

	@Override
	public SortedSet<LocalDate> getClassificationSchemeDates(String name, LocalDate from, LocalDate to) {
		return Sets.newTreeSet(range(schemes, name, from, to).keySet());
	}

	/**
	 * The latest version in the range merged with the earlier ones, so that its names and weights
	 * win where versions differ.
	 */
	@Override
	public ClassificationScheme getMergedClassificationScheme(String name, LocalDate from, LocalDate to) {
		ClassificationScheme merged = null;
		// range lists versions oldest first, so reversing starts the fold at the latest. With
		// versions dated d1 < d2 < d3 the result is merge(merge(v3, v2), v1). An empty range
		// leaves null, and a single version is returned unmerged.
		for (ClassificationScheme scheme : Lists.reverse(Lists.newArrayList(range(schemes, name, from, to).values()))) {
			merged = merged == null ? scheme : ClassificationSchemeUtils.merge(merged, scheme);
		}
		return merged;
	}

	@Override
	public FactorRiskModel getFactorRiskModel(String name, LocalDate date, Set<Asset> restrictSet) {
		FactorRiskModel frm = models.get(name, date);
		if (frm == null || restrictSet == null) {
			return frm;
		}
		List<Attribute<Double>> exposures = Lists.newArrayList();
		for (Attribute<Double> exposure : frm.getFactorExposures()) {
			exposures.add(restrict(exposure, restrictSet));
		}
		// Specific risks are restricted too, while the covariance matrix, base currency and tags
		// are passed through from the stored model.
		return new FactorRiskModel(frm.getName(), frm.getDescription(), date, restrict(frm.getSpecificRisks(), restrictSet),
				exposures, frm.getCovarianceMatrix(), frm.getBaseCurrency(), frm.getTags());
	}

	@Override
	public SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate from, LocalDate to) {
		return Sets.newTreeSet(range(models, name, from, to).keySet());
	}

	@Override
	public Attribute<Double> getFactorExposure(String frmName, String factorName, LocalDate date, Set<Asset> restrictSet) {
		FactorRiskModel frm = models.get(frmName, date);
		// No model on that exact date gives null. Whatever getFactorByName returns reaches
		// restrict, and a null there stays null.
		return frm == null ? null : restrict(frm.getFactorByName(factorName), restrictSet);
	}

	@Override
	public Map<String, Attribute<Double>> getFactorExposures(String frmName, Set<String> factorNames, LocalDate date,
			Set<Asset> restrictSet) {
		Map<String, Attribute<Double>> exposures = Maps.newHashMap();
		// Factors with no exposure are left out, and so is every factor when there is no model on
		// that date, so the map may be empty but is never null.
		for (String factorName : factorNames) {
			Attribute<Double> exposure = getFactorExposure(frmName, factorName, date, restrictSet);
			if (exposure != null) {
				exposures.put(factorName, exposure);
			}
		}
		return exposures;
	}

	/**
	 * The diagonal of each saved model's covariance matrix.
	 */
	@Override
	public Map<LocalDate, Map<String, Double>> getFactorVariances(String modelName, LocalDate from, LocalDate to) {
		Map<LocalDate, Map<String, Double>> variances = Maps.newTreeMap();
		for (FactorRiskModel frm : range(models, modelName, from, to).values()) {
			Map<String, Double> modelVariances = Maps.newHashMap();
			// Each factor name maps to its index in the covariance matrix, and the diagonal entry
			// at that index is the factor's variance. For example, index 2 reads covariance(2, 2).
			for (Map.Entry<String, Integer> factor : frm.getFactorIndices().entrySet()) {
				modelVariances.put(factor.getKey(), frm.getCovariance(factor.getValue(), factor.getValue()));
			}
			// Keyed by the model's own date, which matches its table column because
			// saveFactorRiskModel stores it under getDate.
			variances.put(frm.getDate(), modelVariances);
		}
		return variances;
	}

	@Override
	public FactorAttribute getFactorAttribute(String name, LocalDate date) {
		return factorAttributes.get(name, date);
	}

	@Override
	public Set<Task> getTaskHeaders(String taskName, ITaskType type, boolean includeDeleted) {
		return Collections.emptySet();
	}

	@Override
	public Collection<Task> getTaskHeadersByParamNameAndOrValue(String paramName, String paramValue,
			boolean includeDeleted, ITaskType type) {
		return Collections.emptySet();
	}

	@Override
	public TaskInstance getLatest(Task task) {
		return null;
	}

	@Override
	public Task getTask(Task header) {
		return null;
	}

	@Override
	public Map<LocalDate, Double> getTaskInstanceResultSummaryData(TaskInstance taskInstance, LocalDate from,
			LocalDate to, String column, int maxResults) {
		return Collections.emptyMap();
	}

	@Override
	public Map<LocalDate, Map<String, Double>> getTaskInstanceResultEntityStatisticData(TaskInstance taskInstance,
			LocalDate from, LocalDate to, String column) {
		return Collections.emptyMap();
	}

	@Override
	public <T> Map<LocalDate, Map<String, T>> getTaskInstanceResultAllAssetsData(TaskInstance taskInstance,
			LocalDate from, LocalDate to, String column) {
		return Collections.emptyMap();
	}

	@Override
	public Map<LocalDate, Set<PeriodCompositeAssetData>> getTaskInstanceResultAllCompositeAssetsData(
			TaskInstance taskInstance, LocalDate from, LocalDate to, String column) {
		return Collections.emptyMap();
	}

	@Override
	public void saveAsset(Asset asset) {
		// This is the key getAsset reads. The stored object is the one passed in, so changes made
		// to it after saving show in later reads.
		assets.put(asset.getSymbol(), asset);
	}

	@Override
	public void saveAssetSet(Set<Asset> assetSet) {
		for (Asset asset : assetSet) {
			saveAsset(asset);
		}
	}

	@Override
	public void saveCurrencySet(Set<Currency> currencySet) {
		for (Currency currency : currencySet) {
			currencies.put(currency.getID(), currency);
		}
	}

	@Override
	public void saveCurrencyAttribute(CurrencyAttribute currencyAttribute) {
		currencyAttributes.put(currencyAttribute.getName(), currencyAttribute.getDate(), currencyAttribute);
	}

	@Override
	public void saveAttribute(Attribute<?> attribute) {
		attributes.put(attribute.getName(), attribute.getDate(), attribute);
	}

	@Override
	public void saveAttributeSet(Set<? extends Attribute<?>> attributeSet) {
		for (Attribute<?> attribute : attributeSet) {
			saveAttribute(attribute);
		}
	}

	@Override
	public void savePortfolio(AbstractPortfolio portfolio) {
		portfolios.put(portfolio.getName(), portfolio.getDate(), portfolio);
	}

	@Override
	public void saveClassificationScheme(ClassificationScheme scheme) {
		schemes.put(scheme.getName(), scheme.getDate(), scheme);
	}

	@Override
	public void saveClassification(Classification classification) {
		classifications.put(classification.getName(), classification.getDate(), classification);
	}

	/**
	 * The model is kept as given, whatever the encryption type.
	 */
	@Override
	public void saveFactorRiskModel(FactorRiskModel frm, EncryptionType encryption) {
		models.put(frm.getName(), frm.getDate(), frm);
	}

	@Override
	public void saveFactorAttribute(FactorAttribute factorAttribute) {
		factorAttributes.put(factorAttribute.getName(), factorAttribute.getDate(), factorAttribute);
	}
}
