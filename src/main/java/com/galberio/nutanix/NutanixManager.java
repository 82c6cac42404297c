/*
 * Runs a polling state machine that decides when to shut down a Nutanix cluster while on battery
 * and when to bring it back. The constructor loads rules from ConfigDB into the static rules
 * array. run then loops every five seconds through NORMAL, SHUTDOWN and WAITING_FOR_LINE, reading
 * battery and output state from NetMan. SHUTDOWN calls execute, which creates the nutanix.db
 * marker, runs the external shutdown script and may ask NutanixWorker to switch the UPS off.
 * NutanixReturnFromMaintenance later uses that marker to run the restore, and processEvent can
 * force SHUTDOWN from outside the loop.
 */
package com.galberio.nutanix;

import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.esxi.ESXiRule;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.ConfigDB;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NutanixManager implements RielloServer, Runnable {

    static final Logger logger = LoggerFactory.getLogger(NutanixManager.class);

    /**
     * Phases of the run loop; transitions only go NORMAL to SHUTDOWN, SHUTDOWN to
     * WAITING_FOR_LINE, and WAITING_FOR_LINE back to NORMAL.
     */
    enum STATE {
        NORMAL, SHUTDOWN, WAITING_FOR_LINE
    };
    /**
     * Static, so isNormal, processEvent and run all see one shared state no matter how many
     * managers are created.
     */
    static STATE state = STATE.NORMAL;
    public static boolean forReal = true;
    /**
     * Filled by the constructor; run reads only the first entry to decide when to shut down, and
     * an empty array makes run return at once.
     */
    static ESXiRule rules[];
    int scriptMSAfterOnBattery;
    int thresholdAuthonomy;
    static boolean allowShutdown = true;

    public static boolean isNormal() {
        return state == STATE.NORMAL;
    }

    public NutanixManager() {
        logger.info("Started Nutanix module");
        try {
            // Each rule i is stored as a set of keys ending in _i, and the table size says how
            // many indexes to read; for example, size 2 reads the suffixes _0 and _1.
            int size = ConfigDB.getSizeTable("table_nutanix_rules_action");
            rules = new ESXiRule[size];
            for (int i = 0; i < size; i++) {
                String action = ConfigDB.get("table_nutanix_rules_action_" + i);
                String when = ConfigDB.get("table_nutanix_rules_when_" + i);
                int whenmin = ConfigDB.getInt("table_nutanix_rules_whenmin_" + i);
                String source = ConfigDB.get("table_nutanix_rules_source_" + i);
                // The delay is fixed at 1 here; only the script builder reads a per-rule delay.
                int delay = 1;
                boolean restore = ConfigDB.getBool("table_nutanix_rules_restore_" + i);
                // Target fields are passed as null, because this class reads only the trigger
                // fields when and whenmin.
                rules[i] = new ESXiRule(action, when, whenmin, delay, source, null, restore, null);
                logger.info("Added rule {} {} {} {} {} {} {} {} {}", action, when, whenmin, delay, source, null, restore, null);
            }
        } catch (IOException ex) {
            // Any read failure leaves no rules, so run logs and exits instead of polling with a
            // partly filled array.
            rules = new ESXiRule[0];
            scriptMSAfterOnBattery = -1;
            thresholdAuthonomy = -1;
            logger.error(null, ex);
        }
    }

    @Override
    public void run() {

        if (rules.length == 0) {
            logger.info("No Nutanix rules.");
            return;
        }

        while (true) {

            switch (state) {
                case NORMAL:
                    // Any timestampBattery other than -1 is treated as being on battery, and the
                    // value is compared against System.currentTimeMillis.
                    if (NetMan.cs.timestampBattery != -1) {
                        ESXiRule r = rules[0];
                        switch (r.when) {
                            case "powerfail":
                                // Example: whenmin 5 gives 5*1000*60 = 300000 ms, so shutdown
                                // starts once more than five minutes have passed since
                                // timestampBattery; whenmin -1 disables this rule.
                                if (r.whenmin != -1 && System.currentTimeMillis() - NetMan.cs.timestampBattery > (r.whenmin * 1000 * 60)) {
                                    logger.info("Entering SHUTDOWN state");
                                    state = STATE.SHUTDOWN;
                                }
                                break;

                            case "autonomyless":
                                // Shutdown starts when the battery estimate drops below whenmin;
                                // for example, whenmin 10 with an estimate of 8 triggers it, and
                                // -1 again disables the check.
                                if (r.whenmin != -1 && NetMan.u.BATTERYESTTIME < r.whenmin) {
                                    logger.info("Entering SHUTDOWN state");
                                    state = STATE.SHUTDOWN;
                                }
                                break;
                        }
                    } else
                        NutanixReturnFromMaintenance.run();

                    break;

                case SHUTDOWN:
                    // If execute reports that a UPS shutdown was requested, the loop blocks here
                    // and polls each second until the UPS output goes off; otherwise it moves on
                    // at once. An interrupt is logged and the polling goes on.
                    if (execute(true))
                        while (NetMan.u.OUTPUTPOWERED)
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) {
                                logger.error(null, ex);
                            }
                    logger.info("Entering WAITING_FOR_LINE state");
                    // WAITING_FOR_LINE is entered whether or not execute returned true, so a
                    // shutdown is not repeated until the state passes back through NORMAL.
                    state = STATE.WAITING_FOR_LINE;

                    break;

                case WAITING_FOR_LINE:
                    // The return to NORMAL needs powered output, neither shutdown flag set and no
                    // battery timestamp; these conditions are rechecked every five seconds.
                    if (NetMan.u.OUTPUTPOWERED && NetMan.u.SHUTDOWNACTIVE == false && NetMan.u.SHUTDOWNIMMIN == false)
                        if (NetMan.cs.timestampBattery == -1) {
                            logger.info("Entering NORMAL state");
                            state = STATE.NORMAL;
                        }
                    break;
            }

            // Runs on every pass whatever the state, setting allowShutdown back to true whenever
            // the UPS is off battery.
            if (NetMan.cs.timestampBattery == -1) {
                allowShutdown = true;
            }

            try {
                // This five-second sleep sets the polling period for every state.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException ex) {
                logger.error(null, ex);
            }
        }
    }

    /**
     * The parameter shadows the static forReal field. The marker file is created before the script
     * runs, so the return-from-maintenance path finds it later whatever the script's exit status.
     * With forReal false, it stops after the script and returns false. It returns true only when
     * nutanix_ups_shutdown_enable is set and nutanix_ups_shutdown reads as a number; any exception
     * returns false.
     */
    public static boolean execute(boolean forReal) {
        try {
            (new File("/home/ftproot/cfg/nutanix.db")).createNewFile();
            new ProcessBuilder("/run/netman/extra/script/shutdownNutanix.sh").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).start().waitFor();
            if (forReal == false)
                return false;
            logger.info("All Hosts are off, now Netman 204 will shut down the UPS");

            int shutdownUPS = -1;
            if (ConfigDB.getBool("nutanix_ups_shutdown_enable"))
                try {
                    // A missing or non-numeric value falls back to -1, which leaves the UPS on.
                    shutdownUPS = ConfigDB.getInt("nutanix_ups_shutdown");
                } catch (Exception e) {
                    shutdownUPS = -1;
                }

            // With -1 the worker only logs; otherwise it sends the command and sleeps for the
            // given seconds before returning.
            NutanixWorker.shutdownUPS(shutdownUPS, forReal);
            logger.info("End of Nutanix shutdown");
            return shutdownUPS != -1;
        } catch (Exception ex) {
            logger.error(null, ex);
            return false;
        }
    }

    /**
     * None of the RielloServer callbacks do anything; this class reacts only through processEvent
     * and by polling NetMan in run.
     */
    @Override
    public void onBattery() {
    }

    @Override
    public void onLine() {
    }

    @Override
    public void batteryBad(boolean setBit) {
    }

    @Override
    public void lowBattery(boolean setBit) {
    }

    @Override
    public void overtemperature(boolean setBit) {
    }

    @Override
    public void overLoad(boolean setBit) {
    }

    @Override
    public void onBypass(boolean isOnBypass) {
    }

    @Override
    public void upsFail(boolean setBit) {
    }

    @Override
    public void upsLock(boolean setBit) {
    }

    @Override
    public void commLost(boolean setBit) {
    }

    @Override
    public void alarm(boolean setBit) {
    }

    @Override
    public void internalAlarm(boolean setBit) {
    }

    @Override
    public void irmsBlackout(boolean setBit, int threshold) {
    }

    @Override
    public void irmsOverload(boolean setBit, int threshold) {
    }

    @Override
    public void powerOFF(boolean setBit) {
    }

    @Override
    public void solWait(boolean setBit) {
    }

    @Override
    public void solFault(boolean setBit) {
    }

    @Override
    public void solPermanentFault(boolean setBit) {
    }

    @Override
    public void syncroBad(boolean setBit) {
    }

    @Override
    public void overloadT(boolean setBit) {
    }

    @Override
    public void xtsFail(boolean setBit) {
    }

    @Override
    public void transAct(boolean setBit) {
    }

    @Override
    public void source1Bad(boolean setBit) {
    }

    @Override
    public void source2Bad(boolean setBit) {
    }

    @Override
    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise) {
        // A rising BATTERY_LOW or SHUTDOWN_ACTIVE_UPS event forces SHUTDOWN whatever the rule
        // thresholds say, but only from NORMAL, so a repeated event during a shutdown or while
        // waiting for line is ignored.
        switch (event) {
            case BATTERY_LOW:
            case SHUTDOWN_ACTIVE_UPS:
                if (rise && state == STATE.NORMAL) {
                    logger.info("Nutanix shutdown for Battery low or shutdown active");
                    state = STATE.SHUTDOWN;
                }
                break;
        }
    }

    @Override
    public void processState(DefaultCommStatus.VUState event, boolean rise) {
    }
}
