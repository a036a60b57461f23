-- Model-machine demo: the EUR model RMM-EU21TeltavoMHTest on every weekday from 2010-11-01 to
-- 2011-01-31 over the six demo stocks, with its factor scheme, and the model-machine task of the
-- same name with the daily regression statistics of its run. Values are deterministic formulas of
-- t, the number of days since 2009-01-01, as in data.sql.

DELETE FROM task WHERE name = 'RMM-EU21TeltavoMHTest';
DELETE FROM risk_model WHERE name = 'RMM-EU21TeltavoMHTest';
DELETE FROM risk_model_factor WHERE model = 'RMM-EU21TeltavoMHTest';
DELETE FROM covariance WHERE model = 'RMM-EU21TeltavoMHTest';
DELETE FROM exposure WHERE model = 'RMM-EU21TeltavoMHTest';
DELETE FROM specific_risk WHERE model = 'RMM-EU21TeltavoMHTest';
DELETE FROM classification_node WHERE scheme = 'RMM-EU21TeltavoMHTest.Common Factors';
DELETE FROM classification_scheme WHERE name = 'RMM-EU21TeltavoMHTest.Common Factors';

CREATE TEMP TABLE rmm_day AS
SELECT d::date AS date, d::date - date '2009-01-01' AS t
FROM generate_series(date '2010-11-01', date '2011-01-31', interval '1 day') d WHERE extract(isodow FROM d) < 6;

-- Per factor: short name, index, group, yearly volatility, standard error of its daily regression
-- estimate as a share of its daily volatility, base VIF and phase.
CREATE TEMP TABLE rmm_factor (factor text, position int, grp text, vol double precision,
  error double precision, vif double precision, phase double precision);
INSERT INTO rmm_factor VALUES
  ('Europe', 0, 'Market', 0.18, 0.45, 2.4, 0.0), ('Size', 1, 'Style', 0.05, 0.70, 1.3, 0.8),
  ('Value', 2, 'Style', 0.04, 0.75, 1.2, 1.6), ('Momentum', 3, 'Style', 0.07, 0.60, 1.4, 2.4),
  ('Volatility', 4, 'Style', 0.06, 0.65, 1.6, 3.1), ('Technology', 5, 'Industry', 0.10, 0.55, 1.9, 3.9),
  ('Energy', 6, 'Industry', 0.12, 0.55, 1.7, 4.7), ('Utilities', 7, 'Industry', 0.08, 0.65, 2.1, 5.5);

CREATE TEMP TABLE rmm_correlation (factor1 text, factor2 text, value double precision);
INSERT INTO rmm_correlation VALUES ('Europe', 'Technology', 0.3), ('Europe', 'Energy', 0.25), ('Europe', 'Volatility', 0.2),
  ('Size', 'Momentum', -0.2), ('Value', 'Momentum', -0.3), ('Technology', 'Energy', 0.1), ('Volatility', 'Technology', 0.15);
INSERT INTO rmm_correlation SELECT factor2, factor1, value FROM rmm_correlation;
INSERT INTO rmm_correlation SELECT factor, factor, 1 FROM rmm_factor;

INSERT INTO risk_model VALUES ('RMM-EU21TeltavoMHTest', 'European fundamental model of the model machine', 'EUR');
INSERT INTO risk_model_factor SELECT 'RMM-EU21TeltavoMHTest', 'RMM-EU21TeltavoMHTest.' || factor, position FROM rmm_factor;

-- Yearly covariances, whose diagonal gives the factor variances; volatilities scale with the day,
-- which keeps every matrix positive definite.
INSERT INTO covariance
SELECT 'RMM-EU21TeltavoMHTest', d.date, 'RMM-EU21TeltavoMHTest.' || f1.factor, 'RMM-EU21TeltavoMHTest.' || f2.factor,
  round((f1.vol * f2.vol * c.value * power(1 + 0.15 * sin(d.t / 25.0), 2))::numeric, 8)
FROM rmm_day d, rmm_factor f1, rmm_factor f2, rmm_correlation c WHERE c.factor1 = f1.factor AND c.factor2 = f2.factor;

-- Per stock: industry, style exposures, specific risk (a yearly standard deviation) and phase.
CREATE TEMP TABLE rmm_stock (asset text, industry text, size double precision, value double precision,
  momentum double precision, volatility double precision, specific double precision, phase double precision);
INSERT INTO rmm_stock VALUES
  ('ACME', 'Technology', 1.10, -0.6, 0.40, 0.5, 0.24, 0.0), ('BYTE', 'Technology', -0.40, -0.9, 0.90, 1.1, 0.29, 1.3),
  ('CORE', 'Technology', 0.70, 0.3, -0.60, 0.2, 0.22, 2.1), ('DRIL', 'Energy', 0.20, 0.8, 0.10, 0.7, 0.31, 3.7),
  ('FUEL', 'Energy', -0.90, 1.2, -0.30, 0.4, 0.26, 4.4), ('GRID', 'Utilities', -0.30, 0.9, -0.50, -0.8, 0.17, 5.2);

INSERT INTO exposure
SELECT 'RMM-EU21TeltavoMHTest', d.date, 'RMM-EU21TeltavoMHTest.' || e.factor, s.asset, round(e.value::numeric, 4)
FROM rmm_day d, rmm_stock s, LATERAL (VALUES ('Europe', 1.0), (s.industry, 1.0),
  ('Size', s.size + 0.05 * sin(d.t / 30.0 + s.phase)), ('Value', s.value + 0.05 * sin(d.t / 40.0 + s.phase)),
  ('Momentum', s.momentum + 0.1 * sin(d.t / 45.0 + s.phase)), ('Volatility', s.volatility + 0.08 * sin(d.t / 35.0 + s.phase))) e(factor, value);

INSERT INTO specific_risk
SELECT 'RMM-EU21TeltavoMHTest', d.date, s.asset, round((s.specific * (1 + 0.1 * sin(d.t / 20.0 + s.phase)))::numeric, 6)
FROM rmm_day d, rmm_stock s;

-- The factor scheme: root, factor groups, factors.
INSERT INTO classification_node
SELECT 'RMM-EU21TeltavoMHTest.Common Factors', 'RMM-EU21TeltavoMHTest.Common Factors', NULL, 'Common factors of RMM-EU21TeltavoMHTest', 1.0
UNION ALL SELECT DISTINCT 'RMM-EU21TeltavoMHTest.Common Factors', 'RMM-EU21TeltavoMHTest.' || grp, 'RMM-EU21TeltavoMHTest.Common Factors', grp || ' factors', 1.0 FROM rmm_factor
UNION ALL SELECT 'RMM-EU21TeltavoMHTest.Common Factors', 'RMM-EU21TeltavoMHTest.' || factor, 'RMM-EU21TeltavoMHTest.' || grp, NULL, 1.0 FROM rmm_factor;
INSERT INTO classification_scheme SELECT 'RMM-EU21TeltavoMHTest.Common Factors', date, 'Factor Groups|Factors' FROM rmm_day;

-- The task and its run, which has the task's parameters.
INSERT INTO task VALUES ('RMM-EU21TeltavoMHTest', 'RISK_MODEL_MACHINE');
INSERT INTO task_parameter SELECT 'RMM-EU21TeltavoMHTest', name, 0, value FROM (VALUES ('riskModelName', 'RMM-EU21TeltavoMHTest'),
  ('baseCurrencyCode', 'EUR'), ('startDate', '2010-11-01'), ('endDate', '2011-01-31'), ('factorVolatilityHalfLifeDays', '63'),
  ('factorCorrelationsHalfLifeDays', '126'), ('specificRiskHalfLifeDays', '63')) p(name, value);
INSERT INTO task_instance VALUES ('RMM-EU21TeltavoMHTest', 1, 'SUCCEEDED', '2011-02-01 06:00', '2011-02-01 06:40');
INSERT INTO task_instance_parameter SELECT task, 1, name, position, value FROM task_parameter WHERE task = 'RMM-EU21TeltavoMHTest';

-- The daily regression, per factor without the model prefix; a result of date d is of the returns
-- from d to the next model day. A factor's return is its predicted
-- daily volatility times a unit-variance sequence z, and its t-statistic the return over the
-- standard error, so t = z / error; the adjusted R-square rises with the mean square t-statistic.
INSERT INTO task_entity_result
SELECT 'RMM-EU21TeltavoMHTest', 1, date, r.result, factor, r.value
FROM (SELECT d.date, d.t, f.*, 1.2 * sin(2.7 * d.t + f.phase) + 0.6 * sin(5.3 * d.t + 1.7 * f.phase) + 0.3 * sin(d.t / 30.0 + f.phase) AS z
  FROM rmm_day d, rmm_factor f) s,
LATERAL (VALUES ('Return', round((z * vol * (1 + 0.15 * sin(t / 25.0)) / sqrt(252))::numeric, 6)), ('t-statistic', round((z / error)::numeric, 4)),
  ('VIF', round((vif * (1 + 0.05 * sin(t / 15.0 + phase)))::numeric, 4))) r(result, value);
INSERT INTO task_summary_result
SELECT task, run, date, 'Adj R-squared', round((0.05 + 0.9 * avg(value ^ 2) / (avg(value ^ 2) + 6))::numeric, 4)
FROM task_entity_result WHERE task = 'RMM-EU21TeltavoMHTest' AND result = 't-statistic' GROUP BY task, run, date;
