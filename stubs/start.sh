#!/bin/bash
# Starts the daemon com.galberio.NetMan as on the card, with the stand-ins of stubs/ (run as root).
#   stubs/start.sh [key=value ...]               in the foreground (Ctrl-C stops it all)
#   stubs/start.sh --background [key=value ...]  in the background, pid files in the run directory
#   stubs/start.sh --stop                        stops what --background started
# Settings: stubs/settings.conf, then the file named by NETMAN_SETTINGS, then the key=value
# arguments; UPS_STATE names the UPS stand-in's first state (default stubs/ups/state.conf).
# BUILD_DIR (default target/) is the Maven build directory, RUN_DIR (default
# /var/log/netman-run) the run directory: UPS stand-in state file and frame log, daemon log,
# events read from /tmp/EVENTFIFO. TTY1, TTY2 (default /dev/ttyUPS0, /dev/ttyUPS1) name the
# two serial lines; their far ends are $TTY1-ups (the UPS stand-in) and $TTY2-term. The daemon
# exiting with status 1 (restart request, /var/lock/RESTART_NETMAN_NOW) is started again.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
STUBS=$ROOT/stubs
BUILD_DIR=${BUILD_DIR:-$ROOT/target}
RUN=${RUN_DIR:-/var/log/netman-run}
TTY1=${TTY1:-/dev/ttyUPS0}
TTY2=${TTY2:-/dev/ttyUPS1}

stop() {
	for p in supervisor netman ups eventfifo socat-ups socat-term; do
		if [ -f "$RUN/$p.pid" ]; then
			kill "$(cat "$RUN/$p.pid")" 2>/dev/null || true
			rm -f "$RUN/$p.pid"
		fi
	done
	[ -f /run/netman/httpd.pid ] && kill "$(cat /run/netman/httpd.pid)" 2>/dev/null && rm -f /run/netman/httpd.pid
	# a FIFO left without its reader would block the next writer
	[ -p /tmp/EVENTFIFO ] && rm -f /tmp/EVENTFIFO
	# the OWFS that init1Wire started for the 1-Wire sensors
	mountpoint -q /tmp/owfs && umount -l /tmp/owfs
	pkill -f "owserver --fake" || true
	return 0
}

BACKGROUND=0
case "$1" in
	--stop) stop; exit 0 ;;
	--background) BACKGROUND=1; shift ;;
esac
mkdir -p "$RUN"
stop

# build if needed
CP_FILE=$BUILD_DIR/classpath.txt
if [ ! -f "$BUILD_DIR/classes/com/galberio/NetMan.class" ] || [ ! -f "$CP_FILE" ] \
		|| [ -n "$(find "$ROOT/src/main" "$ROOT/stubs/src" "$ROOT/pom.xml" -newer "$CP_FILE" -print -quit 2>/dev/null)" ]; then
	echo "building into $BUILD_DIR ..."
	(cd "$ROOT" && mvn -q -DbuildDir="$BUILD_DIR" -Dmaven.test.skip=true package \
		&& mvn -q -DbuildDir="$BUILD_DIR" dependency:build-classpath -Dmdep.outputFile="$CP_FILE")
fi
CP=$BUILD_DIR/classes:$(cat "$CP_FILE")

# the run's settings, merged into one file
{
	cat "$STUBS/settings.conf"
	[ -n "$NETMAN_SETTINGS" ] && cat "$NETMAN_SETTINGS"
	for kv in "$@"; do echo "$kv"; done
} > "$RUN/settings.conf"

# what the card would have
mkdir -p /home/ftproot/cfg /home/ftproot/log /var/log/web /var/log/cfg /var/log/email /var/log/dogs /var/lock /run/netman
rm -f /home/ftproot/cfg/config.db
python3 - "$ROOT/src/main/resources/config.sql" /home/ftproot/cfg/config.db "$RUN/settings.conf" <<'EOF'
import sqlite3, sys
schema, db, settings = sys.argv[1:]
con = sqlite3.connect(db)
con.executescript(open(schema).read())
for line in open(settings):
	line = line.strip()
	if line and not line.startswith("#") and "=" in line:
		k, v = line.split("=", 1)
		con.execute("INSERT OR REPLACE INTO cfg (cfg, valore) VALUES (?, ?)", (k.strip(), v.strip()))
con.commit()
EOF
[ -f /systemversion ] || printf 'standin-1.0' > /systemversion
# identifier of this card, sent in the JSON traps: 37 bytes, no line end (it goes into a JSON string)
[ -f /home/ftproot/cfg/license.txt ] || printf 'netman-standin-0000-0000-000000000000' > /home/ftproot/cfg/license.txt
# the programs the code execs: stand-ins from stubs/run/netman, stubs/root/netman, stubs/tmp
for d in run/netman root/netman tmp; do
	if [ -d "$STUBS/$d" ]; then
		mkdir -p "/$d"
		cp -r "$STUBS/$d/." "/$d/"
		(cd "$STUBS/$d" && find . -type f) | (cd "/$d" && xargs -r chmod +x)
	fi
done
# what starts OWFS for the 1-Wire sensors (DriverOneWire runs it): stand-in from stubs/root
install -D -m 755 "$STUBS/root/netman/extra/bin/init1Wire" /root/netman/extra/bin/init1Wire

# event FIFO with its reader
rm -f /tmp/EVENTFIFO
mkfifo /tmp/EVENTFIFO
python3 "$STUBS/eventfifo.py" /tmp/EVENTFIFO "$RUN/eventfifo" &
echo $! > "$RUN/eventfifo.pid"

# the two serial lines: pty pairs
rm -f $TTY1 $TTY1-ups $TTY2 $TTY2-term
socat pty,raw,echo=0,link=$TTY1 pty,raw,echo=0,link=$TTY1-ups & echo $! > "$RUN/socat-ups.pid"
socat pty,raw,echo=0,link=$TTY2 pty,raw,echo=0,link=$TTY2-term & echo $! > "$RUN/socat-term.pid"
for i in $(seq 50); do [ -e $TTY1-ups ] && [ -e $TTY2-term ] && break; sleep 0.1; done

# the UPS stand-in on the far end of the first line
PRTK=$(python3 -c "import sqlite3; print(sqlite3.connect('/home/ftproot/cfg/config.db').execute(\"SELECT valore FROM cfg WHERE cfg='device_prtk'\").fetchone()[0])")
cp "${UPS_STATE:-$STUBS/ups/state.conf}" "$RUN/ups-state.conf"
python3 "$STUBS/ups/ups.py" --protocol "$PRTK" --port $TTY1-ups --state "$RUN/ups-state.conf" --log "$RUN/ups-frames.log" &
echo $! > "$RUN/ups.pid"

echo "run directory $RUN: UPS state $RUN/ups-state.conf, UPS frames $RUN/ups-frames.log,"
echo "  daemon log $RUN/netman.log, events $RUN/eventfifo.log; second line's far end $TTY2-term"

supervise() {
	while true; do
		java -cp "$CP" com.galberio.NetMan $TTY1 $TTY2 >> "$RUN/netman.log" 2>&1 &
		echo $! > "$RUN/netman.pid"
		rc=0; wait $! || rc=$?
		[ $rc = 1 ] || return $rc
		echo "restart requested, starting again" >> "$RUN/netman.log"
	done
}

if [ $BACKGROUND = 1 ]; then
	supervise < /dev/null &
	echo $! > "$RUN/supervisor.pid"
	echo "started in the background, stop with: $0 --stop"
else
	trap stop EXIT
	trap 'exit 130' INT TERM
	: > "$RUN/netman.log"
	tail -f "$RUN/netman.log" &
	TAIL=$!
	trap 'kill $TAIL 2>/dev/null; stop' EXIT
	supervise
fi
