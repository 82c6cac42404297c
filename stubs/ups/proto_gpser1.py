# UPS stand-in, GPSER1/GPSER5 side: a plain device stand-in, not part of the project.
# Frame: STX 0x20 0x21 C1 C2 L1 L2 payload check(4) ETX. Digits are '0' + nibble, most
# significant first; L1 L2 = payload length; check = 16-bit sum of the bytes between STX and the
# check digits, or CRC-CCITT (0x1021, init 0xFFFF) once the GI reply reported error_control=1.
# Each reply puts its values at the offsets nsio/GPSER.decode reads (offset 0 = STX).

STX, ETX, NAK = 0x02, 0x03, 0x15


def checksum(body):
    return sum(body) & 0xFFFF


def crc_ccitt(body):
    crc = 0xFFFF
    for b in body:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return crc


def digits(value, n):
    value = max(0, int(value))
    return bytes(0x30 + ((value >> (4 * (n - 1 - i))) & 0x0F) for i in range(n))


def text(s, n):
    return s.encode("ascii", "replace")[:n].ljust(n, b" ")


def flag(state, key, default=0):
    try:
        return int(float(state.get(key, default))) != 0
    except ValueError:
        return bool(default)


def num(state, key, default, scale=1):
    try:
        return int(round(float(state.get(key, default)) * scale))
    except ValueError:
        return int(round(float(default) * scale))


class Handler:
    def __init__(self, state_getter, log):
        self.state = state_getter
        self.log = log
        self.buf = bytearray()
        self.errctl = "0"  # the scheme reported in the last GI reply

    def feed(self, data):
        out = b""
        for b in data:
            if b == STX:
                self.buf = bytearray([b])
            elif self.buf:
                self.buf.append(b)
                if b == ETX:
                    frame, self.buf = bytes(self.buf), bytearray()
                    out += self.frame(frame)
                elif len(self.buf) > 256:
                    self.buf = bytearray()
        return out

    def check(self, body, crc):
        return crc_ccitt(body) if crc else checksum(body)

    def build(self, c1, c2, payload, crc=None):
        if crc is None:
            crc = self.errctl == "1"
        body = bytes([0x20, 0x21, c1, c2]) + digits(len(payload), 2) + payload
        return bytes([STX]) + body + digits(self.check(body, crc), 4) + bytes([ETX])

    def frame(self, frame):
        self.log.frame("RX", frame)
        cmd = frame[3:5].decode("ascii", "replace")
        # GI is always sent with the plain checksum (its check digits are fixed)
        crc = self.errctl == "1" and cmd != "GI"
        if len(frame) < 12 or frame[-5:-1] != digits(self.check(frame[1:-5], crc), 4):
            self.log("   bad check digits, no answer")
            return b""
        st = self.state()
        nak = [c.strip().upper() for c in st.get("nak", "").split(",")]
        make = getattr(self, "reply_" + cmd, None) if cmd.isalnum() else None
        if cmd in nak or (make is None and frame[3] not in b"CT"):
            reply = self.build(NAK, ord("0"), b"")
        elif make is None:
            # a command (C?, T?): confirmed as C + its second letter, as GPSER.decode reads it
            self.log("   command %s %s" % (cmd, frame[7:-5].decode("ascii", "replace")))
            reply = self.build(ord("C"), frame[4], b"")
        else:
            reply = make(st)
        self.log.frame("TX", reply)
        return reply

    def reply_GI(self, st):
        self.errctl = "1" if flag(st, "error_control") else "0"
        p = (text(st.get("serial_number", "STANDIN000000001"), 16)
             + text(st.get("model", "STANDIN UPS 3K"), 16)
             + text(st.get("firmware", "SWM000-01.00"), 12)
             + text(st.get("io_configuration", "1"), 1)   # '1' single phase, '3' 3/1, '4' 3/3
             + text(st.get("ups_type", "0"), 1)
             + b"00"                                      # boost, buck configuration
             + self.errctl.encode()
             + b"0"                                       # POWERSS
             + text(st.get("battery_benches", "1"), 1)
             + bytes([0x30 + num(st, "battery_number", 6)])
             + b"0"
             + text(st.get("family", "0"), 1))
        return self.build(ord("G"), ord("I"), p, crc=False)

    def reply_GN(self, st):
        p = (digits(num(st, "nominal_va", 3000), 5) + digits(num(st, "nominal_w", 2700), 5)
             + digits(num(st, "nominal_battery_voltage", 72), 3)
             + digits(num(st, "nominal_battery_capacity", 9), 3)
             + digits(num(st, "nominal_output_voltage", 230), 3)
             + digits(num(st, "nominal_output_frequency", 50, 10), 3))
        return self.build(ord("G"), ord("N"), p)

    def reply_RS(self, st):
        s0 = (8 if flag(st, "power_on", 1) else 0) | (4 if flag(st, "ups_lock") else 0) \
            | (2 if flag(st, "on_battery") else 0) | (1 if flag(st, "battery_low") else 0)
        s1 = (0x0C if flag(st, "eco_mode") else 8 if flag(st, "bypass") else 0) \
            | (2 if flag(st, "boost") else 0) | (1 if flag(st, "buck") else 0)
        s2 = (8 if flag(st, "bypass_bad") else 0) | (4 if flag(st, "battery_charging", 1) else 0) \
            | (2 if flag(st, "battery_charged") else 0) | (1 if flag(st, "replace_battery") else 0)
        s3 = (8 if flag(st, "shutdown_active") else 0) | (4 if flag(st, "shutdown_imminent") else 0) \
            | (2 if flag(st, "test_in_progress") else 0) | (1 if flag(st, "beeper") else 0)
        s4 = (8 if flag(st, "ups_failure") else 0) | (4 if flag(st, "overload") else 0) \
            | (2 if flag(st, "overtemperature") else 0)
        p = (bytes(0x30 | s for s in (s0, s1, s2, s3, s4))
             + digits(num(st, "input_frequency", 50, 10), 3) + digits(num(st, "input_voltage", 230), 3)
             + digits(num(st, "output_frequency", 50, 10), 3) + digits(num(st, "output_voltage", 230), 3)
             + digits(num(st, "output_load", 25), 2)
             + digits(num(st, "bypass_frequency", 50, 10), 3) + digits(num(st, "bypass_voltage", 230), 3)
             + digits(num(st, "battery_voltage", 81, 10), 4)
             + digits(num(st, "battery_charge", 100), 2)
             + digits(num(st, "battery_runtime", 45), 3)
             + digits(num(st, "temperature", 30), 2)
             + digits(num(st, "input_voltage2", 230), 3)
             + digits(num(st, "input_voltage3", 230), 3)
             + digits(num(st, "output_voltage2", 230), 3) + digits(num(st, "output_load2", 25), 2)
             + digits(num(st, "bypass_voltage2", 230), 3)
             + digits(num(st, "output_voltage3", 230), 3) + digits(num(st, "output_load3", 25), 2)
             + digits(num(st, "bypass_voltage3", 230), 3))
        return self.build(ord("R"), ord("S"), p)

    def reply_RC(self, st):
        # 22 status bytes as digit pairs, all clear: no alarm
        return self.build(ord("R"), ord("C"), digits(0, 44))

    def reply_RK(self, st):
        peak = digits(num(st, "output_current_peak", 3.5, 10), 4)
        temp = digits(num(st, "temperature", 30), 2)
        p = digits(0, 34) + peak * 3 + temp * 6
        return self.build(ord("R"), ord("K"), p)

    def reply_RE(self, st):
        cur = [digits(num(st, k, 3, 10), 4) for k in ("output_current", "output_current2", "output_current3")]
        w = [digits(num(st, k, 650), 5) for k in ("output_power", "output_power2", "output_power3")]
        va = [digits(num(st, k, 750), 5) for k in ("output_va", "output_va2", "output_va3")]
        p = digits(0, 16) + b"".join(cur) + b"".join(w) + b"".join(va)
        return self.build(ord("R"), ord("E"), p)

    def cell_voltage(self, st):
        # DS carries the voltage of one battery in 0.1 V; the card multiplies by the number
        return digits(num(st, "battery_voltage", 81, 10) // max(1, num(st, "battery_number", 6)), 3)

    def reply_DS(self, st):
        p = digits(0, 13) + self.cell_voltage(st) + self.cell_voltage(st) + digits(0, 27) \
            + digits(num(st, "battery_current", 0, 10), 3) * 4
        return self.build(ord("D"), ord("S"), p)

    def reply_DE(self, st):
        cur = b"".join(digits(num(st, k, 3, 10), 4) for k in ("input_current", "input_current2", "input_current3"))
        return self.build(ord("D"), ord("E"), digits(0, 43) + cur + digits(0, 3))

    def reply_RM(self, st):
        # raw flag bytes: the switch bits are set (switches closed), no other flag
        p = bytearray(digits(0, 58))
        p[9 - 7] |= 0x08
        p[12 - 7] |= 0x04
        p[14 - 7] |= 0x05
        p[15 - 7] |= 0x04
        p[20 - 7:32 - 7] = b"".join(digits(num(st, k, 3, 10), 4) for k in ("input_current", "input_current2", "input_current3"))
        p[33 - 7:41 - 7] = digits(num(st, "battery_current", 0, 10), 4) * 2
        p[41 - 7:53 - 7] = digits(num(st, "output_current_peak", 3.5, 10), 4) * 3
        p[53 - 7:59 - 7] = digits(num(st, "temperature", 30), 2) * 3
        vb = digits(num(st, "battery_voltage", 81), 3)
        p[59 - 7:65 - 7] = vb + vb
        return self.build(ord("R"), ord("M"), bytes(p))

    def reply_RP(self, st):
        # panel data: 32 bytes, all '0' (no fault bits)
        return self.build(ord("R"), ord("P"), digits(0, 32))

    def reply_RU(self, st):
        # GPSER5 unit status registers: 11 bytes, no flag
        return self.build(ord("R"), ord("U"), digits(0, 11))
