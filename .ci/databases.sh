#!/usr/bin/env bash
# Installs PostgreSQL and MariaDB from Debian's packages, starts them on loopback on their
# default ports (5432, 3306) and creates the test user and database that the DataManager tests
# use: user garvotra, password garvotra, database garvotra_test. Runs as root; safe to run again.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
if ! command -v pg_ctlcluster >/dev/null || ! command -v mariadb >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq postgresql mariadb-server >/dev/null 2>&1
fi

# PostgreSQL: Debian's cluster listens on localhost:5432.
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    cluster=$(pg_lsclusters -h | awk 'NR==1 {print $1 " " $2}')
    pg_ctlcluster $cluster start
    for i in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
fi
cd /
su postgres -c "psql -q -v ON_ERROR_STOP=1" >/dev/null <<'SQL'
SELECT 'CREATE ROLE garvotra LOGIN PASSWORD ''garvotra'''
    WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'garvotra')\gexec
SELECT 'CREATE DATABASE garvotra_test OWNER garvotra'
    WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'garvotra_test')\gexec
SQL

# MariaDB: Debian's configuration binds 127.0.0.1:3306.
if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
    service mariadb start >/dev/null
    for i in $(seq 30); do mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb --protocol=socket <<'SQL'
CREATE DATABASE IF NOT EXISTS garvotra_test;
CREATE USER IF NOT EXISTS 'garvotra'@'localhost' IDENTIFIED BY 'garvotra';
CREATE USER IF NOT EXISTS 'garvotra'@'127.0.0.1' IDENTIFIED BY 'garvotra';
GRANT ALL ON garvotra_test.* TO 'garvotra'@'localhost';
GRANT ALL ON garvotra_test.* TO 'garvotra'@'127.0.0.1';
SQL
