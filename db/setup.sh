#!/usr/bin/env bash
# Installs and starts MariaDB, loads the schema of sicg2011 and creates the loader's user
# (fennoren / fennoren, over TCP on localhost). Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb < sicg2011.sql
mariadb -e "CREATE USER IF NOT EXISTS 'fennoren'@'localhost' IDENTIFIED BY 'fennoren';
            GRANT ALL PRIVILEGES ON sicg2011.* TO 'fennoren'@'localhost';"
