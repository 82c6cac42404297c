/*
 * Discovers one-wire environmental sensors, keeps them in a static table of up to eight slots, and
 * polls them in an endless loop that publishes readings into byte arrays of a shared VirtualUps
 * object and raises or clears alarms. The table is filled by the constructor from configuration
 * keys, by readConfDevice from a text file, or by browse and addDeviceFromHTML, and devCount marks
 * one past the last used slot. run walks slots 0 to devCount-1, picks a reader from the family
 * prefix of each slot's first device, and restarts after a two-second pause. Each slot owns four
 * bytes of vu.ONEWIRE at offset slot*4 plus an error counter in vu.ONEWIRECOMM, and threshold
 * crossings pass through hysteresis flags to manageAlarm. Output bits combine per-event alarm
 * bits, mapped through Configuration.outputs, with manually set bits, and readSwitch drives each
 * switch's latch from that combined byte.
 */
package com.galberio.OneWire;

import com.galberio.setup.ConfigDB;
import com.fenlavan.onewire.container.OneWireContainer;
import com.fenlavan.system.ArrayUtils;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Manages all 1wire devices
 */
public class DriverOneWire implements Runnable {

    static final Logger logger = LoggerFactory.getLogger(DriverOneWire.class);

    /**
     * Slot table indexed by sensor number. Entry 0 is the device whose family decides how run
     * reads the slot, and entry 1 is the temperature device paired with a family 12 switch. Slots
     * may be null or hold null entries until filled.
     */
    public static OneWireContainer devices[][] = new OneWireContainer[8][];
    /**
     * One past the highest slot in use. run, printDevices and isPresent scan only below it, and
     * browse and addDeviceFromHTML append at it.
     */
    public static int devCount = 0;
    /**
     * Single adapter shared by every static and instance method to read and drive devices.
     */
    static OWFSAdapter ow = new OWFSAdapter();

    /**
     * Bit e is set while alarm event e (0 to 7) is active; enableOutput maps these bits to output
     * bits.
     */
    static byte alarmActive;
    /**
     * Combined output byte with bit n for output n; readSwitch sets the latch of the switch in
     * slot n from bit n.
     */
    static byte enableOutput;
    /**
     * Scratch byte that enableOutput rebuilds with the outputs driven by active alarms.
     */
    static byte statusTemp;
    static byte busyOutput;
    /**
     * Outputs switched on by setOutput. setOutput changes only this byte, so the change reaches
     * enableOutput at the next enableOutput call.
     */
    static byte userOutput;
    /**
     * Thresholds in tenths, the same scale as the readings. Readings above 300 raise the
     * high-temperature alarm and readings below 50 raise the low one. An alarm clears only after
     * the value moves 20 back inside the limit.
     */
    public static int sogliaHtemp = 300;
    public static int sogliaLtemp = 50;
    public static int isteresiT = 20;
    /**
     * Humidity limits in whole percent, applied after smoothing, with a margin of 5 before an
     * alarm clears.
     */
    public static int sogliaHhum = 100;
    public static int sogliaLHum = 0;
    public static int isteresiH = 5;

    /**
     * Shared data object whose ONEWIRE and ONEWIRECOMM arrays receive each slot's bytes and error
     * counters.
     */
    VirtualUps vu;
    /**
     * Status byte of the last switch read; readSwitch holds it between its latch read and its
     * write to vu.ONEWIRE.
     */
    byte readSw;

    public DriverOneWire(VirtualUps vu) {
        // Runs an init program and ignores any failure. It then creates the marker file that
        // isRunning checks and builds slots 0 to 5 from the sensorN_id0 and sensorN_type keys.
        try {
            this.vu = vu;
            try {
                Runtime.getRuntime().exec("/root/netman/extra/bin/init1Wire");
            } catch (Exception e) {
            }
            File f = new File("/var/run/1-wire");
            f.createNewFile();

            // Only six slots get arrays here, so slots 6 and 7 stay null. Each configured slot
            // sets devCount to its number plus one, so an unconfigured slot below the last
            // configured one keeps two null entries.
            for (int i = 0; i < 6; i++) {
                devices[i] = new OneWireContainer[2];
                String id = ConfigDB.get("sensor" + i + "_id0");

                // An empty id leaves the slot with two null entries, and the slot is only logged.
                if (id.length() != 0) {
                    logger.info("ID sensor {} : {}", i, id);

                    // Type codes map to family prefixes: 0 to 28, 1 to 26, 2 to 12 and 3 to 20.
                    // writeSensorFile writes the same codes back. For example, type 1 with id ABC
                    // gives /tmp/owfs/26.ABC.
                    String type = ConfigDB.get("sensor" + i + "_type");
                    String sType = null;

                    if (type.equals("0")) {
                        sType = "28.";
                    }
                    if (type.equals("2")) {
                        sType = "12.";
                        // Type 2 is a switch paired with a temperature sensor. The sensor's id
                        // comes from sensorN_id1 and fills entry 1.
                        String id1 = ConfigDB.get("sensor" + i + "_id1");
                        devices[i][1] = new OneWireContainer(new File("/tmp/owfs/28." + id1));
                    }
                    if (type.equals("1")) {
                        sType = "26.";
                    }
                    if (type.equals("3")) {
                        sType = "20.";
                    }

                    devices[i][0] = new OneWireContainer(new File("/tmp/owfs/" + sType + id));
                    devCount = i + 1;
                } else {
                    logger.info("sensor {} : not present", i);
                }
            }
        } catch (Exception e) {
            // One handler covers the whole loop, so an exception leaves the later slots as they
            // were.
            logger.error(null, e);
        }
    }

    public static void writeSensorFile(int id) throws Exception {
        // Writes one JSON line describing slot id to that slot's own file. The type is chosen from
        // the family prefix of entry 0's file name, and number is id+1; for example, slot 0
        // holding a 28 device gives number 1, type 0. Empty slots write nothing, and a prefix
        // outside the four known ones leaves the file untouched.
        if(devices[id] == null || devices[id][0] == null) {
            return;
        }
        if(devices[id][0].getFileName().startsWith("28")) {
            FileOutputStream fout = new FileOutputStream("/var/log/cfg/sensor_"+id);
            // The stream is closed in finally, and an exception from the write still reaches the
            // caller.
            try {
                fout.write(("{ \"number\": "+(id+1)+", \"type\": 0, \"ID1\": \""+devices[id][0].getAddressAsString()+"\" }").getBytes());
            } finally {
                fout.close();
            }
        }
        if(devices[id][0].getFileName().startsWith("26")) {
            FileOutputStream fout = new FileOutputStream("/var/log/cfg/sensor_"+id);
            try {
                fout.write(("{ \"number\": "+(id+1)+", \"type\": 1, \"ID1\": \""+devices[id][0].getAddressAsString()+"\" }").getBytes());
            } finally {
                fout.close();
            }
        }
        if(devices[id][0].getFileName().startsWith("20")) {
            FileOutputStream fout = new FileOutputStream("/var/log/cfg/sensor_"+id);
            try {
                fout.write(("{ \"number\": "+(id+1)+", \"type\": 3, \"ID1\": \""+devices[id][0].getAddressAsString()+"\" }").getBytes());
            } finally {
                fout.close();
            }
        }
        // Family 12 is the only type that also reads entry 1, whose address is written as ID2.
        if(devices[id][0].getFileName().startsWith("12")) {
            FileOutputStream fout = new FileOutputStream("/var/log/cfg/sensor_"+id);
            try {
                fout.write(("{ \"number\": "+(id+1)+", \"type\": 2, \"ID1\": \""+devices[id][0].getAddressAsString()+"\", \"ID2\": \""+devices[id][1].getAddressAsString()+"\" }").getBytes());
            } finally {
                fout.close();
            }
        }
    }

    public static void readConfDevice() {
        // Replaces slots 0 to 5 with empty pairs and zeroes devCount before parsing. Entries
        // loaded earlier are therefore discarded even if the file cannot be read.
        for (int i = 0; i < 6; i++) {
            devices[i] = new OneWireContainer[2];
        }
        devCount = 0;
        try {
            FileInputStream f = new FileInputStream(new File("/home/ftproot/cfg/sensors.conf"));

            byte[] b;
            try {
                // The whole file is read in one call into a buffer sized by available().
                b = new byte[f.available()];
                f.read(b);
            } finally {
                f.close();
            }

            StringTokenizer sc = new StringTokenizer(new String(b), "\n");
            while (sc.hasMoreElements()) {
                String str = sc.nextToken();
                // Lines starting with # are comments. Every other line is split on whitespace and
                // scanned for addSensor tokens anywhere in it.
                if (str.startsWith("#")) {
                    continue;
                }

                StringTokenizer scl = new StringTokenizer(str);
                while (scl.hasMoreTokens()) {
                    str = scl.nextToken();
                    if (str.equalsIgnoreCase("addSensor")) {
                        // addSensor takes a slot number and a file name under /tmp/owfs. The first
                        // entry for a slot fills entry 0 and any later one fills entry 1. For
                        // example, addSensor 2 12.A followed by addSensor 2 28.B gives slot 2 a
                        // switch with its temperature device and sets devCount to 3.
                        int id = Integer.parseInt(scl.nextToken());
                        String filename = scl.nextToken();
                        if (devices[id][0] == null) {
                            devices[id][0] = new OneWireContainer(new File("/tmp/owfs/" + filename));
                        } else {
                            devices[id][1] = new OneWireContainer(new File("/tmp/owfs/" + filename));
                        }
                        devCount = Math.max(devCount, id + 1);
                    }
                }
            }

        } catch (Exception e) {
            // A bad number or a missing token stops parsing here, keeping the slots already
            // filled.
            logger.error(null, e);
        }
    }

    public static void resetBrowse() {
        // Drops every slot, including 6 and 7, so that browse or addDeviceFromHTML starts again
        // from slot 0.
        devices = new OneWireContainer[8][];
        devCount = 0;
    }

    public static boolean isSwitch(int i) {
        // Any exception from the lookup, such as a null or missing slot, falls through to the
        // check below. Slot 6 therefore reports true only when its lookup throws.
        try {
            return devices[i][0].instanceOf("12");
        } catch (Exception ex) {
        }
        if (i == 6) {
            return true;
        }
        return false;
    }

    public static boolean isRunning() {
        // True while the marker file created by the constructor exists.
        File f = new File("/var/run/1-wire");
        return f.exists();
    }

    public void test() {
        // Never returns. Once a second it lists every device the adapter finds and prints
        // humidity, temperature or input state according to family; any failure is printed and the
        // loop goes on.
        while (true) {
            System.out.println("---");
            try {
                
                File[] allD = ow.targetAllFamilies();

                for (File fowd : allD) {
                    OneWireContainer owd = new OneWireContainer(fowd);
                    if (owd.instanceOf("26")) {
                        System.out.println("Humidity: " + ow.getHumidity(owd));
                    }
                    if (owd.instanceOf("28")) {
                        System.out.println("Temp: " + ow.readTemp(owd));
                    }
                    if (owd.instanceOf("12")) {
                        System.out.println("Input: " + ow.isPowerSupplied(owd));
                    }

                }

                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Converts a value to tenths, rounding up when the hundredths digit is above 5
     */
    public int getADValue(double value) {
        // Truncates to hundredths first, then drops the last digit. For example, 1.875 gives 187,
        // whose last digit 7 is above 5, so the result is 19; 0.75 gives 75 and stays at 7.
        // Negative values truncate toward zero and never round up, so -1.875 gives -18.
        int val = (int) (value * 100);
        if ((val % 10) > 5) {
            return val / 10 + 1;
        } else {
            return val / 10;
        }
    }

    /**
     * Browse devices connected to Wire network
     * Search a single Temperature sensor and Digital IO for each device
     */
    public static String browse() {
        // Works in two passes: first each unregistered family 12 device is paired with a free
        // temperature device, then every device still unregistered is appended alone. isPresent
        // reads entry 0 of each slot below devCount, so those slots must be filled.
        try {
            OneWireContainer owd;
            try {
                for (File temp : ow.targetFamily("12")) {
                    owd = new OneWireContainer(temp);
                    if (!isPresent(owd)) {
                        detectTemp(owd);
                    }
                }
            } catch (Exception e) {
                // A failure while pairing is only printed, and the second pass still runs.
                e.printStackTrace();
            }
            for (File temp : ow.targetAllFamilies()) {
                owd = new OneWireContainer(temp);
                if (!isPresent(owd)) {
                    // Single devices get a one-entry slot. A family 12 device with no free
                    // temperature partner lands here too if the adapter lists it. The table has
                    // eight slots, so a ninth device throws and the fallback text is returned.
                    devices[devCount] = new OneWireContainer[1];
                    devices[devCount][0] = owd;
                    devCount++;
                }
            }
            return printDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "No Sensors devices found.\r\n";
    }

    public static void addDeviceFromHTML(String family, String... id) {
        // Two ids make a pair whose second device is always created as family 28. Any other count
        // uses only id[0], and an empty id list throws. The new slot goes at devCount, so a ninth
        // slot throws ArrayIndexOutOfBoundsException.
        if (id.length == 2) {
            devices[devCount] = new OneWireContainer[2];
            // Insert in the devices vector the couple
            devices[devCount][0] = new OneWireContainer(family, id[0]);
            devices[devCount][1] = new OneWireContainer("28", id[1]);
            devCount++;
        } else {
            devices[devCount] = new OneWireContainer[1];
            // Insert in the devices vector the single device
            devices[devCount][0] = new OneWireContainer(family, id[0]);
            devCount++;
        }
    }

    private static void detectTemp(OneWireContainer owd) throws Exception {
        // Takes the first family 28 device not already in a slot. If none is free, the switch is
        // not added here.
        for (File temp : ow.targetFamily("28")) {
            OneWireContainer owd2 = new OneWireContainer(temp);
            if (!isPresent(owd2)) {
                devices[devCount] = new OneWireContainer[2];
                // Insert in the devices vector the couple
                devices[devCount][0] = owd;
                devices[devCount][1] = owd2;
                devCount++;
                return;
            }
        }

    }

    public static String printDevices() {
        // Lists slots below devCount by the family of entry 0, numbering from 1; empty slots and
        // other families add no text. A family 12 slot prints entry 1 as its temperature device,
        // so it expects a two-entry slot.
        String s = "Sensors Devices\r\n";
        for (int i = 0; i < devCount; i++) {
            if (devices[i] == null || devices[i][0] == null) {
                continue;
            }
            if (devices[i][0].instanceOf("12")) {
                s += "[" + (i + 1) + "] Sensor Digital I/O\r\n" + "    + Temperature (" + devices[i][1].getFileName() + ")\r\n" + "    + Digital I/O (" + devices[i][0].getFileName() + ")\r\n" + "      + 1 Input\r\n" + "      + 1 Output\r\n";
            } else if (devices[i][0].instanceOf("28")) {
                s += "[" + (i + 1) + "] Sensor Temperature (" + devices[i][0].getFileName() + ")\r\n" + "    + Temperature\r\n";
            } else if (devices[i][0].instanceOf("26")) {
                s += "[" + (i + 1) + "] Sensor Humidity (" + devices[i][0].getFileName() + ")\r\n" + "    + Humidity\r\n" + "    + Temperature\r\n";
            } else if (devices[i][0].instanceOf("20")) {
                s += "[" + (i + 1) + "] Sensor I/O (" + devices[i][0].getFileName() + ")\r\n" + "    + 4 Input\r\n" + "    + 4 Output\r\n";
            }
        }

        return s;
    }

    private static boolean isPresent(OneWireContainer owd) {
        // Compares file names against both entries of each slot below devCount; one-entry slots
        // check only entry 0.
        for (int i = 0; i < devCount; i++) {
            if (devices[i][0].getFileName().equals(owd.getFileName())) {
                return true;
            }
            if (devices[i].length == 2) {
                if (devices[i][1].getFileName().equals(owd.getFileName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void run() {
        // firstSwitch marks the first family 12 slot of each pass, and readSwitch lets only that
        // slot's input drive alarm event 7. logTemp is chosen once, at the end of the first
        // completed pass.
        boolean firstSwitch = true;
        int logTemp = -1;
        try {
            // With devCount 0 this loop does not run, and the method goes straight to filling
            // ONEWIRE with -1. Otherwise each slot's block starts at i*4.
            for (int i = 0; i < devCount; i++) {
                try {
                    // The family checks are independent ifs on entry 0. Families 29 and 20 share
                    // an else, so at most one of those two readers runs.
                    if (devices[i][0].instanceOf("12")) {
                        readSwitch(devices[i], i * 4, firstSwitch);
                        firstSwitch = false;
                    }
                    if (devices[i][0].instanceOf("26")) {
                        readHumidity(devices[i][0], i * 4);
                    }
                    if (devices[i][0].instanceOf("28")) {
                        readTemperature(devices[i][0], i * 4);
                    }
                    // Shall be the IO Controller
                    if (devices[i][0].instanceOf("29")) {
                        readInputs(devices[i][0], i * 4);
                    } else if (devices[i][0].instanceOf("20")) {
                        readADConverter(devices[i][0], i * 4);
                    }
                } catch (Exception e) {
                }

                // Exceptions from a single slot are swallowed above, so one failing device does
                // not stop the scan. After the last slot the counters are logged and i is set to
                // -1, so the loop increment restarts at slot 0. The thread then sleeps, and run
                // keeps looping until an exception escapes this block.
                if (i == (devCount - 1)) {
                    if (vu.ONEWIRECOMM[0] != 0 || vu.ONEWIRECOMM[1] != 0 || vu.ONEWIRECOMM[2] != 0) {
                        logger.debug("timeout counters: {} {} {}", new Object[]{vu.ONEWIRECOMM[0], vu.ONEWIRECOMM[1], vu.ONEWIRECOMM[2]});
                    }

                    i = -1;
                    firstSwitch = true;

                    //Searching a column logging temperatures
                    if (logTemp == -1) {
                        // Scans from 5 down to 0, so the lowest slot whose type byte is 4 (AD
                        // converter) wins; with slots 1 and 3 both of type 4, logTemp ends as 1.
                        for (int a = 5; a > -1; a--) {
                            if (vu.ONEWIRE[a * 4] == 4) {
                                logTemp = a;
                            }
                        }
                    }
                    // If no type 4 slot was found, logTemp falls back to 1 or 0 depending on slot
                    // 0's type byte.
                    if (logTemp == -1) {
                        //AD converter on the first sensor ?
                        if ((int) vu.ONEWIRE[0] == 4) {
                            logTemp = 1;
                        } else {
                            logTemp = 0;
                        }
                    }
                    //wait before the next scan
                    try {
                        // An interrupt only cuts this sleep short, and the loop continues.
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                    }
                }
            }

        } catch (Exception e) {
            // Reached only when an exception escapes the loop or devCount is 0; ONEWIRE is then
            // filled with -1 below.
            logger.error(null, e);
        }

        //Scanning done 
        ArrayUtils.arrayFill(vu.ONEWIRE, 0, vu.ONEWIRE.length, (byte) -1);
    }

    /*
     * @param   mask    alarm bits to set, or bits to keep when disabling
     * @param   enable  true if alarm requested
     */
    public static void enableOutput(byte mask, boolean enable) {
        // Enabling ORs mask into the event bits. Disabling ANDs with mask, so the caller passes
        // the bits to keep; for example, 0x7f clears event 7. The output byte is then rebuilt from
        // scratch from all active events.
        if (enable) {
            alarmActive |= mask;
        } else {
            alarmActive &= mask;
        }

        statusTemp = 0;

        // Each event e whose alarm bit is set turns on output Configuration.outputs[e] when that
        // value is 0 to 5. For example, outputs[7] = 2 with event 7 active gives statusTemp 0x04.
        // Events mapped outside 0 to 5 drive no output.
        for (int eventoI = 0; eventoI < 8; eventoI++) {

            for (int uscitaJ = 0; uscitaJ < 6; uscitaJ++) {
                if (Configuration.outputs[eventoI] == uscitaJ) {

                    if ((alarmActive & (1 << eventoI)) != 0) {
                        statusTemp |= (1 << uscitaJ);
                        logger.trace("Allarme attivo {} cfg {}", eventoI, 1 << Configuration.outputs[eventoI]);
                    }
                }
            }
        }

        // Manual bits from setOutput are added last, so a manual output stays on whatever the
        // alarms say.
        enableOutput = (byte) (statusTemp | userOutput);

    }

    public static void setOutput(byte out, boolean enable) {
        // Only userOutput changes here; enableOutput picks it up at its next call.
        if (enable) {
            userOutput |= 1 << out;
        } else {
            // Each mask clears just bit out, for outputs 0 to 7. Any other value leaves the byte
            // unchanged when disabling.
            if (out == 0) {
                userOutput &= 0xfe;
            }
            if (out == 1) {
                userOutput &= 0xfd;
            }
            if (out == 2) {
                userOutput &= 0xfb;
            }
            if (out == 3) {
                userOutput &= 0xf7;
            }
            if (out == 4) {
                userOutput &= 0xef;
            }
            if (out == 5) {
                userOutput &= 0xdf;
            }
            if (out == 6) {
                userOutput &= 0xbf;
            }
            if (out == 7) {
                userOutput &= 0x7f;
            }
        }
    }

    private void readSwitch(OneWireContainer[] o, int i, boolean pilotPin) throws Exception {
        // Expects a two-entry slot: entry 0 is the switch and entry 1 its temperature device. Type
        // byte 2 is written first, so the slot is tagged even when the read fails. A missing
        // device only counts an error.
        vu.ONEWIRE[i] = 0x02;
        if (!o[0].isPresent() || !o[1].isPresent()) {
            logger.debug("{} temperature or digital I/O not present", i);
            vu.ONEWIRECOMM[i / 4]++;
        } else {
            //temperature
            double currentTemp = ow.readTemp(o[1]) * 10;
            //digital outputs
            ow.setLatchState(o[0], ((enableOutput >>> (i >>> 2)) & 0x01) == 1);
            //digital inputs
            readSw = ow.getLatchState(o[0]);
            // Before this, the latch was set from bit i/4 of enableOutput and read back into
            // readSw. Bit 1 of readSw is added when the input is not powered.
            boolean din = ow.isPowerSupplied(o[0]);
            if (!din) {
                readSw |= 0x02;
            }
            // With normallyClose, the input's meaning is inverted before alarms are set; readSw
            // already holds the raw state.
            if (Configuration.normallyClose) {
                din = !din;
            }

            // A true din clears the slot's IO alarm and, for the pass's first switch, clears event
            // bit 7 by keeping bits 0 to 6. A false din raises the IO alarm and sets event bit 7.
            // Later switches in this pass and in following passes see the recomputed output byte.
            if (din) {
                endio(i);
                //Fix io pilot pin
                if (pilotPin) {
                    enableOutput((byte) 0x7f, false);
                } //Spegnera allarme sull'ultima uscita
            } else {
                io(i);
                if (pilotPin) {
                    enableOutput((byte) 0x80, true);  //Accendera allarme sull'ultima uscita
                }
            }

            // Written even when the temperature is out of range; the error block below can
            // overwrite it with 0xFF.
            vu.ONEWIRE[i + 1] = readSw;

            // The reading was scaled by 10, so the accepted range of -200 to 500 is -20.0 to 50.0
            // in the sensor's own units.
            if (currentTemp < -200 || currentTemp > 500) {
                vu.ONEWIRECOMM[i / 4]++;
                logger.debug("{} temperature out of range", i);
            } else {
                // A good reading resets the error counter. The average is seeded with the first
                // reading, then moves a fifth of the way toward each new one; from 200, a reading
                // of 250 gives (800+250)/5 = 210. A stored average of exactly 0 is treated as
                // unset and reseeded.
                vu.ONEWIRECOMM[i / 4] = 0;
                maxAbs[i / 4] = (short) Math.max(maxAbs[i / 4], currentTemp);
                if (oldTemp[i / 4] == 0) {
                    oldTemp[i / 4] = currentTemp;
                }
                oldTemp[i / 4] = (oldTemp[i / 4] * 4 + currentTemp) / 5.0;
                // The average is truncated to a short, then written big-endian in two bytes: 210
                // gives 0x00 and 0xD2, and -50 gives 0xFF and 0xCE.
                short temp = (short) oldTemp[i / 4];
                maxTemp[i / 4] = Math.max(maxTemp[i / 4], temp);

                vu.ONEWIRE[i + 2] = (byte) (temp >>> 8);
                vu.ONEWIRE[i + 3] = (byte) (temp & 0xFF);

                // Hysteresis: with the defaults, 301 raises the high alarm, 290 keeps it and 280
                // clears it, and a clear is sent only after a raise. The low alarm raises below 50
                // and clears at 70 or above.
                if (temp > sogliaHtemp) {
                    tmax(i);
                } else if (histericH[i / 4] && temp <= (sogliaHtemp - isteresiT)) {
                    endtmax(i);
                }

                if (temp < sogliaLtemp) {
                    tmin(i);
                } else if (histericL[i / 4] && temp >= (sogliaLtemp + isteresiT)) {
                    endtmin(i);
                }
            }

        }

        // More than 15 consecutive failures mark the slot's value bytes as 0xFF. The counter is
        // capped at 100.
        if (vu.ONEWIRECOMM[i / 4] > 15) {
            if (vu.ONEWIRECOMM[i / 4] > 100) {
                vu.ONEWIRECOMM[i / 4] = 100;
            }

            vu.ONEWIRE[i + 1] = (byte) 0xFF;
            vu.ONEWIRE[i + 2] = (byte) 0xFF;
            vu.ONEWIRE[i + 3] = (byte) 0xFF;
        }
    }

    /*
     * @param   i   position to fill in logging array
     */
    private void readInputs(OneWireContainer o, int i) {
        // Unlike the other readers, this one keeps no error count and writes type byte 3 only when
        // the device answers. An absent device gets 0xFF in bytes 1 to 3 and keeps its old type
        // byte.
        if (!o.isPresent()) {
            vu.ONEWIRE[i + 1] = (byte) 0xFF;
            vu.ONEWIRE[i + 2] = (byte) 0xFF;
            vu.ONEWIRE[i + 3] = (byte) 0xFF;
        } else {

            //digital inputs
            byte pins = 0;
            // A pin at low level sets its bit. Bit order is not pin order: bit 1 comes from pin 2,
            // bit 2 from pin 3 and bit 3 from pin 1, while bits 0 and 4 to 7 match their pins.
            if (!ow.getLevel(o, 0)) {
                pins |= 0x01;
            }
            if (!ow.getLevel(o, 2)) {
                pins |= 0x02;
            }
            if (!ow.getLevel(o, 3)) {
                pins |= 0x04;
            }
            if (!ow.getLevel(o, 1)) {
                pins |= 0x08;
            }
            if (!ow.getLevel(o, 4)) {
                pins |= 0x10;
            }
            if (!ow.getLevel(o, 5)) {
                pins |= 0x20;
            }
            if (!ow.getLevel(o, 6)) {
                pins |= 0x40;
            }
            if (!ow.getLevel(o, 7)) {
                pins |= 0x80;
            }

            vu.ONEWIRE[i] = 0x03;
            vu.ONEWIRE[i + 1] = pins;
        }
    }
    /**
     * Per-slot state for slots 0 to 5. maxTemp holds the highest smoothed temperature and maxAbs
     * the highest raw one, both in tenths; both start at 0 and never go below it.
     */
    int[] maxTemp = new int[6];
    short[] maxAbs = new short[6];
    /**
     * Running averages in tenths and in percent; 0 means not yet seeded.
     */
    double[] oldTemp = new double[6];
    double[] oldHum = new double[6];

    /*
     * @param   i   position to fill in logging array
     */
    private void readHumidity(OneWireContainer hcx, int i) throws Exception {
        // Type byte 1, with bytes 1 to 3 holding smoothed humidity and smoothed temperature in
        // tenths. Both values must be in range for the reading to count.
        vu.ONEWIRE[i] = 0x01;

        if (!hcx.isPresent()) {
            logger.debug("{} humidity not present", i);
            vu.ONEWIRECOMM[i / 4]++;
        } else {
            //temperature
            double currentTemp = ow.readTemp(hcx) * 10;
            // Humidity is cast to a byte before it is checked against 0 to 100.
            byte humidity = (byte) ow.getHumidity(hcx);

            if (humidity > 100 || humidity < 0 || currentTemp < -200 || currentTemp > 500) {
                vu.ONEWIRECOMM[i / 4]++;
                logger.debug("{} humidity or temperature out of range", i);
            } else {
                vu.ONEWIRECOMM[i / 4] = 0;
                maxAbs[i / 4] = (short) Math.max(maxAbs[i / 4], currentTemp);
                if (oldTemp[i / 4] == 0) {
                    oldTemp[i / 4] = currentTemp;
                }
                oldTemp[i / 4] = (oldTemp[i / 4] * 4 + currentTemp) / 5.0;
                short temp = (short) oldTemp[i / 4];
                // Humidity is smoothed the same way as temperature and truncated back to a byte:
                // from 40, a reading of 50 gives (160+50)/5 = 42.
                if (oldHum[i / 4] == 0) {
                    oldHum[i / 4] = humidity;
                }
                oldHum[i / 4] = (oldHum[i / 4] * 4 + humidity) / 5.0;
                humidity = (byte) oldHum[i / 4];
                vu.ONEWIRE[i + 1] = humidity;
                vu.ONEWIRE[i + 2] = (byte) (temp >>> 8);
                vu.ONEWIRE[i + 3] = (byte) (temp & 0xFF);

                maxTemp[i / 4] = Math.max(maxTemp[i / 4], temp);
                // High humidity raises above sogliaHhum and clears below sogliaHhum - isteresiH,
                // which is 95 by default. Low humidity raises below sogliaLHum and clears above
                // sogliaLHum + isteresiH, which is 5. Unlike the temperature checks, both clear
                // tests are strict.
                if (humidity > sogliaHhum) {
                    humidity(i);
                } else if (histericHH[i / 4] && humidity < (sogliaHhum - isteresiH)) {
                    endhumidity(i);

                }

                if (humidity < sogliaLHum) {
                    dry(i);
                } else if (histericLH[i / 4] && humidity > (sogliaLHum + isteresiH)) {
                    enddry(i);

                }

                if (temp > sogliaHtemp) {
                    tmax(i);
                } else if (histericH[i / 4] && temp <= (sogliaHtemp - isteresiT)) {
                    endtmax(i);
                }

                if (temp < sogliaLtemp) {
                    tmin(i);
                } else if (histericL[i / 4] && temp >= (sogliaLtemp + isteresiT)) {
                    endtmin(i);
                }
            }
        }
        //out of range or no connected
        if (vu.ONEWIRECOMM[i / 4] > 15) {
            if (vu.ONEWIRECOMM[i / 4] > 100) {
                vu.ONEWIRECOMM[i / 4] = 100;
            }

            vu.ONEWIRE[i + 1] = (byte) 0xFF;
            vu.ONEWIRE[i + 2] = (byte) 0xFF;
            vu.ONEWIRE[i + 3] = (byte) 0xFF;
        }
    }

    private void readADConverter(OneWireContainer tcx, int i) {
        // Type byte 4. This reader writes offsets i+1 to i+7, so bytes i+4 to i+7 fall in the next
        // slot's block. It also sets GRIDIMPEDANCE and INPUTFREQUENCY on vu.
        vu.ONEWIRE[i] = 0x04;

        if (!tcx.isPresent()) {
            vu.ONEWIRECOMM[i / 4]++;

            // The error threshold here is more than 5 failures rather than 15, and offset i+4
            // keeps its last value.
            if (vu.ONEWIRECOMM[i / 4] > 5) {
                if (vu.ONEWIRECOMM[i / 4] > 100) {
                    vu.ONEWIRECOMM[i / 4] = 100;
                }
                vu.ONEWIRE[i + 1] = (byte) 0xFF;
                vu.ONEWIRE[i + 2] = (byte) 0xFF;
                vu.ONEWIRE[i + 3] = (byte) 0xFF;
                vu.ONEWIRE[i + 5] = (byte) 0xFF;
                vu.ONEWIRE[i + 6] = (byte) 0xFF;
                vu.ONEWIRE[i + 7] = (byte) 0xFF;
            }
        } else {
            vu.ONEWIRECOMM[i / 4] = 0;
            double[] advalues;
            advalues = ow.getADVoltage(tcx);
            // Channel 0 is scaled by 300 into GRIDIMPEDANCE and by 60 into byte 1; for example,
            // 0.5 gives 150 and 30.
            vu.GRIDIMPEDANCE = (int) (advalues[0] * 300);
            vu.ONEWIRE[i + 1] = (byte) (advalues[0] * 60);

            // Channel 1 becomes a short in tenths. For a reading of 1.472, (1.472 / 0.0368 - 20) *
            // 10 is about 200, and the cast truncates toward zero. INPUTFREQUENCY gets ten times
            // that value.
            short temp = (short) (((advalues[1] / 0.0368 - 20) * 10));
            vu.INPUTFREQUENCY = temp * 10;

            vu.ONEWIRE[i + 2] = (byte) (temp >>> 8);
            vu.ONEWIRE[i + 3] = (byte) (temp & 0xFF);

            // Offset i+4 is a fixed 5. Channels 2 and 3 times 50 go to offsets i+5 and i+7; for
            // example, 2.0 gives 100. Offset i+6 is written only by the failure branch.
            vu.ONEWIRE[i + 4] = 5;

            vu.ONEWIRE[i + 5] = (byte) (advalues[2] * 50);
            vu.ONEWIRE[i + 7] = (byte) (advalues[3] * 50);
        }
    }

    /**
     * Type byte 0, with byte 1 set to 0 on a successful read. Bytes 2 and 3 carry the smoothed
     * temperature big-endian, using the same averaging, limits and hysteresis as readSwitch.
     */
    private void readTemperature(OneWireContainer tcx, int i) {
        // Sensor type in the array
        vu.ONEWIRE[i] = 0x00;

        if (!tcx.isPresent()) {
            logger.debug("{} temperature not present", i);
            vu.ONEWIRECOMM[i / 4]++;
        } else {
            double currentTemp = ow.readTemp(tcx) * 10;

            vu.ONEWIRE[i + 1] = 0;

            if (currentTemp < -200 || currentTemp > 500) {
                vu.ONEWIRECOMM[i / 4]++;
                logger.debug("{} temperature out of range", i);
            } else {
                vu.ONEWIRECOMM[i / 4] = 0;
                maxAbs[i / 4] = (short) Math.max(maxAbs[i / 4], currentTemp);
                if (oldTemp[i / 4] == 0) {
                    oldTemp[i / 4] = currentTemp;
                }
                oldTemp[i / 4] = (oldTemp[i / 4] * 4 + currentTemp) / 5.0;
                short temp = (short) oldTemp[i / 4];

                maxTemp[i / 4] = Math.max(maxTemp[i / 4], temp);

                vu.ONEWIRE[i + 2] = (byte) (temp >>> 8);
                vu.ONEWIRE[i + 3] = (byte) (temp & 0xFF);

                if (temp > sogliaHtemp) {
                    tmax(i);
                } else if (histericH[i / 4] && temp <= (sogliaHtemp - isteresiT)) {
                    endtmax(i);
                }

                if (temp < sogliaLtemp) {
                    tmin(i);
                } else if (histericL[i / 4] && temp >= (sogliaLtemp + isteresiT)) {
                    endtmin(i);
                }
            }
        }

        if (vu.ONEWIRECOMM[i / 4] > 15) {
            if (vu.ONEWIRECOMM[i / 4] > 100) {
                vu.ONEWIRECOMM[i / 4] = 100;
            }
            // no more comm
            vu.ONEWIRE[i + 1] = (byte) 0xFF;
            vu.ONEWIRE[i + 2] = (byte) 0xFF;
            vu.ONEWIRE[i + 3] = (byte) 0xFF;
        }
    }

    /**
     * Per-slot flags, set when an alarm is raised and cleared when it ends. The end branches test
     * them, so a clear is only sent for a slot whose alarm was raised. H and L belong to
     * temperature high and low, HH to humidity and LH to dry.
     */
    boolean histericH[] = new boolean[6];
    boolean histericHH[] = new boolean[6];
    boolean histericL[] = new boolean[6];
    boolean histericLH[] = new boolean[6];

    /**
     * Maps slot i/4 to its high-temperature event and raises it; only slots 0 to 5 have an event.
     */
    private void tmax(int i) {
        histericH[i / 4] = true;

        // temperature allarm for selected sensor
        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_1, true);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_2, true);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_3, true);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_4, true);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_5, true);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_6, true);
                break;

        }

    }

    /**
     * Clears the flag and the slot's high-temperature event, using the same slot-to-event mapping.
     */
    private void endtmax(int i) {
        histericH[i / 4] = false;

        // temperature allarm for selected sensor
        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_1, false);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_2, false);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_3, false);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_4, false);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_5, false);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_6, false);
                break;

        }

    }

    /**
     * Low-temperature counterpart of tmax, with the same slot-to-event mapping.
     */
    private void tmin(int i) {
        histericL[i / 4] = true;

        // temperature allarm for selected sensor
        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_1, true);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_2, true);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_3, true);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_4, true);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_5, true);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_6, true);
                break;

        }

    }

    /**
     * Clears the low-temperature flag and event, which lets tmin raise it again later.
     */
    private void endtmin(int i) {
        histericL[i / 4] = false;

        // temperature allarm for selected sensor
        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_1, false);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_2, false);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_3, false);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_4, false);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_5, false);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_6, false);
                break;

        }

    }

    /**
     * io and endio keep no flag: readSwitch calls one of them on every read with the current input
     * state.
     */
    private void io(int i) {
        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_1, true);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_2, true);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_3, true);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_4, true);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_5, true);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_6, true);
                break;

        }

    }

    private void endio(int i) {
        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_1, false);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_2, false);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_3, false);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_4, false);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_5, false);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_IO_6, false);
                break;

        }

    }

    /**
     * Raises the slot's high-humidity event and sets the flag that readHumidity tests before
     * calling endhumidity.
     */
    private void humidity(int i) {
        histericHH[i / 4] = true;

        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_1, true);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_2, true);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_3, true);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_4, true);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_5, true);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_6, true);
                break;
        }

    }

    /**
     * Clears the high-humidity flag and event for slots 0 to 5.
     */
    private void endhumidity(int i) {
        histericHH[i / 4] = false;

        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_1, false);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_2, false);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_3, false);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_4, false);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_5, false);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_HIG_6, false);
                break;
        }

    }

    /**
     * Raises the slot's low-humidity event and sets the flag that readHumidity tests before
     * calling enddry.
     */
    private void dry(int i) {
        histericLH[i / 4] = true;

        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_1, true);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_2, true);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_3, true);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_4, true);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_5, true);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_6, true);
                break;
        }

    }

    /**
     * Clears the low-humidity flag and event for slots 0 to 5.
     */
    private void enddry(int i) {
        histericLH[i / 4] = false;

        switch (i / 4) {
            case 0:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_1, false);
                break;
            case 1:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_2, false);
                break;
            case 2:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_3, false);
                break;
            case 3:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_4, false);
                break;
            case 4:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_5, false);
                break;
            case 5:
                NetMan.p.commStatus.manageAlarm(DefaultCommStatus.VUEvent.ENV_HUM_LOW_6, false);
                break;
        }

    }
}
