#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on localhost:3306 when it
# is not running, and creates the test database dao_test with user dao/dao. Safe to run twice.
set -e

if ! command -v mysqld_safe >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &
	for i in $(seq 1 60); do
		mysqladmin ping >/dev/null 2>&1 && break
		sleep 1
	done
	mysqladmin ping
fi

mysql <<'SQL'
CREATE DATABASE IF NOT EXISTS dao_test;
CREATE USER IF NOT EXISTS 'dao'@'localhost' IDENTIFIED BY 'dao';
CREATE USER IF NOT EXISTS 'dao'@'127.0.0.1' IDENTIFIED BY 'dao';
GRANT ALL PRIVILEGES ON dao_test.* TO 'dao'@'localhost';
GRANT ALL PRIVILEGES ON dao_test.* TO 'dao'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
