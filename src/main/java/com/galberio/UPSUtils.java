/*
 * Finishes a power-down sequence for the attached UPS when called with the caller's origin and log
 * marker. A time of -1 only logs and sleeps a minute so servers can shut down. Otherwise it logs
 * the delay, and when forReal is set it runs a log-backup script, sends a shutdown command matched
 * to the runtime type of NetMan.p, and sleeps the delay. It then polls once a second until
 * NetMan.u no longer reports powered output. With forReal false the non-sentinel path only logs.
 */
package com.galberio;

import com.galberio.nsio.GPSER;
import com.galberio.nsio.SENTR;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class UPSUtils {
     final static Logger logger = LoggerFactory.getLogger(UPSUtils.class);
     /**
      * Time is in seconds, and -1 is the sentinel for not shutting down.
      */
     public static void shutdownUPS(String origin, Marker marker, int time, boolean forReal){
         if(time == -1){
             logger.info(marker, "{} NOT shutting down the UPS", origin);
            try {
                    // LET'S GIVE TIME TO THE SERVERS TO SHUTDOWN
                    // BY DEFAULT A FULL MINUTE
                    int upsNotShutdownDelay = 60 * 1000;
                    Thread.sleep(upsNotShutdownDelay);
                } catch (InterruptedException ex) {
                    logger.error(null, ex);
                }
         }
        else{
            logger.info(marker, "{} Shutting down the UPS after {} seconds", origin, time);
            try{
                if (forReal) {
                    try {
                        // waitFor makes the backup script finish before the shutdown command is
                        // sent; a failure is logged and the shutdown still proceeds.
                        Runtime.getRuntime().exec("/run/netman/extra/script/backupLogs.sh").waitFor();
                    } catch (Exception ex) {
                        logger.error(null, ex);
                    }
                    
                    // If NetMan.p is neither type, no command is sent, yet the wait and the
                    // polling below still run.
                    if (NetMan.p instanceof GPSER) {  // GPSER CASE
                        GPSER g = (GPSER)NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        g.asyncExecute(g.commandShutdown(time));
                    }

                    else if (NetMan.p instanceof SENTR) {  // SENTR CASE
                        SENTR s = (SENTR)NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        s.asyncExecute(SENTR.commandShutdown(time));
                    }

                    // WAIT FOR THE REQUESTED SHUTDOWN DELAY
                    int upsCheckBatteryDelay = time * 1000;
                    Thread.sleep(upsCheckBatteryDelay);

                    // THEN POLL UNTIL THE UPS OUTPUT IS NO LONGER POWERED
                    while (NetMan.u.OUTPUTPOWERED) {
                        try {
                            Thread.sleep(1 * 1000);  // MILLISECONDs
                        } catch (InterruptedException ex) {
                            logger.error(null, ex);
                        }
                    }
                }
            }
            catch(Exception ex){
               logger.error(null, ex);
            }            
        }
     }
}
