-- Currency attribution demo for CurrencyAttributionExampleDB: five stocks and two cash assets in US
-- dollars, euros and yen on 2012-09-03 to 2012-09-05, the portfolio PF_Mult_port (its dates are the
-- trading days), the benchmark PF_Mult_bench, a sector classification, and a returns-attribution task
-- with currency effect whose results are computed below from these prices and rates. A result on a
-- day is for the period from that day to the next trading day. Rerunnable: it deletes its rows first.

DELETE FROM task WHERE name IN ('PF_Mult currency attribution');
DELETE FROM asset WHERE symbol IN ('HUDS', 'SEIN', 'RHEN', 'KOBE', 'OSKA', 'CSH_EUR__');
DELETE FROM attribute WHERE name = 'PF_Mult_bench'
  OR asset IN ('HUDS', 'SEIN', 'RHEN', 'KOBE', 'OSKA', 'CSH_EUR__');
DELETE FROM portfolio WHERE name = 'PF_Mult_port';
DELETE FROM currency_attribute WHERE currency IN ('EUR', 'JPY') AND date BETWEEN '2012-09-03' AND '2012-09-05';
DELETE FROM classification WHERE name = 'WW21TeltavoMH.Industry Classification';
DELETE FROM classification_scheme WHERE name = 'WW21TeltavoMH.Sectors';
DELETE FROM classification_node WHERE scheme = 'WW21TeltavoMH.Sectors';

CREATE TEMP TABLE cx_day AS
SELECT date::date, n::int FROM unnest(ARRAY['2012-09-03', '2012-09-04', '2012-09-05']) WITH ORDINALITY AS d(date, n);

-- Per asset: currency, sector, shares in the portfolio and the benchmark, local price on each day.
CREATE TEMP TABLE cx_stock (asset text, description text, currency text, sector text,
  portfolio double precision, benchmark double precision, price double precision[]);
INSERT INTO cx_stock VALUES
  ('HUDS', 'Hudson Devices Corp', 'USD', 'Information Technology', 4000, 100000, '{52.10, 52.85, 52.40}'),
  ('SEIN', 'Seine Logiciels SA', 'EUR', 'Information Technology', 6000, 120000, '{31.40, 31.10, 31.75}'),
  ('RHEN', 'Rhein Energie AG', 'EUR', 'Energy', 8000, 150000, '{18.20, 18.45, 18.30}'),
  ('KOBE', 'Kobe Power Co', 'JPY', 'Utilities', 10000, 200000, '{1520, 1534, 1511}'),
  ('OSKA', 'Osaka Oil KK', 'JPY', 'Energy', 8000, 100000, '{2480, 2455, 2502}'),
  ('CSH_USD__', 'US Dollar cash', 'USD', NULL, 50000, 0, '{1, 1, 1}'),
  ('CSH_EUR__', 'Euro cash', 'EUR', NULL, 20000, 0, '{1, 1, 1}');

-- Per currency and day: exchange rate (US dollars per unit) and risk-free return to the next day.
CREATE TEMP TABLE cx_rate (currency text, fx double precision[], rf double precision[]);
INSERT INTO cx_rate VALUES
  ('USD', '{1, 1, 1}', '{0.00004, 0.00004, 0.00004}'),
  ('EUR', '{1.2580, 1.2560, 1.2610}', '{0.00003, 0.00003, 0.00003}'),
  ('JPY', '{0.012770, 0.012790, 0.012750}', '{0.00001, 0.00001, 0.00001}');

INSERT INTO currency VALUES ('JPY', 'Japanese Yen') ON CONFLICT DO NOTHING;
INSERT INTO asset SELECT asset, CASE WHEN sector IS NULL THEN 'CASH' ELSE 'SIMPLE' END, NULL FROM cx_stock ON CONFLICT DO NOTHING;
INSERT INTO currency_attribute
SELECT 'Exchange Rate', d.date, r.currency, r.fx[d.n] FROM cx_day d, cx_rate r
UNION ALL SELECT 'Risk-Free Rate', d.date, r.currency, r.rf[d.n] FROM cx_day d, cx_rate r
ON CONFLICT DO NOTHING;
INSERT INTO attribute
SELECT 'market.Price', d.date, s.asset, 'PRICE', s.price[d.n], s.currency, NULL FROM cx_day d, cx_stock s
UNION ALL SELECT 'market.Description', d.date, s.asset, 'TEXT', NULL, NULL, s.description FROM cx_day d, cx_stock s
UNION ALL SELECT 'PF_Mult_bench', d.date, s.asset, 'SHARES', s.benchmark, NULL, NULL FROM cx_day d, cx_stock s WHERE s.benchmark <> 0
ON CONFLICT DO NOTHING;
INSERT INTO portfolio SELECT 'PF_Mult_port', d.date, s.asset, 'SHARES', s.portfolio, NULL FROM cx_day d, cx_stock s;

INSERT INTO classification_node VALUES ('WW21TeltavoMH.Sectors', 'WW21TeltavoMH.Sectors', NULL, 'Sectors', 1.0);
INSERT INTO classification_node SELECT DISTINCT 'WW21TeltavoMH.Sectors', sector, 'WW21TeltavoMH.Sectors', NULL, 1.0 FROM cx_stock WHERE sector IS NOT NULL;
INSERT INTO classification_scheme SELECT 'WW21TeltavoMH.Sectors', date, 'Sectors' FROM cx_day;
INSERT INTO classification SELECT 'WW21TeltavoMH.Industry Classification', d.date, 'WW21TeltavoMH.Sectors', s.sector, s.asset, 1.0
FROM cx_day d, cx_stock s WHERE s.sector IS NOT NULL;

-- Per asset and day with a next day, from the rows above: base-currency value in the portfolio and in
-- the benchmark, local return, exchange-rate return, risk-free returns of the local and base currency.
CREATE TEMP TABLE cx_pos AS
SELECT p0.date, p0.asset, p0.currency, coalesce(h.value, 0) * p0.value * x0.value AS pf,
  coalesce(b.value, 0) * p0.value * x0.value AS bm, p1.value / p0.value - 1 AS local,
  x1.value / x0.value - 1 AS fx, rf.value AS rf, base.value AS base_rf
FROM cx_day d JOIN cx_day d1 ON d1.n = d.n + 1
JOIN attribute p0 ON p0.name = 'market.Price' AND p0.date = d.date AND p0.asset IN (SELECT asset FROM cx_stock)
JOIN attribute p1 ON p1.name = 'market.Price' AND p1.date = d1.date AND p1.asset = p0.asset
JOIN currency_attribute x0 ON x0.name = 'Exchange Rate' AND x0.date = d.date AND x0.currency = p0.currency
JOIN currency_attribute x1 ON x1.name = 'Exchange Rate' AND x1.date = d1.date AND x1.currency = p0.currency
JOIN currency_attribute rf ON rf.name = 'Risk-Free Rate' AND rf.date = d.date AND rf.currency = p0.currency
JOIN currency_attribute base ON base.name = 'Risk-Free Rate' AND base.date = d.date AND base.currency = 'USD'
LEFT JOIN portfolio h ON h.name = 'PF_Mult_port' AND h.date = d.date AND h.asset = p0.asset
LEFT JOIN attribute b ON b.name = 'PF_Mult_bench' AND b.date = d.date AND b.asset = p0.asset;
-- The benchmark scaled to the portfolio's reference value.
UPDATE cx_pos SET bm = cx_pos.bm * t.pf / t.bm FROM (SELECT date, sum(pf) AS pf, sum(bm) AS bm FROM cx_pos GROUP BY date) t
WHERE t.date = cx_pos.date;

-- The task, and one run of it with the same parameters.
INSERT INTO task VALUES ('PF_Mult currency attribution', 'PERFORMANCE_ATTRIBUTION_RETURNS');
INSERT INTO task_parameter SELECT 'PF_Mult currency attribution', name, 0, value FROM (VALUES ('portfolioName', 'PF_Mult_port'),
  ('benchmarkName', 'PF_Mult_bench'), ('baseCurrencyCode', 'USD'), ('priceAttributeName', 'market.Price'),
  ('startDate', '2012-09-03'), ('endDate', '2012-09-05'), ('samplingFrequency', 'DAILY'), ('returnsStrategy', 'GROSS_RETURN'),
  ('tradingDayElementType', 'PORTFOLIO'), ('tradingDayElementId', 'PF_Mult_port'),
  ('mainAssetClassificationName', 'WW21TeltavoMH.Industry Classification'), ('classificationLevels', 'Sectors'),
  ('separateLongShort', 'false'), ('reportCurrencyEffect', 'true')) AS p(name, value);
INSERT INTO task_instance VALUES ('PF_Mult currency attribution', 1, 'SUCCEEDED', '2012-09-06 02:00', '2012-09-06 02:04');
INSERT INTO task_instance_parameter SELECT task, 1, name, position, value FROM task_parameter WHERE task = 'PF_Mult currency attribution';

-- Summary results: reference value, portfolio and benchmark returns in US dollars.
INSERT INTO task_summary_result SELECT 'PF_Mult currency attribution', 1, date, r.result, r.value
FROM (SELECT date, sum(pf) AS ref, sum(pf * ((1 + local) * (1 + fx) - 1)) AS pf_return,
  sum(bm * ((1 + local) * (1 + fx) - 1)) AS bm_return FROM cx_pos GROUP BY date) s,
LATERAL (VALUES ('Reference Value', ref), ('totalPortfolioReturns', pf_return), ('totalBenchmarkReturns', bm_return)) AS r(result, value);

-- Entity results per currency: the currency's rates, and sums over its assets in US dollars. Local
-- excess return: local return less the local risk-free return; currency excess return: the local
-- risk-free return compounded with the exchange-rate return, less the base risk-free return. The
-- active currency effect takes the benchmark return off the latter and weighs it by the active value.
INSERT INTO task_entity_result SELECT 'PF_Mult currency attribution', 1, date, result, currency,
  CASE WHEN result IN ('riskFreeRate', 'exchangeRateReturn') THEN max(value) ELSE sum(value) END
FROM (SELECT p.*, rf + fx + rf * fx - base_rf AS cx, s.value / p.ref AS bm_rate
  FROM (SELECT *, sum(pf) OVER (PARTITION BY date) AS ref FROM cx_pos) p
  JOIN task_summary_result s ON s.task = 'PF_Mult currency attribution' AND s.date = p.date AND s.result = 'totalBenchmarkReturns') p,
LATERAL (VALUES ('riskFreeRate', rf), ('exchangeRateReturn', fx), ('portfolioWeight', pf), ('benchmarkWeight', bm),
  ('portfolioCashWeight', CASE WHEN asset ~ '^CSH_[A-Z]+__$' THEN pf ELSE 0 END),
  ('benchmarkCashWeight', CASE WHEN asset ~ '^CSH_[A-Z]+__$' THEN bm ELSE 0 END),
  ('portfolioLocalExcessContribution', pf * (local - rf)), ('benchmarkLocalExcessContribution', bm * (local - rf)),
  ('portfolioCurrencyEffect', pf * cx), ('benchmarkCurrencyEffect', bm * cx), ('activeCurrencyEffect', (cx - bm_rate) * (pf - bm))) AS e(result, value)
GROUP BY date, result, currency;
