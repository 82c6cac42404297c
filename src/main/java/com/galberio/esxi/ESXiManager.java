/*
 * Drives the ordered shutdown of ESXi hosts and VMs during a UPS power event. The constructor
 * loads credential and rule tables from settings into static arrays shared with other classes.
 * run() advances a three-state machine every 5 s: NORMAL, then SHUTDOWN, then WAITING_FOR_LINE,
 * then back to NORMAL. The move to SHUTDOWN comes either from the first rule's trigger or from
 * processEvent on battery-low or shutdown events. SHUTDOWN runs every rule in order, each followed
 * by its delay, then may ask for a UPS shutdown. The machine returns to NORMAL only once the UPS
 * output and battery timestamp show line power again.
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

public class ESXiManager implements RielloServer, Runnable {
    public static final Logger logger = LoggerFactory.getLogger(ESXiManager.class);
    /**
     * The period between passes of the state machine.
     */
    public static final int ESXI_MANAGER_POOL_DELAY_MS = 5000;

    enum STATE {
        NORMAL,
        SHUTDOWN,
        WAITING_FOR_LINE,
    }

    /**
     * Volatile because run() and processEvent may change it from different threads.
     */
    static volatile STATE state = STATE.NORMAL;
    /**
     * When false, workers run as a dry run. The constructor and runShutdownL1 both overwrite it.
     */
    public static boolean forReal = true;


    /**
     * Has one slot per table row. Rows with an empty host are left null.
     */
    public static ESXiCredential[] credentials;
    static ESXiRule[] rules;
    /**
     * Counts rules completed without error. It resets to 0 on each pass while the battery
     * timestamp is -1.
     */
    static int rulesPointer = 0;
    static boolean vMotionEnabled = false;
    String server;
    static boolean allowShutdown = true;
    /**
     * -1 means no timer is running. A positive value starts the check in run() that calls
     * runShutdown once the delay has passed.
     */
    static long timestampVmotion = -1;
    // timeout for mandatory shutdown after a vmotion
    int delayMinutesForMandatoryShutdown = 2;

    public ESXiManager(boolean realRun) {
        logger.info(realRun ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Started ESXi module");
        forReal = realRun;

        int size = ConfigDB.getSizeTable("table_esxi_credentials_host");

        credentials = new ESXiCredential[size];
        logger.info("Reading table credentials, size {}", size);
        for (int i = 0; i < size; i++) {
            logger.info(realRun ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Reading host configuration {}", i);
            String url = ConfigDB.get("table_esxi_credentials_host_" + i);
            if (url == null || url.length() == 0) {
                logger.info(realRun ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Credentials {} not present", i);
                continue;
            }
            String username = ConfigDB.get("table_esxi_credentials_username_" + i);
            // Passwords come from SecretVault rather than from ConfigDB.
            String password = SecretVault.read("table_esxi_credentials_password_" + i);
            credentials[i] = new ESXiCredential(url, username, password);

            logger.info(realRun ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Added credentials {} {}", url, username);
        }

        size = ConfigDB.getSizeTable("table_esxi_rules_action");
        rules = new ESXiRule[size];
        for (int i = 0; i < size; i++) {
            String action = ConfigDB.get("table_esxi_rules_action_" + i);
            String when = ConfigDB.get("table_esxi_rules_when_" + i);

            int whenmin = 0;
            try {
                whenmin = ConfigDB.getInt("table_esxi_rules_whenmin_" + i);
            } catch (IOException ioException) {
                // An unreadable trigger threshold defaults to 1. Exceptions other than IOException
                // propagate out of the constructor.
                whenmin = 1;
            }
            String source = ConfigDB.get("table_esxi_rules_source_" + i);
            int delay = 1;
            String target = ConfigDB.get("table_esxi_rules_target_" + i);
            boolean restore = ConfigDB.getBool("table_esxi_rules_restore_" + i);
            String targetNetman = ConfigDB.get("table_esxi_rules_targetnetman_" + i);

            try {
                delay = ConfigDB.getInt("table_esxi_rules_delay_" + i);
            } catch (Exception ex) {
                // Any failure defaults the pause after the rule to 1 second.
                delay = 1;
            }
            rules[i] = new ESXiRule(action, when, whenmin, delay, source, target, restore, targetNetman);
            logger.info(realRun ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN,
                    "Added rule {} {} {} {} {} {} {} {}",
                    action, when, whenmin, delay, source, target, restore, targetNetman);
        }
    }


    @Override
    public void run() {
        // With no rules the thread ends and nothing ever acts on the state, even if processEvent
        // changes it.
        if (rules.length == 0) {
            logger.info(ESXiWorker.REAL_RUN, "No ESXi rules.");
            return;
        }

        while (true) {
            // execute state machine
            switch (state) {
                case NORMAL:
                    if (NetMan.cs.timestampBattery != -1) {
                        // Only the first rule's trigger and threshold decide when the whole
                        // sequence starts. A trigger string other than the two below never leaves
                        // NORMAL.
                        ESXiRule nextRule = rules[0];
                        // scan for power failure according when and lower than whenmin;
                        switch (nextRule.when) {
                            case "powerfail":
                                // Fires once time on battery exceeds whenmin minutes. For example,
                                // whenmin 3 means more than 180,000 ms. A value of -1 disables the
                                // trigger.
                                if (nextRule.whenmin != -1
                                        && (System.currentTimeMillis() - NetMan.cs.timestampBattery) > nextRule.whenmin * 1000 * 60) {
                                    logger.info(ESXiWorker.REAL_RUN, "Entering into SHUTDOWN state");
                                    state = STATE.SHUTDOWN;
                                }
                                break;
                            case "autonomyless":
                                // Compares the UPS battery estimate directly with whenmin. For
                                // example, an estimate of 8 with whenmin 10 starts the shutdown.
                                if (nextRule.whenmin != -1 && NetMan.u.BATTERYESTTIME < nextRule.whenmin) {
                                    logger.info(ESXiWorker.REAL_RUN, "Entering into SHUTDOWN state");
                                    state = STATE.SHUTDOWN;
                                }
                                break;
                        }
                    } else {
                        // While not on battery, this is called on every 5 s pass.
                        ESXiReturnFromMaintenance.run(credentials);
                    }
                    break;

                case SHUTDOWN:
                    // force end of any maintenance operation
                    ESXiReturnFromMaintenance.clearRules();
                    // Blocks through every rule and its delay, so WAITING_FOR_LINE is reached only
                    // after the whole sequence. The sequence runs once per entry into SHUTDOWN.
                    execute(forReal);
                    logger.info(ESXiWorker.REAL_RUN, "Entering WAITING_FOR_LINE state");
                    state = STATE.WAITING_FOR_LINE;
                    break;

                case WAITING_FOR_LINE:
                    // All four conditions must hold. The battery timestamp alone is not enough
                    // while a UPS shutdown is active or the output is off.
                    if (NetMan.u.OUTPUTPOWERED &&
                            !NetMan.u.SHUTDOWNACTIVE &&
                            !NetMan.u.SHUTDOWNIMMIN &&
                            NetMan.cs.timestampBattery == -1) {
                        logger.info(ESXiWorker.REAL_RUN, "Entering into NORMAL state");
                        state = STATE.NORMAL;
                    }
                    break;
            }

            if (NetMan.cs.timestampBattery == -1) {
                allowShutdown = true;
                rulesPointer = 0;
            }
            try {
                Thread.sleep(ESXI_MANAGER_POOL_DELAY_MS);
                if (timestampVmotion > 0) {
                    // Compares elapsed time with the delay in milliseconds, 2 minutes being
                    // 120,000 ms. runShutdown resets the timestamp, so this fires only once.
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
     * execute all actions up to end
     *
     * @param forReal false if the operation is a simulation
     */
    public static void execute(boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Number of configured Actions {}", rules.length);
        // Rules run in array order. A failing rule is logged and the sequence continues with the
        // next.
        for (int i = 0; i < rules.length; i++) {
            execute(rules[i], forReal);
        }

        // In a dry run the UPS step is skipped entirely.
        if (forReal) {

            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN,
                    "All Hosts are off, now Netman 204 will shut down the UPS");
            // -1 is passed on when the UPS shutdown is disabled or its setting cannot be read.
            int shutdownUPS = -1;
            if (ConfigDB.getBool("esxi_ups_shutdown_enable")) {
                try {
                    shutdownUPS = ConfigDB.getInt("esxi_ups_shutdown");
                } catch (Exception e_usd) {
                    shutdownUPS = -1;
                }
            }

            ESXiWorker.shutdownUPS(shutdownUPS, forReal);
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "End of VMWare ESXi shutdown");
        }
    }

    private static boolean execute(ESXiRule rule, boolean forReal) {
        try {
            // An unknown action does nothing, but its delay still applies and the pointer still
            // advances.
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
            // The delay is in seconds, so 30 becomes 30,000 ms.
            Thread.sleep(rule.delay * 1000);
            rulesPointer++;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(null, e);
            return false;
        }
    }

    /**
     * Run shutdown from L1 workflow
     *
     * @param reason  Cause of the shutdown
     * @param realRun false if the operation is a simulation
     */
    public static void runShutdownL1(String reason, boolean realRun) {
        // Sets the shared dry-run flag before dispatching, which affects later rule runs too.
        forReal = realRun;
        if (vMotionEnabled) {
            runVMotion(reason);
        } else {
            runShutdown(reason);
        }
    }

    private static void runVMotion(String reason) {
    }

    /**
     * @param reason Cause of the shutdown
     */
    private static void runShutdown(String reason) {
        // Lets the body run only once per battery episode. run() sets allowShutdown back to true
        // whenever the battery timestamp is -1. The body logs the reason and stops the timer.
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
     * @param reason Cause of the shutdown
     */
    private void runPoweroff(String reason) {
        try {
            logger.info(reason);
            timestampVmotion = -1;
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    public static boolean isNormal() {
        return state == STATE.NORMAL;
    }

    @Override
    public void onBattery() {

    }

    @Override
    public void onLine() {

    }

    @Override
    public void batteryBad(boolean active) {

    }

    @Override
    public void lowBattery(boolean active) {

    }

    @Override
    public void overtemperature(boolean active) {

    }

    @Override
    public void overLoad(boolean active) {

    }

    @Override
    public void onBypass(boolean active) {

    }

    @Override
    public void upsFail(boolean active) {

    }

    @Override
    public void upsLock(boolean active) {

    }

    @Override
    public void commLost(boolean active) {

    }

    @Override
    public void alarm(boolean active) {

    }

    @Override
    public void internalAlarm(boolean active) {

    }

    @Override
    public void irmsBlackout(boolean active, int phase) {

    }

    @Override
    public void irmsOverload(boolean active, int phase) {

    }

    @Override
    public void powerOFF(boolean active) {

    }

    @Override
    public void solWait(boolean active) {

    }

    @Override
    public void solFault(boolean active) {

    }

    @Override
    public void solPermanentFault(boolean active) {

    }

    @Override
    public void syncroBad(boolean active) {

    }

    @Override
    public void overloadT(boolean active) {

    }

    @Override
    public void xtsFail(boolean active) {

    }

    @Override
    public void transAct(boolean active) {

    }

    @Override
    public void source1Bad(boolean active) {

    }

    @Override
    public void source2Bad(boolean active) {

    }

    @Override
    public void processEvent(DefaultCommStatus.VUEvent event, boolean bit) {
        switch (event) {
            case BATTERY_LOW:
            case SHUTDOWN_ACTIVE_UPS:
                if (bit && state == STATE.NORMAL) {
                    logger.info(ESXiWorker.REAL_RUN, "ESXi shutdown for Battery low or shutdown active");
                    state = STATE.SHUTDOWN;
                }
                break;
        }
    }

    @Override
    public void processState(DefaultCommStatus.VUState event, boolean bit) {

    }


}
