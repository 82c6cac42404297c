# SENTR protocol for the UPS stand-in (stubs/ups/ups.py): a plain device stand-in, not part of
# the project. The card sends one-byte polls (0xC0 status, 0xF0 status of the other models,
# 0xE0 next history record) and 5-byte commands 0xB0 code lo hi sum (sum = low byte of the first
# four); a 14-byte 0xBF frame carries BMS data. Every request is answered with a 103-byte binary
# frame: byte 0 repeats the request's first byte, byte 1 is the length (103), bytes 101-102 are the
# 16-bit sum of bytes 0..99, low byte first. Values are little-endian words at the offsets the
# driver (nsio.SENTR.decode) reads, built from the state file.

from proto_gpser1 import flag, num

LENGTH = 103
COMMANDS = {1: "restore", 2: "restart delay", 3: "on bypass", 4: "test battery", 5: "delete",
            6: "shutdown", 7: "test battery (unlimited)", 8: "stop test battery (unlimited)",
            100: "set year/month", 101: "set day/hour", 102: "set minutes/seconds"}
HISTORY = 5


def bcd(b):
    return (b >> 4) * 10 + (b & 0x0F)


class Handler:
    def __init__(self, state_getter, log):
        self.state = state_getter
        self.log = log
        self.buf = b""
        self.record = 0

    def feed(self, data):
        self.buf += data
        out = b""
        while self.buf:
            first = self.buf[0]
            if first in (0xC0, 0xF0, 0xE0):
                frame, self.buf = self.buf[:1], self.buf[1:]
            elif first in (0xB0, 0xBF):
                size = 5 if first == 0xB0 else 14
                if len(self.buf) < size:
                    break
                frame, self.buf = self.buf[:size], self.buf[size:]
            else:
                self.log("RX dropped byte \\x%02X" % first)
                self.buf = self.buf[1:]
                continue
            self.log.frame("RX", frame)
            out += self.answer(frame)
        return out

    def answer(self, frame):
        first = frame[0]
        index = 0
        if first == 0xB0:
            if (sum(frame[:4]) & 0xFF) != frame[4]:
                self.log("bad check, no answer")
                return b""
            code, value = frame[1], frame[2] | (frame[3] << 8)
            if code >= 100 and code in COMMANDS:
                self.log("command %s: %02d %02d" % (COMMANDS[code], bcd(frame[3]), bcd(frame[2])))
            else:
                self.log("command %s, value %d" % (COMMANDS.get(code, "code %d" % code), value))
        elif first == 0xBF:
            self.log("BMS data")
        elif first == 0xE0:
            # history records 1..HISTORY, then record 0 (the current status) ends the download
            self.record = self.record + 1 if self.record < HISTORY else 0
            index = self.record
            self.log("history record %d" % index)
        reply = self.status(first, index)
        self.log.frame("TX", reply)
        return reply

    def status(self, first, index):
        s = self.state()
        b = bytearray(LENGTH)
        b[0] = first
        b[1] = LENGTH

        def word(off, v):
            b[off] = v & 0xFF
            b[off + 1] = (v >> 8) & 0xFF

        word(2, num(s, "sentr_model", 3203))  # 3000 + kVA * 10 + 3: three-phase, 20 kVA
        word(4, num(s, "firmware_number", 1234))
        on_battery = flag(s, "on_battery")
        word(6, num(s, "battery_runtime", 45))
        b[8] = num(s, "battery_charge", 100)
        b[11] = index
        b[31] = (0x80 if flag(s, "overload") else 0) | (0x10 if flag(s, "battery_low") else 0) \
            | (0x08 if on_battery else 0)
        b[32] = 0x01 if flag(s, "bypass") else 0
        b[34] = 0x01 if flag(s, "overtemperature") else 0
        load = num(s, "output_load", 25)
        for i in range(3):
            b[35 + i] = 0 if on_battery else num(s, "input_voltage", 230) * 100 // 230
            b[38 + i] = 0 if on_battery else load
            word(51 + 2 * i, num(s, "bypass_voltage", 230))
            b[59 + i] = num(s, "output_voltage", 230)
            b[62 + i] = load
            b[65 + i] = load
        word(41, 0 if on_battery else num(s, "input_frequency", 50, 10))
        word(43, num(s, "battery_voltage", 432))  # the card shows it times 10
        word(45, num(s, "battery_current", 0))
        b[47] = 1 if on_battery else 0  # 1: not charging
        b[48] = b[49] = b[50] = num(s, "temperature", 30)
        word(57, num(s, "bypass_frequency", 50, 10))
        word(68, num(s, "output_frequency", 50, 10))
        b[73] = num(s, "nominal_output_voltage", 230) & 0xFF
        word(74, num(s, "nominal_battery_capacity", 100))
        total = sum(b[:100])
        b[101] = total & 0xFF
        b[102] = total >> 8
        return bytes(b)
