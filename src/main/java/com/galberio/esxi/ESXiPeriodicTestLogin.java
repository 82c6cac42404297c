/*
 * Tests every configured ESXi login every 12 hours by opening and closing a vSphere session. Any
 * failure raises the VMWARE_LOGIN_INVALID status alarm and mails an event naming the host. The
 * alarm is removed only after a pass in which every login worked. It reads
 * ESXiManager.credentials, so the ESXiManager constructor must have filled that array first.
 */
package com.galberio.esxi;

import com.galberio.Emailer2;
import com.galberio.NetMan;
import com.galberio.nsio.DefaultCommStatus;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * Periodically checks that the configured ESXi credentials are still valid.
 */
public class ESXiPeriodicTestLogin implements Runnable {

    @Override
    public void run() {
        while (true) {
            try {
                // Tracked across the whole pass, so a working host cannot clear an alarm raised by
                // a failing one.
                boolean invalid = false;
                for (ESXiCredential cr : ESXiManager.credentials) {
                    try {
                        ESXiManager.logger.info("Testing validity of ESXi credentials for " + cr.username);
                        ServiceInstance si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                        ESXiManager.logger.info("Connected to: " + si.getAboutInfo().getFullName());
                        si.getServerConnection().logout();
                    } catch (MalformedURLException | RemoteException ex) {
                        invalid = true;
                        NetMan.cs.statusAlarms.add(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID);
                        Emailer2.mailEvent((byte) -1, ("VMWare credentials obsolete for " + cr.url).getBytes(), true);
                        ESXiManager.logger.error(null, ex);
                    }
                }
                if (!invalid)
                    NetMan.cs.statusAlarms.remove(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID);
                // 12 hours is 43,200,000 ms.
                Thread.sleep(12 * 60 * 60 * 1000);
            } catch (InterruptedException ex) {
                ESXiManager.logger.error(null, ex);
            }
        }

    }
}
