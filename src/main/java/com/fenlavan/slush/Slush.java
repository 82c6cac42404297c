/*
 * Keeps the system and application version strings and starts network bring-up. getSystemVersion
 * loads the versions once from files, sets the shared static fields, and records BuildInfo.VERSION
 * on disk. initializeNetwork prints progress to the console and to an optional log stream, then
 * starts wake-on-LAN sends on a background thread driven by the Configuration arrays.
 */
package com.fenlavan.slush;

import com.galberio.setup.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Slush {
    /**
     * Null means not loaded yet. If reading /systemversion fails it stays null and the next call
     * retries, but a failure after setSystemVersion has run leaves it set, so no retry happens.
     */
    private static String SYSTEM_VERSIONs = null;   //Updated only once
    /**
     * Stays null until getSystemVersion has read /systemversion; TINIOS.getTINIOSFirmwareVersion
     * reads it directly.
     */
    public static byte[] SYSTEM_VERSION;
    public static byte[] APP_VERSION = "02.22.001".getBytes();
    
    static void setSystemVersion(String version) {
        SYSTEM_VERSIONs = "SysVer. " + version;
        SYSTEM_VERSION = version.getBytes();
    }
    
    public static String getSystemVersion(){
        FileInputStream in = null;
        if (SYSTEM_VERSIONs == null) {
            try {
                in = new FileInputStream(new File("/systemversion"));
                // For a regular file, available() gives its remaining length, so the whole file is
                // taken in a single read.
                byte[] b = new byte[in.available()];
                in.read(b);
                setSystemVersion(new String(b));
                
                File fver = new File("/var/log/version");
                if(fver.exists() ){
                    // The nine-byte template is overlaid by the read, so unread positions keep
                    // template bytes. For example, reading 5 bytes from a file starting "02.22"
                    // yields "02.22.000". The read length is 9 only when /var/log/version_md5
                    // exists.
                    APP_VERSION = "00.00.000".getBytes();
                    FileInputStream readVersion = new FileInputStream(fver);
                    readVersion.read(APP_VERSION,0,
                            new File("/var/log/version_md5").exists()?9:5);
                    readVersion.close();
                    // Recomputed because the static initializer built SLUSH_VERSION from the
                    // default APP_VERSION.
                    SLUSH_VERSION = "AppVer. " + new String(APP_VERSION);
                } else {
                    // With no version file yet, the built-in nine bytes are written so that later
                    // runs read them back.
                    FileOutputStream writeVersion = new FileOutputStream(fver);
                    writeVersion.write(APP_VERSION, 0, 9);
                    writeVersion.close();
                    SLUSH_VERSION = "AppVer. " + new String(APP_VERSION);                    
                }
                Logger.getLogger(Slush.class.getName()).info(SLUSH_VERSION);

                // Rewritten on each first load, that is, once per process.
                FileOutputStream fout = new FileOutputStream(
                        new File("/var/log/java_version"));
                fout.write(BuildInfo.VERSION.getBytes());
                fout.close();
                
            } catch (Exception ex) {
                Logger.getLogger(Slush.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception ex) {
                    Logger.getLogger(Slush.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return SYSTEM_VERSIONs;
    }    
    
    /**
     * Static initializers run in textual order, so this sees APP_VERSION's default "02.22.001"
     * until getSystemVersion replaces the string.
     */
    public static String SLUSH_VERSION = "AppVer. " + new String(APP_VERSION);   //String version
    /**
     * When null, sendOutput writes to standard output only.
     */
    private static PrintStream logOut = null;

    private static void sendOutput(String printThis) {
        System.out.print(printThis);
        if(logOut != null) {
            logOut.print(printThis);
        }
    }
    
    public static void initializeNetwork()throws Exception {
        sendOutput("[        Initializing network...        ]\r\n");

        // wakeonlan returns as soon as its thread starts, so "Done" is printed before any packet
        // is sent.
        wakeonlan();

        sendOutput("[         Network configuration         ]    [Done]\r\n");
    }

    public static void wakeonlan(){
        if(!Configuration.isEnabledWakeOnLan())
            return;

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Send the n Wake on Lan packets
                    for(int j =0; j < Configuration.wakeOnLan.length; j++){
                        // Entries shorter than 17 bytes are skipped. Positions 2, 5, 8, 11 and 14
                        // are then forced to ':' in the shared Configuration array, so
                        // "00-11-22-33-44-55" becomes "00:11:22:33:44:55".
                        if(Configuration.wakeOnLan[j].length < 17) {
                            continue;
                        }
                        Configuration.wakeOnLan[j][2]= ':';
                        Configuration.wakeOnLan[j][5]= ':';
                        Configuration.wakeOnLan[j][8]= ':';
                        Configuration.wakeOnLan[j][11]= ':';
                        Configuration.wakeOnLan[j][14]= ':';
                        Runtime.getRuntime().exec(
                                "/run/netman/extra/bin/wol " + new String(Configuration.wakeOnLan[j]));
                        // The delay is in seconds from the entry with the same index, e.g. "5"
                        // gives 5000 ms. A non-numeric delay throws, and since the catch is
                        // outside the loop, the remaining entries are not sent.
                        Thread.sleep(Integer.parseInt(new String(
                                Configuration.wakeOnLanDelay[j]))*1000);
                        
                        sendOutput("[  Sent Wake-on-lan  "+
                                new String(Configuration.wakeOnLan[j]) + "  ]\r\n");
                    }
                } catch (Exception e) 
                {e.printStackTrace();}
            }
        }).start();
    }
}
