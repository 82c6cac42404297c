package com.galberio;

import com.galberio.setup.ConfigDB;
import com.fenlavan.system.TINIOS;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reboot the tini at the hour defined in expert.sh
 */
public class RebootThread implements Runnable{
    
    @Override
    public void run() {
        int rebootHour = Integer.parseInt(ConfigDB.get("reboot_hour"));

        while(true){

            GregorianCalendar calendar = new GregorianCalendar();
            if(calendar.get(Calendar.HOUR_OF_DAY) == rebootHour && calendar.get(Calendar.MINUTE) == 0){
                TINIOS.reboot();
            }

            // We sleep until the start of the next minute because we only compare hour and minute.
            try {
                Thread.sleep(60000 - (System.currentTimeMillis() % 60000));
            } catch (InterruptedException ex) {
                Logger.getLogger(RebootThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
