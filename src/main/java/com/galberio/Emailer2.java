/*
 * Sends alarm and restore e-mails and a periodic status report for a UPS device. Each message is
 * staged as files in its own directory under /var/log/email, and external shell scripts and an
 * emailSender program then run over that directory. UPS callbacks and environmental events call
 * mailEvent with a one-byte mask, which is ANDed with the three receiver masks E1..E3 to pick
 * recipients; sendEmail then writes the receiver, subject, body and optional attachment files and
 * runs the sender. An optional background thread waits for midnight (Saturday into Sunday when
 * weekly) and calls sendReport, retrying every ten minutes while it reports failure. The receiver
 * masks, credentials and cached host details are static and shared, and until the constructor
 * loads E1..E3 they are zero, so mailEvent sends nothing.
 */
package com.galberio;

import com.fenlavan.tininet.TININet;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;
import com.galberio.system.Utils;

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
 * Each UPS callback maps one condition to an event mask and a fixed message, and passes its
 * boolean as the active flag: true gives an "Alarm condition detected" mail and false a "Restore
 * from alarm" mail.
 */
public class Emailer2 implements RielloServer {
    static final Logger logger = LoggerFactory.getLogger(Emailer2.class);
    /**
     * Per-receiver event masks for receivers 1, 2 and 3, loaded by the constructor; a receiver
     * gets an event mail when its mask shares a set bit with the event's mask.
     */
    static byte E1;
    static byte E2;
    static byte E3;
    /**
     * SMTP credentials from configuration; both are set to null when the configured username is
     * empty.
     */
    static String username;
    static String password;
    /**
     * Read once, when the reporter thread starts; it sets both how long that thread waits and
     * which event-count script sendReport runs.
     */
    static boolean weekly;

    /**
     * Does nothing, so no mail is sent for this callback.
     */
    public void upsOn(boolean b) {
    }

    @Override
    public void onBattery() {
        // Going on battery is reported as an alarm under mask 0x08.
        mailEvent((byte) 8, "On battery".getBytes(), true);
    }

    @Override
    public void onLine() {
        // Sends the same "On battery" text and mask with active false, so returning to line power
        // arrives as a restore of the on-battery alarm.
        mailEvent((byte) 8, "On battery".getBytes(), false);
    }

    @Override
    public void alarm(boolean b) {
        mailEvent((byte) 32, "UPS alarm present (SENTR level 3)".getBytes(), b);
    }

    @Override
    public void internalAlarm(boolean b) {
        // The mask (byte) -128 is bit 7; it reaches only receivers whose own mask has bit 7 set,
        // because both bytes are sign-extended before the AND.
        mailEvent((byte) -128, "UPS internal anomaly present (SENTR level 2)".getBytes(), b);
    }

    @Override
    public void batteryBad(boolean b) {
        mailEvent((byte) 32, "Replace battery".getBytes(), b);
    }

    @Override
    public void lowBattery(boolean b) {
        mailEvent((byte) 4, "Battery low".getBytes(), b);
    }

    @Override
    public void overtemperature(boolean b) {
        mailEvent((byte) 64, "Overtemperature".getBytes(), b);
    }

    @Override
    public void overLoad(boolean b) {
        mailEvent((byte) 64, "Overload".getBytes(), b);
    }

    @Override
    public void onBypass(boolean b) {
        mailEvent((byte) 16, "On Bypass".getBytes(), b);
    }

    @Override
    public void commLost(boolean b) {
        mailEvent((byte) 2, "Communication lost".getBytes(), b);
    }

    @Override
    public void upsFail(boolean b) {
        mailEvent((byte) 32, "UPS Failure".getBytes(), b);
    }

    @Override
    public void upsLock(boolean b) {
        mailEvent((byte) -128, "UPS Lock".getBytes(), b);
    }

    @Override
    public void solWait(boolean b) {
        mailEvent((byte) -128, "PV Wait".getBytes(), b);
    }

    @Override
    public void solFault(boolean b) {
        mailEvent((byte) 64, "PV Fault".getBytes(), b);
    }

    @Override
    public void solPermanentFault(boolean b) {
        mailEvent((byte) 32, "PV Permanent Fault".getBytes(), b);
    }

    /**
     * Does nothing, so no mail is sent for this callback.
     */
    @Override
    public void syncroBad(boolean b) {
    }

    @Override
    public void overloadT(boolean b) {
        mailEvent((byte) 64, "Overload/overtemperature".getBytes(), b);
    }

    @Override
    public void xtsFail(boolean b) {
        mailEvent((byte) 32, "xTS failure".getBytes(), b);
    }

    @Override
    public void transAct(boolean b) {
        mailEvent((byte) 4, "Transfer active".getBytes(), b);
    }

    @Override
    public void source1Bad(boolean b) {
        mailEvent((byte) 8, "Source S1 bad".getBytes(), b);
    }

    @Override
    public void source2Bad(boolean b) {
        mailEvent((byte) 8, "Source S2 bad".getBytes(), b);
    }

    @Override
    public void irmsBlackout(boolean b, int line) {
        if (!b) {
            mailEvent((byte) 8, "Blackout".getBytes(), b);
        } else if (line == 0) {
            mailEvent((byte) 8, "Blackout line A".getBytes(), b);
        } else {
            mailEvent((byte) 8, "Blackout line B".getBytes(), b);
        }
    }

    @Override
    public void irmsOverload(boolean b, int line) {
        // The line number is ignored, so an overload on either line produces the same mail as
        // overLoad.
        overLoad(b);
    }

    /**
     * Prepares the mail spool, optionally starts the report thread, and loads the port, receiver
     * masks and credentials into static fields; every new instance overwrites these for all users.
     */
    public Emailer2(boolean create_reporter) {
        File f = new File("/var/log/email");

        // Runs the SMTP init script only when the spool directory /var/log/email does not exist
        // yet; a failure is logged and construction goes on.
        if (!f.exists()) {
            try {
               Utils.startShellProcess("/run/netman/smtp/init.sh");

            } catch (Exception ex) {
                logger.error(null, ex);

            }
        }
        // The thread loops forever, so it should be started only once per process. It first
        // reaches sendReport after the hour turns to 0 plus a ten-minute sleep, which is long
        // after the masks below are set.
        if (create_reporter) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An exception here, such as a missing key, ends the thread through the
                        // outer catch, and no report is ever sent.
                        weekly = ConfigDB.getBool("email_report_weekly");
                        boolean aboutTime = true;
                        Date d = new Date();
                        while (true) {
                            try {
                                // In weekly mode it sleeps in whole-day steps until getDay()
                                // returns 6 (Saturday). For example, started on Friday at 10:00 it
                                // wakes on Saturday at 10:00, and the hour loop below then carries
                                // it to 23:xx.
                                if (weekly) {
                                    while (d.getDay() != 6) {
                                        Thread.sleep(24 * 3600000);
                                        d.setTime(System.currentTimeMillis());
                                    }
                                }
                                // Coarse-to-fine wait: hourly steps until 23:xx, then minute steps
                                // until 23:59, so the loop below polls by the second for only
                                // about a minute before midnight.
                                while (d.getHours() != 23) {
                                    Thread.sleep(3600000);
                                    d.setTime(System.currentTimeMillis());
                                }
                                while (d.getMinutes() != 59) {
                                    Thread.sleep(60000);
                                    d.setTime(System.currentTimeMillis());
                                }
                                boolean badEmail;
                                aboutTime = true;
                                // Polls every second until the hour reads 0. It sends one report,
                                // clears aboutTime, and then leaves on the next pass.
                                while (true) {
                                    long id;

                                    if (aboutTime == true) {
                                        d.setTime(System.currentTimeMillis());
                                        if (d.getHours() == 0) {
                                            // Waits ten more minutes after midnight before taking
                                            // the id, so the report is built at about 00:10.
                                            Thread.sleep(600000);
                                            // The id is the current millisecond count; it names
                                            // the directory that sendReport fills and that the
                                            // sender reads.
                                            id = System.currentTimeMillis();
                                            File fid = new File("/var/log/email/" + id + "/attach/");
                                            fid.mkdirs();
                                            badEmail = sendReport(id);
                                            // sendReport returns true only when it throws, so the
                                            // same id and directory are retried every ten minutes
                                            // until a run completes.
                                            while (badEmail) {
                                                logger.info("Email report delayed 10 min.");
                                                Thread.sleep(600000);
                                                badEmail = sendReport(id);
                                            }
                                            aboutTime = false;
                                        }
                                        Thread.sleep(1000);
                                    }
                                    else break;
                                }
                                // After this, d still holds a time in hour 0, so the next pass
                                // waits a full day (or until the next Saturday) before sending
                                // again.
                                logger.info("Email report sent.");
                            }
                            catch (Exception e) {
                                // Any failure during one cycle is logged and the outer loop starts
                                // a new wait, so a single failure does not stop the reporter.
                                logger.warn("Email report NOT sent", e);

                            }
                        }
                    } catch (Exception e) {
                        logger.error("Email Report: not started", e);

                    }
                }
            });
            t.start();
        }

        try {
            // Falls back to port 25 when the configured value cannot be read.
            port = ConfigDB.getInt("email_port");
        } catch (Exception e) {
            port = 25;

        }
        E1 = Configuration.getEmail1();
        E2 = Configuration.getEmail2();
        E3 = Configuration.getEmail3();
        username = ConfigDB.get("email_username");
        password = ConfigDB.get("email_password");
        // An empty username means no authentication, and the password is dropped along with it.
        if (username.length() == 0) {
            username = null;
            password = null;
        }

    }

    /**
     * Returns -1 when no receiver matches or an IOException occurs, otherwise the value from
     * sendEmail. Example: with mask 8, E1 = 0x0C, E2 = 0x01 and E3 = 0, only E1 & 8 is nonzero, so
     * send = 0x01 and only receiver1 is written. A mask of -1 matches any receiver whose mask is
     * nonzero.
     */
    public static int mailEvent(byte eventMask, byte[] msg, boolean active) {
        try {
            byte send = 0;
            logger.debug("Event " + eventMask + " E1 " + E1 + new String(msg));
            // Bits 0x01, 0x02 and 0x04 of send stand for receivers 1, 2 and 3, and sendEmail reads
            // them back in the same order.
            if ((E1 & eventMask) != 0x00) {
                send |= 0x01;
            }
            if ((E2 & eventMask) != 0x00) {
                send |= 0x02;
            }
            if ((E3 & eventMask) != 0x00) {
                send |= 0x04;
            }
            logger.debug("Send " + send);
            if (send == 0)
                return -1;
            // The message directory is named by the current millisecond, so ids are distinct only
            // for calls made in different milliseconds. mkdirs also creates the attach subfolder
            // before sendEmail writes into it.
            long id = System.currentTimeMillis();
            File fid = new File("/var/log/email/" + id + "/attach/");
            fid.mkdirs();
            return sendEmail(id, send, msg, active);

        } catch (IOException e) {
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
     * Suffix added to the device name to form the periodic report's subject.
     */
    static byte[] subj2 = " - periodic report".getBytes();
    /**
     * Prefixes put before the event text in both subject and body: stri when the condition becomes
     * active, stro when it clears.
     */
    static byte[] stri = " Alarm condition detected: ".getBytes();
    static byte[] stro = " Restore from alarm: ".getBytes();
    private final static byte[] sent = {77, 97, 105, 108, 32, 115, 101, 110, 116};
    private static String fromAddr = ConfigDB.get("email_sender");
    static OutputStream mailOut;
    static String model;
    static String serialnumber;
    /**
     * Mail server name, set only by sendReport when it first fills the host details.
     */
    static String mailHost;
    /**
     * Host details cached by the first sendEmail or sendReport call; a non-null ipAddress marks
     * them as loaded, and they are not re-read afterwards.
     */
    static String ipAddress;
    static String hostname;
    /**
     * df gives the yyyyMMdd date used in report attachment names. edf gives the timestamp at the
     * top of each mail body and is locked while formatting because SimpleDateFormat is not
     * thread-safe and is shared with the reporter thread.
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
    static SimpleDateFormat edf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

    /**
     * Stages one event mail in /var/log/email/<id> and runs the sender on it. The steps are: run
     * prepare.sh, write a receiver file for each set bit of send, build the HTML body, write the
     * optional ucom attachment, write the subject and body, then run emailSender. Returns the
     * sender's exit value, or -1 when any step throws.
     */
    private static int sendEmail(long id, byte send, byte[] event, boolean active) throws IOException {
        int val = -1;

        // Hostname and IP are looked up only on the first call, so later address changes are not
        // seen.
        if (ipAddress == null) {
            hostname = InetAddress.getLocalHost().getHostName();
            ipAddress = TININet.getIPAddress();
        }
        // Model and serial are taken from NetMan.u once and cached as Strings.
        if (model == null) {
            model = new String(NetMan.u.UPSMODEL);
        }
        if (serialnumber == null) {
            serialnumber = new String(NetMan.u.TESTNUMBER);
        }
        try {
            // prepare.sh runs before any file is written, so the directory setup it does comes
            // before the receiver, subject and body files.
            Utils.startShellProcess("/run/netman/smtp/prepare.sh " + id);
            // Each receiver file holds only the configured address, with no newline.
            if ((send & 0x01) != 0x00) {
                FileOutputStream frec1 = new FileOutputStream("/var/log/email/" + id + "/receiver1");
                frec1.write(ConfigDB.get("email_receiver1").getBytes());
                frec1.close();
            }
            if ((send & 0x02) != 0x00) {
                FileOutputStream frec2 = new FileOutputStream("/var/log/email/" + id + "/receiver2");
                frec2.write(ConfigDB.get("email_receiver2").getBytes());
                frec2.close();
            }
            if ((send & 0x04) != 0x00) {
                FileOutputStream frec3 = new FileOutputStream("/var/log/email/" + id + "/receiver3");
                frec3.write(ConfigDB.get("email_receiver3").getBytes());
                frec3.close();
            }
            StringBuilder body = new StringBuilder("<html><body style='font-family:\"sans-serif\";font-size: 11pt'>");
            Date date = new Date();
            synchronized (edf) { body.append(edf.format(date)); }
            if (active) {
                body.append(new String(stri));
            } else {
                body.append(new String(stro));
            }
            body.append(new String(event));
            body.append("<table style='font-family:\"sans-serif\";font-size: 10pt'><tr><td style='width:120pt'>&nbsp;</td><td style='width:180pt'>&nbsp;</td></tr><tr><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td></tr>");
            // The model and serial rows are left out when the model text contains "???".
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
            body.append(ConfigDB.get("device_name"));
            body.append("</td></tr><tr><td>System location:</td><td>");
            body.append(ConfigDB.get("snmp_syslocation"));
            body.append("</td></tr><tr><td>Contact name:</td><td>");
            body.append(ConfigDB.get("snmp_syscontact"));
            body.append("<tr><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td></tr></table></body></html>");
            // The ucom attachment holds at most 12688 bytes, read into a buffer local to this call.
            if (NetMan.email_event_send_ucom) {
                // fr.read returns -1 on an empty file; Math.max turns that into 0, so an empty
                // dataucom.his is still written.
                FileInputStream fr = new FileInputStream(ucomFile);
                byte[] buf = new byte[bucom.length];
                int n = Math.max(fr.read(buf, 0, buf.length), 0);
                fr.close();
                FileOutputStream dataucom = new FileOutputStream("/var/log/email/" + id + "/attach/dataucom.his");
                dataucom.write(buf, 0, n);
                dataucom.close();
            }
            // Subject is the device name, then the alarm or restore prefix, then the raw event
            // bytes. Humidity and temperature events therefore carry their reading in the subject
            // too.
            FileOutputStream fsubj = new FileOutputStream("/var/log/email/" + id + "/subject");
            fsubj.write(ConfigDB.get("device_name").getBytes());
            if (active) {
                fsubj.write(stri);
            } else {
                fsubj.write(stro);
            }
            fsubj.write(event);
            fsubj.close();
            FileOutputStream fbody = new FileOutputStream("/var/log/email/" + id + "/body");
            fbody.write(body.toString().getBytes());
            fbody.close();
            System.out.println("END");
            // The sender gets the whole message directory, so every file written above must be in
            // place before this runs.
            String s = "/run/netman/smtp/emailSender --mailPath /var/log/email/" + id;
            System.out.println("Now executing " + s);
            val = Utils.startShellProcess(s);
            System.out.print("return value: " + val);

        } catch (Exception ex) {
            // Errors are only printed, and val stays -1 unless the sender already returned.
            System.out.print(ex.getMessage());

        }
        return val;

    }

    /**
     * Only its length is used, to size the ucom read buffer in sendEmail.
     */
    static byte[] bucom = new byte[12688];
    /**
     * Default SMTP port; the constructor replaces it with the configured value when that can be
     * read.
     */
    public static int port = 25;

    /**
     * Builds the periodic report in /var/log/email/<id>, whose attach folder the caller creates,
     * and runs the sender. Returns false once every step has run, whatever the sender's exit
     * value, and true only when an exception is thrown. The reporter thread treats true as a
     * reason to retry.
     */
    public static boolean sendReport(long id) throws IOException {
        logger.info("Sending email report");
        try {
        // Fills the same host cache as sendEmail and also reads mailHost; if sendEmail has already
        // run, ipAddress is set and mailHost stays unread.
        if (ipAddress == null) {
            hostname = InetAddress.getLocalHost().getHostName();
            ipAddress = TININet.getIPAddress();
            mailHost = ConfigDB.get("email_server");
        }
        if (model == null) {
            model = new String(NetMan.u.UPSMODEL);
        }
        if (serialnumber == null) {
            serialnumber = new String(NetMan.u.TESTNUMBER);
        }
            Utils.startShellProcess("/run/netman/smtp/prepare.sh " + id);
            // Unlike event mails, the report goes to every receiver whose mask is nonzero.
            if ((E1) != 0x00) {
                FileOutputStream frec1 = new FileOutputStream("/var/log/email/" + id + "/receiver1");
                frec1.write(ConfigDB.get("email_receiver1").getBytes());
                frec1.close();
            }
            if ((E2) != 0x00) {
                FileOutputStream frec2 = new FileOutputStream("/var/log/email/" + id + "/receiver2");
                frec2.write(ConfigDB.get("email_receiver2").getBytes());
                frec2.close();
            }
            if ((E3) != 0x00) {
                FileOutputStream frec3 = new FileOutputStream("/var/log/email/" + id + "/receiver3");
                frec3.write(ConfigDB.get("email_receiver3").getBytes());
                frec3.close();
            }
            StringBuilder body = new StringBuilder("<html><body style='font-family:\"sans-serif\";font-size: 11pt'>");
            Date date = new Date();
            int numEvent = 0;
            // The script's int result is used as the number of events; weekly mode counts the last
            // week, otherwise the last day.
            if (weekly) {
                numEvent = Utils.startShellProcess("/run/netman/smtp/countLastWeekEvents.sh");
            }
            else {
                numEvent = Utils.startShellProcess("/run/netman/smtp/countLastDayEvents.sh");
            }
            synchronized (edf) { body.append(edf.format(date)); }
            body.append(" SendLog<p>Current status: ");
            body.append(new String(NetMan.status));
            body.append("</p><p>Events since last report: ");
            // A count of 0 is shown as "None.", any other value as the number.
            if (numEvent == 0) {
                body.append("None.");
            }
            else {
                body.append(numEvent);
            }
            body.append("<table style='font-family:\"sans-serif\";font-size: 10pt'><tr><td style='width:120pt'>&nbsp;</td><td style='width:180pt'>&nbsp;</td></tr><tr><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td><td style='border-bottom:solid windowtext 1.0pt'>&nbsp;</td></tr>");
            body.append("<tr><td>Device model:</td><td>");
            body.append(model);
            body.append("<tr><td>Serial number:</td><td>");
            body.append(serialnumber);
            body.append("<tr><td>IP address:</td><td>");
            body.append(ipAddress);
            body.append("</td></tr><tr><td>Hostname:</td><td>");
            body.append(hostname);
            body.append("</td></tr><tr><td>System name:</td><td>");
            body.append(ConfigDB.get("device_name"));
            body.append("</td></tr><tr><td>System location:</td><td>");
            body.append(ConfigDB.get("snmp_syslocation"));
            body.append("</td></tr><tr><td>Contact name:</td><td>");
            body.append(ConfigDB.get("snmp_syscontact"));
            body.append("<tr><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td><td style='border-top:solid windowtext 1.0pt'>&nbsp;</td></tr></table></body></html>");
            // email.sh is run with the id before the attachments are renamed; the renames below
            // expect attach/event and attach/data inside this message directory.
            Utils.startShellProcess("/run/netman/sql/email.sh " + id);
            FileOutputStream fsubj = new FileOutputStream("/var/log/email/" + id + "/subject");
            fsubj.write(ConfigDB.get("device_name").getBytes());
            fsubj.write(subj2);
            fsubj.close();
            FileOutputStream fbody = new FileOutputStream("/var/log/email/" + id + "/body");
            fbody.write(body.toString().getBytes());
            fbody.close();
            // Example: a trimmed serial of "AB1234" on a date formatted as 20240102 (yyyyMMdd)
            // gives attachments named AB1234_20240102.event.csv and AB1234_20240102.data.csv.
            String dateText = df.format(date);
            String deviceName = new String(NetMan.u.TESTNUMBER).trim();
            // A trimmed serial shorter than four characters is replaced by the configured device
            // name.
            if (deviceName.length() < 4) {
                deviceName = ConfigDB.get("device_name");
            }
            // If the first move throws, for instance because Files.move finds no source file, the
            // second move is skipped. The exception is only logged, and the report is still sent.
            try {
                Files.move(Paths.get("/var/log/email/" + id + "/attach/event"),
                        Paths.get("/var/log/email/" + id + "/attach/" + deviceName + "_" + dateText + ".event.csv"));
                Files.move(Paths.get("/var/log/email/" + id + "/attach/data"),
                        Paths.get("/var/log/email/" + id + "/attach/" + deviceName + "_" + dateText + ".data.csv"));

                }            catch (Exception e) {
                logger.info("No data log", e);

            }
            String s = "/run/netman/smtp/emailSender --mailPath /var/log/email/" + id;
            int v = Utils.startShellProcess(s);
            logger.info("emailSender return " + v);
            // Success means only that no exception occurred; the sender's return value v is logged
            // but not checked.
            return false;

        } catch (Exception ex) {
            logger.error("Mail: Error sending message", ex);
            // Returning true makes the reporter thread wait ten minutes and call again with the
            // same id.
            return true;

        }

    }

    /**
     * Does nothing, so no mail is sent for this callback.
     */
    @Override
    public void powerOFF(boolean b) {
    }

    /**
     * Does nothing; state changes produce no mail.
     */
    @Override
    public void processState(DefaultCommStatus.VUState event, boolean rise) {
    }

    /**
     * Every environmental event uses mask -1, so it reaches any receiver with a nonzero mask.
     * DEVICE_LOCK uses bit 7, and any event value not listed in the switch sends nothing.
     */
    @Override
    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise) {

        switch (event) {
            // For sensor n, index n-1 selects the reading. A raised alarm appends the current
            // value, and a cleared alarm sends only the plain text.
            case ENV_HUM_HIG_1:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 1 high humidity alarm", 0).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 1 high humidity alarm".getBytes(), rise);
                }
            break;
            case ENV_HUM_HIG_2:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 2 high humidity alarm", 1).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 2 high humidity alarm".getBytes(), rise);
                }
            break;
            case ENV_HUM_HIG_3:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 3 high humidity alarm", 2).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 3 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_4:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 4 high humidity alarm", 3).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 4 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_5:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 5 high humidity alarm", 4).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 5 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_HIG_6:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 6 high humidity alarm", 5).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 6 high humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_1:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 1 low humidity alarm", 0).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 1 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_2:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 2 low humidity alarm", 1).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 2 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_3:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 3 low humidity alarm", 2).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 3 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_4:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 4 low humidity alarm", 3).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 4 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_5:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 5 low humidity alarm", 4).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 5 low humidity alarm".getBytes(), rise);
                }
                break;
            case ENV_HUM_LOW_6:
                if (rise) {
                    mailEvent((byte) -1,
                            getHum("Environmental sensor 6 low humidity alarm", 5).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 6 low humidity alarm".getBytes(), rise);
                }
                break;
            // Input alarms carry no reading; the same text is used for both raise and clear.
            case ENV_IO_1:
                mailEvent((byte) -1,
                        "Environmental sensor 1 input alarm".getBytes(), rise);
                break;
            case ENV_IO_2:
                mailEvent((byte) -1,
                        "Environmental sensor 2 input alarm".getBytes(), rise);
                break;
            case ENV_IO_3:
                mailEvent((byte) -1,
                        "Environmental sensor 3 input alarm".getBytes(), rise);
                break;
            case ENV_IO_4:
                mailEvent((byte) -1,
                        "Environmental sensor 4 input alarm".getBytes(), rise);
                break;
            case ENV_IO_5:
                mailEvent((byte) -1,
                        "Environmental sensor 5 input alarm".getBytes(), rise);
                break;
            case ENV_IO_6:
                mailEvent((byte) -1,
                        "Environmental sensor 6 input alarm".getBytes(), rise);
                break;
            case ENV_TEMP_HIGH_1: {
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 1 high temp alarm", 0).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 1 high temp alarm".getBytes(), rise);
                }
            }
            break;
            case ENV_TEMP_HIGH_2:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 2 high temp alarm", 1).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 2 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_3:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 3 high temp alarm", 2).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 3 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_4:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 4 high temp alarm", 3).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 4 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_5:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 5 high temp alarm", 4).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 5 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_HIGH_6:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 6 high temp alarm", 5).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 6 high temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_1:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 1 low temp alarm", 0).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 1 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_2:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 2 low temp alarm", 1).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 2 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_3:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 3 low temp alarm", 2).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 3 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_4:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 4 low temp alarm", 3).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 4 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_5:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 5 low temp alarm", 4).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 5 low temp alarm".getBytes(), rise);
                }
                break;
            case ENV_TEMP_LOW_6:
                if (rise) {
                    mailEvent((byte) -1,
                            getTemp("Environmental sensor 6 low temp alarm", 5).getBytes(), rise);
                } else {
                    mailEvent((byte) -1,
                            "Environmental sensor 6 low temp alarm".getBytes(), rise);
                }
                break;

            // Sent only to receivers whose mask has bit 7 set.
            case DEVICE_LOCK:
                mailEvent((byte) -128, "Device Lock".getBytes(), rise);
        }

    }

    /**
     * Combines the two bytes at ONEWIRE[4i+2] (high) and [4i+3] (low) into a value in tenths and
     * formats it with one decimal. Example: bytes 0 and 235 give 235, so sensor 1 yields the
     * message followed by "  23.5&deg;C", which renders as a degree sign in the HTML body.
     */
    private String getTemp(String msg, int i) {
        return msg + new String(updateArray(NetMan.u.ONEWIRE[i * 4 + 2] * 256 + (NetMan.u.ONEWIRE[i * 4 + 3] & 0xFF))) + '&' + "deg;C";
    }

    /**
     * Appends the byte at ONEWIRE[4i+1] directly after the text. For example, a reading of 45
     * gives "...humidity alarm45RH".
     */
    private String getHum(String msg, int i) {
        return msg + NetMan.u.ONEWIRE[i * 4 + 1] + "RH";
    }

    /**
     * Scratch buffer reused by every updateArray call, so its content must be copied, as getTemp
     * does with new String, before the next call.
     */
    byte[] temp6 = new byte[6];

    /**
     * Formats val as a right-aligned "dddd.d" with blanks instead of leading zeros. Examples: 235
     * gives "  23.5", and 5 gives "    .5". Negative values are shown as 0.
     */
    private byte[] updateArray(int val) {
        if (val < 0) val = 0;
        temp6[0] = ' ';
        temp6[1] = ' ';
        temp6[2] = ' ';
        temp6[3] = ' ';
        temp6[4] = '.';
        temp6[5] = ' ';
        // Each digit position is filled only when val is large enough to need it; the other
        // positions stay blank.
        if (val > 9999) {
            temp6[0] = (byte) ('0' + (val / 10000) % 10);
        }
        if (val > 999) {
            temp6[1] = (byte) ('0' + ((val / 1000) % 10));
        }
        if (val > 99) {
            temp6[2] = (byte) ('0' + ((val / 100) % 10));
        }
        if (val > 9) {
            temp6[3] = (byte) ('0' + ((val / 10) % 10));
        }
        // The last digit is always written, after the fixed decimal point in temp6[4].
        temp6[5] = (byte) ('0' + (val % 10));
        return temp6;
    }

}
