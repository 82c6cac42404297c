/*
 * Standalone program that schedules a history-read command on a SENTR device and starts
 * communication. It then waits until the static downloading flag becomes false and writes the
 * static storico rows to a log file.
 */
package com.galberio;

import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.SENTR;
import com.galberio.nsio.Serial;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.FileOutputStream;

public class DownloadSENTR {
    public static byte[][] storico = new byte[122][103];
    public static boolean downloading = true;

    public static void main(String args[]) throws Exception{
        System.out.println("*** Read storico SENTR v2 ***");
        Configuration.dataUPSConf[0] = new byte[0x0A];
        NetMan.u = new VirtualUps();
        NetMan.cs = new DefaultCommStatus(new VirtualUps());
        SENTR s = new SENTR(NetMan.serial, System.out, NetMan.u, 96);
        s.scheduleCommand(s.readStorico(), Serial.INIT_COMMAND);
        s.startComm();
        int timeout = 0;
        // Polls once a second. After 300 polls, about five minutes, the program exits without
        // writing the file.
        while (downloading) {
            Thread.sleep(1000);
            System.out.print(" "+timeout);
            if(++timeout>300){
                System.exit(0);
            }
        }
        FileOutputStream out = new FileOutputStream(new File("/var/log/ucom.log"));
        // Each of the 122 rows of 103 bytes is written followed by byte 32, an ASCII space, as a
        // separator.
        for(int i=0; i<storico.length; i++) {
            out.write(storico[i]);
            out.write(32);
        }            
        out.flush();
        
        out.close();
        System.out.println("*** Finished!             ***");
        System.exit(0);
    }
}
