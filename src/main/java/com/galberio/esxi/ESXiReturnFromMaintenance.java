/*
 * Undoes, one step per call, the actions recorded while the UPS was on battery, once line power is
 * present again. run checks tsShutdown and NetMan.u.LINEPRESENT, then exitMaintenance gets the
 * recorded lines from an external script, hands the last line to undo, and runs a second script to
 * mark it done only if the undo succeeded. When a read yields no lines at all, run calls
 * clearRules, which sets tsShutdown to -1 so later calls skip the undo path, and runs a script
 * that clears the record.
 */
package com.galberio.esxi;

import com.galberio.NetMan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ESXiReturnFromMaintenance
{

    /*
    When UPS is on battery the following actions are recorded:
    CLUSTERCFG followed by the DRS and DAS flags and the cluster name
    SHUTDOWN NAMEVM 
    MAINTENANCE NAMEVM

    When line is present again:
    the last recorded action is read and undone, one action per call
     */
    
    public static long tsShutdown = 1;

    public static void run(ESXiCredential[] credentials)
    {
        try
        {
            //Read the flag and run the undo
            if(tsShutdown > 0 && NetMan.u.LINEPRESENT)
                 if(exitMaintenance(credentials))
                {
                    ESXiManager.logger.info("Clearing db because executed all the rules");
                    clearRules();
                }
            
        } catch (Exception e)
        {
            // Any exception from the undo path is only logged, so the caller's polling loop keeps
            // running.
            ESXiManager.logger.error(null, e);
        }

    }
    
    public static void clearRules()        
    {
        ESXiManager.logger.info("Clearing flag ESXi return from maintenance");
        // run undoes anything only while tsShutdown is positive, so this stops further undo
        // attempts.
        tsShutdown = -1;
        try
        {
            Runtime.getRuntime().exec("/run/netman/sql/vmotionclear.sh");
        } catch (IOException ex)
        {
            ESXiManager.logger.error(null, ex);
        }
                
    }

    private static boolean exitMaintenance(ESXiCredential[] credentials) throws Exception
    {
        BufferedReader br = null;
        String action;
        String lastAction = null;
        try
        {
            ArrayList<String> actions = new ArrayList<>();
            // Each output line of the script is one recorded action; only the last line read is
            // undone on this call.
            br = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("/run/netman/sql/vmotionread.sh").getInputStream()));
            while((action = br.readLine()) != null)
            {
                actions.add(action);
                lastAction = action;
            }
            
            ESXiManager.logger.info("Action to undo: {}", lastAction);
            
            //Nothing left to undo
            if(lastAction == null)
                return true;
            
            //Undo the last action
            if(undo(credentials, lastAction))
                Runtime.getRuntime().exec("/run/netman/sql/vmotiondone.sh").waitFor();
            
            // Reached only after an undo attempt, when actions holds at least the line just read,
            // so this returns false; the record is cleared on a later call that reads no lines. A
            // failed undo leaves the line unmarked, so the same action is tried again on the next
            // call.
            return actions.isEmpty();
            
        } catch (IOException ex)
        {
            ESXiManager.logger.error(null, ex);
        } finally
        {
            try
            {
                if(br != null)
                    br.close();
            } catch (IOException ex)
            {
                ESXiManager.logger.error(null, ex);
            }
        }
        // Reached when the script cannot be run or read; false keeps the record untouched.
        return false;
    }

    /**
     * Each action is parsed by its prefix and fixed character offsets. Example: "CLUSTERCFG10
     * Prod" gives charAt(10) '1' so drs is true, charAt(11) '0' so das is false, and substring(13)
     * "Prod"; the character at index 12 is skipped as a separator.
     */
    private static boolean undo(ESXiCredential[] credentials, final String action)
    {
        if(action.startsWith("CLUSTERCFG"))
        {
            String name = action.substring(13);
            boolean drs = action.charAt(10) == '1';
            boolean das = action.charAt(11) == '1';
            
            // Uses ESXiManager.credentials rather than the credentials passed in.
            return ESXiWorker.configureCluster(ESXiManager.credentials, name, drs, das, true);
        } else if(action.startsWith("SHUTDOWN"))
        {
            ESXiManager.logger.info("undo SHUTDOWN");
            // "SHUTDOWN" is 8 characters, so substring(9) skips one separator; a failed power-on
            // falls through to return false.
            String source = action.substring(9);
            if(ESXiWorker.poweronVM(credentials, source, true))
            {
                ESXiManager.logger.info("The VM {} is powered ON", source);
                return true;
            }
        } else if(action.startsWith("MAINTENANCE"))
        {
            ESXiManager.logger.info("undo MAINTENANCE");
            // "MAINTENANCE" is 11 characters, so substring(12) skips one separator before the
            // name.
            String source = action.substring(12);
            return ESXiWorker.maintenanceExit(credentials, source, true);
        }
        
        // An unrecognized prefix returns false, so the line is not marked done.
        return false;
    }
    
}
