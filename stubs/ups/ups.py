#!/usr/bin/env python3
# UPS stand-in: a plain device stand-in, not part of the project. It plays the UPS on the far
# end of the card's serial line (a pty pair made by socat), answering the driver's frames from
# values in a state file, so a run can put the UPS on battery, at low battery, on bypass or back
# on line by editing that file.
#
#   ups.py --protocol GPSER1 --port /dev/ttyUPS0-ups --state state.conf --log frames.log
#
# Interface of a protocol module (one per protocol, stubs/ups/proto_<name>.py):
#   class Handler:
#       def __init__(self, state_getter, log): ...
#       def feed(self, data: bytes) -> bytes: ...
#   - state_getter() rereads the state file and returns a dict of str -> str (key=value lines,
#     '#' comments); call it on every request so edits apply at once. Missing keys: use your
#     own defaults (state_int(state, key, default) below helps).
#   - log(text) writes one line to the frame log; log.frame("RX"/"TX", data) writes a frame as
#     one readable line (control bytes shown as <STX>, <ETX>, <NAK>, ..., others as \xNN).
#   - feed gets the bytes read from the card (any chunk: a part of a frame, or several frames)
#     and returns the reply bytes to write back (b"" for none). Keep partial frames yourself.
# --protocol picks the module: GPSER1 and GPSER5 -> proto_gpser1, GPSER3 -> proto_gpser3,
# SENTR -> proto_sentr, IRSER -> proto_irser, SISER -> proto_siser.

import argparse
import importlib
import os
import select
import sys
import termios
import time
import tty

MODULES = {
    "GPSER1": "proto_gpser1",
    "GPSER5": "proto_gpser1",
    "GPSER3": "proto_gpser3",
    "SENTR": "proto_sentr",
    "IRSER": "proto_irser",
    "SISER": "proto_siser",
}

CONTROL = {0x02: "<STX>", 0x03: "<ETX>", 0x06: "<ACK>", 0x15: "<NAK>", 0x0D: "<CR>", 0x0A: "<LF>"}


def printable(data):
    out = []
    for b in data:
        if b in CONTROL:
            out.append(CONTROL[b])
        elif 0x20 <= b < 0x7F:
            out.append(chr(b))
        else:
            out.append("\\x%02X" % b)
    return "".join(out)


def state_int(state, key, default):
    try:
        return int(float(state.get(key, default)))
    except ValueError:
        return default


class Log:
    def __init__(self, path):
        self.f = open(path, "a", buffering=1)

    def __call__(self, text):
        t = time.time()
        self.f.write("%s.%03d %s\n" % (time.strftime("%H:%M:%S", time.localtime(t)), int(t * 1000) % 1000, text))

    def frame(self, direction, data):
        self("%s %s" % (direction, printable(data)))


def state_reader(path):
    def read():
        state = {}
        try:
            with open(path) as f:
                for line in f:
                    line = line.split("#", 1)[0].strip()
                    if "=" in line:
                        k, v = line.split("=", 1)
                        state[k.strip()] = v.strip()
        except OSError:
            pass
        return state
    return read


def main():
    ap = argparse.ArgumentParser(description="UPS stand-in on a serial line")
    ap.add_argument("--protocol", required=True)
    ap.add_argument("--port", required=True)
    ap.add_argument("--state", required=True)
    ap.add_argument("--log", required=True)
    args = ap.parse_args()

    name = MODULES.get(args.protocol.upper()[:6]) or MODULES.get(args.protocol.upper()[:5])
    if name is None:
        sys.exit("unknown protocol " + args.protocol)
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    log = Log(args.log)
    handler = importlib.import_module(name).Handler(state_reader(args.state), log)

    fd = os.open(args.port, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    attrs = termios.tcgetattr(fd)
    attrs[3] &= ~termios.ECHO
    termios.tcsetattr(fd, termios.TCSANOW, attrs)
    log("stand-in %s (%s) on %s, state %s" % (args.protocol, name, args.port, args.state))
    while True:
        select.select([fd], [], [])
        try:
            data = os.read(fd, 4096)
        except OSError:
            # the card side of the pty is not open yet
            time.sleep(0.2)
            continue
        if not data:
            time.sleep(0.05)
            continue
        reply = handler.feed(data)
        if reply:
            os.write(fd, reply)


if __name__ == "__main__":
    main()
