#!/bin/bash
# Prepara PostgreSQL local (instala, arranca, crea rol, base y schemas) y compila y prueba Draralin.
set -e
cd "$(dirname "$0")"

if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
    apt-get update
    apt-get install -y postgresql-15
fi
pg_lsclusters | grep -q '^15 *main' || pg_createcluster 15 main
if ! pg_lsclusters | grep -q '^15 *main.*online'; then
    # Con el cluster detenido, el candado del socket es resto de un servidor que ya no corre
    rm -f /var/run/postgresql/.s.PGSQL.5432.lock
    pg_ctlcluster 15 main start -- -o "-c listen_addresses=127.0.0.1"
fi

psql_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(psql_postgres "SELECT 1 FROM pg_roles WHERE rolname='draralin'")" = 1 ] \
    || psql_postgres "CREATE ROLE draralin LOGIN PASSWORD 'draralin'"
[ "$(psql_postgres "SELECT 1 FROM pg_database WHERE datname='draralin'")" = 1 ] \
    || psql_postgres "CREATE DATABASE draralin OWNER draralin"
PGPASSWORD=draralin PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U draralin -d draralin -f src/main/resources/esquema.sql

mvn -B package
