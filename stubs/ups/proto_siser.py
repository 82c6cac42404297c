# UPS stand-in, SISER side (a solar inverter with two MPPT inputs feeding a three-phase grid): a
# plain device stand-in, not part of the project. A frame is 0xAA 0x55, source and destination
# address (two bytes each), control code, function code, payload length, payload and the 16-bit
# sum of all bytes before it, high byte first (nsio/SISER). The card registers the inverter
# (control 0x10: 0x04 re-registration, 0x00 offline enquiry, 0x01 send address), then reads
# (control 0x11) 0x00 the read-only data and 0x03 the identification. A reply carries the
# request's control code and its function code with bit 7 set. Read-only data: ten 16-bit words
# in tenths, MPPT1 V, A, MPPT2 V, A, grid L1 V, A, L2 V, A, L3 V, A; 65535 for an absent channel;
# then the work mode (0 wait, 1 normal, 2 fault). State keys: mppt1_voltage, mppt1_current,
# mppt2_voltage, mppt2_current, input_voltage (grid), grid_current, grid_phases (1 or 3),
# on_battery (grid lost: no grid voltage, no current, mode wait), ups_failure (mode fault).

import struct

from proto_gpser1 import flag, num

ABSENT = 65535


def frame(src, dst, control, function, payload):
    body = b"\xAA\x55" + struct.pack(">HHBBB", src, dst, control, function, len(payload)) + payload
    return body + struct.pack(">H", sum(body) & 0xFFFF)


class Handler:
    def __init__(self, state_getter, log):
        self.state = state_getter
        self.log = log
        self.buf = b""
        self.address = 0

    def feed(self, data):
        self.buf += data
        out = b""
        while len(self.buf) >= 9:
            if self.buf[:2] != b"\xAA\x55":
                self.log("RX dropped byte \\x%02X" % self.buf[0])
                self.buf = self.buf[1:]
                continue
            size = 11 + self.buf[8]
            if len(self.buf) < size:
                break
            req, self.buf = self.buf[:size], self.buf[size:]
            self.log.frame("RX", req)
            if struct.unpack(">H", req[-2:])[0] != sum(req[:-2]) & 0xFFFF:
                self.log("   bad check, no answer")
                continue
            reply = self.answer(req)
            self.log.frame("TX", reply)
            out += reply
        return out

    def answer(self, req):
        src, control, function, payload = struct.unpack(">H", req[2:4])[0], req[6], req[7], req[9:-2]
        st = self.state()
        if control == 0x10 and function == 0x01:
            self.address = payload[0]
            self.log("   registered at address %d" % self.address)
            data = b"\x06"
        elif control == 0x10 and function == 0x00:
            data = st.get("serial_number", "STANDIN0000000001").encode()[:16]
        elif control == 0x11 and function == 0x00:
            grid = not flag(st, "on_battery")
            phases = num(st, "grid_phases", 3)
            words = [num(st, "mppt1_voltage", 350, 10), num(st, "mppt1_current", 5, 10),
                     num(st, "mppt2_voltage", 340, 10), num(st, "mppt2_current", 4.5, 10)]
            for i in range(3):
                present = i < phases
                words += [num(st, "input_voltage", 230, 10) if present and grid else 0 if present else ABSENT,
                          num(st, "grid_current", 4, 10) if present and grid else 0 if present else ABSENT]
            words.append(0 if not grid else 2 if flag(st, "ups_failure") else 1)
            data = struct.pack(">11H", *words)
        elif control == 0x11 and function == 0x03:
            data = ("%s %s %s" % (st.get("model", "STANDIN-INV 5000"), st.get("firmware", "V1.00"),
                                  st.get("serial_number", "STANDIN0000000001"))).encode()[:64]
        else:
            data = b""  # re-registration and anything else: acknowledged, nothing to report
        return frame(self.address, src, control, function | 0x80, data)
