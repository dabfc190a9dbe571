#!/bin/sh
# Installs MariaDB from Debian's packages when it is absent, starts it, and creates the example's
# database (interlib) and the tests' (interlib_test), their user and the schema. Safe to run again.
set -e
cd "$(dirname "$0")/.."
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi
mariadb -e "CREATE USER IF NOT EXISTS 'interlib'@'localhost' IDENTIFIED BY 'interlib'"
for db in interlib interlib_test; do
    mariadb -e "CREATE DATABASE IF NOT EXISTS $db; GRANT ALL ON $db.* TO 'interlib'@'localhost'"
    mariadb "$db" < src/main/resources/schema.sql
done
