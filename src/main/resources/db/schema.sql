-- Schema of the demo database read by DirectDataControllerFactory. Every table is a long table
-- keyed by name, date and asset or factor; an entity exists on a date when it has rows on it.

-- type: SIMPLE, CASH or COMPOSITE; a composite's constituents are the attribute named by composition.
CREATE TABLE asset (symbol text PRIMARY KEY, type text NOT NULL, composition text);

CREATE TABLE currency (code text PRIMARY KEY, description text);

-- Exchange rates (price of one unit of the currency in the pivot currency) and other rates per currency.
CREATE TABLE currency_attribute (name text, date date, currency text, value double precision,
  PRIMARY KEY (name, date, currency));

-- Values per asset. unit: PRICE (value in currency), NUMBER or SHARES (value), TEXT (text).
CREATE TABLE attribute (name text, date date, asset text, unit text NOT NULL, value double precision,
  currency text, text text, PRIMARY KEY (name, date, asset));

-- Holdings. unit: SHARES (share counts) or CURRENCY (amounts in currency).
CREATE TABLE portfolio (name text, date date, asset text, unit text NOT NULL, value double precision,
  currency text, PRIMARY KEY (name, date, asset));

CREATE TABLE risk_model (name text PRIMARY KEY, description text, currency text NOT NULL);

-- The factors of a model, in index order.
CREATE TABLE risk_model_factor (model text, factor text, position int, PRIMARY KEY (model, factor));

-- A model exists on the dates that have covariance rows.
CREATE TABLE covariance (model text, date date, factor1 text, factor2 text, value double precision,
  PRIMARY KEY (model, date, factor1, factor2));

CREATE TABLE exposure (model text, date date, factor text, asset text, value double precision,
  PRIMARY KEY (model, date, factor, asset));

-- Specific risks, as standard deviations.
CREATE TABLE specific_risk (model text, date date, asset text, value double precision,
  PRIMARY KEY (model, date, asset));

-- Values per factor name, e.g. cumulative factor returns.
CREATE TABLE factor_attribute (name text, date date, factor text, value double precision,
  PRIMARY KEY (name, date, factor));

-- A scheme exists on the dates listed here; levels names the levels below the root, separated by '|'.
CREATE TABLE classification_scheme (name text, date date, levels text NOT NULL, PRIMARY KEY (name, date));

-- The tree of a scheme: the root has no parent; weight is the node's weight in its parent.
CREATE TABLE classification_node (scheme text, node text, parent text, description text, weight double precision,
  PRIMARY KEY (scheme, node));

-- Members of the leaves of a classification of assets over the named scheme.
CREATE TABLE classification (name text, date date, scheme text NOT NULL, node text, asset text, value double precision,
  PRIMARY KEY (name, date, node, asset));

-- Tasks of the task engine, another program, with the results of their runs. type: a TaskType name.
-- A parameter may have several values, in position order. Deleting a task deletes its instances,
-- parameters and results.
CREATE TABLE task (name text PRIMARY KEY, type text NOT NULL);

CREATE TABLE task_parameter (task text REFERENCES task ON DELETE CASCADE, name text, position int, value text,
  PRIMARY KEY (task, name, position));

-- The runs of a task; status: a TaskInstanceStatus name. The latest run is the one started last.
CREATE TABLE task_instance (task text REFERENCES task ON DELETE CASCADE, run int, status text NOT NULL,
  start_time timestamp, finish_time timestamp, PRIMARY KEY (task, run));

CREATE TABLE task_instance_parameter (task text, run int, name text, position int, value text,
  PRIMARY KEY (task, run, name, position), FOREIGN KEY (task, run) REFERENCES task_instance ON DELETE CASCADE);

-- Results of a run per date and result column (column names match ignoring case): one value of
-- the run, one per entity (e.g. factor or classification node), one per asset (a number or a
-- text), and one per path of an asset inside composites (symbols joined by '/').
CREATE TABLE task_summary_result (task text, run int, date date, result text, value double precision,
  PRIMARY KEY (task, run, date, result), FOREIGN KEY (task, run) REFERENCES task_instance ON DELETE CASCADE);

CREATE TABLE task_entity_result (task text, run int, date date, result text, entity text, value double precision,
  PRIMARY KEY (task, run, date, result, entity), FOREIGN KEY (task, run) REFERENCES task_instance ON DELETE CASCADE);

CREATE TABLE task_asset_result (task text, run int, date date, result text, asset text, value double precision,
  text text, PRIMARY KEY (task, run, date, result, asset), FOREIGN KEY (task, run) REFERENCES task_instance ON DELETE CASCADE);

CREATE TABLE task_path_result (task text, run int, date date, result text, path text, value double precision,
  PRIMARY KEY (task, run, date, result, path), FOREIGN KEY (task, run) REFERENCES task_instance ON DELETE CASCADE);
