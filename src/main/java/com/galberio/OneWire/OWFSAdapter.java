/*
 * Reads and drives one-wire devices through the file tree under /tmp/owfs, where each device is a
 * directory and each value is a small text file. Filename filters narrow the directory listings.
 * Most readers open the needed file on first use, cache the handle in a field of the
 * OneWireContainer and seek to the start on every later call, so one handle yields fresh content.
 * Each accessor catches and logs its own exceptions instead of throwing.
 */
package com.galberio.OneWire;

import com.fenlavan.onewire.container.OneWireContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OWFSAdapter {

    final static Logger logger = LoggerFactory.getLogger(OWFSAdapter.class);

    File owfs;
    /**
     * One instance of each filter is reused; targetFamily stores the requested family in its
     * filter before listing, so that filter keeps the last family asked for.
     */
    TargetFamily targetFamily = new TargetFamily();
    TargetAll targetAll = new TargetAll();
    TargetAddress targetAddress = new TargetAddress();
    
    public OWFSAdapter() {
        owfs = new File("/tmp/owfs");
    }
    
    /**
     * Returns entries whose names start with the family string, or null when /tmp/owfs cannot be
     * listed, as File.listFiles does.
     */
    public File[] targetFamily(String family) {
        targetFamily.setFamily(family);
        return owfs.listFiles(targetFamily);
    }
    
    public File[] targetAllFamilies() {
        return owfs.listFiles(targetAll);
    }
    
    class TargetFamily implements FilenameFilter {
        String family;
    
        void setFamily(String family) {
            this.family = family;
        }
        
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(family);
        }
    }
    
    class TargetAddress implements FilenameFilter {
        String address;
    
        void setAddress(long address) {
            // Hex in upper case without leading zeros, e.g. 0x1a2b becomes 1A2B, matched against
            // the end of each name.
            this.address = Long.toHexString(address).toUpperCase();
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(address);
        }
    }
    
    class TargetAll implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // Keeps names longer than 14 characters that do not start with 89.
            return !(name.startsWith("89")) && name.length() > 14;
        }
    }
    
    public double readTemp(OneWireContainer c) {
        try {
            if (c.readTemp == null)
                c.readTemp = new RandomAccessFile(c.getFilePath() + "/temperature", "r");

            // Rewinds the cached handle; without this, every read after the first would start at
            // end of file and get no data.
            c.readTemp.seek(0); 
            byte[] buff = new byte[(int) c.readTemp.length()];
            c.readTemp.read(buff);

            // parseDouble trims surrounding whitespace, so a trailing newline in the file does not
            // fail the parse.
            return Double.parseDouble(new String(buff));
        } catch (Exception e) {
            logger.error("Error in reading temperature");
            // Returned for any failure, including a missing file or text that does not parse.
            return -2730.0;
        }
    }
    
    /**
     * Reads the humidity value of the HIH4000 sensor.
     * @return the humidity, or -1 on error
     */
    public int getHumidity(OneWireContainer c){
        try {
            if (c.getHumidity == null)
                c.getHumidity = new RandomAccessFile(c.getFilePath() + "/HIH4000/humidity", "r");

            c.getHumidity.seek(0); 
            byte[] buff = new byte[(int) c.getHumidity.length()];
            c.getHumidity.read(buff);

            // The cast truncates toward zero, e.g. 45.8 gives 45.
            return  (int) Double.parseDouble(new String(buff));
        } catch (Exception e) {
            logger.error("Error in reading humidity");
            return -1;
        }
    }
    
    /**
     * 
     * @return true if power if supplied to the sensor
     */
    public boolean isPowerSupplied(OneWireContainer c) {
        try {
            if (c.isPowerSupplied == null) {
                c.isPowerSupplied = new RandomAccessFile(c.getFilePath() + "/power", "r");
            }

            c.isPowerSupplied.seek(0); 
            // True only when the first byte is the ASCII digit 1; an empty file reads -1 and gives
            // false.
            return c.isPowerSupplied.read() == 0x31;
        } catch (Exception e) {
            logger.error("I/O sensor error");
            return false;
        }
    }
    
    /**
     * Reads the raw state byte of latch A.
     */
    public  byte getLatchState(OneWireContainer c) {
        try {
            if (c.getLatchState == null) {
                c.getLatchState = new RandomAccessFile(c.getFilePath() + "/PIO.A", "r");
            }

            c.getLatchState.seek(0); 

            // End of file reads -1, which the cast keeps as byte -1, distinct from the 0 returned
            // on error.
            return (byte) c.getLatchState.read();
        } catch (Exception e) {
            logger.error("I/O sensor error");
            return 0;
        }
        
    }
    
    public  void setLatchState(OneWireContainer c, boolean state){
        try {
            if (c.setLatchState == null) {
                c.setLatchState = new FileOutputStream(new File(c.getFilePath() + "/PIO.BYTE"));
            }

            // Writes the ASCII digit 1 for true and 2 for false through a stream that is opened
            // once and kept on the container.
            c.setLatchState.write(state? 0x31: 0x32);

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(OWFSAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads the state of the selected PIO line.
     */
    public  boolean getLevel(OneWireContainer c, int a) {
        try {
            // This local starts null on every call, so a new stream is opened each time and then
            // closed by the try-with-resources block.
            FileInputStream getLevel = null;

            if (getLevel == null) {
                getLevel = new FileInputStream(new File(c.getFilePath() + "/PIO." + a));
            }

            try (FileInputStream in = getLevel) {
                return in.read() == 0x31;
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(OWFSAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    public double[] getADVoltage(OneWireContainer c) {
        
        double volt[] = new double[4];

        try {
            // All four handles are opened together when the A handle is missing, so later calls
            // rely on B, C and D being set too.
            if (c.getADVoltageA == null) {
                c.getADVoltageA = new RandomAccessFile(c.getFilePath() + "/volt.A", "r");
                c.getADVoltageB = new RandomAccessFile(c.getFilePath() + "/volt.B", "r");
                c.getADVoltageC = new RandomAccessFile(c.getFilePath() + "/volt.C", "r");
                c.getADVoltageD = new RandomAccessFile(c.getFilePath() + "/volt.D", "r");
            }

            c.getADVoltageA.seek(0); 
            byte[] buff = new byte[(int) c.getADVoltageA.length()];
            c.getADVoltageA.read(buff);

            volt[0] = Double.parseDouble(new String(buff));

            c.getADVoltageB.seek(0);
            buff = new byte[(int) c.getADVoltageB.length()];
            c.getADVoltageB.read(buff);

            volt[1] = Double.parseDouble(new String(buff));

            c.getADVoltageC.seek(0); 
            buff = new byte[(int) c.getADVoltageC.length()];
            c.getADVoltageC.read(buff);

            volt[2] = Double.parseDouble(new String(buff));

            c.getADVoltageD.seek(0);
            buff = new byte[(int) c.getADVoltageD.length()];
            c.getADVoltageD.read(buff);

            volt[3] = Double.parseDouble(new String(buff));

        } catch (Exception ex) {
            // A failure keeps the values already read and leaves the rest at 0, e.g. an error on
            // volt.C returns A and B followed by two zeros.
            java.util.logging.Logger.getLogger(OWFSAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return volt;
    }

    /**
     * 
     * @return true if this device is present in the network
     */
    public static boolean exists(OneWireContainer c) {
        try {
            if (c.exists == null) {
                c.exists = new RandomAccessFile(c.getFilePath() + "/present", "r");
            }

            c.exists.seek(0); 
            // Reads the present file through a cached handle and is true only when its first byte
            // is the digit 1.
            return c.exists.read() == 0x31;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(OWFSAdapter.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    
    
}
