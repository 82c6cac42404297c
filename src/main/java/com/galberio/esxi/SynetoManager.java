/*
 * Loads host credentials and an ordered list of rules from configuration, then runs a polling
 * state machine on its own thread. In NORMAL it checks how long the UPS has been on battery
 * against the first rule's trigger, and off battery it hands over to ESXiReturnFromMaintenance to
 * undo recorded actions. SHUTDOWN runs every rule in order and then asks for a UPS shutdown, and
 * WAITING_FOR_LINE holds until output power is back with no shutdown pending. processEvent can
 * also move NORMAL straight to SHUTDOWN. All of the state is static and shared with the other
 * classes in the package.
 */
package com.galberio.esxi;

import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.SecretVault;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.ConfigDB;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynetoManager implements RielloServer, Runnable {

    public static final Logger logger = LoggerFactory.getLogger(SynetoManager.class);

    enum STATE {
        NORMAL, SHUTDOWN, WAITING_FOR_LINE
    };

    /**
     * Written both by the run loop and by processEvent; volatile makes each write visible to the
     * loop's next read.
     */
    static volatile STATE state = STATE.NORMAL;
    /**
     * Static and overwritten by the constructor and by runShutdownL1; when false, actions are
     * logged as dry runs and execute skips the UPS shutdown.
     */
    public static boolean forReal = true;
    public static ESXiCredential[] credentials;
    static ESXiRule[] rules;
    /**
     * Counts rules that completed without an exception; the run loop resets it to 0 whenever the
     * UPS is not on battery.
     */
    static int rulesPointer = 0;
    static boolean vMotionEnabled = false;
    String server;

    static boolean allowShutdown = true;  //Allow the shutdown to be run once
    static long timestampVmotion = -1;      //When the server had its first VMOTION
    /**
     * Minutes that must pass after timestampVmotion before the run loop calls runShutdown.
     */
    int delayMinutesForMandatoryShutdown = 2;

    public SynetoManager(final boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Started Syneto module");
        SynetoManager.forReal = forReal;

        int size = ConfigDB.getSizeTable("table_syneto_credentials_host");
        // Array sized by the table; an index whose host URL is missing or empty stays null.
        credentials = new ESXiCredential[size];

        logger.info("Reading table credentials, size {}", size);
        for (int i = 0; i < size; i++) {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Reading host configuration {}", i);
            String url = ConfigDB.get("table_syneto_credentials_host_" + i);
            if (url == null || url.length() == 0) {
                logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Credentials {} not present", i);
                continue;
            }
            String username = ConfigDB.get("table_syneto_credentials_username_" + i);
            // Only the password comes from SecretVault; URL and username come from ConfigDB.
            String password = SecretVault.read("table_syneto_credentials_password_" + i);
            credentials[i] = new ESXiCredential(url, username, password);
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Added credentials {} {}", url, username);
        }

        size = ConfigDB.getSizeTable("table_syneto_rules_action");
        rules = new ESXiRule[size];
        for (int i = 0; i < size; i++) {
            String action = ConfigDB.get("table_syneto_rules_action_" + i);
            String when = ConfigDB.get("table_syneto_rules_when_" + i);
            int whenmin = 0;
            try {
                whenmin = ConfigDB.getInt("table_syneto_rules_whenmin_" + i);
            } catch (IOException e) {
                // A missing or unreadable trigger threshold defaults to 1.
                whenmin = 1;
            }
            String source = ConfigDB.get("table_syneto_rules_source_" + i);
            int delay = 1;
            String target = ConfigDB.get("table_syneto_rules_target_" + i);
            boolean restore = ConfigDB.getBool("table_syneto_rules_restore_" + i);
            String targetNetman = ConfigDB.get("table_syneto_rules_targetnetman_" + i);
            try {
                delay = ConfigDB.getInt("table_syneto_rules_delay_" + i);
            } catch (Exception e) {
                // A missing or unreadable delay defaults to 1 second.
                delay = 1;
            }
            rules[i] = new ESXiRule(action, when, whenmin, delay, source, target, restore, targetNetman);
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Added rule {} {} {} {} {} {} {} {} {}",
                    action, when, whenmin, delay, source, target, restore, targetNetman);
        }
    }

    @Override
    public void run() {
        // With no rules the thread returns at once, so neither the shutdown sequence nor the undo
        // path ever runs.
        if (rules.length == 0) {
            logger.info(ESXiWorker.REAL_RUN, "No ESXi rules.");
            return;
        }
        while (true) {
            switch (state) {
                case NORMAL: {
                    // timestampBattery is -1 when the UPS is not on battery; otherwise it holds
                    // the time battery operation began.
                    if (NetMan.cs.timestampBattery != -1) {

                        //plan the next action
                        ESXiRule rule = rules[0];
                        switch (rule.when) {
                            case "powerfail": {
                                // Example: whenmin 5 switches once more than 5 * 1000 * 60 =
                                // 300000 ms have passed since timestampBattery.
                                if (rule.whenmin != -1 && System.currentTimeMillis() - NetMan.cs.timestampBattery > rule.whenmin * 1000 * 60) {
                                    logger.info(ESXiWorker.REAL_RUN, "Entering into SHUTDOWN state");
                                    state = STATE.SHUTDOWN;
                                }

                            }
                            break;
                            case "autonomyless": {
                                // Switches as soon as the estimated battery time falls below the
                                // threshold; a when value matching neither case never leaves
                                // NORMAL here, only through processEvent.
                                if (rule.whenmin != -1 && NetMan.u.BATTERYESTTIME < rule.whenmin) {
                                    logger.info(ESXiWorker.REAL_RUN, "Entering into SHUTDOWN state");
                                    state = STATE.SHUTDOWN;
                                }

                            }
                            break;
                        }

                    } else ESXiReturnFromMaintenance.run(credentials);
                }
                break;

                case SHUTDOWN: {
                    // Sets tsShutdown to -1 and clears the record of past actions before the new
                    // sequence runs.
                    ESXiReturnFromMaintenance.clearRules();
                    // Blocks this loop for the whole sequence, including every rule's delay, so
                    // events are not polled meanwhile.
                    execute(forReal);
                    logger.info(ESXiWorker.REAL_RUN, "Entering WAITING_FOR_LINE state");
                    // Moves on even if some rules failed, so the sequence runs once per trip into
                    // SHUTDOWN.
                    state = STATE.WAITING_FOR_LINE;
                }
                break;

                case WAITING_FOR_LINE: {
                    //Go back to normal when the output is powered, no shutdown is pending
                    //and the UPS is no longer on battery
                    if (NetMan.u.OUTPUTPOWERED && !NetMan.u.SHUTDOWNACTIVE && !NetMan.u.SHUTDOWNIMMIN && NetMan.cs.timestampBattery == -1)
                    {
                        // All four conditions must hold at the same poll, so a UPS still on
                        // battery keeps the machine waiting.
                        logger.info(ESXiWorker.REAL_RUN, "Entering into NORMAL state");
                        state = STATE.NORMAL;
                    }
                }
                break;
            }

            //Reset machine state on power back
            if (NetMan.cs.timestampBattery == -1) {
                //Allow next Shutdown to be executed
                allowShutdown = true;
                /*
                Reset number of rules
                 */
                rulesPointer = 0;
            }

            try {
                // Polls every 5 seconds; a state set by processEvent is acted on at the next pass.
                Thread.sleep(5000);

                if (timestampVmotion > 0) { //If some VMOTION was run
                    // runShutdown sets timestampVmotion back to -1, so this check fires once per
                    // recorded timestamp.
                    if (System.currentTimeMillis() - timestampVmotion > delayMinutesForMandatoryShutdown * 60 * 1000) {
                        runShutdown("ESXi shutdown after " + delayMinutesForMandatoryShutdown + " minutes from VMotion");
                    }
                }

            } catch (InterruptedException ex) {
                logger.error(null, ex);
                Thread.currentThread().interrupt();
                return;
            }
        }

    }

    /**
     * Runs every rule in array order; a rule that throws is logged and the next one still runs.
     * Only for a real run is the UPS shutdown delay read, staying -1 when disabled or unreadable,
     * and passed to ESXiWorker.shutdownUPS.
     */
    public static void execute(boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Number of configured Actions {}", rules.length);
        for (int i = 0; i < rules.length; i++) {
            execute(rules[i], forReal);
        }

        if (forReal) {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "All Hosts are off, now Netman 204 will shut down the UPS");
            int shutdownUPS = -1;
            if (ConfigDB.getBool("syneto_ups_shutdown_enable")) {
                try {
                    shutdownUPS = ConfigDB.getInt("syneto_ups_shutdown");
                } catch (Exception e) {
                    shutdownUPS = -1;
                }
            }

            ESXiWorker.shutdownUPS(shutdownUPS, forReal);

            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "End of VMWare ESXi shutdown");
        }
    }

    /**
     * Dispatches on the action string; an unknown action does nothing but still waits its delay
     * and advances rulesPointer. Any exception, from the worker call or the sleep, skips the delay
     * and the pointer and returns false.
     */
    private static boolean execute(ESXiRule rule, boolean forReal) {

        try {
            switch (rule.action) {
                case "shutdownvm":
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "shutting down VM {}", rule.source);
                    ESXiWorker.shutdownVM(credentials, rule, forReal);
                    break;
                case "shutdownhost":
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "shutting down host {}", rule.source);
                    ESXiWorker.shutdownHost(credentials, rule, forReal);
                    break;
                case "shutdowncluster":
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "shutting down cluster {}", rule.source);
                    ESXiWorker.shutdownCluster(credentials, rule, forReal);
                    break;
                case "vmotion":
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "vmotion {}", rule.source);
                    ESXiWorker.vmotion(credentials, rule, forReal);
                    break;
                case "maintenance":
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "maintenance {}", rule.source);
                    ESXiWorker.maintenance(credentials, rule, forReal);
                    break;
            }

            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Waiting {} seconds before run the next Action", rule.delay);
            // Example: delay 30 sleeps 30000 ms.
            Thread.sleep(rule.delay * 1000);
            rulesPointer++;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(null, ex);
            return false;
        }
    }

    @Override
    public void onBattery() {
    }

    @Override
    public void onLine() {
    }

    @Override
    public void batteryBad(boolean bad) {
    }

    @Override
    public void lowBattery(boolean low) {
    }

    @Override
    public void overtemperature(boolean hot) {
    }

    @Override
    public void overLoad(boolean overloaded) {
    }

    @Override
    public void onBypass(boolean isOnBypass) {
    }

    @Override
    public void upsFail(boolean failed) {
    }

    @Override
    public void upsLock(boolean locked) {
    }

    @Override
    public void commLost(boolean lost) {
    }

    @Override
    public void alarm(boolean active) {
    }

    @Override
    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise) {
        // Only the rising edge of BATTERY_LOW or SHUTDOWN_ACTIVE_UPS acts, and only from NORMAL,
        // so a sequence already running or finished is not started again.
        switch (event) {
            case BATTERY_LOW:
            case SHUTDOWN_ACTIVE_UPS:
                if (rise && state == STATE.NORMAL) {
                    logger.info(ESXiWorker.REAL_RUN, "ESXi shutdown for Battery low or shutdown active");
                    state = STATE.SHUTDOWN;
                }
                break;
        }
    }

    @Override
    public void processState(DefaultCommStatus.VUState event, boolean rise) {
    }

    @Override
    public void internalAlarm(boolean active) {
    }

    @Override
    public void irmsBlackout(boolean blackout, int line) {
    }

    @Override
    public void irmsOverload(boolean overload, int line) {
    }

    @Override
    public void powerOFF(boolean off) {
    }

    @Override
    public void solWait(boolean waiting) {
    }

    @Override
    public void solFault(boolean fault) {
    }

    @Override
    public void solPermanentFault(boolean fault) {
    }

    @Override
    public void syncroBad(boolean bad) {
    }

    @Override
    public void overloadT(boolean overload) {
    }

    @Override
    public void xtsFail(boolean failed) {
    }

    @Override
    public void transAct(boolean active) {
    }

    @Override
    public void source1Bad(boolean bad) {
    }

    @Override
    public void source2Bad(boolean bad) {
    }

    public static boolean isNormal() {
        return state == STATE.NORMAL;
    }

    /**
     * Overwrites the shared forReal flag before choosing the path, so it also changes how later
     * rule executions are logged and run.
     */
    public static void runShutdownL1(String reason, boolean realrun) {
        forReal = realrun;
        if (vMotionEnabled) {
            runVMotion(reason);
        } else {
            runShutdown(reason);
        }
    }

    private static void runVMotion(String reason) {

    }

    /**
     * allowShutdown makes this run at most once until the run loop resets the flag when the UPS
     * leaves battery; it logs the reason and clears timestampVmotion.
     */
    private static void runShutdown(String reason) {
        if (allowShutdown) {
            try {
                allowShutdown = false;
                logger.info(reason);
                timestampVmotion = -1;
            } catch (Exception ex) {
                logger.error(null, ex);
            }

        }
    }

    /**
     * Same as runShutdown but without the allowShutdown guard, so each call logs and clears
     * timestampVmotion.
     */
    private void runPoweroff(String reason) {
        try {
            logger.info(reason);
            timestampVmotion = -1;
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    

}
