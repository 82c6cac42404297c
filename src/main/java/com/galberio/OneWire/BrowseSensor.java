/*
 * Restores saved one-wire sensor assignments for six slots from /var/log/cfg/sensor_N files into
 * DriverOneWire.devices, then takes one of two paths. With any command-line argument it pushes
 * those assignments to the configuration through setConfig.sh. With none it browses the bus and
 * writes a sensor file for each slot that has no file yet. The shared devices table links the
 * read, browse and write steps, so the reads must run first.
 */
package com.galberio.OneWire;

import com.fenlavan.onewire.container.OneWireContainer;

import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;

public class BrowseSensor {

    public BrowseSensor() {
    }
    
    public static void main(String[] args) throws Exception {
        DriverOneWire.resetBrowse();
        readSensorFile(0);
        readSensorFile(1);
        readSensorFile(2);
        readSensorFile(3);
        readSensorFile(4);
        readSensorFile(5);
        
        if (args.length > 0)
            writeConfFile();
        else {
            DriverOneWire.browse();
            writeSensorFile(0);
            writeSensorFile(1);
            writeSensorFile(2);
            writeSensorFile(3);
            writeSensorFile(4);
            writeSensorFile(5);
        }
        
    }
    
    private static void writeConfFile() throws Exception {
        try {
            // An empty slot has both ids and the type cleared; otherwise id0 is written and the
            // type code follows the first device's family: 28 gives 0, 26 gives 1, 12 gives 2 and
            // 20 gives 3.
            for (int i = 0; i < 6; i++)
                if (DriverOneWire.devices[i][0] == null) {
                    // Each waitFor lets one setConfig.sh call finish before the next starts, so
                    // the keys are written in order.
                    Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_id0", "" } ).waitFor();
                    Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_id1", "" } ).waitFor();
                    Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_type", "" } ).waitFor();
                } else {
                    Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_id0", DriverOneWire.devices[i][0].getID() } ).waitFor();
                    if (DriverOneWire.devices[i][0].instanceOf("28"))
                        Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_type", "0" } ).waitFor();
                    
                    // Family 12 is the only case with a second device, so only it writes id1; for
                    // other families id1 keeps its earlier value.
                    if (DriverOneWire.devices[i][0].instanceOf("12")) {
                        Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_type", "2" } ).waitFor();
                        Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_id1", DriverOneWire.devices[i][1].getID() } ).waitFor();
                    }

                    if (DriverOneWire.devices[i][0].instanceOf("26"))
                        Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_type", "1" } ).waitFor();

                    if (DriverOneWire.devices[i][0].instanceOf("20"))
                        Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/setConfig.sh", "sensor" + i + "_type", "3" } ).waitFor();
                }
        } catch (Exception e) {
            // The error is printed and then rethrown, so main ends with the exception.
            e.printStackTrace();
            throw e;
        }

    }
    
    private static void readSensorFile(int nsensor) throws Exception {
        // A fresh two-slot array is set first, so a missing file or an unknown type leaves slot 0
        // null, which writeConfFile treats as an empty slot.
        DriverOneWire.devices[nsensor] = new OneWireContainer[2];
        File f = new File("/var/log/cfg/sensor_" + nsensor);
        
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            try {
                
            // available() is taken as the file size and the whole content is read in one call.
            byte[] buff = new byte[fis.available()];
            fis.read(buff);

            StringTokenizer t = new StringTokenizer(new String(buff));

            // The first four tokens are skipped, and the first character of the fifth is the type
            // code.
            t.nextToken();
            t.nextToken();

            t.nextToken().charAt(0);
            t.nextToken();
            char type = t.nextToken().charAt(0);

            // Type 2 holds a family 12 device paired with a family 28 device; types 0, 1 and 3
            // each hold one device of family 28, 26 or 20.
            if (type == '2') {
                t.nextToken();
                // The id is the 12 characters after the token's first character, so the token
                // needs at least 13 characters.
                String id0 = t.nextToken().substring(1, 13);

                t.nextToken();
                String id1 = t.nextToken().substring(1, 13);

                DriverOneWire.devices[nsensor] = new OneWireContainer[2];

                DriverOneWire.devices[nsensor][0] = new OneWireContainer("12", id0);

                DriverOneWire.devices[nsensor][1] = new OneWireContainer("28", id1);
                
            }

            if (type == '0') {
                t.nextToken();
                String id0 = t.nextToken().substring(1, 13);

                DriverOneWire.devices[nsensor] = new OneWireContainer[1];

                DriverOneWire.devices[nsensor][0] = new OneWireContainer("28", id0);
            }

            if (type == '1') {
                t.nextToken();
                String id0 = t.nextToken().substring(1, 13);

                DriverOneWire.devices[nsensor] = new OneWireContainer[1];

                DriverOneWire.devices[nsensor][0] = new OneWireContainer("26", id0);
            }
            
            if (type == '3') {
                t.nextToken();
                String id0 = t.nextToken().substring(1, 13);

                DriverOneWire.devices[nsensor] = new OneWireContainer[1];

                DriverOneWire.devices[nsensor][0] = new OneWireContainer("20", id0);
            }
            } finally {
                fis.close();
            }
        }
    }
    
    private static void writeSensorFile(int nsensor) throws Exception {
        File f = new File("/var/log/cfg/sensor_" + nsensor);

        // An existing file is kept, so browsing only fills slots that had no saved file.
        if (f.exists()) return;
        
        DriverOneWire.writeSensorFile(nsensor);
    }
    
}
