/*
 * Loads one CSV file of dated rows into a fresh in-memory controller, then builds a risk model and
 * a factor classification scheme for each model date. getDataController reads every row first,
 * sorting each into per-date tables keyed by entity name. Assets and currencies are created on
 * first mention through the two caching helpers, so every row naming a symbol shares one instance.
 * Assets, currencies, attributes, exchange rates and portfolios are saved first; then each date
 * with exposure, specific-risk or covariance rows gets a model whose factor order comes from that
 * date's exposure attributes.
 */
package com.teltavo.datacontroller;

import au.com.bytecode.opencsv.CSVReader;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.account.ShareBasedPortfolio;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.asset.AssetFactory;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;
import com.teltavo.model.currency.Currency;
import com.teltavo.model.currency.CurrencyAttribute;
import com.teltavo.model.currency.CurrencyValue;
import com.teltavo.model.encryption.EncryptionType;
import com.teltavo.model.riskmodel.FactorRiskModel;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.joda.time.LocalDate;

/**
 * Reads one comma-separated file into an {@link InMemoryDataController}. After a header line, each
 * line holds one value: <code>date,kind,name,entity,value</code>, the date as yyyy-MM-dd.
 * <ul>
 * <li>PRICE: price attribute, asset, price (in the currency of an optional sixth column, else the
 * base currency)</li>
 * <li>SHARES: share portfolio, asset, share count</li>
 * <li>TEXT: text attribute (e.g. descriptions), asset, text</li>
 * <li>FXRATE: exchange-rate attribute, currency code, rate</li>
 * <li>EXPOSURE: factor, asset, exposure</li>
 * <li>SPECRISK: (empty), asset, specific risk (a standard deviation)</li>
 * <li>COV: factor, factor, covariance (one triangle is enough)</li>
 * </ul>
 * The last three kinds make the risk model named by the parameters, in the base currency, on each
 * date that has them; its factors are those with exposures on that date. With it, the loader
 * saves the scheme "&lt;model&gt;.Common Factors" with every factor under the root.
 */
public class SingleFileDataLoader {
	private final SingleFlatFileImportParameters parameters;

	public SingleFileDataLoader(SingleFlatFileImportParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Throws IOException when the file cannot be read or a row has an unknown kind; a bad number
	 * or date throws an unchecked parse exception instead, and nothing is saved in either case.
	 */
	public IDataController getDataController() throws IOException {
		List<String[]> rows;
		// Reads UTF-8 with ',' as separator and '"' as quote, and skips exactly one line as the
		// header.
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(parameters.getBasepath()
				+ parameters.getSingleFileName()), StandardCharsets.UTF_8), ',', '"', 1)) {
			rows = reader.readAll();
		}
		String modelId = parameters.getRiskModelId();
		Map<String, Currency> currencies = Maps.newHashMap();
		// The base currency is registered before any row, so it exists even when no row names it.
		Currency base = currency(currencies, parameters.getBaseCurrency());
		Map<String, Asset> assets = Maps.newHashMap();
		Table<LocalDate, String, Attribute<Object>> attributes = HashBasedTable.create();
		Table<LocalDate, String, CurrencyAttribute> rates = HashBasedTable.create();
		Table<LocalDate, String, ShareBasedPortfolio> portfolios = HashBasedTable.create();
		Table<LocalDate, String, Attribute<Double>> exposures = HashBasedTable.create();
		Map<LocalDate, Attribute<Double>> specificRisks = Maps.newHashMap();
		Map<LocalDate, Table<String, String, Double>> covariances = Maps.newHashMap();
		for (String[] row : rows) {
			// Each row needs at least five columns, or indexing below throws.
			LocalDate date = new LocalDate(row[0]);
			String name = row[2];
			String entity = row[3];
			switch (row[1]) {
			case "PRICE":
				// An absent or empty sixth column falls back to the base currency:
				// "2020-01-02,PRICE,Close,ABC,10.5" prices ABC at 10.5 in the base currency, while
				// ",EUR" as sixth column would make or reuse the EUR currency.
				Currency currency = currency(currencies, row.length > 5 && !row[5].isEmpty() ? row[5] : base.getID());
				// One attribute per date and name; PRICE and TEXT share this table, so if a name
				// appears under both kinds on one date, the first row's kind fixes the unit.
				attributes.row(date).computeIfAbsent(name, n -> Attribute.getInstance(n, n, date, UnitType.PRICE, Object.class))
						.put(asset(assets, entity), new CurrencyValue(currency, Double.parseDouble(row[4])));
				break;
			case "TEXT":
				attributes.row(date).computeIfAbsent(name, n -> Attribute.getInstance(n, n, date, UnitType.TEXT, Object.class))
						.put(asset(assets, entity), row[4]);
				break;
			case "SHARES":
				portfolios.row(date).computeIfAbsent(name, n -> new ShareBasedPortfolio(n, n, date, null))
						.addAsset(asset(assets, entity), Double.parseDouble(row[4]));
				break;
			case "FXRATE":
				// The entity column is a currency code, created here if no earlier row named it.
				rates.row(date).computeIfAbsent(name, n -> new CurrencyAttribute(n, null, date))
						.put(currency(currencies, entity), Double.parseDouble(row[4]));
				break;
			case "EXPOSURE":
				exposures.row(date).computeIfAbsent(name, n -> Attribute.getDoubleInstance(n, n, date, UnitType.NUMBER))
						.put(asset(assets, entity), Double.parseDouble(row[4]));
				break;
			case "SPECRISK":
				// The name column is ignored; every specific risk on a date goes into one
				// attribute named after the model id.
				specificRisks.computeIfAbsent(date, d -> Attribute.getDoubleInstance(modelId + ".Specific Risk", modelId
						+ ".Specific Risk", d, UnitType.NUMBER)).put(asset(assets, entity), Double.parseDouble(row[4]));
				break;
			case "COV":
				// The name and entity columns are the two factors; a repeated pair on one date
				// keeps the last value.
				covariances.computeIfAbsent(date, d -> HashBasedTable.create()).put(name, entity, Double.parseDouble(row[4]));
				break;
			default:
				// An unknown kind aborts the whole load before anything is saved.
				throw new IOException("Unknown kind '" + row[1] + "' in " + String.join(",", row));
			}
		}

		IDataController controller = new InMemoryDataController();
		controller.saveAssetSet(Sets.newHashSet(assets.values()));
		controller.saveCurrencySet(Sets.newHashSet(currencies.values()));
		attributes.values().forEach(controller::saveAttribute);
		rates.values().forEach(controller::saveCurrencyAttribute);
		portfolios.values().forEach(controller::savePortfolio);
		// A date becomes a model date if any of the three model kinds has a row on it.
		Set<LocalDate> modelDates = Sets.newHashSet(exposures.rowKeySet());
		modelDates.addAll(specificRisks.keySet());
		modelDates.addAll(covariances.keySet());
		for (LocalDate date : modelDates) {
			// This list's order fixes the factor index i used for both matrix rows and columns.
			List<Attribute<Double>> factorExposures = Lists.newArrayList(exposures.row(date).values());
			Table<String, String, Double> covariance = covariances.getOrDefault(date, HashBasedTable.<String, String, Double>create());
			RealMatrix matrix = new Array2DRowRealMatrix(factorExposures.size(), factorExposures.size());
			Map<ClassificationNode, Double> factorNodes = Maps.newLinkedHashMap();
			for (int i = 0; i < factorExposures.size(); i++) {
				String factor = factorExposures.get(i).getName();
				for (int j = 0; j < factorExposures.size(); j++) {
					String other = factorExposures.get(j).getName();
					// Falls back to the swapped pair, so one triangle fills both: a single row
					// "COV,Value,Size,0.02" sets entries (Value,Size) and (Size,Value) to 0.02.
					Double value = covariance.contains(factor, other) ? covariance.get(factor, other) : covariance.get(other, factor);
					// A pair with no row in either order gets covariance 0.0.
					matrix.setEntry(i, j, value == null ? 0.0d : value);
				}
				// Every factor node gets weight 1.0, kept in matrix order by the linked map.
				factorNodes.put(new ClassificationNode(factor, factor, null), 1.0d);
			}
			// A date without SPECRISK rows gets an empty specific-risk attribute.
			Attribute<Double> specificRisk = specificRisks.getOrDefault(date, Attribute.getDoubleInstance(modelId + ".Specific Risk",
					modelId + ".Specific Risk", date, UnitType.NUMBER));
			controller.saveFactorRiskModel(new FactorRiskModel(modelId, modelId, date, specificRisk, factorExposures, matrix, base, null),
					EncryptionType.NONE);
			controller.saveClassificationScheme(new ClassificationScheme(modelId + ".Common Factors", "Common Factors", date,
					new ClassificationNode("Common Factors", "Common Factors", null, factorNodes), Lists.newArrayList("Factors"), null));
		}
		return controller;
	}

	/**
	 * Caches one asset per symbol, so attributes and portfolios refer to the same instance.
	 */
	private static Asset asset(Map<String, Asset> assets, String symbol) {
		return assets.computeIfAbsent(symbol, AssetFactory::getSimpleAsset);
	}

	/**
	 * A new currency uses its code as both id and description.
	 */
	private static Currency currency(Map<String, Currency> currencies, String code) {
		return currencies.computeIfAbsent(code, c -> new Currency(c, c));
	}
}
