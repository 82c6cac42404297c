/*
 * Every 12 hours, tries a login and logout on each configured Syneto host through the vSphere API.
 * A login that fails with a malformed URL or a remote error raises the VMWARE_LOGIN_INVALID alarm
 * and sends an email event; the alarm is removed only after a round in which every host logged in.
 */
package com.galberio.esxi;

import com.galberio.Emailer2;
import com.galberio.NetMan;
import com.galberio.nsio.DefaultCommStatus;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

public class SynetoPeriodicTestLogin implements Runnable
{

    @Override
    public void run()
    {
        // The outer loop restarts the checks after an interrupted sleep, so an interrupt only logs
        // and never stops the thread.
        while (true)
        {
            try
            {
                while (true)
                {
                    // Reset each round, so a single bad host in the current round is enough to
                    // keep the alarm raised.
                    boolean invalid = false;
                    for (ESXiCredential cr : SynetoManager.credentials)
                    {
                        try
                        {
                            ESXiManager.logger.info("Testing validity of Syneto credentials for " + cr.username);
                            ServiceInstance si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                            ESXiManager.logger.info("Connected to: " + si.getAboutInfo().getFullName());
                            si.getServerConnection().logout();
                                                                                  
                        } catch (MalformedURLException | RemoteException ex)
                        {
                            invalid = true;
                            // Added once for each failing host in the round; the email names that
                            // host's URL.
                            NetMan.cs.statusAlarms.add(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID);
                            Emailer2.mailEvent((byte) -1, ("Syneto credentials obsolete for " + cr.url).getBytes(), true);
                            ESXiManager.logger.error(null, ex);
                        }
                    }
                    if (!invalid)
                        NetMan.cs.statusAlarms.remove(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID);
                    //every 12 hours
                    Thread.sleep(12 * 3600 * 1000);
                }

            } catch (InterruptedException ex)
            {
                ESXiManager.logger.error(null, ex);
            }
        }

    }

}
