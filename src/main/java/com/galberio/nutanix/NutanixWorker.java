/*
 * Sends the delayed UPS shutdown command that ends NutanixManager.execute. With a time of -1, it
 * only logs. Otherwise, when forReal is set, it starts the log backup script without waiting for
 * it and records the command in the event log. It then hands the shutdown command to whichever
 * protocol object NetMan.p is and sleeps for the delay.
 */
package com.galberio.nutanix;

import com.galberio.NetMan;
import com.galberio.nsio.GPSER;
import com.galberio.nsio.SENTR;
import com.vmware.vim25.mo.HostSystem;

public class NutanixWorker {

    public static final int MAX_TIME_SHUTDOWN_GUEST = 300;
    static HostSystem vcsaHost = null;
    static String vcsaHostIp = null;

    static void shutdownUPS(int time, boolean forReal) {
        if (time == -1)
            NutanixManager.logger.info("NOT shutting down the UPS");
        else {
            NutanixManager.logger.info("Shutting down the UPS after {} seconds", time);
            try {
                if (forReal) {
                    try {
                        java.lang.Runtime.getRuntime().exec("/run/netman/extra/script/backupLogs.sh");
                    } catch (Exception ex) {
                        NutanixManager.logger.error(null, ex);
                    }

                    if (NetMan.p instanceof GPSER) {
                        GPSER g = (GPSER) NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        g.asyncExecute(g.commandShutdown(time));
                    } else if (NetMan.p instanceof SENTR) {
                        SENTR s = (SENTR) NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        s.asyncExecute(SENTR.commandShutdown(time));
                    }

                    // Blocks the caller for the full delay; for example, time 120 sleeps 120000
                    // ms. This also happens when NetMan.p is neither type and no command was sent.
                    Thread.sleep(time * 1000);
                }
            } catch (Exception ex) {
                NutanixManager.logger.error(null, ex);
            }
        }
    }
}
