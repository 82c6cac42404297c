/*
 * Turns UPS and environmental-sensor notifications into HTML email and can also send a daily or
 * weekly status report, in both cases by filling a per-message directory under /var/log/email and
 * handing it to external shell tools. Each notification method picks an event mask and a text and
 * calls mailEvent. mailEvent matches that mask against the receiver masks E1 to E3, creates a
 * directory named by the current millisecond and calls sendEmail, which writes the receiver,
 * subject, body and attachment files and then runs emailSender. The report thread started by the
 * constructor waits for the right day and midnight, then calls sendReport, which builds a similar
 * directory with an event count and renamed log attachments. Receiver masks, cached host and
 * device details and the port are static and shared by every instance and thread, so a constructor
 * must run before any event can produce mail.
 */
package com.galberio;

import com.fenlavan.system.StreamGobbler;
import com.fenlavan.tininet.TININet;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Handle email alarms and email reporting.
 *
 */
public class Emailer2 implements RielloServer {
    static final Logger logger = LoggerFactory.getLogger(Emailer2.class);

    /**
     * Receiver masks for receivers 1 to 3, loaded in the constructor. A receiver gets an event
     * mail when its mask shares a bit with the event mask, and gets the periodic report whenever
     * its mask is nonzero. They start at zero, so no event mail goes out before an instance is
     * built.
     */
    static byte E1, E2, E3;
    /**
     * Loaded by the constructor; both become null together when the configured username is empty.
     */
    static String username, password;
    /**
     * Read once when the report thread starts; it turns on the Saturday wait in that thread and
     * picks the week-long event count in sendReport.
     */
    static boolean weekly;

    /**
     * No mail is sent for this notification.
     */
    public void upsOn(boolean on) {
    }

    public void onBattery() {
        // Mask 8 reaches receivers whose mask has that bit; active true puts the alarm prefix
        // before the text.
        mailEvent((byte) 8, "On battery".getBytes(), true);
    }

    public void onLine() {
        // Same mask and text as onBattery but with active false, so the mail reads as a restore
        // from the on-battery condition.
        mailEvent((byte) 8, "On battery".getBytes(), false);
    }

    public void alarm(boolean active) {
        // Several notifications share a mask: alarm, batteryBad, upsFail, xtsFail and
        // solPermanentFault all use 32, so a receiver cannot pick just one of them.
        mailEvent((byte) 32, "UPS alarm present (SENTR level 3)".getBytes(), active);
    }

    public void internalAlarm(boolean active) {
        // (byte) -128 is the top bit, 0x80, which upsLock, solWait and DEVICE_LOCK also use.
        mailEvent((byte) -128, "UPS internal anomaly present (SENTR level 2)".getBytes(), active);
    }

    public void batteryBad(boolean active) {
        mailEvent((byte) 32, "Replace battery".getBytes(), active);
    }

    public void lowBattery(boolean active) {
        mailEvent((byte) 4, "Battery low".getBytes(), active);
    }

    public void overtemperature(boolean active) {
        mailEvent((byte) 64, "Overtemperature".getBytes(), active);
    }

    public void overLoad(boolean active) {
        mailEvent((byte) 64, "Overload".getBytes(), active);
    }

    public void onBypass(boolean active) {
        mailEvent((byte) 16, "On Bypass".getBytes(), active);
    }

    public void commLost(boolean active) {
        mailEvent((byte) 2, "Communication lost".getBytes(), active);
    }

    public void upsFail(boolean active) {
        mailEvent((byte) 32, "UPS Failure".getBytes(), active);
    }

    public void upsLock(boolean active) {
        mailEvent((byte) -128, "UPS Lock".getBytes(), active);
    }

    public void solWait(boolean active) {
        mailEvent((byte) -128, "PV Wait".getBytes(), active);
    }

    public void solFault(boolean active) {
        mailEvent((byte) 64, "PV Fault".getBytes(), active);
    }

    public void solPermanentFault(boolean active) {
        mailEvent((byte) 32, "PV Permanent Fault".getBytes(), active);

    }

    /**
     * No mail is sent for this notification.
     */
    public void syncroBad(boolean active) {
    }

    public void overloadT(boolean active) {
        mailEvent((byte) 64, "Overload/overtemperature".getBytes(), active);
    }

    public void xtsFail(boolean active) {
        mailEvent((byte) 32, "xTS failure".getBytes(), active);
    }

    public void transAct(boolean active) {
        mailEvent((byte) 4, "Transfer active".getBytes(), active);
    }

    public void source1Bad(boolean active) {
        mailEvent((byte) 8, "Source S1 bad".getBytes(), active);
    }

    public void source2Bad(boolean active) {
        mailEvent((byte) 8, "Source S2 bad".getBytes(), active);
    }

    public void irmsBlackout(boolean active, int line) {
        if (!active) {
            mailEvent((byte) 8, "Blackout".getBytes(), active);
        }
        else {
            if (line == 0) {
                mailEvent((byte) 8, "Blackout line A".getBytes(), active);
            }
            else {
                mailEvent((byte) 8, "Blackout line B".getBytes(), active);
            }
        }
    }

    public void irmsOverload(boolean active, int line) {
        // The line is ignored; this delegates to overLoad, so the mail carries the Overload text
        // with mask 64.
        overLoad(active);
    }

    public Emailer2(boolean sendReports) {
        // When the base mail directory is missing, init.sh runs, and startShellProcess waits for
        // it before the constructor goes on.
        File f = new File("/var/log/email");

        if (!f.exists()) {
            try {
                startShellProcess(Runtime.getRuntime().exec("/run/netman/smtp/init.sh"));
            }
            catch (Exception ex) {
                logger.error(null, ex);
            }
        }
        // The report thread loops forever; it starts only when sendReports is true, and each such
        // constructor call starts one more thread.
        if (sendReports) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // weekly is read only here, so a changed setting affects only threads
                        // started later.
                        weekly = Expertsh.getBool("email_report_weekly");
                        boolean aboutTime = true;
                        // d is shared by every wait loop and refreshed only after each sleep, so
                        // each check uses the time of the last wake.
                        Date d = new Date();
                        while (true) {
                            try {
                                while (true) {

                                    // Sleeping a whole day at a time keeps the time of day, so the
                                    // loop reaches Saturday at the hour the wait began;
                                    // Date.getDay counts Sunday as 0 and Saturday as 6.
                                    if (weekly) {
                                        // wait for Saturday
                                        while (d.getDay() != 6) {
                                            Thread.sleep(24 * 3600000);
                                            d.setTime(System.currentTimeMillis());
                                        }
                                    }

                                    // wait for 23
                                    while (d.getHours() != 23) {
                                        // Hour steps from an arbitrary minute land somewhere
                                        // inside hour 23, and the minute loop then narrows to
                                        // 23:59; e.g. from 00:10 it wakes at 01:10, 02:10 and so
                                        // on up to 23:10, then steps minute by minute to 23:59.
                                        Thread.sleep(3600000);
                                        d.setTime(System.currentTimeMillis());
                                    }
                                    // wait for 59
                                    while (d.getMinutes() != 59) {
                                        Thread.sleep(60000);
                                        d.setTime(System.currentTimeMillis());
                                    }
                                    // wait for midnight
                                    aboutTime = true;
                                    // Polls every second until the hour reads 0, then waits 10
                                    // more minutes before building the report, so a daily report
                                    // goes out around 00:10.
                                    while (aboutTime) {
                                        d.setTime(System.currentTimeMillis());
                                        if (d.getHours() == 0) {
                                            Thread.sleep(600000);
                                            long id = System.currentTimeMillis();
                                            // The report directory is named by the current
                                            // millisecond, as event mails are, and the same
                                            // directory is reused by every retry.
                                            File fid = new File("/var/log/email/" + id + "/attach/");
                                            fid.mkdirs();
                                            boolean badEmail = sendReport(id);
                                            // sendReport returns true only when it threw, so
                                            // retries come every 10 minutes until a run ends
                                            // without an exception; a nonzero emailSender exit
                                            // value does not cause a retry.
                                            while (badEmail) {
                                                logger.info("Email report delayed 10 min.");
                                                Thread.sleep(600000);
                                                badEmail = sendReport(id);
                                            }
                                            aboutTime = false;
                                        }
                                        // This sleep still runs once after the report, then the
                                        // loop ends; the next cycle starts from d as set just
                                        // after midnight, so a daily cycle sleeps through the hour
                                        // steps to the next 23:59 and a weekly one first waits for
                                        // the next Saturday.
                                        Thread.sleep(1000);
                                    }
                                    logger.info("Email report sent.");
                                }
                            }
                            catch (Exception e) {
                                // Any failure in a cycle is logged, and the outer loop starts a
                                // new cycle with the same d.
                                logger.warn("Email report NOT sent", e);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Reached only when reading email_report_weekly throws; this thread then
                        // sends no reports at all.
                        logger.error("Email Report: not started", e);
                    }
                }
            });
            t.start();
        }

        try {
            // port keeps 25 when the setting cannot be read as an int.
            port = Expertsh.getInt("email_port");
        }
        catch (Exception e) {
            port = 25;
        }
        // These masks drive both event routing in mailEvent and the choice of report receivers in
        // sendReport.
        E1 = Configuration.getEmail1();
        E2 = Configuration.getEmail2();
        E3 = Configuration.getEmail3();
        username = Expertsh.get("email_username");
        password = Expertsh.get("email_password");
        // An empty username is stored as null for both credentials.
        if (username.length() == 0) {
            username = null;
            password = null;
        }
    }

    /**
     * Builds a three-bit receiver set: 1 for E1, 2 for E2, 4 for E3. E.g. eventMask 8 with E1 =
     * 12, E2 = 1 and E3 = 8 gives send = 1 | 4 = 5, so receivers 1 and 3 are written. Mask -1 has
     * every bit set and matches any nonzero receiver mask. Returns -1 when no receiver matches or
     * an IOException occurs, otherwise the value returned by sendEmail.
     */
    public static int mailEvent(byte eventMask, byte[] msg, boolean active) {
        try {
            byte send = 0;
            logger.debug("Event " + eventMask + " E1 " + E1 + new String(msg));
            if ((E1 & eventMask) != 0) {
                send |= 1;
            }
            if (((E2 & eventMask) != 0)) {
                send |= 2;
            }
            if (((E3 & eventMask) != 0)) {
                send |= 4;
            }
            logger.debug("Send " + send);
            if (send == 0) {
                return -1;
            }
            // The millisecond timestamp names the message directory; its attach subfolder is
            // created here because sendEmail may write the ucom attachment into it.
            long id = System.currentTimeMillis();
            File fid = new File("/var/log/email/" + id + "/attach/");
            fid.mkdirs();
            return sendEmail(id, send, msg, active);
        }
        catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    static int counter = 0;
    static String logFile = "/home/ftproot/log/datalog.db";
    static String eventlogFile = "/home/ftproot/log/event.db";
    static String logFiles = "/home/ftproot/log/data.snv";
    static String ucomFile = "/var/log/ucom.log";
    /**
     * Subject suffix used only for the periodic report.
     */
    static byte[] subj2 = " - periodic report".getBytes();
    /**
     * Prefixes placed before the event text in both subject and body: stri for active alarms, stro
     * for restores.
     */
    static byte[] stri = " Alarm condition detected: ".getBytes();
    static byte[] stro = " Restore from alarm: ".getBytes();
    private static final byte[] sent = {77, 97, 105, 108, 32, 115, 101, 110, 116};
    /**
     * Read once, when the class is loaded.
     */
    private static String fromAddr = Expertsh.get("email_sender");
    static OutputStream mailOut;
    /**
     * Filled lazily by the first sendEmail or sendReport and reused for every later mail; hostname
     * and ipAddress are set together whenever ipAddress is still null, and mailHost only by
     * sendReport.
     */
    static String model, serialnumber, mailHost, ipAddress, hostname;
    static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    /**
     * SimpleDateFormat is not thread-safe, so every use of edf here is wrapped in synchronized on
     * edf itself; df formats the yyyyMMdd part of report attachment names.
     */
    static SimpleDateFormat edf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

    /**
     * Fills directory id with one receiver file per set bit of send, holding the address read from
     * configuration, then an optional ucom attachment, the subject and an HTML body, and finally
     * runs emailSender on the directory. Returns its exit value, or -1 when any step inside the
     * try throws; an exception while caching host and device details comes before the try and
     * reaches the caller.
     */
    public static int sendEmail(long id, byte send, byte[] event, boolean active) throws IOException {
        int val = -1;
        if (ipAddress == null) {
            hostname = InetAddress.getLocalHost().getHostName();
            ipAddress = TININet.getIPAddressV4();
        }
        if (model == null) {
            model = new String(NetMan.u.UPSMODEL);
        }
        if (serialnumber == null) {
            serialnumber = new String(NetMan.u.TESTNUMBER);
        }
        try {
            // prepare.sh runs, and is waited for, before any file is written into the directory.
            startShellProcess(Runtime.getRuntime().exec("/run/netman/smtp/prepare.sh " + id));

            if ((send & 1) != 0) {
                FileOutputStream frec1 = new FileOutputStream("/var/log/email/" + id + "/receiver1");
                frec1.write(Expertsh.get("email_receiver1").getBytes());
                frec1.close();
            }
            if ((send & 2) != 0) {
                FileOutputStream frec2 = new FileOutputStream("/var/log/email/" + id + "/receiver2");
                frec2.write(Expertsh.get("email_receiver2").getBytes());
                frec2.close();
            }
            if ((send & 4) != 0) {
                FileOutputStream frec3 = new FileOutputStream("/var/log/email/" + id + "/receiver3");
                frec3.write(Expertsh.get("email_receiver3").getBytes());
                frec3.close();
            }
            // The body opens with the timestamp and the alarm or restore text, then a table of
            // device and site details taken from cached values and SNMP settings.
            StringBuilder body = new StringBuilder("<html><body style='font-family:\"sans-serif\";font-size: 11pt'>");
            Date date = new Date();
            synchronized (edf) { body.append(edf.format(date)); }
            if (active) {
                body.append(new String(stri));
            }
            else {
                body.append(new String(stro));
            }
            body.append(new String(event));
            body.append("<table style='font-family:\"sans-serif\";font-size: 10pt'><tr><td style='width:120pt'>&nbsp;</td><td style='width:180pt'>&nbsp;</td></tr>");
            body.append("<tr><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td></tr>");
            // Model and serial number rows are left out when the model text contains ???.
            if (!model.contains("???")) {
                body.append("<tr><td>Device model:</td><td>");
                body.append(model);
                body.append("<tr><td>Serial number:</td><td>");
                body.append(serialnumber);
            }
            body.append("<tr><td>IP address:</td><td>");
            body.append(ipAddress);
            body.append("</td></tr><tr><td>Hostname:</td><td>");
            body.append(hostname);
            body.append("</td></tr><tr><td>System name:</td><td>");
            body.append(Expertsh.get("snmp_sysname"));
            body.append("</td></tr><tr><td>System location:</td><td>");
            body.append(Expertsh.get("snmp_syslocation"));
            body.append("</td></tr><tr><td>Contact name:</td><td>");
            body.append(Expertsh.get("snmp_syscontact"));
            body.append("<tr><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td></tr>");
            body.append("</table></body></html>");

            if (NetMan.email_event_send_ucom) {
                FileInputStream fr = new FileInputStream(ucomFile);
                // The attachment holds at most 12688 bytes, read into a buffer local to this
                // call.
                byte[] buf = new byte[bucom.length];
                // read returns -1 on an empty file, so that is clamped to 0 and an empty
                // attachment is written; a single read may also return fewer bytes than the file
                // holds.
                int n = Math.max(fr.read(buf, 0, buf.length), 0);
                fr.close();
                FileOutputStream dataucom = new FileOutputStream("/var/log/email/" + id + "/attach/dataucom.his");
                dataucom.write(buf, 0, n);
                dataucom.close();
            }
            // The subject is device name, prefix and event text written as raw bytes with nothing
            // between them.
            FileOutputStream fsubj = new FileOutputStream("/var/log/email/" + id + "/subject");
            fsubj.write(Expertsh.get("device_name").getBytes());
            if (active) {
                fsubj.write(stri);
            }
            else {
                fsubj.write(stro);
            }
            fsubj.write(event);
            fsubj.close();
            FileOutputStream fbody = new FileOutputStream("/var/log/email/" + id + "/body");
            fbody.write(body.toString().getBytes());
            fbody.close();
            System.out.println("END");
            String s = "/run/netman/smtp/emailSender --mailPath /var/log/email/" + id;
            System.out.println("Now executing " + s);
            // emailSender gets the directory path; its exit value becomes the result of this
            // method and of mailEvent.
            val = startShellProcess(Runtime.getRuntime().exec(s));
            System.out.print("return value: " + val);
        }
        catch (Exception ex) {
            // A failure here leaves val at -1.
            System.out.print(ex.getMessage());
        }
        return val;
    }

    /**
     * Only its length is read, to size the ucom attachment buffer in sendEmail.
     */
    static byte[] bucom = new byte[12688];

    /**
     * Set by the constructor from email_port; it stays 25 when that read fails.
     */
    public static int port = 25;

    /**
     * Builds and sends the periodic report in directory id, which the caller has already created
     * together with its attach folder. Returns false once emailSender has run, whatever its exit
     * value, and true when any step threw, which the report thread takes as the signal to retry.
     */
    public static boolean sendReport(long id) throws IOException {
        logger.info("Sending email report");
        try {
        if (ipAddress == null) {
            hostname = InetAddress.getLocalHost().getHostName();
            ipAddress = TININet.getIPAddressV4();
            mailHost = Expertsh.get("email_server");
        }
        if (model == null) {
            model = new String(NetMan.u.UPSMODEL);
        }
        if (serialnumber == null) {
            serialnumber = new String(NetMan.u.TESTNUMBER);
        }
            startShellProcess(Runtime.getRuntime().exec("/run/netman/smtp/prepare.sh " + id));

            // Every receiver with a nonzero mask gets the report, whichever event bits it selects.
            if (E1 != 0) {
                FileOutputStream frec1 = new FileOutputStream("/var/log/email/" + id + "/receiver1");
                frec1.write(Expertsh.get("email_receiver1").getBytes());
                frec1.close();
            }
            if (E2 != 0) {
                FileOutputStream frec2 = new FileOutputStream("/var/log/email/" + id + "/receiver2");
                frec2.write(Expertsh.get("email_receiver2").getBytes());
                frec2.close();
            }
            if (E3 != 0) {
                FileOutputStream frec3 = new FileOutputStream("/var/log/email/" + id + "/receiver3");
                frec3.write(Expertsh.get("email_receiver3").getBytes());
                frec3.close();
            }
            StringBuilder body = new StringBuilder("<html><body style='font-family:\"sans-serif\";font-size: 11pt'>");
            Date date = new Date();
            int numEvent = 0;
            // The event count is the exit value of the counting script; 0 is printed as None.
            if (weekly) {
                numEvent = startShellProcess(Runtime.getRuntime().exec("/run/netman/smtp/countLastWeekEvents.sh"));
            }
            else {
                numEvent = startShellProcess(Runtime.getRuntime().exec("/run/netman/smtp/countLastDayEvents.sh"));
            }
            synchronized (edf) { body.append(edf.format(date)); }
            body.append(" SendLog<p>Current status: ");
            body.append(new String(NetMan.status));
            body.append("</p><p>Events since last report: ");
            if (numEvent == 0) {
                body.append("None.");
            }
            else {
                body.append(numEvent);
            }
            body.append("<table style='font-family:\"sans-serif\";font-size: 10pt'><tr><td style='width:120pt'>&nbsp;</td><td style='width:180pt'>&nbsp;</td></tr>");
            body.append("<tr><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td></tr>");
            body.append("<tr><td>Device model:</td><td>");
            body.append(model);
            body.append("<tr><td>Serial number:</td><td>");
            body.append(serialnumber);
            body.append("<tr><td>IP address:</td><td>");
            body.append(ipAddress);
            body.append("</td></tr><tr><td>Hostname:</td><td>");
            body.append(hostname);
            body.append("</td></tr><tr><td>System name:</td><td>");
            body.append(Expertsh.get("snmp_sysname"));
            body.append("</td></tr><tr><td>System location:</td><td>");
            body.append(Expertsh.get("snmp_syslocation"));
            body.append("</td></tr><tr><td>Contact name:</td><td>");
            body.append(Expertsh.get("snmp_syscontact"));
            body.append("<tr><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td></tr>");
            body.append("</table></body></html>");

            // The attach/event and attach/data files renamed below are not written by this method;
            // when one is missing the move throws and the failure is only logged.
            startShellProcess(Runtime.getRuntime().exec("/run/netman/sql/email.sh " + id));

            FileOutputStream fsubj = new FileOutputStream("/var/log/email/" + id + "/subject");
            fsubj.write(Expertsh.get("device_name").getBytes());
            fsubj.write(subj2);
            fsubj.close();
            FileOutputStream fbody = new FileOutputStream("/var/log/email/" + id + "/body");
            fbody.write(body.toString().getBytes());
            fbody.close();

            // Attachment names take the form deviceName_yyyyMMdd.event.csv and
            // deviceName_yyyyMMdd.data.csv, dated by the report time.
            String sdf = df.format(date);
            // attachment names use the serial number, or the device name if the serial number is too short
            String deviceName = new String(NetMan.u.TESTNUMBER).trim();
            // E.g. a TESTNUMBER of "  12 " trims to "12", length 2, so the device_name setting is
            // used instead.
            if (deviceName.length() < 4) {
                deviceName = Expertsh.get("device_name");
            }
            try {
                // Both moves share one try, so if the event file is missing the data file is not
                // renamed either.
                Files.move(Paths.get("/var/log/email/" + id + "/attach/event"), Paths.get("/var/log/email/" + id + "/attach/" + deviceName + "_" + sdf + ".event.csv"));
                Files.move(Paths.get("/var/log/email/" + id + "/attach/data"), Paths.get("/var/log/email/" + id + "/attach/" + deviceName + "_" + sdf + ".data.csv"));
            }
            catch (Exception e) {
                logger.info("no data log", e);
            }

            String s = "/run/netman/smtp/emailSender --mailPath /var/log/email/" + id;
            int v = startShellProcess(Runtime.getRuntime().exec(s));
            logger.info("emailSender return " + v);
            // The emailSender exit value is only logged; reaching this line counts as sent.
            return false;
        }
        catch (Exception ex) {
            logger.error("Mail: Error sending message", ex);
        }
        // Reached only through the catch above, which makes the caller retry.
        return true;
    }

    public void powerOFF(boolean on) {
    }

    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise) {
        // Any event not listed here sends nothing.
        switch (event) {
            case DEVICE_LOCK:
                // (byte) -128 is mask 0x80.
                mailEvent((byte) -128, "Device Lock".getBytes(), rise);
                break;
            case ENV_IO_1:
                // Mask -1 has every bit set, so any receiver with a nonzero mask gets
                // environmental alarms.
                mailEvent((byte) -1, "Environmental sensor 1 input alarm".getBytes(), rise);
                break;
            case ENV_IO_2:
                mailEvent((byte) -1, "Environmental sensor 2 input alarm".getBytes(), rise);
                break;
            case ENV_IO_3:
                mailEvent((byte) -1, "Environmental sensor 3 input alarm".getBytes(), rise);
                break;
            case ENV_IO_4:
                mailEvent((byte) -1, "Environmental sensor 4 input alarm".getBytes(), rise);
                break;
            case ENV_IO_5:
                mailEvent((byte) -1, "Environmental sensor 5 input alarm".getBytes(), rise);
                break;
            case ENV_IO_6:
                mailEvent((byte) -1, "Environmental sensor 6 input alarm".getBytes(), rise);
                break;
            case ENV_TEMP_HIGH_1:
                if (rise) {
                    // On alarm the text carries the current reading of sensor index 0 (sensor 1);
                    // the restore text has no reading.
                    mailEvent((byte) -1, getTemp("Environmental sensor 1 high temp alarm", 0).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 1 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_2:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 2 high temp alarm", 1).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 2 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_3:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 3 high temp alarm", 2).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 3 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_4:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 4 high temp alarm", 3).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 4 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_5:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 5 high temp alarm", 4).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 5 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_6:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 6 high temp alarm", 5).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 6 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_1:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 1 low temp alarm", 0).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 1 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_2:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 2 low temp alarm", 1).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 2 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_3:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 3 low temp alarm", 2).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 3 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_4:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 4 low temp alarm", 3).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 4 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_5:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 5 low temp alarm", 4).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 5 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_6:
                if (rise) {
                    mailEvent((byte) -1, getTemp("Environmental sensor 6 low temp alarm", 5).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 6 low temp alarm".getBytes(), rise);
                }
                break;

            case ENV_HUM_HIG_1:
                if (rise) {
                    // Humidity alarms append the reading the same way, through getHum.
                    mailEvent((byte) -1, getHum("Environmental sensor 1 high humidity alarm", 0).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 1 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_2:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 2 high humidity alarm", 1).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 2 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_3:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 3 high humidity alarm", 2).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 3 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_4:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 4 high humidity alarm", 3).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 4 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_5:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 5 high humidity alarm", 4).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 5 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_6:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 6 high humidity alarm", 5).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 6 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_1:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 1 low humidity alarm", 0).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 1 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_2:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 2 low humidity alarm", 1).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 2 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_3:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 3 low humidity alarm", 2).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 3 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_4:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 4 low humidity alarm", 3).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 4 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_5:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 5 low humidity alarm", 4).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 5 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_6:
                if (rise) {
                    mailEvent((byte) -1, getHum("Environmental sensor 6 low humidity alarm", 5).getBytes(), rise);
                }
                else {
                    mailEvent((byte) -1, "Environmental sensor 6 low humidity alarm".getBytes(), rise);
                }
                break;
        }
    }

    private String getTemp(String msg, int sensor) {
        // Each sensor owns four ONEWIRE bytes starting at sensor * 4, and bytes 2 and 3 form a
        // 16-bit value with a signed high byte. E.g. sensor 1 reads indexes 6 and 7; bytes 1 and
        // 44 give 256 + 44 = 300, which updateArray writes as digits 3 and 0 in slots 2 and 3 and
        // 0 in slot 5. A negative high byte gives a negative value, which updateArray turns into
        // 0.
        return msg + new String(updateArray(NetMan.u.ONEWIRE[sensor * 4 + 2] * 256 + (NetMan.u.ONEWIRE[sensor * 4 + 3] & 0xff))) + "&deg;C";
    }

    private String getHum(String msg, int sensor) {
        // Humidity is byte 1 of the sensor's block, appended as a signed decimal right after the
        // text with no space; e.g. sensor 2 reads index 9.
        return msg + NetMan.u.ONEWIRE[sensor * 4 + 1] + "RH";
    }


    /**
     * Output buffer of updateArray, overwritten on every call.
     */
    byte[] temp5 = new byte[6];

    /**
     * Writes val as six bytes. Slots 0 to 3 hold the ten-thousands, thousands, hundreds and tens
     * digits, each 0x30 plus the digit, or keep 32 when val is too small to have that digit; slot
     * 4 stays fixed and slot 5 always holds the units digit. Negative input becomes 0, so only
     * slot 5 changes; above 99999 only the low five digits appear. Returns temp5 itself, so
     * callers must copy it before the next call, as getTemp does with new String.
     */
    private byte[] updateArray(int val) {
        if (val < 0) val = 0;
        temp5[0] = 32;
        temp5[1] = 32;
        temp5[2] = 32;
        temp5[3] = 32;
        temp5[4] = 46;
        temp5[5] = 32;

        if (val > 9999) temp5[0] = (byte) (0x30 + (val / 10000) % 10);
        if (val > 999) temp5[1] = (byte) (0x30 + (val / 1000) % 10);
        if (val > 99) temp5[2] = (byte) (0x30 + (val / 100) % 10);
        if (val > 9) temp5[3] = (byte) (0x30 + (val / 10) % 10);

        temp5[5] = (byte) (0x30 + val % 10);

        return temp5;
    }

    /**
     * No mail is sent for state changes.
     */
    public void processState(DefaultCommStatus.VUState event, boolean rise) {
    }

    /**
     * Drains stdout and stderr on their own threads so the child cannot stall on a full pipe, then
     * blocks until the child exits and returns its exit value. Callers rely on this wait to run
     * the scripts in order and to read counts from exit values.
     */
    private static int startShellProcess(Process p) throws InterruptedException {
        StreamGobbler errorGobbler1 = new StreamGobbler(p.getErrorStream(), "ERROR");
        StreamGobbler outputGobbler1 = new StreamGobbler(p.getInputStream(), "OUTPUT");
        errorGobbler1.start();
        outputGobbler1.start();
        p.waitFor();
        return p.exitValue();
    }
}
