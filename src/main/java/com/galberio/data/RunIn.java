/*
 * Records a timed run-in log. It takes the duration and sampling interval from settings, then
 * keeps a start time in a file so a restart continues the same window. At each whole minute it
 * appends one tab-separated row of input, output, load and temperature readings from NetMan.u to
 * runin.log. It stops once the deadline passes or the thread is interrupted. The log file is
 * always closed on exit.
 */
package com.galberio.data;

import com.galberio.NetMan;
import com.galberio.setup.ConfigDB;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class RunIn implements Runnable {
    /**
     * At first this holds the duration in milliseconds. After the start time is added, it holds
     * the absolute end time.
     */
    private static long END;
    static int END_HOURS;
    static int interval;

    @Override
    public void run() {
        try {
            END_HOURS = ConfigDB.getInt("runin_hours");
            // Converts hours to milliseconds, for example 48 hours becomes 172,800,000 ms. A
            // missing or unreadable setting ends the thread before anything is written.
            END = END_HOURS * 3600000;
        } catch (Exception ex) {
            NetMan.logger.info("Run-in not configured, skipping");
            return;
        }

        try {
            interval = ConfigDB.getInt("runin_interval") * 60000;
            // Converts minutes to milliseconds and subtracts 10 s, so the later wait for second
            // zero lands the next row on a minute boundary. For example, 5 minutes gives 290,000
            // ms. The default of 50,000 ms follows the same rule for one minute.
            interval -= 10000;
        } catch (Exception e) {
            interval = 50000;
            NetMan.logger.info("Run-in interval default of 1 minute");
        }

        long start = System.currentTimeMillis();
        RandomAccessFile runIn = null;
        try {
            File timeStamp = new File("/home/ftproot/log/runinStart.log");
            // Reusing a stored start keeps the deadline fixed across restarts. Only the first run
            // writes the current time.
            if (timeStamp.exists()) {
                NetMan.logger.info("Starting RunIn from old log...");
                RandomAccessFile tsFile = new RandomAccessFile(timeStamp, "r");
                try {
                    start = tsFile.readLong();
                } finally {
                    tsFile.close();
                }
            } else {
                NetMan.logger.info("Starting RunIn from start...");
                RandomAccessFile tsFile = new RandomAccessFile(timeStamp, "rw");
                tsFile.writeLong(start);
                tsFile.close();
            }

            END += start;

            NetMan.logger.info("Starting RunIn...");
            File f = new File("/home/ftproot/log/runin.log");
            // "rws" makes every write reach the device before returning. An existing log is
            // appended to, and only a new file gets the header row.
            if (f.exists()) {
                runIn = new RandomAccessFile(f, "rws");
                runIn.seek(runIn.length());
            } else {
                runIn = new RandomAccessFile(f, "rws");
                runIn.write("Date\t\t\t\tVin1\tVin2\tVin3\tVin12\tVin23\tVin31\tIin1\tIin2\tIin3\t".getBytes());
                runIn.write("Vout1\tVout2\tVout3\tVout12\tVout23\tVout31\tIout1\tIout2\tIout3\t".getBytes());
                runIn.write("Load%\tPout\tSout\tTsys\tTrect\tTinv\tTbyp\tTamb\t\r\n".getBytes());
            }
            while (true) {
                try {
                    // Checked once per row, so the run can overshoot the deadline by up to one
                    // interval plus the wait for the next minute.
                    if (System.currentTimeMillis() > END) {
                        break;
                    }
                    Date d = new Date();
                    // Polls every 500 ms until the seconds field is zero, so each row's date falls
                    // on a whole minute.
                    while (d.getSeconds() != 0) {
                        Thread.sleep(500);
                        d = new Date();
                    }

                    runIn.write(d.toString().getBytes());
                    runIn.write('\t');
                    // Convertire in float per salvare
                    runIn.write(Float.toString(NetMan.u.INPUTVOLTAGEf / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.INPUTVOLTAGE2f / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.INPUTVOLTAGE3f / 10f).getBytes());
                    runIn.write('\t');
                    // Each line-to-line column is the sum of two phase readings times 0.0866. For
                    // example, (2300 + 2300) × 0.0866 writes 398.4.
                    runIn.write(String.format("%.1f", (NetMan.u.INPUTVOLTAGEf + NetMan.u.INPUTVOLTAGE2f) * 0.0866f).getBytes());
                    runIn.write('\t');
                    runIn.write(String.format("%.1f", (NetMan.u.INPUTVOLTAGE2f + NetMan.u.INPUTVOLTAGE3f) * 0.0866f).getBytes());
                    runIn.write('\t');
                    runIn.write(String.format("%.1f", (NetMan.u.INPUTVOLTAGE3f + NetMan.u.INPUTVOLTAGEf) * 0.0866f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.INPUTCURRENT / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.INPUTCURRENT2 / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.INPUTCURRENT3 / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.OUTPUTVOLTAGEf / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.OUTPUTVOLTAGE2f / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.OUTPUTVOLTAGE3f / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(String.format("%.1f", (NetMan.u.OUTPUTVOLTAGEf + NetMan.u.OUTPUTVOLTAGE2f) * 0.0866f).getBytes());
                    runIn.write('\t');
                    runIn.write(String.format("%.1f", (NetMan.u.OUTPUTVOLTAGE2f + NetMan.u.OUTPUTVOLTAGE3f) * 0.0866f).getBytes());
                    runIn.write('\t');
                    runIn.write(String.format("%.1f", (NetMan.u.OUTPUTVOLTAGE3f + NetMan.u.OUTPUTVOLTAGEf) * 0.0866f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.OUTPUTCURRENT / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.OUTPUTCURRENT2 / 10f).getBytes());
                    runIn.write('\t');
                    runIn.write(Float.toString(NetMan.u.OUTPUTCURRENT3 / 10f).getBytes());
                    runIn.write('\t');
                    // The load column is the largest of the three phase loads.
                    runIn.write(Integer.toString(Math.max(NetMan.u.OUTPUTLOAD3, Math.max(NetMan.u.OUTPUTLOAD, NetMan.u.OUTPUTLOAD2))).getBytes());
                    runIn.write('\t');
                    runIn.write(Integer.toString(NetMan.u.ACTPOWER * 100).getBytes());
                    runIn.write('\t');
                    // Adds the voltage × current product of each phase and divides by 100. For
                    // example, 2300 × 50 on all three phases gives 345000 / 100 = 3450.
                    runIn.write(Integer.toString((NetMan.u.OUTPUTVOLTAGEf * NetMan.u.OUTPUTCURRENT + NetMan.u.OUTPUTVOLTAGE2f * NetMan.u.OUTPUTCURRENT2 + NetMan.u.OUTPUTVOLTAGE3f * NetMan.u.OUTPUTCURRENT3) / 100).getBytes());
                    runIn.write('\t');

                    runIn.write(Integer.toString(NetMan.u.SYSTEMTEMP).getBytes());
                    runIn.write('\t');
                    runIn.write(Integer.toString(NetMan.u.RECTTEMP).getBytes());
                    runIn.write('\t');
                    runIn.write(Integer.toString(NetMan.u.INVTEMP).getBytes());
                    runIn.write('\t');
                    runIn.write(Integer.toString(NetMan.u.TEMP1).getBytes());
                    runIn.write('\t');
                    runIn.write(Integer.toString(NetMan.u.TEMP4).getBytes());
                    runIn.write('\t');

                    runIn.write("\r\n".getBytes());
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    // Other errors are logged, and the row may be left partly written. An
                    // interrupt during the following sleep reaches the outer handler and ends the
                    // run-in.
                    NetMan.logger.error(null, e);
                    Thread.sleep(interval);
                }
            }
            NetMan.logger.info("Run-in fineshed: {} hour(s) have passed", END_HOURS);
        } catch (Exception ex) {
            NetMan.logger.error("Error with runin, please reset log and retry", ex);
        } finally {
            if (runIn != null) {
                try {
                    runIn.close();
                } catch (IOException e) {
                    NetMan.logger.error(null, e);
                }
            }
        }
    }
}
