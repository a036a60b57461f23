-- Demo data: six stocks and US dollar cash, a fundamental and a macro risk model, a portfolio, two
-- benchmarks and an industry classification. Daily rows are generated for every weekday from
-- 2009-05-01 to 2011-02-28 and from 2012-10-01 to 2012-11-30 by deterministic formulas of t, the
-- number of days since 2009-01-01, so that prices and model data move from day to day.

CREATE TEMP TABLE day AS
SELECT d::date AS date, d::date - date '2009-01-01' AS t
FROM generate_series(date '2009-05-01', date '2011-02-28', interval '1 day') d WHERE extract(isodow FROM d) < 6
UNION ALL
SELECT d::date, d::date - date '2009-01-01'
FROM generate_series(date '2012-10-01', date '2012-11-30', interval '1 day') d WHERE extract(isodow FROM d) < 6;

-- Per stock: price level, yearly drift and phase of its moves; fundamental exposures (industry
-- factor, size, momentum), specific risk (a yearly standard deviation) and historical beta; macro exposures; share counts
-- in the portfolio, the sample benchmark and the index.
CREATE TEMP TABLE stock (asset text, description text, price double precision, drift double precision,
  phase double precision, industry text, size double precision, momentum double precision,
  specific double precision, beta double precision, oil double precision, inflation double precision,
  credit double precision, portfolio double precision, benchmark double precision, index double precision);
INSERT INTO stock VALUES
  ('ACME', 'Acme Software Inc',    42, 0.12, 0.0, 'Technology', 1.10, 0.40, 0.24, 1.15, -0.10, -0.40, -0.8, 1000, 5000,  90000),
  ('BYTE', 'Byte Services Corp',   27, 0.05, 1.3, 'Technology', -0.40, 0.90, 0.29, 1.30, -0.05, -0.60, -1.1, 2000, 8000, 120000),
  ('CORE', 'Core Hardware Co',     65, -0.04, 2.1, 'Technology', 0.70, -0.60, 0.22, 1.05, 0.05, -0.20, -0.6, -500, 6000,  70000),
  ('DRIL', 'Drill Energy Ltd',     38, 0.08, 3.7, 'Energy', 0.20, 0.10, 0.31, 1.20, 0.85, 0.50, -0.9, 1500, 7000, 110000),
  ('FUEL', 'Fuel Refining Corp',   23, 0.02, 4.4, 'Energy', -0.90, -0.30, 0.26, 0.90, 0.60, 0.70, -0.5, 800, 4000,  60000),
  ('GRID', 'Grid Power Co',        51, 0.03, 5.2, 'Utilities', -0.30, -0.50, 0.17, 0.60, 0.20, 0.30, -0.3, 0, 3000,  80000);

INSERT INTO asset SELECT asset, 'SIMPLE', NULL FROM stock;
INSERT INTO asset VALUES ('CSH_USD__', 'CASH', NULL);
INSERT INTO currency VALUES ('USD', 'US Dollar'), ('EUR', 'Euro');

INSERT INTO currency_attribute
SELECT 'Exchange Rate', date, 'USD', 1.0 FROM day
UNION ALL SELECT 'Exchange Rate', date, 'EUR', round((1.38 + 0.06 * sin(t / 40.0))::numeric, 6) FROM day
UNION ALL SELECT 'Risk-Free Rate', date, 'USD', round((0.0025 + 0.001 * sin(t / 60.0))::numeric, 6) FROM day;

INSERT INTO attribute
SELECT 'market.Price', date, asset, 'PRICE',
  round((price * (1 + drift * t / 365.0) * (1 + 0.04 * sin(t / 9.0 + phase) + 0.015 * sin(t / 2.3 + 2 * phase)))::numeric, 4), 'USD', NULL
FROM day, stock
UNION ALL SELECT 'market.Price', date, 'CSH_USD__', 'PRICE', 1.0, 'USD', NULL FROM day
UNION ALL SELECT 'market.Description', date, asset, 'TEXT', NULL, NULL, description FROM day, stock
UNION ALL SELECT 'market.Description', date, 'CSH_USD__', 'TEXT', NULL, NULL, 'US Dollar cash' FROM day
UNION ALL SELECT 'market.Sample Benchmark', date, asset, 'SHARES', benchmark, NULL, NULL FROM day, stock
UNION ALL SELECT 'market.Russell 1000', date, asset, 'SHARES', index, NULL, NULL FROM day, stock
UNION ALL SELECT 'US2TeltavoMH.Historical Beta', date, asset, 'NUMBER', round((beta + 0.05 * sin(t / 30.0 + phase))::numeric, 4), NULL, NULL
FROM day, stock;

-- The stress-testing programs read the same prices, rates and descriptions under other names.
INSERT INTO attribute SELECT 'price', date, asset, unit, value, currency, text FROM attribute WHERE name = 'market.Price';
INSERT INTO attribute SELECT 'desc', date, asset, unit, value, currency, text FROM attribute WHERE name = 'market.Description';
INSERT INTO currency_attribute SELECT 'exchangeRates', date, currency, value FROM currency_attribute WHERE name = 'Exchange Rate';

INSERT INTO portfolio SELECT 'Portfolio Example', date, asset, 'SHARES', portfolio, NULL FROM day, stock WHERE portfolio <> 0
UNION ALL SELECT 'Portfolio Example', date, 'CSH_USD__', 'SHARES', 20000, NULL FROM day;

-- Factors: model, name, index, group, yearly volatility, and drift, amplitude and phase of the
-- cumulative return.
CREATE TEMP TABLE factor (model text, factor text, position int, grp text, vol double precision,
  drift double precision, amplitude double precision, phase double precision);
INSERT INTO factor VALUES
  ('US2TeltavoMH', 'US2TeltavoMH.US', 0, 'Country', 0.16, 0.06, 0.050, 0.0),
  ('US2TeltavoMH', 'US2TeltavoMH.Size', 1, 'Style', 0.04, 0.01, 0.012, 0.9),
  ('US2TeltavoMH', 'US2TeltavoMH.Momentum', 2, 'Style', 0.06, 0.02, 0.020, 1.7),
  ('US2TeltavoMH', 'US2TeltavoMH.Technology', 3, 'Industry', 0.09, 0.04, 0.030, 2.6),
  ('US2TeltavoMH', 'US2TeltavoMH.Energy', 4, 'Industry', 0.11, 0.03, 0.040, 3.4),
  ('US2TeltavoMH', 'US2TeltavoMH.Utilities', 5, 'Industry', 0.07, 0.01, 0.015, 4.2),
  ('US2TeltavoMH', 'US2TeltavoMH.USD', 6, 'Currency', 0.0, 0.0, 0.0, 0.0),
  ('USMacroDalet5bp', 'Market', 0, 'Equity', 0.17, 0, 0, 0),
  ('USMacroDalet5bp', 'Oil', 1, 'Commodity', 0.32, 0, 0, 0),
  ('USMacroDalet5bp', 'Inflation', 2, 'Economy', 0.03, 0, 0, 0),
  ('USMacroDalet5bp', 'Credit Spread', 3, 'Economy', 0.05, 0, 0, 0);

-- Factor correlations other than 1 on the diagonal and 0.
CREATE TEMP TABLE correlation (factor1 text, factor2 text, value double precision);
INSERT INTO correlation VALUES
  ('US2TeltavoMH.US', 'US2TeltavoMH.Technology', 0.3), ('US2TeltavoMH.US', 'US2TeltavoMH.Energy', 0.2),
  ('US2TeltavoMH.Technology', 'US2TeltavoMH.Energy', 0.1), ('US2TeltavoMH.Size', 'US2TeltavoMH.Momentum', -0.2),
  ('Market', 'Oil', 0.25), ('Market', 'Credit Spread', -0.4), ('Oil', 'Inflation', 0.3);
INSERT INTO correlation SELECT factor2, factor1, value FROM correlation;
INSERT INTO correlation SELECT factor, factor, 1 FROM factor;

INSERT INTO risk_model VALUES ('US2TeltavoMH', 'US fundamental model', 'USD'), ('USMacroDalet5bp', 'US macroeconomic model', 'USD');
INSERT INTO risk_model_factor SELECT model, factor, position FROM factor;

-- The fundamental model exists on every day, the macro model from October 2012.
CREATE TEMP TABLE model_day AS
SELECT 'US2TeltavoMH' AS model, date, t FROM day UNION ALL SELECT 'USMacroDalet5bp', date, t FROM day WHERE date >= date '2012-10-01';

-- Volatilities scale with the day, which keeps every matrix positive semi-definite.
INSERT INTO covariance
SELECT m.model, m.date, f1.factor, f2.factor, round((f1.vol * f2.vol * c.value * power(1 + 0.15 * sin(m.t / 25.0), 2))::numeric, 8)
FROM model_day m JOIN factor f1 ON f1.model = m.model JOIN factor f2 ON f2.model = m.model
JOIN correlation c ON c.factor1 = f1.factor AND c.factor2 = f2.factor;

INSERT INTO exposure
SELECT model, date, 'US2TeltavoMH.US', asset, 1.0 FROM model_day, stock WHERE model = 'US2TeltavoMH'
UNION ALL SELECT model, date, 'US2TeltavoMH.USD', asset, 1.0 FROM model_day, stock WHERE model = 'US2TeltavoMH'
UNION ALL SELECT model, date, 'US2TeltavoMH.' || industry, asset, 1.0 FROM model_day, stock WHERE model = 'US2TeltavoMH'
UNION ALL SELECT model, date, 'US2TeltavoMH.Size', asset, round((size + 0.05 * sin(t / 30.0 + phase))::numeric, 4)
FROM model_day, stock WHERE model = 'US2TeltavoMH'
UNION ALL SELECT model, date, 'US2TeltavoMH.Momentum', asset, round((momentum + 0.1 * sin(t / 45.0 + phase))::numeric, 4)
FROM model_day, stock WHERE model = 'US2TeltavoMH'
UNION ALL SELECT model, date, 'Market', asset, beta FROM model_day, stock WHERE model = 'USMacroDalet5bp'
UNION ALL SELECT model, date, 'Oil', asset, oil FROM model_day, stock WHERE model = 'USMacroDalet5bp'
UNION ALL SELECT model, date, 'Inflation', asset, inflation FROM model_day, stock WHERE model = 'USMacroDalet5bp'
UNION ALL SELECT model, date, 'Credit Spread', asset, credit FROM model_day, stock WHERE model = 'USMacroDalet5bp';

INSERT INTO specific_risk
SELECT model, date, asset, round((specific * (CASE WHEN model = 'US2TeltavoMH' THEN 1 ELSE 1.2 END) * (1 + 0.1 * sin(t / 20.0 + phase)))::numeric, 6)
FROM model_day, stock;

INSERT INTO factor_attribute
SELECT 'US2TeltavoMH.Cumulative Returns', d.date, f.factor,
  round(((1 + f.drift * d.t / 365.0) * (1 + f.amplitude * sin(d.t / 11.0 + f.phase)) - 1)::numeric, 6)
FROM day d, factor f WHERE f.model = 'US2TeltavoMH';

-- The factor scheme of each model: root, factor groups, factors.
INSERT INTO classification_node
SELECT DISTINCT model || '.Common Factors', model || '.Common Factors', NULL, 'Common factors of ' || model, 1.0 FROM factor
UNION ALL SELECT DISTINCT model || '.Common Factors', model || '.' || grp, model || '.Common Factors', grp || ' factors', 1.0 FROM factor
UNION ALL SELECT model || '.Common Factors', factor, model || '.' || grp, NULL, 1.0 FROM factor;
INSERT INTO classification_scheme SELECT model || '.Common Factors', date, 'Factor Groups|Factors' FROM model_day;

-- The industry classification: sectors, industry groups, industries, and the stocks in each industry.
INSERT INTO classification_node VALUES
  ('GICS', 'GICS', NULL, 'Industry classification', 1.0),
  ('GICS', 'Information Technology', 'GICS', NULL, 1.0),
  ('GICS', 'Software & Services', 'Information Technology', NULL, 1.0),
  ('GICS', 'Software', 'Software & Services', NULL, 1.0),
  ('GICS', 'IT Services', 'Software & Services', NULL, 1.0),
  ('GICS', 'Technology Hardware & Equipment', 'Information Technology', NULL, 1.0),
  ('GICS', 'Technology Hardware', 'Technology Hardware & Equipment', NULL, 1.0),
  ('GICS', 'Energy', 'GICS', NULL, 1.0),
  ('GICS', 'Energy Equipment & Fuels', 'Energy', NULL, 1.0),
  ('GICS', 'Oil & Gas Drilling', 'Energy Equipment & Fuels', NULL, 1.0),
  ('GICS', 'Oil & Gas Refining', 'Energy Equipment & Fuels', NULL, 1.0),
  ('GICS', 'Utilities', 'GICS', NULL, 1.0),
  ('GICS', 'Utility Services', 'Utilities', NULL, 1.0),
  ('GICS', 'Electric Utilities', 'Utility Services', NULL, 1.0);
INSERT INTO classification_scheme SELECT 'GICS', date, 'Sectors|Industry Groups|Industries' FROM day;
INSERT INTO classification
SELECT 'GICS', date, 'GICS', node, asset, 1.0 FROM day, (VALUES ('Software', 'ACME'), ('IT Services', 'BYTE'),
  ('Technology Hardware', 'CORE'), ('Oil & Gas Drilling', 'DRIL'), ('Oil & Gas Refining', 'FUEL'),
  ('Electric Utilities', 'GRID')) AS member(node, asset);

GRANT SELECT ON ALL TABLES IN SCHEMA public TO PUBLIC;
