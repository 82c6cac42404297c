#!/bin/sh
# Stand-in for the card's web server start (a host program, not part of the project): serves the
# web pages' data files of /var/log/web (live-data.json, nominal-data.json) on loopback, port
# http_port of the settings (8080 when unset). A new start replaces the previous server.
PID=/run/netman/httpd.pid
[ -f $PID ] && kill "$(cat $PID)" 2>/dev/null
PORT=$(sqlite3 /home/ftproot/cfg/config.db "SELECT valore FROM cfg WHERE cfg='http_port'" 2>/dev/null)
cd /var/log/web || exit 1
python3 -m http.server --bind 127.0.0.1 "${PORT:-8080}" >/dev/null 2>&1 &
echo $! > $PID
