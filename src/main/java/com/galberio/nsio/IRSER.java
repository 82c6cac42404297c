/*
 * Drives a serial device that speaks in ASCII-hex frames and maps its replies onto a VirtualUps.
 * Builders such as realTime, status, releaseVersion and rele produce request bytes. accept gathers
 * reply bytes across calls until the length expected for the pending request is reached, then
 * decode writes the values into vu. resetSocket, changeSocket and changeAtomic pack per-outlet
 * flags into two bytes and send them through rele and asyncExecute. Numbers travel as pairs of
 * uppercase hex characters, and commands with parameters end in a four-character checksum.
 */
package com.galberio.nsio;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;
import com.galberio.snmp.SNMPv3;

import java.io.InputStream;
import java.io.PrintStream;

public class IRSER extends Protocol {

    private VirtualUps vu;
    public static final byte[] deviceName = new byte[]{77, 'S', 'W'};

    /**
     * The baud rate is 100 × speed, so 96 opens the port at 9600.
     */
    public IRSER(String port, PrintStream log, VirtualUps vu, int speed) {
        this.vu = vu;
        try {
            serial = new Serial(port, 100 * speed, 8, 1, 0, true, this, log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serial != null) {
            serial.setParams(20, 5, System.out, true);
        }
        // resetTime comes from the third UPS configuration entry, in seconds, and never drops
        // below 3000 ms: "5" gives 5000, while "1" or an unparsable value gives 3000. The field
        // initializer has already run, so resetTime is 3000 at this point.
        int rTime = 0;
        try {
            rTime = 1000 * Integer.parseInt(new String(Configuration.dataUPSConf[2]));
        } catch (Exception e) {
        }
        resetTime = Math.max(rTime, resetTime);
    }
    private byte[] rxBuffer = new byte[128];
    private byte rxByte;
    private int rxPointer;
    private int dim = 0;

    /**
     * Picks the frame length to wait for from the command byte of the pending request: 74 for
     * 0x33, 22 for 0x3f, 46 for 'V', otherwise 2.
     */
    private void handleComm(byte[] data) {
        switch (data[1]) {
            case 0x33:
                dim = 74;
                break;
            case 0x3f:
                dim = 22;
                break;
            case 'V':
                dim = 46;
                break;
            default:
                dim = 2;
        }
    }

    /**
     * Returns 1 when input runs dry before a full frame, keeping rxPointer so the next call
     * continues the same frame. Returns 0 once a frame of dim bytes is complete and decoded, and 2
     * on an exception.
     */
    public int accept(byte[] data, InputStream buffer) {
        try {
            if (buffer.available() == 0) {
                return 1;
            }
            do {
                if (buffer.available() > 0) {
                    rxByte = (byte) buffer.read();
                    // Byte 5 restarts the frame at index 0, discarding whatever was gathered.
                    if (rxByte == 5) {
                        rxBuffer[0] = rxByte;
                        rxPointer = 1;
                    } else {
                        rxBuffer[rxPointer] = rxByte;
                        rxPointer++;
                    }
                    handleComm(data);
                } else {
                    return 1;
                }
            } while (rxPointer != dim);
            commStatus.commResumed();
            decode(data, rxBuffer);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Replies carry two bytes before the data, so field n is read from characters 2+2n and 3+2n.
     */
    private void decode(byte[] req, byte[] risp) {
        if (req[1] == 0x3f) {
            vu.HOLEA = decode1(risp, 0);
            vu.HOLEB = decode1(risp, 1);

            // Raw 1 means no phase difference; otherwise each unit counts 11, e.g. raw 3 gives 33.
            if (decode1(risp, 4) == 1) {
                vu.PHASEDIFF = 0;
            } else {
                vu.PHASEDIFF = decode1(risp, 4) * 11;
            }

            // Bit 0 of field 2 is blackout on A and bit 1 blackout on B; either one sets
            // SENTRALARM to 2 and reports the blackout.
            vu.BLACKB = (decode1(risp, 2) & 2) == 2;
            vu.BLACKA = (decode1(risp, 2) & 1) == 1;
            if (vu.BLACKA || vu.BLACKB) {
                vu.SENTRALARM = 2;
                commStatus.irmsBlackout();
            } else {
                vu.SENTRALARM = 0;
                commStatus.endirmsBlackout();
            }

            for (int i = 0; i < 8; i++) {
                // Characters 8 and 9 are field 3, where bit i flags overload on outlet i.
                vu.OVERLOADI[i] = ((ASCII2hex(risp[8], risp[9]) >> i) & 1) == 1;
            }
            vu.ALARMOVERLOAD = vu.OVERLOADI[0] || vu.OVERLOADI[1] || vu.OVERLOADI[2] || vu.OVERLOADI[3]
                    || vu.OVERLOADI[4] || vu.OVERLOADI[5] || vu.OVERLOADI[6] || vu.OVERLOADI[7];
            if (vu.ALARMOVERLOAD) {
                commStatus.irmsOverload();
            } else {
                commStatus.endirmsOverload();
            }
            vu.THRESHOLDI = decode2(risp, 5);
            vu.THRESHOLDHOLE = decode1(risp, 7);
        } else if (req[1] == 'V') {
            // A configured override serial, cut to 16 characters, replaces TESTNUMBER.
            if (NetMan.OVERRIDE_SERIAL.length() > 0) {
                if (NetMan.OVERRIDE_SERIAL.length() > 16) {
                    NetMan.OVERRIDE_SERIAL = NetMan.OVERRIDE_SERIAL.substring(0, 16);
                }
                vu.TESTNUMBER = NetMan.OVERRIDE_SERIAL.getBytes();
            }

            vu.UPSMODEL = deviceName;
            SNMPv3.SYS_OBJECT_ID = 404;
            String v = "";
            // Characters 2 to 41 hold 20 hex pairs, each one character of the version string.
            for (int i = 2; i < 42; i += 2) {
                v += (char) ASCII2hex(risp[i], risp[i + 1]);
            }
            try {
                vu.UPSSWVERSION = v.getBytes();
            } catch (Exception e) {
            }
        } else if (req[1] == 0x33) {
            // Fields 0-1 and 2-3 are scaled by 0.12 and truncated, e.g. raw 1900 gives 228.
            vu.OUTPUTVOLTAGE = (int) (0.12 * decode2(risp, 0));
            vu.OUTPUTVOLTAGE2 = (int) (0.12 * decode2(risp, 2));
            vu.INPUTFREQUENCY = decode2(risp, 4);//max 65535
            if (vu.INPUTFREQUENCY != 0) {
                // The raw value is divided into 2500000, e.g. raw 50000 gives 50. A raw 0 stays 0
                // instead of being divided.
                vu.INPUTFREQUENCY = 2500000f / decode2(risp, 4);
            }
            vu.INPUTFREQUENCY2 = decode2(risp, 6);//max 65535
            if (vu.INPUTFREQUENCY2 != 0) {
                vu.INPUTFREQUENCY2 = 2500000f / decode2(risp, 6);
            }
            for (int i = 0; i < 8; i++) {
                // Fields 32 (characters 66-67) and 33 (68-69) are bitmaps indexed by outlet. Field
                // 8+3i is a 24-bit value for outlet i that becomes 31 * sqrt(raw) / 200, e.g. raw
                // 40000 gives 31.
                vu.OUTNOTACTIVE[i] = ((ASCII2hex(risp[66], risp[67]) >> i) & 1) == 1;
                vu.ONB[i] = ((ASCII2hex(risp[68], risp[69]) >> i) & 1) == 1;
                vu.IOUT[i] = (int) (31.0 * Math.sqrt(decode3(risp, 8 + 3 * i)) / 200);
                // The load uses the second output voltage when the outlet's ONB flag is set.
                vu.OUTPUTLOADS[i] = vu.IOUT[i] * (vu.ONB[i] ? vu.OUTPUTVOLTAGE2 : vu.OUTPUTVOLTAGE) / 10;
            }
        }
    }
    int resetTime = 3000;

    /**
     * Switches outlet pos off at once. A background thread switches it back on after resetTime ms,
     * packing the ONB state current at that moment.
     */
    public void resetSocket(final byte pos) throws Exception {
        vu.OUTNOTACTIVE[pos] = true;
        byte onb = 0;
        for (int i = 0; i < vu.ONB.length; i++) {
            // Shift right, then set bit 7: with eight entries, entry i lands in bit i. If only
            // entry 0 is true, the byte is 0x80 after the first pass and 0x01 after all eight.
            onb = (byte) ((onb & 255) >>> 1);
            if (vu.ONB[i]) {
                onb |= 1 << 7;
            }
        }
        byte outnotactive = 0;
        for (int i = 0; i < vu.OUTNOTACTIVE.length; i++) {
            outnotactive = (byte) ((outnotactive & 255) >>> 1);
            if (vu.OUTNOTACTIVE[i]) {
                outnotactive |= 1 << 7;
            }
        }
        asyncExecute(rele(0, outnotactive, onb));
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(resetTime);
                    vu.OUTNOTACTIVE[pos] = false;
                    byte onb = 0;
                    for (int i = 0; i < vu.ONB.length; i++) {
                        onb = (byte) ((onb & 255) >>> 1);
                        if (vu.ONB[i]) {
                            onb |= 1 << 7;
                        }
                    }
                    byte outnotactive = 0;
                    for (int i = 0; i < vu.OUTNOTACTIVE.length; i++) {
                        outnotactive = (byte) ((outnotactive & 255) >>> 1);
                        if (vu.OUTNOTACTIVE[i]) {
                            outnotactive |= 1 << 7;
                        }
                    }
                    asyncExecute(rele(0, outnotactive, onb));
                } catch (Exception e) {
                }
            }
        });
        t.start();
    }

    public void changeSocket(final byte pos, final byte val, final byte inOut) throws Exception {
        // val 1 sets the flag and any other value clears it; inOut 0 picks OUTNOTACTIVE, anything
        // else picks ONB.
        if (val == 0x01) {
            if (inOut == 0) {
                vu.OUTNOTACTIVE[pos] = true;
            } else {
                vu.ONB[pos] = true;
            }
        } else if (inOut == 0) {
            vu.OUTNOTACTIVE[pos] = false;
        } else {
            vu.ONB[pos] = false;
        }
        byte onb = 0;
        for (int i = 0; i < vu.ONB.length; i++) {
            onb = (byte) ((onb & 255) >>> 1);
            if (vu.ONB[i]) {
                onb |= 1 << 7;
            }
        }
        byte outnotactive = 0;
        for (int i = 0; i < vu.OUTNOTACTIVE.length; i++) {
            outnotactive = (byte) ((outnotactive & 255) >>> 1);
            if (vu.OUTNOTACTIVE[i]) {
                outnotactive |= 1 << 7;
            }
        }
        asyncExecute(rele(0, outnotactive, onb));
    }

    /**
     * Sends bitmaps the caller has already packed, without updating vu.
     */
    public void changeAtomic(byte outnotactive, byte onb) throws Exception {
        asyncExecute(rele(0, outnotactive, onb));
    }

    public byte[] realTime(int addr) {
        // Query commands are the address byte 0x85 + addr and a command byte, with no checksum.
        return new byte[]{(byte) (0x85 + addr), 0x33};
    }

    public byte[] status(int addr) {
        return new byte[]{(byte) (0x85 + addr), 0x3F};
    }

    /**
     * Ten bytes: address, 0x61, releOut and releIn as two hex characters each, then four checksum
     * characters.
     */
    private byte[] rele(int addr, byte releOut, byte releIn) {
        byte[] cmd = new byte[]{
            (byte) (0x85 + addr),
            0x61,
            highHex(releOut), lowHex(releOut),
            highHex(releIn), lowHex(releIn),
            0, 0, 0, 0};
        checkSum(cmd);
        return cmd;
    }

    /**
     * Twelve bytes: the threshold as four hex characters (its low 16 bits), blackOut as two, then
     * the checksum.
     */
    public byte[] set(int addr, int sogliaI, int blackOut) {
        byte[] bsogliaI = intHex(sogliaI);
        byte[] cmd = new byte[]{
            (byte) (0x85 + addr),
            0x62,
            bsogliaI[0], bsogliaI[1], bsogliaI[2], bsogliaI[3],
            highHex((byte) blackOut), lowHex((byte) blackOut),
            0, 0, 0, 0};
        checkSum(cmd);
        return cmd;
    }

    /**
     * Sixteen bytes: output as two hex characters, shutdown and restore as four each, then the
     * checksum. The frame is also printed to stdout.
     */
    public byte[] shutdownRestore(int addr, byte output, int shutdown, int restore) {
        byte[] bout = intHex(shutdown);
        byte[] bres = intHex(restore);
        byte[] cmd = new byte[]{
            (byte) (0x85 + addr),
            0x72,
            highHex(output), lowHex(output),
            bout[0], bout[1], bout[2], bout[3],
            bres[0], bres[1], bres[2], bres[3],
            0, 0, 0, 0};
        checkSum(cmd);
        System.out.println(new String(cmd));
        return cmd;
    }

    public byte[] releaseVersion(int addr) {
        return new byte[]{(byte) (0x85 + addr), 0x56};
    }

    private int decode1(byte[] msg, int addr) {
        addr *= 2;
        addr += 2;
        return ASCII2hex(msg[addr], msg[addr + 1]);
    }

    /**
     * Big-endian 16-bit value from fields addr and addr+1, e.g. "01" then "2C" gives 300; decode3
     * extends this to three fields for 24 bits.
     */
    private int decode2(byte[] msg, int addr) {
        addr *= 2;
        addr += 2;
        return ASCII2hex(msg[addr], msg[addr + 1]) * 256 + ASCII2hex(msg[addr + 2], msg[addr + 3]);
    }

    private int decode3(byte[] msg, int addr) {
        addr *= 2;
        addr += 2;
        return ASCII2hex(msg[addr], msg[addr + 1]) * 256 * 256 + ASCII2hex(msg[addr + 2], msg[addr + 3]) * 256 + ASCII2hex(msg[addr + 4], msg[addr + 5]);
    }

    /**
     * Characters from 'A' upward subtract 55 and all others subtract 48, so '1','A' gives 1*16+10
     * = 26.
     */
    private int ASCII2hex(byte high, byte low) {
        if (65 <= high) {
            high -= 55;
        } else {
            high -= 48;
        }
        if (65 <= low) {
            low -= 55;
        } else {
            low -= 48;
        }
        return high * 16 + low;
    }

    /**
     * Maps the six codes after '9' (58-63, which come from OR-ing a nibble of 10-15 with 0x30) to
     * 'A'-'F'; other values pass through.
     */
    private byte hex2ASCII(byte value) {
        switch (value) {
            case 58:
                return 65;
            case 59:
                return 66;
            case 60:
                return 67;
            case 61:
                return 68;
            case 62:
                return 69;
            case 63:
                return 70;
            default:
                return value;
        }
    }

    private byte lowHex(byte value) {
        value = (byte) (value & 0x0F);
        value = (byte) (value | 0x30);
        return hex2ASCII(value);
    }

    /**
     * The arithmetic shift may bring in sign bits, but lowHex keeps only the low nibble: 0xA5
     * gives 'A' here and '5' from lowHex.
     */
    private byte highHex(byte value) {
        value = (byte) (value >> 4);
        return lowHex(value);
    }

    /**
     * Low 16 bits as four uppercase hex characters, e.g. 300 gives "012C".
     */
    private byte[] intHex(int number) {
        byte[] r = new byte[4];
        String ex = Integer.toHexString(number & 0xFFFF);
        while (ex.length() < 4) {
            ex = "0" + ex;
        }
        ex = ex.toUpperCase();
        r[0] = hex2ASCII((byte) ex.charAt(0));
        r[1] = hex2ASCII((byte) ex.charAt(1));
        r[2] = hex2ASCII((byte) ex.charAt(2));
        r[3] = hex2ASCII((byte) ex.charAt(3));
        return r;
    }

    /**
     * Treats a reply whose first byte has bit 7 set as invalid.
     */
    private byte[] check(byte[] risp) {
        if (risp == null) {
            return null;
        } else if ((risp[0] & 0x080) == 0x080) {
            return null;
        } else {
            return risp;
        }
    }

    /**
     * Sums every byte but the last; the checksum slots are still 0, so they add nothing. The sum
     * keeps 16 bits and is written as four hex characters into the last four slots. For rele(0,
     * 0x01, 0x00): 133+97+48+49+48+48 = 423 = 0x1A7, written "01A7".
     */
    private void checkSum(byte[] b) {
        int sum = 0;
        for (int i = 0; i < b.length - 1; i++) {
            sum += b[i] & 255;
        }
        String ex = Integer.toHexString(sum & 0xFFFF);
        ex = ex.toUpperCase();
        while (ex.length() < 4) {
            ex = "0" + ex;
        }
        b[b.length - 4] = hex2ASCII((byte) ex.charAt(0));
        b[b.length - 3] = hex2ASCII((byte) ex.charAt(1));
        b[b.length - 2] = hex2ASCII((byte) ex.charAt(2));
        b[b.length - 1] = hex2ASCII((byte) ex.charAt(3));
    }
}
