#!/bin/sh
# Stand-in for the card's setConfig.sh VAR [VALUE]: sets VAR to VALUE in config.db; without a
# VALUE, or with an empty one, removes VAR. Name and value reach sqlite3 as hex-encoded parameters.
[ -n "$1" ] || { echo "usage: setConfig.sh VAR [VALUE]" >&2; exit 1; }
hex() { printf %s "$1" | od -An -tx1 | tr -d ' \n'; }
DB=/home/ftproot/cfg/config.db
if [ -z "$2" ]; then
	sqlite3 "$DB" ".timeout 5000" ".parameter set :n X'$(hex "$1")'" "DELETE FROM cfg WHERE cfg = CAST(:n AS TEXT)"
else
	sqlite3 "$DB" ".timeout 5000" ".parameter set :n X'$(hex "$1")'" ".parameter set :v X'$(hex "$2")'" \
		"INSERT OR REPLACE INTO cfg (cfg, valore) VALUES (CAST(:n AS TEXT), CAST(:v AS TEXT))"
fi
