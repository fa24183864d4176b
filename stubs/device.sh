#!/bin/sh
# Stand-in for the device's file system and its settings provider: makes the device's folders and,
# when it is absent, the settings provider's settings.db with a few rows in each table. Run as root.
set -e
mkdir -p /enterprise/device/settings/keypad /enterprise/device/settings/default /enterprise/usr/persist \
	/data/device/settings/keypad /data/data/com.android.providers.settings/databases
db=/data/data/com.android.providers.settings/databases/settings.db
[ -f "$db" ] || sqlite3 "$db" <<'SQL'
CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT);
CREATE TABLE secure (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT);
INSERT INTO system (name, value) VALUES ('screen_brightness', '102'), ('screen_off_timeout', '60000'),
	('volume_ring', '5');
INSERT INTO secure (name, value) VALUES ('adb_enabled', '1'), ('location_providers_allowed', 'gps,network'),
	('default_input_method', 'com.android.inputmethod.latin/.LatinIME');
SQL
