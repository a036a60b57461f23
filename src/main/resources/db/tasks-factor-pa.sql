-- Factor-based performance attribution of 'Portfolio Example' against 'market.Sample Benchmark' with
-- the model US2TeltavoMH and market timing, computed here from data.sql's prices, holdings,
-- exposures, covariances, specific risks and cumulative factor returns. A result of a date d is of
-- the holdings, model and prices of d over the return to the next model day; values are in US
-- dollars, the benchmark scaled to the portfolio's value. The active holdings are split into beta
-- times the benchmark (market timing, beta their predicted beta to it) and the residual holdings,
-- whose factor exposures times the factor returns give the factor contributions and whose
-- specific returns give the stock selection; the parts add up to the active return.

DELETE FROM task WHERE name = 'Portfolio Example Factor PA';
DELETE FROM classification_node WHERE scheme = 'Portfolio Example.Factor PA Decomposition';
DELETE FROM classification_scheme WHERE name = 'Portfolio Example.Factor PA Decomposition';

CREATE TEMP TABLE fpa_day AS
SELECT date, next FROM (SELECT date, lead(date) OVER (ORDER BY date) AS next
  FROM (SELECT DISTINCT date FROM covariance WHERE model = 'US2TeltavoMH' AND date BETWEEN date '2009-05-01' AND date '2009-07-01') m) d
WHERE next IS NOT NULL;

-- Per day and asset: portfolio and benchmark values, whether the portfolio holds it, its return and
-- specific risk.
CREATE TEMP TABLE fpa_asset AS
SELECT date, asset, portfolio, benchmark * sum(portfolio) OVER w / sum(benchmark) OVER w AS benchmark, held, return, specific
FROM (SELECT d.date, pr.asset, coalesce(p.value, 0) * pr.value AS portfolio, coalesce(b.value, 0) * pr.value AS benchmark,
    p.asset IS NOT NULL AS held, nx.value / pr.value - 1 AS return, coalesce(s.value, 0) AS specific
  FROM fpa_day d JOIN attribute pr ON pr.name = 'market.Price' AND pr.date = d.date
  JOIN attribute nx ON nx.name = 'market.Price' AND nx.date = d.next AND nx.asset = pr.asset
  LEFT JOIN portfolio p ON p.name = 'Portfolio Example' AND p.date = d.date AND p.asset = pr.asset
  LEFT JOIN attribute b ON b.name = 'market.Sample Benchmark' AND b.date = d.date AND b.asset = pr.asset
  LEFT JOIN specific_risk s ON s.model = 'US2TeltavoMH' AND s.date = d.date AND s.asset = pr.asset
  WHERE p.asset IS NOT NULL OR b.asset IS NOT NULL) v
WINDOW w AS (PARTITION BY date);

-- Per day, asset and factor: the factor's group, the exposure and the factor return.
CREATE TEMP TABLE fpa_exposure AS
SELECT d.date, e.asset, e.factor, n.parent AS grp, e.value AS exposure, (1 + c1.value) / (1 + c0.value) - 1 AS return
FROM fpa_day d JOIN exposure e ON e.model = 'US2TeltavoMH' AND e.date = d.date
JOIN factor_attribute c0 ON c0.name = 'US2TeltavoMH.Cumulative Returns' AND c0.date = d.date AND c0.factor = e.factor
JOIN factor_attribute c1 ON c1.name = 'US2TeltavoMH.Cumulative Returns' AND c1.date = d.next AND c1.factor = e.factor
JOIN classification_node n ON n.scheme = 'US2TeltavoMH.Common Factors' AND n.node = e.factor;

-- Factor holdings of the portfolio, the active holdings and the benchmark; the variances of the
-- portfolio and the benchmark, and beta, the active holdings' covariance with the benchmark over
-- the benchmark's variance.
CREATE TEMP TABLE fpa_factor AS
SELECT x.date, x.factor, x.grp, x.return, sum(a.portfolio * x.exposure) AS folio, sum((a.portfolio - a.benchmark) * x.exposure) AS active,
  sum(a.benchmark * x.exposure) AS market
FROM fpa_exposure x JOIN fpa_asset a USING (date, asset) GROUP BY x.date, x.factor, x.grp, x.return;
CREATE TEMP TABLE fpa_beta AS
SELECT date, sum(am) / sum(mm) AS beta, sum(mm) AS variance, sum(pp) AS folio_variance FROM (
  SELECT f1.date, f1.active * c.value * f2.market AS am, f1.market * c.value * f2.market AS mm, f1.folio * c.value * f2.folio AS pp
  FROM fpa_factor f1 JOIN fpa_factor f2 USING (date)
  JOIN covariance c ON c.model = 'US2TeltavoMH' AND c.date = f1.date AND c.factor1 = f1.factor AND c.factor2 = f2.factor
  UNION ALL SELECT date, (portfolio - benchmark) * benchmark * specific ^ 2, benchmark ^ 2 * specific ^ 2, portfolio ^ 2 * specific ^ 2 FROM fpa_asset) t
GROUP BY date;
ALTER TABLE fpa_asset ADD residual double precision, ADD specific_return double precision;
UPDATE fpa_asset a SET residual = portfolio - benchmark - beta * benchmark,
  specific_return = return - (SELECT coalesce(sum(exposure * x.return), 0) FROM fpa_exposure x WHERE x.date = a.date AND x.asset = a.asset)
FROM fpa_beta b WHERE b.date = a.date;
ALTER TABLE fpa_factor ADD residual double precision;
UPDATE fpa_factor f SET residual = active - beta * market FROM fpa_beta b WHERE b.date = f.date;
CREATE TEMP TABLE fpa_pair AS
SELECT f1.date, f1.factor AS factor1, f1.grp AS grp1, f2.factor AS factor2, f2.grp AS grp2, f1.residual * c.value * f2.residual AS value
FROM fpa_factor f1 JOIN fpa_factor f2 USING (date)
JOIN covariance c ON c.model = 'US2TeltavoMH' AND c.date = f1.date AND c.factor1 = f1.factor AND c.factor2 = f2.factor;

INSERT INTO task VALUES ('Portfolio Example Factor PA', 'PERFORMANCE_ATTRIBUTION_FACTOR');
INSERT INTO task_parameter SELECT 'Portfolio Example Factor PA', name, 0, value FROM (VALUES ('portfolioName', 'Portfolio Example'),
  ('benchmarkName', 'market.Sample Benchmark'), ('riskModelName', 'US2TeltavoMH'), ('mainFactorClassificationSchemeName', 'US2TeltavoMH.Common Factors'),
  ('mergedFactorClassificationSchemeName', 'Portfolio Example.Factor PA Decomposition'), ('computeMarketTiming', 'true'),
  ('marketPortfolioName', 'market.Sample Benchmark'), ('baseCurrencyCode', 'USD'), ('priceAttributeName', 'market.Price'),
  ('returnsStrategy', 'GROSS_RETURN'), ('samplingFrequency', 'DAILY'), ('startDate', '2009-05-01'), ('endDate', '2009-06-30'),
  ('tradingDayElementId', 'US2TeltavoMH'), ('tradingDayElementType', 'FACTORRISKMODEL')) p(name, value);
INSERT INTO task_instance VALUES ('Portfolio Example Factor PA', 1, 'SUCCEEDED', '2009-07-01 18:00', '2009-07-01 18:05');
INSERT INTO task_instance_parameter SELECT task, 1, name, position, value FROM task_parameter WHERE task = 'Portfolio Example Factor PA';

-- The tree the results are given for: Total over Factor, Specific and Market Timing; Factor over
-- the factor groups of the model and their covariance; a group over its factors and their covariance.
INSERT INTO classification_node
SELECT 'Portfolio Example.Factor PA Decomposition', node, parent, description, 1.0 FROM (VALUES ('Total', NULL, 'Total'),
  ('Factor', 'Total', 'Common factors of US2TeltavoMH'), ('Specific', 'Total', 'Specific Variance node'),
  ('Market Timing', 'Total', 'Market Timing node'), ('Factor-Covariance', 'Factor', 'covariance node')) n(node, parent, description)
UNION ALL SELECT 'Portfolio Example.Factor PA Decomposition', node, coalesce(nullif(parent, 'US2TeltavoMH.Common Factors'), 'Factor'), description, 1.0
FROM classification_node WHERE scheme = 'US2TeltavoMH.Common Factors' AND parent IS NOT NULL
UNION ALL SELECT 'Portfolio Example.Factor PA Decomposition', node || '-Covariance', node, description, 1.0
FROM classification_node WHERE scheme = 'US2TeltavoMH.Common Factors' AND parent = 'US2TeltavoMH.Common Factors';
INSERT INTO classification_scheme SELECT 'Portfolio Example.Factor PA Decomposition', date, 'ROOT level|Factor Groups|Factors' FROM fpa_day;

-- Per node: contribution, variance and, for a factor, the residual holdings' exposure. A group or
-- Factor adds up the contributions of its factors; its covariance node holds no contribution and
-- the covariance between its children.
INSERT INTO task_entity_result SELECT 'Portfolio Example Factor PA', 1, * FROM (
  SELECT date, 'entityContribution', factor, residual * return FROM fpa_factor
  UNION ALL SELECT date, 'entityExposure', factor, residual FROM fpa_factor
  UNION ALL SELECT date, 'entityContribution', grp, sum(residual * return) FROM fpa_factor GROUP BY date, grp
  UNION ALL SELECT DISTINCT date, 'entityContribution', grp || '-Covariance', 0 FROM fpa_factor
  UNION ALL SELECT date, 'entityContribution', 'Factor', sum(residual * return) FROM fpa_factor GROUP BY date
  UNION ALL SELECT date, 'entityContribution', 'Factor-Covariance', 0 FROM fpa_day
  UNION ALL SELECT date, 'entityContribution', 'Specific', sum(residual * specific_return) FROM fpa_asset GROUP BY date
  UNION ALL SELECT date, 'entityContribution', 'Market Timing', beta * sum(benchmark * return) FROM fpa_asset JOIN fpa_beta USING (date) GROUP BY date, beta
  UNION ALL SELECT date, 'entityContribution', 'Total', sum((portfolio - benchmark) * return) FROM fpa_asset GROUP BY date
  UNION ALL SELECT date, 'entityVariance', factor1, value FROM fpa_pair WHERE factor1 = factor2
  UNION ALL SELECT date, 'entityVariance', grp1, sum(value) FROM fpa_pair WHERE grp1 = grp2 GROUP BY date, grp1
  UNION ALL SELECT date, 'entityVariance', grp1 || '-Covariance', sum(value) FROM fpa_pair WHERE grp1 = grp2 AND factor1 <> factor2 GROUP BY date, grp1
  UNION ALL SELECT date, 'entityVariance', 'Factor', sum(value) FROM fpa_pair GROUP BY date
  UNION ALL SELECT date, 'entityVariance', 'Factor-Covariance', sum(value) FROM fpa_pair WHERE grp1 <> grp2 GROUP BY date
  UNION ALL SELECT date, 'entityVariance', 'Specific', sum(residual ^ 2 * specific ^ 2) FROM fpa_asset GROUP BY date
  UNION ALL SELECT date, 'entityVariance', 'Market Timing', beta ^ 2 * variance FROM fpa_beta) r;
INSERT INTO task_entity_result SELECT task, run, date, result, 'Total', sum(value) FROM task_entity_result
WHERE task = 'Portfolio Example Factor PA' AND result = 'entityVariance' AND entity IN ('Factor', 'Specific', 'Market Timing')
GROUP BY task, run, date, result;

-- Per asset: values, return, market timing and stock selection contributions, and the factor
-- contribution of each factor group in a column named after the group.
INSERT INTO task_asset_result SELECT 'Portfolio Example Factor PA', 1, *, NULL FROM (
  SELECT date, 'portfolioWeight', asset, portfolio FROM fpa_asset WHERE held
  UNION ALL SELECT date, 'benchmarkWeight', asset, benchmark FROM fpa_asset WHERE benchmark <> 0
  UNION ALL SELECT date, 'assetPeriodReturns', asset, return FROM fpa_asset
  UNION ALL SELECT date, 'marketTimingContribution', asset, beta * benchmark * return FROM fpa_asset JOIN fpa_beta USING (date)
  UNION ALL SELECT date, 'stockSelectionContribution', asset, residual * specific_return FROM fpa_asset
  UNION ALL SELECT date, substr(grp, length('US2TeltavoMH.') + 1), asset, sum(residual * exposure * x.return)
  FROM fpa_asset JOIN fpa_exposure x USING (date, asset) GROUP BY date, grp, asset, residual) r;

-- Summary: the portfolio's value and variance, the benchmark's variance, returns, the active
-- return's split into factor, market timing and stock selection, and the active specific returns
-- of the overweight and underweight holdings and of the benchmark's names not held.
INSERT INTO task_summary_result SELECT 'Portfolio Example Factor PA', 1, * FROM (
  SELECT date, 'Reference Value', sum(portfolio) FROM fpa_asset GROUP BY date
  UNION ALL SELECT date, 'totalPortfolioVariance', folio_variance FROM fpa_beta
  UNION ALL SELECT date, 'totalBenchmarkVariance', variance FROM fpa_beta
  UNION ALL SELECT date, 'totalPortfolioReturns', sum(portfolio * return) FROM fpa_asset GROUP BY date
  UNION ALL SELECT date, 'totalBenchmarkReturns', sum(benchmark * return) FROM fpa_asset GROUP BY date
  UNION ALL SELECT date, CASE entity WHEN 'Total' THEN 'totalActiveReturns' WHEN 'Factor' THEN 'factorsContribution'
    WHEN 'Market Timing' THEN 'marketTimingContribution' ELSE 'stockSelectionContribution' END, value
  FROM task_entity_result WHERE task = 'Portfolio Example Factor PA' AND result = 'entityContribution'
    AND entity IN ('Total', 'Factor', 'Market Timing', 'Specific')
  UNION ALL SELECT date, CASE WHEN NOT held THEN 'BenchmarkAssetsNotHeldContrb' WHEN portfolio > benchmark
    THEN 'PortfolioHeldOverWeightContribution' ELSE 'PortfolioHeldUnderWeightContribution' END, sum((portfolio - benchmark) * specific_return)
  FROM fpa_asset WHERE portfolio <> benchmark GROUP BY 1, 2) r;
