#!/bin/sh
# Stand-in for the card's clearLog.sh: empties the event log and the data log (every table of
# their sqlite files, and the plain data files).
for db in /home/ftproot/log/event.db /home/ftproot/log/datalog.db; do
	[ -f "$db" ] || continue
	for t in $(sqlite3 "$db" ".timeout 5000" "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'"); do
		sqlite3 "$db" ".timeout 5000" "DELETE FROM \"$t\""
	done
done
for f in /home/ftproot/log/data.snv /home/ftproot/log/data; do
	[ -f "$f" ] && : > "$f"
done
echo "Logs cleared"
