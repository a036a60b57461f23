/*
 * Reads every row of the database's entity tables once, in its constructor, and saves the objects
 * it builds through the inherited in-memory controller, which then answers lookups. Rows refer to
 * assets and currencies by code, so those two tables are read first into maps that the later reads
 * look up; schemes are saved before classifications because a classification row finds its scheme
 * through the in-memory lookup. Task headers, task parameters, instances and results are instead
 * queried on every call through the connection kept in a field. Every read goes through query,
 * which binds parameters, converting LocalDate to SQL dates, and hands each result row to a
 * RowReader callback.
 */
package com.teltavo.datacontroller.factory;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.AbstractPortfolio;
import com.teltavo.model.account.CurrencyBasedPortfolio;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.asset.CompositeAsset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.classification.ClassificationUtils;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorAttribute;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.teltavo.model.task.CompositeAssetDataKey;
import com.teltavo.model.task.ITaskType;
import com.teltavo.model.task.PeriodCompositeAssetData;
import com.teltavo.model.task.Task;
import com.teltavo.model.task.TaskInstance;
import com.teltavo.model.task.TaskInstanceStatus;
import com.teltavo.model.task.TaskType;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * A data controller over the tables of src/main/resources/db/schema.sql. Every row but those of
 * tasks is read once, when the controller is built, into the structures of the in-memory
 * controller, which then answers the lookups. Tasks and their results are read on each lookup over
 * the connection, which stays open.
 */
public class DatabaseDataController extends InMemoryDataController {

	/** Reads one row of a query result. */
	private interface RowReader {
		/**
		 * Called once per result row, with the cursor already on that row; columns are read by
		 * 1-based index.
		 */
		void read(ResultSet row) throws SQLException;
	}

	/**
	 * Symbol to asset, filled first and used by every later read to resolve asset columns.
	 */
	private final Map<String, Asset> assets = Maps.newHashMap();
	private final Map<String, Currency> currencies = Maps.newHashMap();
	/**
	 * Stays open after the constructor, since task lookups query it on each call.
	 */
	private final Connection connection;

	/** An instance read from the database, with its run number within its task. */
	private static final class StoredTaskInstance extends TaskInstance {
		/**
		 * Selects this instance's rows in the result tables; results casts to this class to read
		 * it.
		 */
		private final int run;

		StoredTaskInstance(Task task, int run, TaskInstanceStatus status, DateTime start, DateTime finish, Multimap<String, String> parameters) {
			super(task.getName(), task.getType(), parameters, status, start, finish);
			this.run = run;
		}
	}

	/**
	 * The read order matters: assets and currencies first since later rows resolve codes against
	 * them, and classifications last since they look up schemes saved just before.
	 */
	public DatabaseDataController(Connection connection) throws SQLException {
		this.connection = connection;
		// A type of CASH or COMPOSITE picks the kind; any other type makes a simple asset, and
		// only composites use the composition column.
		query(connection, "SELECT symbol, type, composition FROM asset", row -> {
			Asset asset;
			if ("CASH".equals(row.getString(2))) {
				asset = AssetFactory.getCashAsset(row.getString(1));
			} else if ("COMPOSITE".equals(row.getString(2))) {
				asset = new CompositeAsset(row.getString(1), row.getString(3));
			} else {
				asset = AssetFactory.getSimpleAsset(row.getString(1));
			}
			assets.put(row.getString(1), asset);
		});
		saveAssetSet(Sets.newHashSet(assets.values()));
		query(connection, "SELECT code, description FROM currency",
				row -> currencies.put(row.getString(1), new Currency(row.getString(1), row.getString(2))));
		saveCurrencySet(Sets.newHashSet(currencies.values()));

		Table<String, LocalDate, CurrencyAttribute> rates = HashBasedTable.create();
		// One currency attribute per name and date, each row adding the rate of one currency code
		// looked up among those read above.
		query(connection, "SELECT name, date, currency, value FROM currency_attribute", row -> entity(rates, row,
				(name, date) -> new CurrencyAttribute(name, null, date)).put(currencies.get(row.getString(3)), row.getDouble(4)));
		rates.values().forEach(this::saveCurrencyAttribute);

		Table<String, LocalDate, Attribute<Object>> attributes = HashBasedTable.create();
		// The value is the text column for TEXT units, a CurrencyValue when the currency column is
		// set, otherwise a plain number: unit NUMBER, value 2.5, currency USD gives 2.5 USD.
		query(connection, "SELECT name, date, asset, unit, value, currency, text FROM attribute", row -> {
			UnitType unit = UnitType.valueOf(row.getString(4));
			Object value;
			if (unit == UnitType.TEXT) {
				value = row.getString(7);
			} else if (row.getString(6) != null) {
				value = new CurrencyValue(currencies.get(row.getString(6)), row.getDouble(5));
			} else {
				value = row.getDouble(5);
			}
			entity(attributes, row, (name, date) -> Attribute.getInstance(name, null, date, unit, Object.class)).put(assets.get(row.getString(3)), value);
		});
		attributes.values().forEach(this::saveAttribute);

		Table<String, LocalDate, AbstractPortfolio> portfolios = HashBasedTable.create();
		// SHARES rows make share portfolios and any other unit currency portfolios; each name and
		// date must keep one unit, because later rows cast the entity made by the first row.
		query(connection, "SELECT name, date, asset, unit, value, currency FROM portfolio", row -> {
			Asset asset = assets.get(row.getString(3));
			if ("SHARES".equals(row.getString(4))) {
				((ShareBasedPortfolio) entity(portfolios, row, (name, date) -> new ShareBasedPortfolio(name, null, date, null))).addAsset(asset,
						row.getDouble(5));
			} else {
				((CurrencyBasedPortfolio) entity(portfolios, row, (name, date) -> new CurrencyBasedPortfolio(name, null, date, null))).addAsset(
						asset, currencies.get(row.getString(6)), row.getDouble(5));
			}
		});
		portfolios.values().forEach(this::savePortfolio);

		readFactorRiskModels(connection);

		// Collects factor to value per name and date, then saves one factor attribute per name and
		// date.
		Table<String, LocalDate, Map<String, Double>> factorValues = HashBasedTable.create();
		query(connection, "SELECT name, date, factor, value FROM factor_attribute",
				row -> entity(factorValues, row, (name, date) -> Maps.<String, Double>newHashMap()).put(row.getString(3), row.getDouble(4)));
		factorValues.cellSet().forEach(c -> saveFactorAttribute(new FactorAttribute(c.getRowKey(), null, c.getColumnKey(), c.getValue(), null)));

		readClassifications(connection);
	}

	/**
	 * A model on each date with covariances; factors without exposure rows have empty exposures.
	 */
	private void readFactorRiskModels(Connection connection) throws SQLException {
		// Model name to its description and currency code, used when the models are saved.
		Map<String, String[]> models = Maps.newHashMap();
		query(connection, "SELECT name, description, currency FROM risk_model",
				row -> models.put(row.getString(1), new String[] { row.getString(2), row.getString(3) }));
		ListMultimap<String, String> factors = ArrayListMultimap.create();
		// Ordering by position fixes each factor's index in the covariance matrix and the order of
		// the exposure list.
		query(connection, "SELECT model, factor FROM risk_model_factor ORDER BY model, position", row -> factors.put(row.getString(1), row.getString(2)));
		Table<String, LocalDate, RealMatrix> covariances = HashBasedTable.create();
		// The matrix is sized on a model date's first row; only entries with a row are set, the
		// rest keep the 0.0 a new matrix starts with, so a symmetric matrix needs rows for both
		// factor orders.
		query(connection, "SELECT model, date, factor1, factor2, value FROM covariance", row -> {
			List<String> names = factors.get(row.getString(1));
			entity(covariances, row, (model, date) -> new Array2DRowRealMatrix(names.size(), names.size()))
					.setEntry(names.indexOf(row.getString(3)), names.indexOf(row.getString(4)), row.getDouble(5));
		});
		Table<String, LocalDate, Map<String, Attribute<Double>>> exposures = HashBasedTable.create();
		Table<String, LocalDate, Attribute<Double>> specificRisks = HashBasedTable.create();
		// Prepares an empty exposure attribute per factor and one specific-risk attribute for
		// every model date with covariances.
		for (Table.Cell<String, LocalDate, RealMatrix> c : covariances.cellSet()) {
			Map<String, Attribute<Double>> byFactor = Maps.newLinkedHashMap();
			for (String factor : factors.get(c.getRowKey())) {
				byFactor.put(factor, Attribute.getDoubleInstance(factor, null, c.getColumnKey(), UnitType.NUMBER));
			}
			exposures.put(c.getRowKey(), c.getColumnKey(), byFactor);
			specificRisks.put(c.getRowKey(), c.getColumnKey(),
					Attribute.getDoubleInstance(c.getRowKey() + ".Specific Risk", null, c.getColumnKey(), UnitType.NUMBER));
		}
		// Exposure and specific-risk rows must fall on a model and date with covariances, since
		// they go straight to the entries prepared above.
		query(connection, "SELECT model, date, factor, asset, value FROM exposure",
				row -> exposures.get(row.getString(1), date(row)).get(row.getString(3)).put(assets.get(row.getString(4)), row.getDouble(5)));
		query(connection, "SELECT model, date, asset, value FROM specific_risk",
				row -> specificRisks.get(row.getString(1), date(row)).put(assets.get(row.getString(3)), row.getDouble(4)));
		for (Table.Cell<String, LocalDate, RealMatrix> c : covariances.cellSet()) {
			// The array holds the description first, then the currency code.
			String[] model = models.get(c.getRowKey());
			saveFactorRiskModel(new FactorRiskModel(c.getRowKey(), model[0], c.getColumnKey(), specificRisks.get(c.getRowKey(), c.getColumnKey()),
					Lists.newArrayList(exposures.get(c.getRowKey(), c.getColumnKey()).values()), c.getValue(), currencies.get(model[1]), null),
					EncryptionType.NONE);
		}
	}

	/**
	 * A scheme on each of its dates, with a tree of its own; a classification over the scheme of its
	 * date.
	 */
	private void readClassifications(Connection connection) throws SQLException {
		// Scheme name to rows of node, parent, description and weight, shared by every date of
		// that scheme.
		ListMultimap<String, String[]> nodes = ArrayListMultimap.create();
		query(connection, "SELECT scheme, node, parent, description, weight FROM classification_node",
				row -> nodes.put(row.getString(1), new String[] { row.getString(2), row.getString(3), row.getString(4), row.getString(5) }));
		// Each scheme row builds its own tree from the root, and its levels column is split on
		// '|': "Sector|Industry" gives the levels Sector and Industry.
		query(connection, "SELECT name, date, levels FROM classification_scheme", row -> saveClassificationScheme(new ClassificationScheme(
				row.getString(1), null, date(row), node(nodes.get(row.getString(1)), null), Arrays.asList(row.getString(3).split("\\|")), null)));
		Table<String, LocalDate, Map<ClassificationNode, Attribute<Double>>> members = HashBasedTable.create();
		Map<String, String> schemes = Maps.newHashMap();
		// A classification row needs a scheme saved under its scheme name on the row's own date;
		// the last row of a classification name decides the scheme used when it is saved.
		query(connection, "SELECT name, date, scheme, node, asset, value FROM classification", row -> {
			schemes.put(row.getString(1), row.getString(3));
			ClassificationScheme scheme = getClassificationScheme(row.getString(3), date(row));
			ClassificationNode node = ClassificationUtils.getClassificationNodeByName(row.getString(4), scheme.getRoot());
			// Per classification and date, one weight attribute per node, dated by the scheme.
			entity(members, row, (name, date) -> Maps.<ClassificationNode, Attribute<Double>>newHashMap())
					.computeIfAbsent(node, n -> Attribute.getDoubleInstance(n.getName(), null, scheme.getDate(), UnitType.NUMBER))
					.put(assets.get(row.getString(5)), row.getDouble(6));
		});
		for (Table.Cell<String, LocalDate, Map<ClassificationNode, Attribute<Double>>> c : members.cellSet()) {
			saveClassification(new Classification(c.getRowKey(), null, c.getColumnKey(),
					getClassificationScheme(schemes.get(c.getRowKey()), c.getColumnKey()), c.getValue(), null));
		}
	}

	@Override
	public Set<Task> getTaskHeaders(String taskName, ITaskType type, boolean includeDeleted) {
		// Headers carry empty parameters; getTask reads them.
		return Sets.newHashSet(tasks("SELECT name, type FROM task WHERE name = ? AND type = ?", taskName, type.toString()));
	}

	@Override
	public Collection<Task> getTaskHeadersByParamNameAndOrValue(String paramName, String paramValue, boolean includeDeleted, ITaskType type) {
		// A null argument matches every value through coalesce: a name of "region" with a null
		// value finds each task with any region parameter, and DISTINCT keeps a task once when
		// several parameters match.
		return tasks("SELECT DISTINCT t.name, t.type FROM task t JOIN task_parameter p ON p.task = t.name WHERE p.name = coalesce(?, p.name) AND p.value = coalesce(?, p.value)"
				+ " AND t.type = coalesce(?, t.type)", paramName, paramValue, type == null ? null : type.toString());
	}

	@Override
	public Task getTask(Task header) {
		// Ordering by name and position keeps the values of a repeated parameter in their stored
		// order.
		return new Task(header.getName(), header.getType(),
				parameters("SELECT name, value FROM task_parameter WHERE task = ? ORDER BY name, position", header.getName()));
	}

	@Override
	public TaskInstance getLatest(Task task) {
		List<TaskInstance> instances = Lists.newArrayList();
		// Picks the latest start with null starts last, ties broken by the highest run; its
		// parameters are queried while the outer row is being read.
		lookup("SELECT run, status, start_time, finish_time FROM task_instance WHERE task = ? ORDER BY start_time DESC NULLS LAST, run DESC LIMIT 1",
				row -> instances.add(new StoredTaskInstance(task, row.getInt(1), TaskInstanceStatus.valueOf(row.getString(2)), time(row, 3), time(row, 4),
						parameters("SELECT name, value FROM task_instance_parameter WHERE task = ? AND run = ? ORDER BY name, position", task.getName(),
								row.getInt(1)))),
				task.getName());
		// Null when the task has no instances.
		return Iterables.getFirst(instances, null);
	}

	@Override
	public Map<LocalDate, Double> getTaskInstanceResultSummaryData(TaskInstance taskInstance, LocalDate from, LocalDate to, String column, int maxResults) {
		// The result name matches regardless of case and the tree map sorts by date; a negative
		// maxResults binds null for the limit.
		Map<LocalDate, Double> values = Maps.newTreeMap();
		results("SELECT date, value FROM task_summary_result WHERE task = ? AND run = ? AND upper(result) = upper(?) AND date BETWEEN ? AND ? ORDER BY date LIMIT ?",
				row -> values.put(date(row, 1), row.getDouble(2)), taskInstance, column, from, to, maxResults < 0 ? null : maxResults);
		return values;
	}

	@Override
	public Map<LocalDate, Map<String, Double>> getTaskInstanceResultEntityStatisticData(TaskInstance taskInstance, LocalDate from, LocalDate to,
			String column) {
		Map<LocalDate, Map<String, Double>> values = Maps.newTreeMap();
		results("SELECT date, entity, value FROM task_entity_result WHERE task = ? AND run = ? AND upper(result) = upper(?) AND date BETWEEN ? AND ?",
				row -> values.computeIfAbsent(date(row, 1), d -> Maps.newHashMap()).put(row.getString(2), row.getDouble(3)), taskInstance, column, from, to);
		return values;
	}

	/**
	 * The values are texts for assets with a text, numbers otherwise.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> Map<LocalDate, Map<String, T>> getTaskInstanceResultAllAssetsData(TaskInstance taskInstance, LocalDate from, LocalDate to, String column) {
		Map<LocalDate, Map<String, T>> values = Maps.newTreeMap();
		// A row with text yields the text, otherwise its number.
		results("SELECT date, asset, text, value FROM task_asset_result WHERE task = ? AND run = ? AND upper(result) = upper(?) AND date BETWEEN ? AND ?",
				row -> values.computeIfAbsent(date(row, 1), d -> Maps.newHashMap()).put(row.getString(2),
						(T) (row.getString(3) != null ? row.getString(3) : (Object) row.getDouble(4))), taskInstance, column, from, to);
		return values;
	}

	/**
	 * Each row carries its value under the column name asked for.
	 */
	@Override
	public Map<LocalDate, Set<PeriodCompositeAssetData>> getTaskInstanceResultAllCompositeAssetsData(TaskInstance taskInstance, LocalDate from,
			LocalDate to, String column) {
		Map<LocalDate, Set<PeriodCompositeAssetData>> values = Maps.newTreeMap();
		// The path is split on '/': "Fund/Equity/ABC" gives the key Fund, Equity, ABC.
		results("SELECT date, path, value FROM task_path_result WHERE task = ? AND run = ? AND upper(result) = upper(?) AND date BETWEEN ? AND ?",
				row -> values.computeIfAbsent(date(row, 1), d -> Sets.newHashSet()).add(new PeriodCompositeAssetData(
						new CompositeAssetDataKey(Arrays.asList(row.getString(2).split("/"))), Collections.singletonMap(column, row.getDouble(3)))),
				taskInstance, column, from, to);
		return values;
	}

	private List<Task> tasks(String sql, Object... parameters) {
		List<Task> tasks = Lists.newArrayList();
		// Headers only, each with an empty parameter multimap.
		lookup(sql, row -> tasks.add(new Task(row.getString(1), TaskType.valueOf(row.getString(2)), ArrayListMultimap.<String, String>create())), parameters);
		return tasks;
	}

	private Multimap<String, String> parameters(String sql, Object... parameters) {
		Multimap<String, String> values = ArrayListMultimap.create();
		lookup(sql, row -> values.put(row.getString(1), row.getString(2)), parameters);
		return values;
	}

	/**
	 * Runs a query of the results of an instance, whose task and run are its first two parameters.
	 */
	private void results(String sql, RowReader reader, TaskInstance taskInstance, Object... parameters) {
		// Prepends task name and run: column "Return" with from and to binds name, run, "Return",
		// from, to in that order. The instance must come from getLatest, or the cast throws
		// ClassCastException.
		lookup(sql, reader, Lists.asList(taskInstance.getName(), ((StoredTaskInstance) taskInstance).run, parameters).toArray());
	}

	/**
	 * Turns SQLException into IllegalStateException, as the overridden lookups declare no checked
	 * exception.
	 */
	private void lookup(String sql, RowReader reader, Object... parameters) {
		try {
			query(connection, sql, reader, parameters);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the tasks: " + e, e);
		}
	}

	private static DateTime time(ResultSet row, int column) throws SQLException {
		Timestamp time = row.getTimestamp(column);
		// A null timestamp stays null rather than throwing.
		return time == null ? null : new DateTime(time.getTime());
	}

	/**
	 * The node called name, or the root for a null name, with its subtree, from rows of node, parent,
	 * description and weight.
	 */
	private static ClassificationNode node(List<String[]> rows, String name) {
		// The root is the row whose parent is null; children are rows naming this node as parent,
		// weighted by their weight column. Rows A(root), B(parent A, weight 0.6), C(parent A,
		// weight 0.4) give A with children B 0.6 and C 0.4; a node without children gets null
		// rather than an empty map.
		for (String[] row : rows) {
			if (name == null ? row[1] == null : name.equals(row[0])) {
				Map<ClassificationNode, Double> children = Maps.newLinkedHashMap();
				for (String[] child : rows) {
					if (row[0].equals(child[1])) {
						children.put(node(rows, child[0]), Double.valueOf(child[3]));
					}
				}
				return new ClassificationNode(row[0], row[2], null, children.isEmpty() ? null : children);
			}
		}
		return null;
	}

	private static LocalDate date(ResultSet row) throws SQLException {
		// Column 2 is the date column in every entity table read by the constructor.
		return date(row, 2);
	}

	private static LocalDate date(ResultSet row, int column) throws SQLException {
		// Parses the column's text as a LocalDate.
		return new LocalDate(row.getString(column));
	}

	/**
	 * The entity of the row's name (column 1) and date (column 2), made by create if it is new.
	 */
	private static <T> T entity(Table<String, LocalDate, T> entities, ResultSet row, BiFunction<String, LocalDate, T> create) throws SQLException {
		// The first row of a name and date creates the entity; later rows reuse it.
		T entity = entities.get(row.getString(1), date(row));
		if (entity == null) {
			entity = create.apply(row.getString(1), date(row));
			entities.put(row.getString(1), date(row), entity);
		}
		return entity;
	}

	/**
	 * Runs the query with the parameters in order, dates passed as SQL dates.
	 */
	private static void query(Connection connection, String sql, RowReader reader, Object... parameters) throws SQLException {
		// Statement and result set are closed even when the reader throws.
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				// LocalDate's yyyy-MM-dd text is what Date.valueOf parses.
				statement.setObject(i + 1, parameters[i] instanceof LocalDate ? Date.valueOf(parameters[i].toString()) : parameters[i]);
			}
			try (ResultSet row = statement.executeQuery()) {
				while (row.next()) {
					reader.read(row);
				}
			}
		}
	}
}
