#!/bin/sh
# Stand-in for the card's testNTP.sh (a host script, not part of the project): exits 0 when the
# first NTP server of the settings (ntp_server1 in /home/ftproot/cfg/config.db, or the server
# given as $1) answers an SNTP request on UDP port 123 within 3 seconds, 1 otherwise.
exec python3 - "$@" <<'PY'
import socket, sqlite3, sys
server = sys.argv[1] if len(sys.argv) > 1 else None
if not server:
    try:
        db = sqlite3.connect("/home/ftproot/cfg/config.db")
        row = db.execute("SELECT valore FROM cfg WHERE cfg = ?", ("ntp_server1",)).fetchone()
        server = row[0].strip() if row and row[0] else None
    except sqlite3.Error:
        server = None
if not server:
    sys.exit(1)
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.settimeout(3)
try:
    s.sendto(b"\x1b" + 47 * b"\0", (server, 123))
    data = s.recv(48)
except OSError:
    sys.exit(1)
sys.exit(0 if len(data) >= 48 and data[0] & 0x07 == 4 else 1)
PY
