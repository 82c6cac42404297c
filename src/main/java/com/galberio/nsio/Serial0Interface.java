package com.galberio.nsio;

import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Relays frames between the serial0 streams (s0in/s0out) and the device streams (s4in/s4out). All
 * waits count 50 ms ticks in timeout against timeoutMAX.
 */
public abstract class Serial0Interface {

    public static boolean active = false;
    /**
     * These static fields are shared by every instance.
     */
    static boolean preinitModem = false;
    static boolean modemData = false;
    static InputStream s0in;
    static OutputStream s0out;
    static SerialNetwork serialNetwork;
    InputStream s4in;
    OutputStream s4out;
    int timeout;
    int timeoutMAX;
    int rxByte;
    int rxPointer;
    byte[] rxBuffer = new byte[256];

    public abstract void serialTrans();

    public static void startSerialNetwork(SerialNetwork serialNetwork) {
        Serial0Interface.serialNetwork = serialNetwork;
        Thread t = new Thread(serialNetwork);
        t.start();
    }

    /**
     * Replaces the serial0 streams for all instances and clears modemData.
     */
    public static void setS0(InputStream s0in, OutputStream s0out) {
        Serial0Interface.s0in = s0in;
        Serial0Interface.s0out = s0out;
        modemData = false;
    }

    /**
     * Collects a request of exactly 13 bytes, counting the first byte, and forwards it. The first
     * byte from the device then starts a reply, and exactly 129 bytes are passed back. A count
     * that overshoots never matches, so the method ends by timeout.
     */
    void transSENTRRAM(byte rxByte) throws Exception {
        /*
         * read in ram - send to modem
         *
         * receive: <0x98> <address LSB> <address MSB> <lenght> <value 1> <value 2> .... <value lenght> <lenght> <CRC>
         * respond: <0x98>
         * respond: <0x98> <0x00> <0xXX> <0x00>
         */
        timeout = 0;
        timeoutMAX = 20; // 20x 50ms = 1s timeout
        rxBuffer[0] = rxByte;
        rxPointer = 1;
        // receive 50ms after DS
        while (timeout < timeoutMAX) {
            TINIOS.feedDeviceCommWatchdog();
            tick();
            // nacitaj bytes
            while (s0in.available() > 0 && rxPointer < rxBuffer.length) {
                rxBuffer[rxPointer] = (byte) s0in.read();
                rxPointer++;
            }
            if (rxPointer == 13) {
                tick();
                s4out.write(rxBuffer, 0, rxPointer);
                // wait for echo
                timeout = 0;
                timeoutMAX = 40; // 40x 50ms = 2s timeout
                while (timeout < timeoutMAX) {
                    tick();
                    // som v rezime normalnych prijatych dat
                    while (s4in.available() > 0) {
                        rxByte = (byte) s4in.read();
                        // kontrolu echa nerobim a idem rovno na cakanie na 0x80 na upse
                        rxBuffer[0] = rxByte;
                        rxPointer = 1;
                        timeout = 0;
                        timeoutMAX = 21; // 21x 50ms = 1s timeout
                        while (timeout < timeoutMAX) {
                            tick();
                            if (s4in.available() > 0) {
                                rxPointer = rxPointer + s4in.read(rxBuffer, rxPointer, Math.min(s4in.available(), 129 - rxPointer));
                            }
                            if (rxPointer == 129) {
                                s0out.write(rxBuffer, 0, 129);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards a 5-byte command that must arrive within 2 ticks (about 100 ms). With respLenght 1,
     * only the device's echo of the first byte is returned.
     */
    void transSENTRCMD(byte rxByte) throws Exception {
        /*
         * receive: DS 53 <command> <data CRC> <CRC>
         * pass
         */
        timeout = 0;
        timeoutMAX = 2; // 2x 50ms = 100ms timeout
        rxBuffer[0] = rxByte;
        rxPointer = 1;
        while (timeout < timeoutMAX) {
            tick();
            // nacitaj bytes
            while (s0in.available() > 0 && rxPointer < rxBuffer.length) {
                rxBuffer[rxPointer] = (byte) s0in.read();
                rxPointer++;
            }
            if (rxPointer == 5) {
                s4out.write(rxBuffer, 0, 5);
                transSENTR(rxByte, 1);
                return;
            }
        }
    }

    void transSENTRLock() throws Exception {
        /*
         * receive: DS 55 08 04 <key 1> <key 2> <CRC1> <CRC2>  -- first 8 bytes of both keys is sent in clear
         * respond: <random number>
         */
        timeout = 0;
        timeoutMAX = 21; // 21x 50ms = 1s timeout
        // first response time here 10 bytes, do not consider less than 4ms/byte
        // -> requires 1x in next loop

        transSENTR();

        // cakaj kym 51 08 07 00 B1 02 00 A6 26 00 03 aleby timeout 30s
        // (na 1sek 150 bytov)
        timeout = 0;
        timeoutMAX = 600; // 600x 50ms = 30s timeout
        // rxByte is stored sign-extended, so the & 0xFF compares the unsigned values 0xCC..0xD3
        // and 0xE0..0xE7. Any other byte, or 600 ticks (30 s) with no input, ends the loop.
        while (((rxByte & 0xFF) >= 204 && (rxByte & 0xFF) <= 211) || ((rxByte & 0xFF) >= 224 && (rxByte & 0xFF) <= 231)) {
            // 51 08 0X
            TINIOS.feedDeviceCommWatchdog();
            tick();
            if (timeout > timeoutMAX) {
                return;
            } else if (s0in.available() > 0) {
                rxByte = (byte) s0in.read();
                transSENTR();
                timeout = 0;
                timeoutMAX = 600; // 600x 50ms = 30s timeout
            }
        }
    }

    void transSENTR() throws Exception {
        /*
         * receive: TXbb RXb1 .... RX0d
         * pass
         */
        s4out.write(rxByte);
        // The 103 bytes expected include the echoed byte.
        transSENTR(rxByte, 0x67); // 0x67 = 103 a.k.a. 'g'
    }

    /**
     * Bytes other than the echo are discarded. After the echo, reception continues until exactly
     * respLenght bytes, echo included, are buffered. Both txByte and rxByte hold sign-extended
     * bytes, so values above 0x7F still compare equal.
     */
    private void transSENTR(int txByte, int respLenght) throws InterruptedException, IOException{
        timeout = 0;
        timeoutMAX = 600; // 600x 50ms = 30s timeout
        // wait for echo
        while (timeout < timeoutMAX) {
            TINIOS.feedDeviceCommWatchdog();
            tick();
            while (s4in.available() > 0) {
                // tu idem kontrolovat cele echo
                rxByte = (byte) s4in.read();
                if (rxByte == txByte) {
                    // echo zobrane tak lec prijimat
                    rxBuffer[0] = (byte) rxByte;
                    rxPointer = 1;
                    timeout = 0;
                    timeoutMAX = 600; // 600x 50ms = 30s timeout
                    while (timeout < timeoutMAX) {
                        TINIOS.feedDeviceCommWatchdog();
                        tick();
                        if (s4in.available() > 0) {
                            rxPointer = rxPointer + s4in.read(rxBuffer, rxPointer, Math.min(s4in.available(), respLenght - rxPointer));
                        }
                        if (rxPointer == respLenght) {
                            s0out.write(rxBuffer, 0, respLenght);
                            return; // vsetko si uz obsluhol a dane
                        }
                    }
                }
            }
        }
    }

    /**
     * The request frame from serial0 must complete within 14 ticks (about 0.7 s). The reply must
     * start with 0x02 within 2 s and complete within 40 ticks. If either frame is incomplete,
     * nothing is relayed back.
     */
    public void transGPSER() throws Exception {
        // spusti prijem <STX>... <ETX>
        if (readGPSER(s0in, 14) == true) {
            s4out.write(rxBuffer, 0, rxPointer);
            // wait for echo
            timeout = 0;
            timeoutMAX = 40; // 40x 50ms = 2s timeout
            while (timeout < timeoutMAX) {
                tick();
                while (s4in.available() > 0) {
                    rxByte = (byte) s4in.read();
                    if (rxByte == 0x02) {
                        // such second part of answer :)
                        if (readGPSER(s4in, 40) == true) {
                            s0out.write(rxBuffer, 0, rxPointer);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * The buffer starts with the byte already held in rxByte. A frame ends at 0x03, but when bytes
     * 3 to 6 match the four constants, 0x03 ends it only after more than 135 bytes. Each read is
     * capped at the buffer's free space.
     */
    public boolean readGPSER(InputStream in, int newtimeout) throws Exception {
        timeout = 0;
        timeoutMAX = newtimeout;
        rxBuffer[0] = (byte) rxByte;
        rxPointer = 1;
        while (timeout < timeoutMAX) {
            tick();
            if (in.available() > 0) {
                rxPointer = rxPointer + in.read(rxBuffer, rxPointer, Math.min(in.available(), rxBuffer.length - rxPointer));
                if (rxPointer > 6 && rxBuffer[3] == 0x48 && rxBuffer[4] == 0x52 && rxBuffer[5] == 0x38 && rxBuffer[6] == 0x30) {
                    if (rxPointer > 135 && rxBuffer[rxPointer - 1] == 0x03) {
                        return true;
                    }
                } else {
                    if (rxBuffer[rxPointer - 1] == 0x03) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each tick is 50 ms, so a timeoutMAX of n means about n × 50 ms.
     */
    public void tick() throws InterruptedException {
        Thread.sleep(50); // kazdych 50ms 1 tick
        timeout++;
    }
}
