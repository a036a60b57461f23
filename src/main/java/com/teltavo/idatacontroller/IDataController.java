package com.teltavo.idatacontroller;

import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.time.LocalDate;

/**
 * Reads and saves the data analytics work on. Dated entities are found by name and exact date: a
 * date without data gives null (rolling back to earlier dates is left to the caller), collection
 * lookups give empty collections. A restriction set of null means all assets.
 */
public interface IDataController {

	Asset getAsset(String symbol);

	/**
	 * All assets, composites and cash included, in their natural order.
	 */
	SortedSet<Asset> getAssetSet();

	Set<Asset> getUnsortedAssetSet();

	Currency getCurrency(String code);

	Attribute<?> getAttribute(String name, LocalDate date);

	Attribute<?> getAttribute(String name, LocalDate date, Set<Asset> restrictSet);

	/**
	 * The attributes among names that exist on date; missing names are left out.
	 */
	Collection<Attribute<?>> getAttributes(Set<String> names, LocalDate date, Set<Asset> restrictSet);

	/**
	 * The dates in [from, to] on which the attribute has data.
	 */
	SortedSet<LocalDate> getAttributeDateRange(String name, LocalDate from, LocalDate to);

	CurrencyAttribute getCurrencyAttribute(String name, LocalDate date);

	AbstractPortfolio getPortfolio(String name, LocalDate date);

	/**
	 * The dates in [from, to] on which the portfolio exists; a null bound is open.
	 */
	SortedSet<LocalDate> getPortfolioDates(String name, LocalDate from, LocalDate to);

	Classification getClassification(String name, LocalDate date);

	Classification getClassification(String name, LocalDate date, Set<Asset> restrictSet);

	ClassificationScheme getClassificationScheme(String name, LocalDate date);

	/**
	 * The dates in [from, to] on which a version of the scheme exists; a null bound is open.
	 */
	SortedSet<LocalDate> getClassificationSchemeDates(String name, LocalDate from, LocalDate to);

	/**
	 * The union of the scheme's versions dated in [from, to] as one tree, or null if there are none.
	 */
	ClassificationScheme getMergedClassificationScheme(String name, LocalDate from, LocalDate to);

	FactorRiskModel getFactorRiskModel(String name, LocalDate date, Set<Asset> restrictSet);

	/**
	 * The dates in [from, to] on which the model exists; a null bound is open.
	 */
	SortedSet<LocalDate> getFactorRiskModelDates(String name, LocalDate from, LocalDate to);

	/**
	 * The exposure of a factor of the model, named after the factor, or null.
	 */
	Attribute<Double> getFactorExposure(String frmName, String factorName, LocalDate date, Set<Asset> restrictSet);

	/**
	 * Factor name to exposure, for the factors among factorNames that the model has.
	 */
	Map<String, Attribute<Double>> getFactorExposures(String frmName, Set<String> factorNames, LocalDate date,
			Set<Asset> restrictSet);

	/**
	 * For each model date in [from, to], factor name to factor variance, in maps the caller may
	 * change.
	 */
	Map<LocalDate, Map<String, Double>> getFactorVariances(String modelName, LocalDate from, LocalDate to);

	FactorAttribute getFactorAttribute(String name, LocalDate date);

	/**
	 * The headers of the tasks of this name and type.
	 * 
	 * @return an empty set if the controller keeps no tasks of this type
	 */
	Set<Task> getTaskHeaders(String taskName, ITaskType type, boolean includeDeleted);

	/**
	 * The headers of the tasks whose parameter paramName has the value paramValue; type null means
	 * any type.
	 */
	Collection<Task> getTaskHeadersByParamNameAndOrValue(String paramName, String paramValue, boolean includeDeleted,
			ITaskType type);

	/**
	 * The most recent instance of the task, or null.
	 */
	TaskInstance getLatest(Task task);

	/**
	 * The task of a header with all its parameters, or null.
	 */
	Task getTask(Task header);

	/**
	 * Date to value of a summary result column, the name matched ignoring case; maxResults -1 for
	 * all.
	 */
	Map<LocalDate, Double> getTaskInstanceResultSummaryData(TaskInstance taskInstance, LocalDate from, LocalDate to,
			String column, int maxResults);

	/**
	 * Date to entity (factor) name to value of a result column.
	 */
	Map<LocalDate, Map<String, Double>> getTaskInstanceResultEntityStatisticData(TaskInstance taskInstance,
			LocalDate from, LocalDate to, String column);

	/**
	 * Date to asset symbol to value of a result column.
	 */
	<T> Map<LocalDate, Map<String, T>> getTaskInstanceResultAllAssetsData(TaskInstance taskInstance, LocalDate from,
			LocalDate to, String column);

	/**
	 * Date to the rows of a result column for assets inside composites.
	 */
	Map<LocalDate, Set<PeriodCompositeAssetData>> getTaskInstanceResultAllCompositeAssetsData(
			TaskInstance taskInstance, LocalDate from, LocalDate to, String column);

	void saveAsset(Asset asset);

	void saveAssetSet(Set<Asset> assets);

	void saveCurrencySet(Set<Currency> currencies);

	void saveCurrencyAttribute(CurrencyAttribute currencyAttribute);

	void saveAttribute(Attribute<?> attribute);

	void saveAttributeSet(Set<? extends Attribute<?>> attributes);

	void savePortfolio(AbstractPortfolio portfolio);

	void saveClassificationScheme(ClassificationScheme scheme);

	void saveClassification(Classification classification);

	void saveFactorRiskModel(FactorRiskModel frm, EncryptionType encryption);

	void saveFactorAttribute(FactorAttribute factorAttribute);
}
