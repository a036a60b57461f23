-- Risk analyses of 'Portfolio Example' with the model US2TeltavoMH against 'market.Sample Benchmark'
-- and against cash, daily on the model's trading days, as the task engine (another program) would
-- store them, computed here from data.sql's prices, holdings, exposures, covariances, specific risks,
-- cumulative factor returns and historical betas. A result of a date d is of the holdings, model and
-- prices of d over the return to the next model day. Values, returns and variances are in US
-- dollars, the benchmark scaled to the portfolio's value; active holdings are portfolio - benchmark.
-- Running this file again reloads the tasks.

DELETE FROM task WHERE name IN ('Portfolio Example Risk Analysis', 'Portfolio Example Risk Analysis against cash');

CREATE TEMP TABLE ra_task (task text, benchmark text);
INSERT INTO ra_task VALUES ('Portfolio Example Risk Analysis', 'market.Sample Benchmark'),
  ('Portfolio Example Risk Analysis against cash', 'cash');

INSERT INTO task SELECT task, 'RISK_ANALYSIS' FROM ra_task;
INSERT INTO task_parameter SELECT task, name, 0, coalesce(value, benchmark) FROM ra_task, (VALUES ('portfolioName', 'Portfolio Example'),
  ('benchmarkName', NULL), ('riskModelName', 'US2TeltavoMH'), ('mainFactorClassificationSchemeName', 'US2TeltavoMH.Common Factors'),
  ('baseCurrencyCode', 'USD'), ('priceAttributeName', 'market.Price'), ('returnsStrategy', 'GROSS_RETURN'), ('samplingFrequency', 'DAILY'),
  ('startDate', '2009-05-01'), ('endDate', '2009-06-30'), ('tradingDayElementId', 'US2TeltavoMH'),
  ('tradingDayElementType', 'FACTORRISKMODEL')) AS p(name, value);
INSERT INTO task_instance SELECT task, 1, 'SUCCEEDED', timestamp '2009-07-01 19:30', timestamp '2009-07-01 19:50' FROM ra_task;
INSERT INTO task_instance_parameter SELECT task, 1, name, position, value FROM task_parameter WHERE task IN (SELECT task FROM ra_task);

CREATE TEMP TABLE ra_day AS
SELECT date, next FROM (SELECT date, lead(date) OVER (ORDER BY date) AS next
  FROM (SELECT DISTINCT date FROM covariance WHERE model = 'US2TeltavoMH' AND date BETWEEN date '2009-05-01' AND date '2009-07-01') m) d
WHERE next IS NOT NULL;

-- Per task, day and asset: portfolio, benchmark and active values, return, specific risk and
-- historical beta. The cash benchmark holds one dollar of cash.
CREATE TEMP TABLE ra_asset AS
SELECT *, portfolio - benchmark AS active FROM (
  SELECT task, date, asset, portfolio, benchmark * sum(portfolio) OVER w / sum(benchmark) OVER w AS benchmark, held, benchmarked, cash,
    return, specific, historical
  FROM (SELECT t.task, d.date, pr.asset, coalesce(p.value, 0) * pr.value AS portfolio, coalesce(b.value, 0) AS benchmark,
      p.asset IS NOT NULL AS held, b.asset IS NOT NULL AS benchmarked, a.type = 'CASH' AS cash, nx.value / pr.value - 1 AS return,
      coalesce(s.value, 0) AS specific, h.value AS historical
    FROM ra_task t CROSS JOIN ra_day d JOIN attribute pr ON pr.name = 'market.Price' AND pr.date = d.date
    JOIN attribute nx ON nx.name = 'market.Price' AND nx.date = d.next AND nx.asset = pr.asset
    JOIN asset a ON a.symbol = pr.asset
    LEFT JOIN portfolio p ON p.name = 'Portfolio Example' AND p.date = d.date AND p.asset = pr.asset
    LEFT JOIN (SELECT b.name, b.date, b.asset, b.value * pr.value AS value FROM attribute b
        JOIN attribute pr ON pr.name = 'market.Price' AND pr.date = b.date AND pr.asset = b.asset WHERE b.name = 'market.Sample Benchmark'
      UNION ALL SELECT 'cash', date, 'CSH_USD__', 1.0 FROM ra_day) b ON b.name = t.benchmark AND b.date = d.date AND b.asset = pr.asset
    LEFT JOIN specific_risk s ON s.model = 'US2TeltavoMH' AND s.date = d.date AND s.asset = pr.asset
    LEFT JOIN attribute h ON h.name = 'US2TeltavoMH.Historical Beta' AND h.date = d.date AND h.asset = pr.asset
    WHERE p.asset IS NOT NULL OR b.asset IS NOT NULL) v
  WINDOW w AS (PARTITION BY task, date)) s;

-- Per task, day and factor: its group, return, and the factor holdings (value x exposure) of the
-- portfolio, the benchmark and the active holdings.
CREATE TEMP TABLE ra_factor AS
SELECT a.task, d.date, e.factor, substr(n.parent, length('US2TeltavoMH.') + 1) AS grp, (1 + c1.value) / (1 + c0.value) - 1 AS return,
  sum(a.portfolio * e.value) AS portfolio, sum(a.benchmark * e.value) AS benchmark, sum(a.active * e.value) AS active
FROM ra_day d JOIN exposure e ON e.model = 'US2TeltavoMH' AND e.date = d.date
JOIN ra_asset a ON a.date = e.date AND a.asset = e.asset
JOIN classification_node n ON n.scheme = 'US2TeltavoMH.Common Factors' AND n.node = e.factor
JOIN factor_attribute c0 ON c0.name = 'US2TeltavoMH.Cumulative Returns' AND c0.date = d.date AND c0.factor = e.factor
JOIN factor_attribute c1 ON c1.name = 'US2TeltavoMH.Cumulative Returns' AND c1.date = d.next AND c1.factor = e.factor
GROUP BY a.task, d.date, e.factor, n.parent, c0.value, c1.value;

-- Per task and day: factor variances of the portfolio and the active holdings, the benchmark's
-- variance and the portfolio's value.
CREATE TEMP TABLE ra_variance AS
SELECT f.task, f.date, factor, active_factor, b.variance + f.benchmark AS benchmark_variance, b.reference FROM (
  SELECT f1.task, f1.date, sum(f1.portfolio * k.value * f2.portfolio) AS factor, sum(f1.active * k.value * f2.active) AS active_factor,
    sum(f1.benchmark * k.value * f2.benchmark) AS benchmark
  FROM ra_factor f1 JOIN ra_factor f2 ON f2.task = f1.task AND f2.date = f1.date
  JOIN covariance k ON k.model = 'US2TeltavoMH' AND k.date = f1.date AND k.factor1 = f1.factor AND k.factor2 = f2.factor
  GROUP BY f1.task, f1.date) f
JOIN (SELECT task, date, sum(benchmark ^ 2 * specific ^ 2) AS variance, sum(portfolio) AS reference FROM ra_asset GROUP BY task, date) b USING (task, date);

-- Per task, day and asset: its predicted beta to the benchmark, the covariance of its return with
-- the benchmark's relative return over that return's variance.
CREATE TEMP TABLE ra_beta AS
SELECT a.task, a.date, a.asset, (sum(e.value * k.value * f.benchmark) + min(a.specific ^ 2 * a.benchmark)) * min(v.reference)
  / nullif(min(v.benchmark_variance), 0) AS beta
FROM ra_asset a JOIN exposure e ON e.model = 'US2TeltavoMH' AND e.date = a.date AND e.asset = a.asset
JOIN covariance k ON k.model = 'US2TeltavoMH' AND k.date = a.date AND k.factor1 = e.factor
JOIN ra_factor f ON f.task = a.task AND f.date = a.date AND f.factor = k.factor2
JOIN ra_variance v ON v.task = a.task AND v.date = a.date GROUP BY a.task, a.date, a.asset;

INSERT INTO task_summary_result SELECT task, 1, date, result, value FROM (
  SELECT task, date, factor, active_factor, benchmark_variance, sum(portfolio ^ 2 * specific ^ 2) AS specific,
    sum(active ^ 2 * specific ^ 2) AS active_specific, sum(portfolio) AS reference, sum(portfolio * return) AS pf,
    sum(active * return) AS act, sum(benchmark * return) AS bm, sum(portfolio * return) FILTER (WHERE portfolio > 0) AS long,
    sum(portfolio * return) FILTER (WHERE portfolio < 0) AS short, count(*) FILTER (WHERE held AND return IS NULL) AS no_return,
    sum(active * return) FILTER (WHERE active > 0) AS over, sum(active * return) FILTER (WHERE active < 0) AS under,
    sum(portfolio * historical) / sum(portfolio) AS hist_beta, sum(active * historical) / sum(portfolio) AS active_hist_beta,
    sum(portfolio * b.beta) / sum(portfolio) AS pred_beta, sum(active * b.beta) / sum(portfolio) AS active_pred_beta,
    count(*) FILTER (WHERE portfolio > 0 AND NOT cash) AS long_names, count(*) FILTER (WHERE portfolio < 0 AND NOT cash) AS short_names,
    sum(portfolio) FILTER (WHERE cash) AS cash_value, sum(portfolio) FILTER (WHERE portfolio > 0 AND NOT cash) AS long_value,
    -sum(portfolio) FILTER (WHERE portfolio < 0 AND NOT cash) AS short_value, count(*) FILTER (WHERE held AND benchmarked) AS common,
    sum(portfolio) FILTER (WHERE held AND benchmarked) / sum(portfolio) AS common_weight, 0.5 * sum(abs(active)) / sum(portfolio) AS active_share
  FROM ra_asset a JOIN ra_variance v USING (task, date) LEFT JOIN ra_beta b USING (task, date, asset)
  GROUP BY task, date, factor, active_factor, benchmark_variance) s
JOIN (SELECT task, date, sum(portfolio * return) AS pf_factor, sum(active * return) AS act_factor FROM ra_factor GROUP BY task, date) f USING (task, date)
CROSS JOIN LATERAL (VALUES ('Specific Variance', specific), ('Specific Active Variance', active_specific), ('Factor Variance', factor),
  ('Factor Active Variance', active_factor), ('Total Predicted Variance', factor + specific),
  ('Active Predicted Variance', active_factor + active_specific), ('Benchmark Predicted Variance', benchmark_variance),
  ('Net Value', reference), ('Reference Value', reference), ('Period Return', pf), ('Active Period Returns', act),
  ('Benchmark Period Returns', bm), ('Period Long Returns', coalesce(long, 0)), ('Period Short Returns', coalesce(short, 0)),
  ('Number of assets without returns', no_return), ('Period Factor Returns', pf_factor), ('Active Period Factor Returns', act_factor),
  ('Period Specific Returns', pf - pf_factor), ('Active Period Specific Returns', act - act_factor),
  ('Period Overweight Returns', coalesce(over, 0)), ('Period Underweight Returns', coalesce(under, 0)), ('Historical Beta', hist_beta),
  ('Active Historical Beta', active_hist_beta), ('Predicted Beta', pred_beta), ('Active Predicted Beta', active_pred_beta),
  ('Long Names', long_names), ('Short Names', short_names), ('Total Names', long_names + short_names), ('Cash Value $', cash_value),
  ('Long Value', coalesce(long_value, 0)), ('Short Value', coalesce(short_value, 0)), ('portfolioAndBenchmarkCommonNames', common),
  ('portfolioAndBenchmarkCommonUnderlyings', common), ('portfolioAndBenchmarkCommonUnderlyingsWeight', common_weight),
  ('activeShare', active_share)) AS r(result, value)
WHERE value IS NOT NULL
UNION ALL SELECT task, 1, date, 'Factor Group Returns(' || grp || ')', sum(portfolio * return) FROM ra_factor GROUP BY task, date, grp
UNION ALL SELECT task, 1, date, 'Active Factor Group Returns(' || grp || ')', sum(active * return) FROM ra_factor GROUP BY task, date, grp;

-- Per factor: the factor exposures (factor holdings over the portfolio's value).
INSERT INTO task_entity_result SELECT f.task, 1, f.date, r.result, f.factor, r.value / v.reference
FROM ra_factor f JOIN (SELECT task, date, sum(portfolio) AS reference FROM ra_asset GROUP BY task, date) v USING (task, date)
CROSS JOIN LATERAL (VALUES ('Factor Exposures', f.portfolio), ('Active Factor Exposures', f.active)) AS r(result, value);
