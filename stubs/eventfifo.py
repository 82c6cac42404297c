#!/usr/bin/env python3
# Event FIFO reader: a plain stand-in for the card's consumer of /tmp/EVENTFIFO, not part of the
# project. It keeps every 18-byte event record EventLog writes: the raw bytes appended to
# <out>.bin and one decoded line per record appended to <out>.log.
#   eventfifo.py /tmp/EVENTFIFO /var/log/netman-run/eventfifo
import struct
import sys
import time

TYPES = {0: "fall", 1: "rise", 2: "single"}
CATEGORIES = ["CRITICAL", "MAJOR", "MINOR", "INFORMATIVE", "COMMAND"]

fifo, out = sys.argv[1], sys.argv[2]
while True:
    # a writer closing the FIFO gives end of file: open it again for the next writer
    with open(fifo, "rb", buffering=0) as f, open(out + ".bin", "ab") as raw, open(out + ".log", "a") as log:
        rest = b""
        while True:
            data = f.read(4096)
            if not data:
                break
            raw.write(data)
            raw.flush()
            rest += data
            while len(rest) >= 18:
                rec, rest = rest[:18], rest[18:]
                code, kind, cat, t = struct.unpack("<iB3xB3xI2x", rec)
                log.write("%s event %d %s category %s\n" % (
                    time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t)), code,
                    TYPES.get(kind, kind), CATEGORIES[cat] if cat < len(CATEGORIES) else cat))
                log.flush()
