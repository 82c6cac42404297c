#!/bin/sh
# Stand-in for the card's /run/netman/sql/email.sh (a host script, not part of the project):
# "email.sh <id>" puts the report's attachments into /var/log/email/<id>/attach: "event", the events
# as CSV (time,code,type,category) from the records the event FIFO's reader kept ($EVENTS, by
# default /var/log/netman-run/eventfifo.bin), and "data", the hourly data records log.sh stored
# (/var/log/datalog.txt).
exec python3 - "$1" <<'PY'
import os, shutil, struct, sys, time
a = "/var/log/email/%s/attach" % sys.argv[1]
os.makedirs(a, exist_ok=True)
f = os.environ.get("EVENTS", "/var/log/netman-run/eventfifo.bin")
b = open(f, "rb").read() if os.path.isfile(f) else b""
with open(os.path.join(a, "event"), "w") as out:
    out.write("time,code,type,category\n")
    for i in range(0, len(b) - 17, 18):
        code, kind, cat, t = struct.unpack_from("<iB3xB3xI", b, i)
        out.write("%s,%d,%d,%d\n" % (time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t)), code, kind, cat))
data = "/var/log/datalog.txt"
if os.path.isfile(data):
    shutil.copyfile(data, os.path.join(a, "data"))
else:
    open(os.path.join(a, "data"), "w").close()
PY
