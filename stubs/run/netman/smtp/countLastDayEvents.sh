#!/bin/sh
# Stand-in for the card's /run/netman/smtp/countLastDayEvents.sh (a host script, not part of the
# project): its exit status is the number of events of the last 24 hours (or of the seconds its
# argument gives; at most 255), counted in the 18-byte records EventLog wrote and the event
# FIFO's reader kept (stubs/eventfifo.py: $EVENTS, by default /var/log/netman-run/eventfifo.bin).
exec python3 - "${1:-86400}" <<'PY'
import os, struct, sys, time
f = os.environ.get("EVENTS", "/var/log/netman-run/eventfifo.bin")
b = open(f, "rb").read() if os.path.isfile(f) else b""
since = time.time() - int(sys.argv[1])
n = sum(1 for i in range(0, len(b) - 17, 18) if struct.unpack_from("<I", b, i + 12)[0] >= since)
sys.exit(min(n, 255))
PY
