#!/usr/bin/env bash
# Makes this machine serve every PostgreSQL connection that the example programs name: installs
# and starts PostgreSQL, lets any role in without a password over the loopback address, creates the
# examples' roles and databases, loads src/main/resources/db/schema.sql and data.sql into each
# database (afresh on every run), then every tasks-*.sql there in name order, each in a session of
# its own, and maps the examples' host names to 127.0.0.1. Run as root.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v pg_lsclusters >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
read -r version cluster port _ < <(pg_lsclusters -h | head -1)

hba=/etc/postgresql/$version/$cluster/pg_hba.conf
for address in 127.0.0.1/32 ::1/128; do
  grep -q "^host all all $address trust" "$hba" || sed -i "1i host all all $address trust" "$hba"
done
if pg_isready -q -h 127.0.0.1 -p "$port"; then
  pg_ctlcluster "$version" "$cluster" reload
else
  pg_ctlcluster "$version" "$cluster" start || true
fi
for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 -p "$port" && break; sleep 1; done

# Roles, databases and hosts as the examples' connection settings name them.
roles=(teltavo example_user db_user "<db-user>")
urls=$(grep -rhoE 'jdbc:postgresql://[^/"]+/[A-Za-z0-9_]+' src/main/java | sort -u)
databases=$(sed -E 's#.*/##' <<<"$urls" | sort -u)
hosts=$(sed -E 's#jdbc:postgresql://([^:/]+).*#\1#' <<<"$urls" | { grep -vx localhost || true; } | sort -u)

# Runs the SQL on standard input in database $1.
sql() { su postgres -c "psql -q -p $port -v ON_ERROR_STOP=1 -d $1"; }
for role in "${roles[@]}"; do
  sql postgres <<<"DO \$\$ BEGIN CREATE ROLE \"$role\" LOGIN; EXCEPTION WHEN duplicate_object THEN NULL; END \$\$;"
done
for database in $databases; do
  sql postgres <<<"SET client_min_messages = warning;
DROP DATABASE IF EXISTS \"$database\" WITH (FORCE);
CREATE DATABASE \"$database\";"
  cat src/main/resources/db/schema.sql src/main/resources/db/data.sql | sql "$database"
  for tasks in src/main/resources/db/tasks-*.sql; do
    [ -e "$tasks" ] && sql "$database" < "$tasks"
  done
done

for host in $hosts; do
  grep -qE "^127\.0\.0\.1[[:space:]]+$host\$" /etc/hosts || echo "127.0.0.1 $host" >> /etc/hosts
done
echo "setup-db: PostgreSQL $version on port $port serves $(wc -w <<<"$databases") databases on localhost $(echo $hosts)"
