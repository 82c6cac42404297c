# UPS stand-in, IRSER side (a switch with eight outputs fed from input A or B): a plain device
# stand-in, not part of the project. A request is the address byte (0x85 + address) and a
# command byte: 'V' (0x56) version, 0x33 real-time values, 0x3F status; 0x61 sets the outputs
# (two masks as four hex digits: outputs off, outputs on input B), 0x62 thresholds, 0x72
# shutdown/restore, each followed by four hex digits of the 16-bit sum of the bytes before them.
# A reply is 0x05, the command byte, fields as pairs of uppercase hex digits (field n at offset
# 2 + 2n, as nsio/IRSER.decode reads them) and four hex digits of the sum of the bytes before;
# a command is confirmed with 0x05 and its command byte alone.
# State keys: on_battery = blackout on input A, overload = overload on output 1, input_voltage,
# input_voltage2 (input B), input_frequency, output_current (A per active output).

import math

from proto_gpser1 import flag, num

SIZES = {0x33: 2, 0x3F: 2, 0x56: 2, 0x61: 10, 0x62: 12, 0x72: 16}


def hexs(value, pairs):
    return ("%0*X" % (2 * pairs, value & ((1 << (8 * pairs)) - 1))).encode()


class Handler:
    def __init__(self, state_getter, log):
        self.state = state_getter
        self.log = log
        self.buf = b""
        self.off = 0    # outputs switched off (bit i: output i + 1)
        self.on_b = 0   # outputs fed from input B

    def feed(self, data):
        self.buf += data
        out = b""
        while len(self.buf) >= 2:
            if self.buf[0] < 0x85 or self.buf[1] not in SIZES:
                self.log("RX dropped byte \\x%02X" % self.buf[0])
                self.buf = self.buf[1:]
                continue
            size = SIZES[self.buf[1]]
            if len(self.buf) < size:
                break
            frame, self.buf = self.buf[:size], self.buf[size:]
            self.log.frame("RX", frame)
            reply = self.answer(frame)
            if reply:
                self.log.frame("TX", reply)
                out += reply
        return out

    def reply(self, cmd, payload):
        body = bytes([0x05, cmd]) + payload
        return body + hexs(sum(body), 2)

    def answer(self, frame):
        cmd = frame[1]
        if len(frame) > 2:
            if frame[-4:] != hexs(sum(frame[:-4]), 2):
                self.log("   bad check, no answer")
                return b""
            fields = frame[2:-4].decode()
            if cmd == 0x61:
                self.off, self.on_b = int(fields[0:2], 16), int(fields[2:4], 16)
                self.log("   command outputs: off %s, on input B %s" % (
                    [i + 1 for i in range(8) if self.off >> i & 1] or "none",
                    [i + 1 for i in range(8) if self.on_b >> i & 1] or "none"))
            else:
                self.log("   command 0x%02X %s" % (cmd, fields))
            return bytes([0x05, cmd])  # a command is confirmed with two bytes
        st = self.state()
        if cmd == 0x56:
            return self.reply(cmd, st.get("firmware", "MSW STANDIN 01.00").encode()[:20].ljust(20).hex().upper().encode())
        if cmd == 0x3F:
            black = 1 if flag(st, "on_battery") else 0
            over = 1 if flag(st, "overload") else 0
            return self.reply(cmd, hexs(num(st, "hole_a", 0), 1) + hexs(num(st, "hole_b", 0), 1)
                              + hexs(black, 1) + hexs(over, 1) + hexs(1, 1)  # phase difference 0
                              + hexs(num(st, "current_threshold", 160), 2) + hexs(num(st, "hole_threshold", 10), 1))
        # 0x33: voltages of inputs A and B (in 0.12 V), their frequencies (2500000 / tenths of Hz), the
        # eight output currents (31 * sqrt(raw) / 200), the two output masks
        va = 0 if flag(st, "on_battery") else num(st, "input_voltage", 230)
        p = hexs(int(va / 0.12) + 1, 2) + hexs(int(num(st, "input_voltage2", 230) / 0.12) + 1, 2)
        f = num(st, "input_frequency", 50, 10)  # the card divides 2500000 by the raw value: tenths of Hz
        p += hexs(2500000 // f if f and va else 0, 2) + hexs(2500000 // f if f else 0, 2)
        for i in range(8):
            cur = 0 if self.off >> i & 1 else num(st, "output_current", 1.5, 10)
            p += hexs(int(math.ceil((cur * 200 / 31.0) ** 2)), 3)
        p += hexs(self.off, 1) + hexs(self.on_b, 1)
        return self.reply(cmd, p)
