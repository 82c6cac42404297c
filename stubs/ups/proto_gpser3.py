# UPS stand-in, GPSER3 side (a static transfer switch with two sources, S1 and S2): a plain device
# stand-in, not part of the project. Same framing and check as GPSER1 (see proto_gpser1.py);
# the card polls GI, GN and RS, whose RS reply carries twelve raw status bytes (0x30 | flags)
# and the values at the offsets nsio/GPSER3.decode reads (the fields it names bypass frequency,
# bypass voltage 2 and 3 are the output currents of L1-L3: JSONwriter shows them so). State keys: on_battery = S1 lost (the
# load runs on S2), bypass = manual bypass, overload, plus the voltages and frequencies.
# Commands (CS shutdown, CR restore, CD delete, ...) are logged and confirmed.

from proto_gpser1 import Handler as GPSER1Handler, digits, flag, num


class Handler(GPSER1Handler):

    def reply_GI(self, st):
        st = dict(st)
        st.setdefault("model", "WMTS STANDIN")
        st.setdefault("firmware", "SWM030-01.00")
        st.setdefault("ups_type", "6")  # the card scales the L1 current (whole amperes) only for '6'
        st["error_control"] = "0"
        return GPSER1Handler.reply_GI(self, st)

    def reply_GN(self, st):
        st = dict(st)
        st.setdefault("nominal_battery_capacity", "16")  # the switch's rated current
        return GPSER1Handler.reply_GN(self, st)

    def reply_RS(self, st):
        s1_lost = flag(st, "on_battery")
        sc = [0] * 12
        sc[0] = 0x02 | (0x01 if s1_lost else 0)  # S2 within limits; load on S2
        sc[1] = 0x08 if s1_lost else 0            # S1 out of limits
        sc[4] = 0x02 if flag(st, "overload") else 0
        sc[9] = 0x02 if flag(st, "bypass") else 0  # manual bypass on S1
        p = (bytes(0x30 | s for s in sc)
             + digits(0 if s1_lost else num(st, "input_frequency", 50, 10), 3)
             + digits(0 if s1_lost else num(st, "input_voltage", 230), 3)
             + digits(num(st, "output_frequency", 50, 10), 3) + digits(num(st, "output_voltage", 230), 3)
             + digits(num(st, "output_load", 25), 2)
             + digits(num(st, "output_current", 3), 3)   # read as bypass frequency, shown as output current
             + digits(num(st, "phase_difference", 0), 3)
             + digits(0, 2)
             + digits(num(st, "temperature", 30), 2)
             + digits(num(st, "input_voltage2", 230), 3) + digits(num(st, "input_voltage3", 230), 3)
             + digits(num(st, "output_voltage2", 230), 3) + digits(num(st, "output_load2", 25), 2)
             + digits(num(st, "output_voltage3", 230), 3) + digits(num(st, "output_current2", 3), 3)
             + digits(num(st, "output_load3", 25), 2) + digits(num(st, "output_current3", 3), 3))
        return self.build(ord("R"), ord("S"), p)
