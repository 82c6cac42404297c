/*
 * Reads up to ten numbered ESXi credential sets from configuration into a priority queue, then
 * loops forever testing each set with a login followed by a logout. Any failure in a pass mails an
 * event naming the host and adds the login-invalid alarm. Only a pass in which every set succeeds
 * removes that alarm.
 */
package com.galberio.esxi;

import com.galberio.Emailer2;
import com.galberio.Expertsh;
import com.galberio.nsio.DefaultCommStatus;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Periodically tests the configured ESXi logins, raising VMWARE_LOGIN_INVALID on failure.
 */
public class ESXiPeriodicTestLogin implements Runnable {

    @Override
    public void run() {
        PriorityQueue<ESXiCredentials> stack = new PriorityQueue<>();
        
        // Keys are numbered 1 to 10, e.g. esxi_url_3, and a missing or empty URL skips that
        // number.
        for (int i = 1; i < 11; i++) {
            String url = Expertsh.get("esxi_url_" + i);
            
            if (url == null || url.length() == 0) {
                ESXiClient.logger.info("Credentials {} not present", i);
                continue;
            }
                
            String username = Expertsh.get("esxi_user_" + i);
            String password = Expertsh.get("esxi_password_" + i);
            
            int p = 0;
            int d = 0;
            
            // If the priority key fails, the delay is never read and both stay 0; if only the
            // delay fails, the priority already read is kept.
            try {
                p = Expertsh.getInt("esxi_priority_" + i);
                d = Expertsh.getInt("esxi_delay_" + i);
            } catch (Exception ex) {
                ESXiClient.logger.error("ESXi credentials incomplete: priority or delay missing");
            }
            
            stack.add(new ESXiCredentials(url, username, password, p ,d));
        }

        while (true) {
        
            Iterator<ESXiCredentials> i = stack.iterator();
            // Reset at the start of each pass, so the alarm reflects only the latest pass.
            boolean invalid = false;

            while (i.hasNext()) {
                ESXiCredentials r = i.next();

                try {
                    // The wait comes before every attempt, so with three credential sets one full
                    // pass takes 36 hours.
                    Thread.sleep(12 * 3600 * 1000); // 12 hours pause
                    ServiceInstance si = new ServiceInstance(new URL(r.urlSDK), r.username, r.password, true);
                    si.getServerConnection().logout();
                } catch (Exception ex) {
                    invalid = true;
                    DefaultCommStatus.statusAlarms.add(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID);
                    Emailer2.mailEvent((byte) -1, ("VMWare credentials obsolete for " + r.url).getBytes(), true);
                    ESXiClient.logger.error(null, ex);
                }
            }
            if (!invalid) {
                DefaultCommStatus.statusAlarms.remove(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID);
            }
        }
    }
    
}
