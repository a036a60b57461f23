-- A returns-based performance attribution of 'Portfolio Example' against 'market.Sample Benchmark'
-- over the GICS sectors, industry groups and industries, daily on the trading days of US2TeltavoMH,
-- as the task engine (another program) would store it, computed here from data.sql's prices,
-- holdings and classification. A result of a date d is of the holdings and prices of d over the
-- return to the next model day. Weights are fractions of the portfolio's value, the benchmark's of
-- its own value; contribution = weight x return. The attribution tree is GICS under 'Total', with
-- the assets outside GICS (the cash) in a sector 'Cash'. Each leaf's active contribution splits into
-- an allocation effect per level, a selection and an interaction effect (Brinson: allocation
-- (wp - wb) x rb, spread over the levels by the portfolio's over- or underweight of each ancestor;
-- selection wb x (rp - rb); interaction (wp - wb) x (rp - rb)); a node's results are the sums of its
-- leaves', so its effects add up to its active contribution. Running this file again reloads it.

DELETE FROM task WHERE name = 'Portfolio Example Returns PA';
DELETE FROM classification_node WHERE scheme = 'Portfolio Example.Returns PA Attribution';
DELETE FROM classification_scheme WHERE name = 'Portfolio Example.Returns PA Attribution';

INSERT INTO task VALUES ('Portfolio Example Returns PA', 'PERFORMANCE_ATTRIBUTION_RETURNS');
INSERT INTO task_parameter SELECT 'Portfolio Example Returns PA', name, position, value FROM (VALUES
  ('portfolioName', 0, 'Portfolio Example'), ('benchmarkName', 0, 'market.Sample Benchmark'), ('baseCurrencyCode', 0, 'USD'),
  ('priceAttributeName', 0, 'market.Price'), ('returnsStrategy', 0, 'GROSS_RETURN'), ('startDate', 0, '2009-05-01'),
  ('endDate', 0, '2009-06-30'), ('samplingFrequency', 0, 'DAILY'), ('tradingDayElementType', 0, 'FACTORRISKMODEL'),
  ('tradingDayElementId', 0, 'US2TeltavoMH'), ('mainAssetClassificationName', 0, 'GICS'), ('classificationLevels', 0, 'Sectors'),
  ('classificationLevels', 1, 'Industry Groups'), ('classificationLevels', 2, 'Industries'), ('separateLongShort', 0, 'false'),
  ('reportCurrencyEffect', 0, 'true'), ('attributionClassificationId', 0, 'Portfolio Example.Returns PA Attribution'))
  AS p(name, position, value);
INSERT INTO task_instance VALUES ('Portfolio Example Returns PA', 1, 'SUCCEEDED', '2009-07-01 19:00', '2009-07-01 19:20');
INSERT INTO task_instance_parameter SELECT task, 1, name, position, value FROM task_parameter WHERE task = 'Portfolio Example Returns PA';

CREATE TEMP TABLE rpa_day AS
SELECT date, next FROM (SELECT date, lead(date) OVER (ORDER BY date) AS next
  FROM (SELECT DISTINCT date FROM covariance WHERE model = 'US2TeltavoMH' AND date BETWEEN date '2009-05-01' AND date '2009-07-01') m) d
WHERE next IS NOT NULL;

-- Per day and asset: portfolio and benchmark values, the benchmark scaled to the portfolio's value,
-- weights and return.
CREATE TEMP TABLE rpa_asset AS
SELECT *, portfolio / sum(portfolio) OVER w AS wp, benchmark / sum(portfolio) OVER w AS wb FROM (
  SELECT date, asset, portfolio, benchmark * sum(portfolio) OVER w / sum(benchmark) OVER w AS benchmark, held, benchmarked, return
  FROM (SELECT d.date, pr.asset, coalesce(p.value, 0) * pr.value AS portfolio, coalesce(b.value, 0) * pr.value AS benchmark,
      p.asset IS NOT NULL AS held, b.asset IS NOT NULL AS benchmarked, nx.value / pr.value - 1 AS return
    FROM rpa_day d JOIN attribute pr ON pr.name = 'market.Price' AND pr.date = d.date
    JOIN attribute nx ON nx.name = 'market.Price' AND nx.date = d.next AND nx.asset = pr.asset
    LEFT JOIN portfolio p ON p.name = 'Portfolio Example' AND p.date = d.date AND p.asset = pr.asset
    LEFT JOIN attribute b ON b.name = 'market.Sample Benchmark' AND b.date = d.date AND b.asset = pr.asset
    WHERE p.asset IS NOT NULL OR b.asset IS NOT NULL) v
  WINDOW w AS (PARTITION BY date)) s
WINDOW w AS (PARTITION BY date);

-- The attribution tree, on every day of the task.
INSERT INTO classification_node
SELECT 'Portfolio Example.Returns PA Attribution', 'Total', NULL, 'Portfolio Example against market.Sample Benchmark', 1.0
UNION ALL SELECT 'Portfolio Example.Returns PA Attribution', 'Cash', 'Total', 'Cash and assets outside GICS', 1.0
UNION ALL SELECT 'Portfolio Example.Returns PA Attribution', node, CASE WHEN parent = 'GICS' THEN 'Total' ELSE parent END, description, weight
FROM classification_node WHERE scheme = 'GICS' AND parent IS NOT NULL;
INSERT INTO classification_scheme SELECT 'Portfolio Example.Returns PA Attribution', date, 'Sectors|Industry Groups|Industries' FROM rpa_day;

-- Per day and asset, the nodes it is in, by level (0 the root).
CREATE TEMP TABLE rpa_member AS
SELECT a.date, a.asset, l.level, l.node FROM rpa_asset a
LEFT JOIN classification c ON c.name = 'GICS' AND c.date = a.date AND c.asset = a.asset
LEFT JOIN classification_node i ON i.scheme = 'GICS' AND i.node = c.node
LEFT JOIN classification_node g ON g.scheme = 'GICS' AND g.node = i.parent
CROSS JOIN LATERAL (VALUES (0, 'Total'), (1, coalesce(g.parent, 'Cash')), (2, g.node), (3, i.node)) AS l(level, node)
WHERE l.node IS NOT NULL;

-- Per day and node: weights, contributions and the benchmark's and portfolio's returns (a side
-- without weight takes the other side's return).
CREATE TEMP TABLE rpa_node AS
SELECT *, CASE WHEN wp <> 0 THEN cp / wp ELSE rb END AS rp FROM (
  SELECT *, CASE WHEN wb <> 0 THEN cb / wb WHEN wp <> 0 THEN cp / wp ELSE 0 END AS rb FROM (
    SELECT m.date, m.level, m.node, sum(wp) AS wp, sum(wb) AS wb, sum(wp * return) AS cp, sum(wb * return) AS cb
    FROM rpa_member m JOIN rpa_asset a USING (date, asset) GROUP BY m.date, m.level, m.node) s) t;

-- Per day and leaf, its ancestors and itself with the change of the portfolio's over- or
-- underweight (wp / wb) from the level above.
CREATE TEMP TABLE rpa_up AS
SELECT u.*, n.wp / nullif(n.wb, 0) - lag(n.wp / nullif(n.wb, 0)) OVER (PARTITION BY u.date, u.leaf ORDER BY u.level) AS change
FROM (SELECT DISTINCT m.date, l.leaf, l.depth, m.level, m.node FROM rpa_member m JOIN (
    SELECT DISTINCT ON (date, asset) date, asset, node AS leaf, level AS depth FROM rpa_member ORDER BY date, asset, level DESC) l
  USING (date, asset)) u
JOIN rpa_node n USING (date, level, node);

-- Per day, leaf and effect: its value; allocation below a leaf's depth is 0. Node sums are rounded
-- to 15 decimals: selection and interaction of the single-stock industries are then exactly 0.
CREATE TEMP TABLE rpa_effect AS
SELECT n.date, n.node AS leaf, 'allocationEffect-' || p.value AS result,
  CASE WHEN u.level IS NULL THEN 0 WHEN n.wb <> 0 THEN n.wb * u.change * n.rb WHEN u.level = u.depth THEN n.wp * n.rb ELSE 0 END AS value
FROM rpa_node n JOIN (SELECT DISTINCT date, leaf FROM rpa_up) f ON f.date = n.date AND f.leaf = n.node
JOIN task_parameter p ON p.task = 'Portfolio Example Returns PA' AND p.name = 'classificationLevels'
LEFT JOIN rpa_up u ON u.date = n.date AND u.leaf = n.node AND u.level = p.position + 1
UNION ALL SELECT n.date, n.node, r.result, CASE r.result WHEN 'selectionEffect' THEN n.wb ELSE n.wp - n.wb END * (n.rp - n.rb)
FROM rpa_node n JOIN (SELECT DISTINCT date, leaf FROM rpa_up) f ON f.date = n.date AND f.leaf = n.node,
  (VALUES ('selectionEffect'), ('interactionEffect')) AS r(result);

INSERT INTO task_entity_result SELECT 'Portfolio Example Returns PA', 1, * FROM (
  SELECT u.date, e.result, u.node, round(sum(e.value)::numeric, 15) FROM rpa_effect e JOIN rpa_up u USING (date, leaf) GROUP BY u.date, e.result, u.node
  UNION ALL SELECT date, 'portfolioWeight', node, wp FROM rpa_node
  UNION ALL SELECT date, 'benchmarkWeight', node, wb FROM rpa_node
  UNION ALL SELECT date, 'portfolioContributions', node, cp FROM rpa_node
  UNION ALL SELECT date, 'benchmarkContributions', node, cb FROM rpa_node) r;

-- Per asset: weights, contributions, return, membership and leaf; per path inside composites the
-- same numbers (the demo holds no composites, so a path is the symbol).
INSERT INTO task_asset_result SELECT 'Portfolio Example Returns PA', 1, date, result, asset, value, text FROM (
  SELECT date, 'portfolioWeight' AS result, asset, wp AS value, NULL AS text FROM rpa_asset
  UNION ALL SELECT date, 'benchmarkWeight', asset, wb, NULL FROM rpa_asset
  UNION ALL SELECT date, 'portfolioContributions', asset, wp * return, NULL FROM rpa_asset
  UNION ALL SELECT date, 'benchmarkContributions', asset, wb * return, NULL FROM rpa_asset
  UNION ALL SELECT date, 'assetPeriodReturns', asset, return, NULL FROM rpa_asset
  UNION ALL SELECT date, 'portfolioAssetCount', asset, 1, NULL FROM rpa_asset WHERE held
  UNION ALL SELECT date, 'benchmarkAssetCount', asset, 1, NULL FROM rpa_asset WHERE benchmarked
  UNION ALL (SELECT DISTINCT ON (date, asset) date, 'assetParentName', asset, NULL, node FROM rpa_member ORDER BY date, asset, level DESC)) r;
INSERT INTO task_path_result SELECT task, run, date, result, asset, value FROM task_asset_result
WHERE task = 'Portfolio Example Returns PA' AND text IS NULL;

-- Per day, in US dollars over the portfolio, the scaled benchmark and the active holdings
-- (portfolio - benchmark): value, returns, counts, and the holdings, counts and returns of assets
-- picked by their return (a relative contributor's portfolio return beats the benchmark's total, an
-- out-performer's active return is positive); the holdings do not trade, so no trading cost.
INSERT INTO task_summary_result SELECT 'Portfolio Example Returns PA', 1, date, result, value FROM (
  SELECT date, sum(portfolio) AS reference, sum(portfolio * return) AS pf, bm, count(*) FILTER (WHERE held) AS pf_count,
    count(*) FILTER (WHERE benchmarked) AS bm_count,
    sum(portfolio) FILTER (WHERE held AND portfolio * return > bm) AS pos_weight, sum(portfolio) FILTER (WHERE held AND portfolio * return < bm) AS neg_weight,
    count(*) FILTER (WHERE held AND portfolio * return > bm) AS pos_count, count(*) FILTER (WHERE held AND portfolio * return < bm) AS neg_count,
    sum(portfolio) FILTER (WHERE held AND active * return > 0) AS out_weight, sum(portfolio) FILTER (WHERE held AND active * return < 0) AS under_weight,
    count(*) FILTER (WHERE held AND active * return > 0) AS out_count, count(*) FILTER (WHERE held AND active * return < 0) AS under_count,
    sum(active * return) FILTER (WHERE active > 0) AS over, sum(active * return) FILTER (WHERE active < 0) AS under
  FROM (SELECT *, portfolio - benchmark AS active, sum(benchmark * return) OVER (PARTITION BY date) AS bm FROM rpa_asset) a GROUP BY date, bm) s
CROSS JOIN LATERAL (VALUES ('Reference Value', reference), ('totalPortfolioReturns', pf), ('totalBenchmarkReturns', bm),
  ('portfolioAssetCount', pf_count), ('benchmarkAssetCount', bm_count), ('posRelContrbWeight', coalesce(pos_weight, 0)),
  ('negRelContrbWeight', coalesce(neg_weight, 0)), ('posRelContrbCount', pos_count), ('negRelContrbCount', neg_count),
  ('outPerformersWeight', coalesce(out_weight, 0)), ('underPerformersWeight', coalesce(under_weight, 0)), ('outPerformersCount', out_count),
  ('underPerformersCount', under_count), ('overWeightContribution', coalesce(over, 0)), ('underWeightContribution', coalesce(under, 0)),
  ('portfolioTradingCost', 0), ('benchmarkTradingCost', 0)) AS r(result, value);
