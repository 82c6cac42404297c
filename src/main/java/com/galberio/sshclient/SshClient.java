/*
 * Runs configured remote commands over SSH when the UPS is low on battery, on battery too long or
 * reports a shutdown, then requests a UPS shutdown. start() builds the single instance, loads the
 * action list and thresholds through init and starts a thread whose run loop checks battery state
 * each second; processEvent is a second trigger from event callbacks. Both paths go through
 * runScripts, which is synchronized and guarded by allowScripts so the actions run once per
 * battery episode, with run re-arming the flag when the battery timestamp is -1 again. test and
 * periodicTest check the stored credentials and write per-server results to a file.
 */
package com.galberio.sshclient;

import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.SecretVault;
import com.galberio.UPSUtils;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.ConfigDB;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class SshClient
    implements RielloServer, Runnable
{

    final static Logger logger = LoggerFactory.getLogger(SshClient.class);

    /**
     * fields with the value -1 disable the related check
     */
    int scriptMSAfterOnBattery;

    /**
     * Compared in run against NetMan.u.BATTERYESTCHARG; the scripts fire when that value is below
     * this threshold.
     */
    int thresholdAuthonomy;

    int cooldownBetweenRuns;

    /**
     * One-shot latch: cleared by runScripts before it runs the actions and set again by run only
     * while NetMan.cs.timestampBattery is -1, so repeated triggers in one battery episode do
     * nothing.
     */
    boolean allowScripts = true;

    /**
     * When set, ups_shutdown_after (default 30) is passed to UPSUtils.shutdownUPS after the
     * scripts; otherwise -1 is passed.
     */
    boolean ups_shutdown_enable;

    int ups_shutdown_after;

    /**
     * Marker handed to UPSUtils.shutdownUPS with each shutdown request from runScripts.
     */
    public static Marker REAL_RUN = MarkerFactory.getMarker("REAL MODE");

    private SshClient()
    {
    }

    /**
     * Assigned only by start(); test and periodicTest dereference it, so start must have run
     * before them.
     */
    static SshClient instance;

    /**
     * Static list of enabled actions, rebuilt by init and read by runScripts and testCredentials.
     */
    static ArrayList<SshAction> sshActions = new ArrayList<>();

    /**
     * A second call replaces instance and starts another polling thread; earlier threads keep
     * their own fields, while the static action list is shared.
     */
    public static SshClient start()
    {
        instance = new SshClient();
        instance.init();
        new Thread(instance).start();
        return instance;
    }

    final synchronized void init()
    {
        try
        {
            // static data from setup
            int size = ConfigDB.getSizeTable("table_ssh_enabled");
            logger.info("Reading table credentials, size {}", size);
            // Cleared first so a reload through test does not append duplicates; disabled rows are
            // skipped, so list positions need not match table indexes.
            sshActions.clear();

            for (int i = 0; i < size; i++)
            {
                boolean enabled = ConfigDB.getBool("table_ssh_enabled_" + i);
                if (enabled)
                {
                    String server = ConfigDB.get("table_ssh_server_" + i);
                    String username = ConfigDB.get("table_ssh_username_" + i);

                    String script = ConfigDB.get("table_ssh_script_" + i);
                    int delaynext = ConfigDB.getIntWithDefault("table_ssh_delaynext_" + i, 0);

                    // vault for passwords
                    String password = SecretVault.read("table_ssh_password_" + i);
                    sshActions.add(new SshAction(server, username, password, script, delaynext));
                }
            }

            ups_shutdown_enable = ConfigDB.getBool("ssh_client_ups_shutdown_enable");
            ups_shutdown_after = ConfigDB.getIntWithDefault("ssh_client_ups_shutdown_after", 30);
            // minutes converted to milliseconds
            if (ConfigDB.getBool("ssh_client_after_onbattery_enable"))
            {
                // Example: a setting of 5 minutes gives 300000 ms.
                scriptMSAfterOnBattery = ConfigDB.getInt("ssh_client_after_onbattery") * 60000;
            } else
            {
                scriptMSAfterOnBattery = -1;
            }

            if (ConfigDB.getBool("ssh_client_threshold_autonomy_enable"))
            {
                thresholdAuthonomy = ConfigDB.getInt("ssh_client_threshold_autonomy");
            } else
            {
                thresholdAuthonomy = -1;
            }
        } catch (IOException ex)
        {
            // fallback
            scriptMSAfterOnBattery = -1;
            thresholdAuthonomy = -1;
            logger.error(null, ex);
        } catch (Exception ex)
        {
            // Other exceptions leave the fields as already set, which on the first call are the
            // int default 0 rather than -1, and the action list may be only partly built.
            logger.error(null, ex);
        }
    }

    /**
     * Reloads the setup, then returns false when no actions are configured. Otherwise it writes the
     * credential results, and the return value does not reflect whether they passed.
     */
    public static boolean test()
    {
        instance.init();
        if (sshActions.isEmpty())
        {
            return false;
        }
        instance.testCredentials();
        return true;
    }

    /**
     * Does not reload the setup; returns true only when at least one stored credential failed or
     * the check itself threw.
     */
    public static boolean periodicTest()
    {
        if (sshActions.isEmpty())
        {
            // nothing to check: considered OK
            return false;
        }
        return !instance.testCredentials();
    }

    /**
     * Truncates and rewrites the result file on each call, one line per action with an HTML check
     * or cross entity followed by the server. An exception stops further entries and makes the
     * result false, and the stream is still closed in finally.
     */
    public synchronized boolean testCredentials()
    {

        FileOutputStream fout = null;
        boolean allok = true;
        try
        {
            fout = new FileOutputStream("/var/log/testsshcredentials.txt");
            for (SshAction entry : sshActions)
            {
                if (entry.testCredentials())
                {
                    fout.write(("&check; " + entry.server + "\n").getBytes());
                } else
                {
                    fout.write(("&cross; " + entry.server + "\n").getBytes());
                    allok = false;
                }
            }
        } catch (Exception ex)
        {
            logger.error(null, ex);
            allok = false;

        } finally
        {

            try
            {
                if (fout != null)
                {
                    fout.close();
                }
            } catch (IOException ex)
            {
                logger.error(null, ex);
            }
        }

        return allok;
    }

    /**
     * These status callbacks do nothing; only processEvent and the run loop can trigger the
     * actions.
     */
    @Override
    public void onBattery()
    {
    }

    @Override
    public void onLine()
    {
    }

    @Override
    public void alarm(boolean active)
    {

    }

    @Override
    public void internalAlarm(boolean active)
    {

    }

    @Override
    public void batteryBad(boolean active)
    {

    }

    @Override
    public void lowBattery(boolean active)
    {

    }

    @Override
    public void overtemperature(boolean active)
    {

    }

    @Override
    public void overLoad(boolean active)
    {

    }

    @Override
    public void upsFail(boolean active)
    {

    }

    @Override
    public void upsLock(boolean active)
    {

    }

    @Override
    public void onBypass(boolean isOnBypass)
    {

    }

    @Override
    public void commLost(boolean active)
    {

    }

    @Override
    public void irmsBlackout(boolean active, int whichLine)
    {

    }

    @Override
    public void irmsOverload(boolean active, int whichLine)
    {

    }

    @Override
    public void powerOFF(boolean active)
    {

    }

    @Override
    public void solWait(boolean active)
    {

    }

    @Override
    public void solFault(boolean active)
    {

    }

    @Override
    public void solPermanentFault(boolean active)
    {

    }

    @Override
    public void syncroBad(boolean active)
    {

    }

    @Override
    public void overloadT(boolean active)
    {

    }

    @Override
    public void xtsFail(boolean active)
    {

    }

    @Override
    public void transAct(boolean active)
    {

    }

    @Override
    public void source1Bad(boolean active)
    {

    }

    @Override
    public void source2Bad(boolean active)
    {

    }

    @Override
    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise)
    {
        switch (event)
        {
            case BATTERY_LOW:
            case SHUTDOWN_ACTIVE_UPS:
                // Only the rising edge of BATTERY_LOW or SHUTDOWN_ACTIVE_UPS triggers; falling
                // edges and other events are ignored.
                if (rise)
                {
                    runScripts("for Battery low or shutdown active");
                }
                break;

            default:;
        }
    }

    @Override
    public void processState(DefaultCommStatus.VUState event, boolean rise)
    {
    }

    /**
     * While on battery, the autonomy threshold is tested first and the elapsed-time check only
     * when it does not fire. Example: with scriptMSAfterOnBattery 300000, the scripts fire on the
     * first pass more than 5 minutes after timestampBattery; later passes still call runScripts,
     * but allowScripts makes them no-ops until the timestamp is -1 again.
     */
    @Override
    public void run()
    {
        while (true)
        {
            if (NetMan.cs.timestampBattery != -1)
            {
                // on battery
                if (thresholdAuthonomy != -1 && NetMan.u.BATTERYESTCHARG < thresholdAuthonomy)
                {
                    runScripts("remaining authonomy less than ssh_client_threshold_autonomy");

                } else if (scriptMSAfterOnBattery != -1 && (System.currentTimeMillis() - NetMan.cs.timestampBattery) > scriptMSAfterOnBattery)
                {
                    runScripts("on Battery more than ssh_client_after_onbattery");
                }
            } else
            {
                allowScripts = true;
            }

            try
            {
                Thread.sleep(1000L);
            } catch (InterruptedException ex)
            {
                // An interrupt is logged and polling continues, since the loop has no exit.
                logger.error(null, ex);
            }
        }
    }

    /**
     * Synchronized so the polling thread and event callbacks cannot run the actions at the same
     * time; a caller that waited for the lock then finds allowScripts false and returns.
     */
    private synchronized void runScripts(String reason)
    {
        if (allowScripts)
        {
            allowScripts = false;
            logger.info("Running ssh script(s) {} and starting cooldown for {} minutes", reason, cooldownBetweenRuns);
            try
            {
                for (SshAction action : sshActions)
                {

                    // Actions run in list order, one at a time, each followed by its delay in
                    // seconds. An IOException or timeout on one action skips the remaining actions.
                    SshResponse risposta = SshTest.testSshUtils.runCommand(action.server, action.username, action.password, action.script, 9999L, false);
                    System.out.println(risposta.getStdOutput());

                    logger.info("Executed command1 on " + action.server);
                    logger.info("Result: " + risposta.getErrOutput() + " !!! " + risposta.getStdOutput());
                    // The delay also follows the last action, so it postpones the shutdown request
                    // below.
                    Thread.sleep(action.delaynext * 1000L);
                }
            } catch (IOException ex)
            {
                logger.error(null, ex);
            } catch (SshTimeoutException | InterruptedException ex)
            {
                logger.error(null, ex);
            }
            // Reached after the loop whether every action succeeded or an exception stopped the
            // list, but only on a call that found allowScripts true.
            UPSUtils.shutdownUPS("SShClient", SshClient.REAL_RUN, ups_shutdown_enable ? ups_shutdown_after : -1, true);
        }
    }

}
