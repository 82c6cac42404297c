/*
 * Restores the Nutanix cluster once line power is present, if the nutanix.db marker left by
 * NutanixManager.execute exists. The manager calls run from its NORMAL state. exitMaintenance runs
 * the restore script, then clearRules deletes the marker, so the restore runs once per created
 * marker.
 */
package com.galberio.nutanix;

import com.galberio.NetMan;
import com.galberio.esxi.ESXiReturnFromMaintenance;

import java.io.File;
import java.io.IOException;

public class NutanixReturnFromMaintenance {

    public static void run() {
        try {
            // Without line power nothing is attempted, and the result of exitMaintenance is not
            // used.
            if (NetMan.u.LINEPRESENT)
                if (exitMaintenance()) {
                    // Nothing to restore
                }
        } catch (Exception ex) {
            NutanixManager.logger.error(null, ex);
        }
    }

    public static void clearRules() {
        NutanixManager.logger.info("Clearing flag nutanix return from maintenance");
        // Also resets the ESXi module's shared tsShutdown to -1.
        ESXiReturnFromMaintenance.tsShutdown = -1;
        try {
            (new File("/home/ftproot/cfg/nutanix.db")).delete();
        } catch (Exception ex) {
            NutanixManager.logger.error(null, ex);
        }
    }

    /**
     * Returns true when there is nothing to restore or when starting the script throws
     * IOException; other exceptions reach the catch in run.
     */
    private static boolean exitMaintenance() throws Exception {
        try {
            File f = new File("/home/ftproot/cfg/nutanix.db");
            if (!f.exists())
                return true;//exit from maintenance

            NutanixManager.logger.info("Restore Nutanix");
            new ProcessBuilder("/run/netman/extra/script/restoreNutanix.sh").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).start().waitFor();
            clearRules();

            return false;
        } catch (IOException ex) {
            // Unexpected
            NutanixManager.logger.error(null, ex);

            return true;
        }
    }
}
