/*
 * Small system helpers: request a reboot through a lock file, refresh a watchdog file's timestamp
 * to mark device communication, and pad the system version to a fixed 15-byte field.
 */
package com.fenlavan.system;

import com.fenlavan.slush.Slush;
import com.galberio.NetMan;
import com.galberio.nsio.DefaultCommStatus;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TINIOS {
    static File deviceCommWatchdog = new File("/var/log/dogs/lastDeviceComm");

    public static void reboot() {
        try {
            // The config-change event is logged before the request, and only when an event log
            // exists.
            if(NetMan.eventlog != null)
                NetMan.eventlog.processEvent(DefaultCommStatus.VUEvent.CHANGE_CONFIG, true);
            // The reboot is requested by creating /var/lock/SHUTDOWN_NOW through an external
            // touch; the method does not wait.
            Runtime.getRuntime().exec("touch /var/lock/SHUTDOWN_NOW");

        } catch (IOException ex) {
            Logger.getLogger(TINIOS.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }

    public static void feedDeviceCommWatchdog() {
        // The directory and file are created on the first call only. After that, only the
        // modification time changes, and that time is the record of the last device communication.
        if(!deviceCommWatchdog.exists()) {
            deviceCommWatchdog.getParentFile().mkdirs();
            try {
                deviceCommWatchdog.createNewFile();
            } catch (IOException ex) {
                NetMan.logger.error(null, ex);
            }
        }
        deviceCommWatchdog.setLastModified(System.currentTimeMillis());
    }

    public static void setWatchdogTimeout(int i) {

    }

    /**
     * The version is copied into fifteen spaces, so "1.2" becomes "1.2" followed by 12 spaces.
     * getSystemVersion must have filled SYSTEM_VERSION first, and a value longer than 15 bytes
     * makes arraycopy throw.
     */
    public static byte[] getTINIOSFirmwareVersion() { //15 char fixed
        byte[] s = "               ".getBytes();
        System.arraycopy(Slush.SYSTEM_VERSION, 0, s, 0, Slush.SYSTEM_VERSION.length);
        return s;
    }

}
