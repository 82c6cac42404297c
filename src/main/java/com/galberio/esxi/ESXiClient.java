/*
 * Watches the UPS battery state once a second and asks ESXiShutdown to shut down the ESXi host
 * when the estimated charge falls below a configured level or the time on battery passes a
 * configured limit. A rising shutdown-active or battery-low event triggers the same shutdown. A
 * flag lets the shutdown fire once per battery period and is re-armed when the polling loop sees
 * the battery timestamp back at -1. The other listener callbacks do nothing.
 */
package com.galberio.esxi;

import com.galberio.setup.ConfigDB;
import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.nsio.DefaultCommStatus;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESXiClient implements RielloServer, Runnable {

    final static Logger logger = LoggerFactory.getLogger(ESXiClient.class);
    
    /**
     * Both limits use -1 to mean disabled.
     */
    int scriptMSAfterOnBattery;
    int thresholdAuthonomy;
    String server;
    /**
     * Starts true and goes back to true only when the polling loop finds no battery timestamp;
     * runShutdown clears it.
     */
    boolean allowShutdown = true;
                
    public ESXiClient() {
        try {
            // The setting is in minutes and is stored in milliseconds, e.g. 5 becomes 300000.
            if (ConfigDB.getBool("esxi_client_after_onbattery_enable")) 
                scriptMSAfterOnBattery = ConfigDB.getInt("esxi_client_after_onbattery") * 60000;
            else
                scriptMSAfterOnBattery = -1;
            
            if (ConfigDB.getBool("esxi_client_threshold_autonomy_enable"))
                thresholdAuthonomy = ConfigDB.getInt("esxi_client_threshold_autonomy");
            else
                thresholdAuthonomy = -1;
            
        } catch (IOException ex) {
            // A configuration read failure disables both checks, even one that was already read.
            scriptMSAfterOnBattery = -1;
            thresholdAuthonomy = -1;
            logger.error(null, ex);
        }
    }
        
    @Override
    public void run() {

        while(true) {

            // Any value other than -1 is taken as the start time of the current battery period.
            if (DefaultCommStatus.timestampBattery != -1) {

                // The charge check takes precedence; the elapsed-time check runs only when the
                // charge check does not fire.
                if (thresholdAuthonomy != -1 && NetMan.u.BATTERYESTCHARG < thresholdAuthonomy) 
                    runShutdown("ESXi shutdown for estimated charge below threshold");
                else if (scriptMSAfterOnBattery != -1 && System.currentTimeMillis() - DefaultCommStatus.timestampBattery > scriptMSAfterOnBattery)
                    runShutdown("ESXi shutdown for battery time above threshold");

            } else
                allowShutdown = true;
            
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                logger.error(null, ex);
            }
        }
        
    }   
    
    /**
     * Synchronized because both the polling loop and processEvent reach it. The flag is cleared
     * before the shutdown call, so a failed shutdown is logged and not retried until the flag is
     * re-armed.
     */
    private synchronized void runShutdown(String msg) {
        if (allowShutdown) {
            try {
                allowShutdown = false;
                logger.info(msg);
                ESXiShutdown.shutdownESXi(true);
            } catch (Exception ex) {
                logger.error(null, ex);
            }
        }
    }

    @Override
    public void onBattery() {
    }

    @Override
    public void onLine() {
    }

    @Override
    public void batteryBad(boolean current) {
    }

    @Override
    public void lowBattery(boolean current) {
    }

    @Override
    public void overtemperature(boolean current) {
    }

    @Override
    public void overLoad(boolean current) {
    }

    @Override
    public void onBypass(boolean current) {
    }

    @Override
    public void upsFail(boolean current) {
    }

    @Override
    public void upsLock(boolean current) {
    }

    @Override
    public void commLost(boolean current) {
    }

    @Override
    public void alarm(boolean current) {
    }

    @Override
    public void internalAlarm(boolean current) {
    }

    @Override
    public void irmsBlackout(boolean current, int inputlinenr) {        
    }


    @Override
    public void irmsOverload(boolean current, int inputlinenr) {
    }

    @Override
    public void powerOFF(boolean current) {
    }

    @Override
    public void solWait(boolean current) {
    }

    @Override
    public void solFault(boolean current) {
    }

    @Override
    public void solPermanentFault(boolean current) {
    }

    @Override
    public void syncroBad(boolean current) {
    }

    @Override
    public void overloadT(boolean current) {
    }

    @Override
    public void xtsFail(boolean current) {
    }

    @Override
    public void transAct(boolean current) {
    }

    @Override
    public void source1Bad(boolean current) {
    }

    @Override
    public void source2Bad(boolean current) {
    }

    @Override
    public void processEvent(DefaultCommStatus.VUEvent e, boolean rise) {
        // Both cases share one branch; only the rising edge acts, and other events are ignored.
        switch (e) {
            case SHUTDOWN_ACTIVE_UPS:
            case BATTERY_LOW:
                if (rise)
                    runShutdown("ESXi shutdown for Battery low or shutdown active");

            break;
        }
    }

    @Override
    public void processState(DefaultCommStatus.VUState e, boolean rise) {
    }
    
}
