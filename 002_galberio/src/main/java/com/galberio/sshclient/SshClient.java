/*
 * Launches up to two configured ssh commands when the UPS has been on battery too long, its
 * estimated autonomy drops under a threshold, or a battery-low or shutdown-active event fires. A
 * polling thread in run() reads the shared DefaultCommStatus.timestampBattery and
 * NetMan.u.BATTERYESTCHARG once per second, while processEvent may call in from the event side.
 * Both paths meet in the synchronized runScripts, which runs the commands once and then re-arms
 * only after the poll sees timestampBattery return to -1.
 */
package com.galberio.sshclient;

import com.galberio.Expertsh;
import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.nsio.DefaultCommStatus;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the configured ssh scripts while the UPS is on battery,
 * on low battery or when a UPS shutdown is active.
 */
public class SshClient implements RielloServer,Runnable{
    static final Logger logger=LoggerFactory.getLogger(SshClient.class);
    /**
     * scriptMSAfterOnBattery is in milliseconds and cooldownBetweenRuns in minutes, while -1 in
     * either trigger field disables that trigger.
     */
    int scriptMSAfterOnBattery,thresholdAuthonomy,cooldownBetweenRuns;
    /**
     * Each array is a full command line: ssh, target server, remote script; a null server or
     * script skips that entry.
     */
    String ssh1[],ssh2[];
    //blocks further runs until the UPS is back off battery
    boolean allowScripts=true;
    
    public SshClient()
    {
        try {
            ssh1=new String[]{"ssh",Expertsh.get("ssh_client_server1"),Expertsh.get("ssh_client_script1")};
            ssh2=new String[]{"ssh",Expertsh.get("ssh_client_server2"),Expertsh.get("ssh_client_script2")};
            cooldownBetweenRuns=Expertsh.getInt("ssh_client_cooldown");
            
            if (Expertsh.getBool("ssh_client_after_onbattery_enable"))
                scriptMSAfterOnBattery=Expertsh.getInt("ssh_client_after_onbattery")*60*1000;
            else
                scriptMSAfterOnBattery=-1;
            
            if (Expertsh.getBool("ssh_client_threshold_autonomy_enable"))
                thresholdAuthonomy=Expertsh.getInt("ssh_client_threshold_autonomy");
            else
                thresholdAuthonomy=-1;
        } catch (IOException ex) {
            // If reading the configuration fails, both polled triggers are disabled and the
            // cooldown falls back to 5 minutes.
            scriptMSAfterOnBattery=-1;
            thresholdAuthonomy=-1;
            cooldownBetweenRuns=5;
            logger.error(null, ex);
        }
    }
    /**
     * Never returns; an interrupt during the sleep is only logged and polling continues.
     */
    @Override
    public void run() {
        //polling loop, checked once per second
        while (true)
        {
            // A value other than -1 is treated as the moment the UPS went on battery, and -1
            // re-arms the scripts.
            if (DefaultCommStatus.timestampBattery!=-1)
            {
                // The autonomy check wins over the elapsed-time check. For a threshold of 10
                // minutes, the time trigger fires once more than 600000 ms have passed since
                // timestampBattery.
                if (thresholdAuthonomy!=-1 && NetMan.u.BATTERYESTCHARG<thresholdAuthonomy)
                    runScripts("remaining authonomy less than ssh_client_threshold_autonomy");
                else if (scriptMSAfterOnBattery!=-1 && System.currentTimeMillis()-DefaultCommStatus.timestampBattery>scriptMSAfterOnBattery)
                    runScripts("on Battery more than ssh_client_after_onbattery");
                    
            }
            else
                allowScripts=true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                logger.error(null, ex);
            }
        }
    }
    
    private synchronized void runScripts(String reason)
    {
        // The flag is tested and cleared under the object lock, so the polling thread and event
        // callbacks can start the scripts at most once per battery period.
        if (allowScripts)
        {
            allowScripts=false;    
            logger.info("Running ssh script(s) {} and starting cooldown for {} minutes",reason,cooldownBetweenRuns);
            try {
                //run into async mode
                if (ssh1[1]!=null&&ssh1[2]!=null)
                    startScript(ssh1);
                if (ssh2[1]!=null&&ssh2[2]!=null)
                    startScript(ssh2);
            } 
            catch (IOException ex) {
                logger.error(null, ex);
            }
            try {
                // The sleep holds the lock and blocks the caller, whether that is the poll loop or
                // an event callback, for the whole cooldown, for example 5 minutes gives 300000
                // ms.
                Thread.sleep(cooldownBetweenRuns*60*1000);
            } catch (InterruptedException ex) {
                logger.error(null, ex);
            }
        }
    }
    private static void startScript(String[] cmd) throws IOException
    {
        // Output and errors go to this JVM's own streams, and the process is not waited for.
        Process p=new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Closing the child's stdin gives it end of input, so ssh does not wait for keyboard
        // input.
        p.getOutputStream().close();
    }
    @Override
    public void onBattery() {
        
    }

    @Override
    public void onLine() {
    }

    @Override
    public void batteryBad(boolean changed) {
    }

    @Override
    public void lowBattery(boolean changed) {
    }

    @Override
    public void overtemperature(boolean changed) {
    }

    @Override
    public void overLoad(boolean changed) {
    }

    @Override
    public void onBypass(boolean changed) {
    }


    @Override
    public void upsFail(boolean changed) {
    }

    @Override
    public void upsLock(boolean changed) {
    }

    @Override
    public void commLost(boolean changed) {
    }

    @Override
    public void alarm(boolean changed) {
    }

    @Override
    public void internalAlarm(boolean changed) {
    }

    @Override
    public void irmsBlackout(boolean changed, int lineRMS) {
    }

    @Override
    public void irmsOverload(boolean changed, int lineRMS) {
    }

    @Override
    public void powerOFF(boolean changed) {
    }

    @Override
    public void solWait(boolean changed) {
    }

    @Override
    public void solFault(boolean changed) {
    }

    @Override
    public void solPermanentFault(boolean changed) {
    }

    @Override
    public void syncroBad(boolean changed) {
    }

    @Override
    public void overloadT(boolean changed) {
    }

    @Override
    public void xtsFail(boolean changed) {
    }

    @Override
    public void transAct(boolean changed) {
    }

    @Override
    public void source1Bad(boolean changed) {
        
    }

    @Override
    public void source2Bad(boolean changed) {
        
    }

    @Override
    public void processEvent(DefaultCommStatus.VUEvent e,boolean trigger) 
    {
        switch(e)
        {
            // SHUTDOWN_ACTIVE_UPS falls through to BATTERY_LOW, so both run the scripts, and only
            // when trigger is true.
            case SHUTDOWN_ACTIVE_UPS:
            case BATTERY_LOW:
                if (trigger)
                    runScripts("for Battery low or shutdown active");
        }
    }
    @Override
    public void processState(DefaultCommStatus.VUState state,boolean trigger) {
        
    }
}
