/*
 * Command-line tool that asks a SENTR driver for its stored history and dumps it to a file. main
 * builds a VirtualUps and a SENTR on NetMan's serial port, with a CommStatus whose handlers all do
 * nothing. It queues a single readStorico command, starts communication and then polls the static
 * downloading flag once a second. When the flag drops, it writes the storico rows to a log file.
 * If about 300 seconds pass first, the process exits with status 0 and writes nothing.
 */
package com.galberio;

import com.galberio.data.VirtualUps;
import com.galberio.nsio.CommStatus;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.SENTR;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.FileOutputStream;

public class DownloadSENTR {
    /**
     * History buffer of 122 rows of 103 bytes each; main writes every row as stored, so its shape
     * fixes the output size: 122 × (103 + 1 space) = 12688 bytes.
     */
    public static byte[][] storico=new byte[122][103];
    /**
     * The wait loop in main runs until this flag is false; nothing in main itself clears it.
     */
    public static boolean downloading=true;
    public static void main(String[] args) throws Exception{
        System.out.println("*** Read storico SENTR v2 ***");
        Configuration.dataUPSConf[0]=new byte[10];
        NetMan.u=new VirtualUps();
        SENTR s=new SENTR(NetMan.serial,System.out,NetMan.u,96);
        // Every callback is empty, so alarms and state changes seen during the download are
        // ignored; only the storico buffer and the downloading flag matter here.
        s.setCommStatus(new CommStatus() {
            public void commLost() {
            }
            public void commResumed() {
            }
            public void onBattery() {
            }
            public void onLine() {
            }
            public void batteryLow() {
            }
            public void batteryNotLow() {
            }
            public void batteryDepleted() {
            }
            public void batteryNormal() {
            }
            public void bypassBad() {
            }
            public void bypassGood() {
            }
            public void bypass() {
            }
            public void inverter() {
            }
            public void upsOverload() {
            }
            public void upsNorload() {
            }
            public void overtemperature() {
            }
            public void normaltemperature() {
            }
            public void upsLock() {
            }
            public void upsSBlock() {
            }
            public void upsFail() {
            }
            public void upsSuccess() {
            }
            public void alarmSENTR() {
            }
            public void endalarmSENTR() {
            }
            public void internalalarmSENTR() {
            }
            public void endinternalalarmSENTR() {
            }
            public void irmsBlackout() {
            }
            public void endirmsBlackout() {
            }
            public void irmsOverload() {
            }
            public void endirmsOverload() {
            }
            public void powerOFF() {
            }
            public void powerON() {
            }
            public void solarWait() {
            }
            public void solarFault() {
            }
            public void solarPermanentFault() {
            }
            public void solarNormal() {
            }
            public void syncroBad() {
            }
            public void syncroGood() {
            }
            public void overloadT() {
            }
            public void loadnormalT() {
            }
            public void xtsFail() {
            }
            public void xtsGood() {
            }
            public void transActive() {
            }
            public void transNotActive() {
            }
            public void source1Bad() {
            }
            public void source1Good() {
            }
            public void source2Bad() {
            }
            public void source2Good() {
            }
            public void manageAlarm(DefaultCommStatus.VUEvent event, boolean rise) {
            }
        });
        s.scheduleCommand(s.readStorico(),0);
        s.startComm();
        int timeout=0;
        while(downloading){
            Thread.sleep(1000);
            System.out.print(" "+timeout);
            timeout++;
            // Timeout trace: after the 301st one-second sleep the counter is printed as 300,
            // becomes 301 and passes the check, so the process quits with status 0 and the file is
            // never written.
            if (timeout>300)System.exit(0);
        }
        // FileOutputStream truncates any existing file, so each run replaces the previous dump
        // instead of appending.
        final FileOutputStream out = new FileOutputStream(new File("/var/log/ucom.log"));
        for(int i=0;i< storico.length;i++){
            out.write(storico[i]);
            out.write(' ');
        }
        out.flush();
        out.close();
        System.out.println("*** Finished!             ***");
        System.exit(0);
    }
}
