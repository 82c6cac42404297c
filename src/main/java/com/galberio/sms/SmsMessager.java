/*
 * Turns UPS event callbacks into SMS alerts and, when enabled, into scheduled status reports for
 * up to three phone numbers, all sent through an external shell script. Each event handler passes
 * sendSMS a one-bit event mask, a fixed text and whether the condition started or ended. sendSMS
 * tests that bit against the per-phone masks E1, E2 and E3 to choose which of phone1, phone2 and
 * phone3 receive the text through sendMessage. The constructor loads the carrier, numbers and
 * masks from the setup and, if daily or weekly reports are on, starts a background thread that
 * calls sendReportMessage at midnight. Script calls block their caller until the script exits, and
 * failures are only logged.
 */
package com.galberio.sms;

import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send SMS with an external script
 * 
 * Log messages at info level
 */
public class SmsMessager
    implements RielloServer
{
    final static Logger logger = LoggerFactory.getLogger(SmsMessager.class);

    /**
     * Empty body, so this callback sends no SMS.
     */
    public void upsOn(boolean active)
    {
    }

    @Override
    public void onBattery()
    {
        sendSMS((byte) 8, "On battery", true);
    }

    @Override
    public void onLine()
    {
        // Reuses the text and mask of onBattery with active false, so recipients get "Restore from
        // alarm: On battery".
        sendSMS((byte) 8, "On battery", false);
    }

    @Override
    public void alarm(boolean active)
    {
        sendSMS((byte) 32, "UPS alarm present (SENTR level 3)", active);
    }

    @Override
    public void internalAlarm(boolean active)
    {
        // (byte) -128 is the top bit of the byte, 0x80, so this event reaches only phones whose
        // mask has that bit set.
        sendSMS((byte) -128, "UPS internal anomaly present (SENTR level 2)", active);
    }

    @Override
    public void batteryBad(boolean active)
    {
        sendSMS((byte) 32, "Replace battery", active);
    }

    @Override
    public void lowBattery(boolean active)
    {
        sendSMS((byte) 4, "Battery low", active);
    }

    @Override
    public void overtemperature(boolean active)
    {
        sendSMS((byte) 64, "Overtemperature", active);
    }

    @Override
    public void overLoad(boolean active)
    {
        sendSMS((byte) 64, "Overload", active);
    }

    @Override
    public void upsFail(boolean active)
    {
        sendSMS((byte) 32, "UPS Failure", active);
    }

    @Override
    public void onBypass(boolean active)
    {
        sendSMS((byte) 16, "On Bypass", active);
    }

    @Override
    public void solWait(boolean active)
    {
        sendSMS((byte) -128, "PV Wait", active);
    }

    @Override
    public void solFault(boolean active)
    {
        sendSMS((byte) 64, "PV Fault", active);
    }

    @Override
    public void solPermanentFault(boolean active)
    {
        sendSMS((byte) 32, "PV Permanent Fault", active);
    }

    @Override
    public void syncroBad(boolean active)
    {
        sendSMS((byte) -128, "Synchron bad", active);
    }

    @Override
    public void overloadT(boolean active)
    {
        sendSMS((byte) 64, "Overload/overtemperature", active);
    }

    @Override
    public void xtsFail(boolean active)
    {
        sendSMS((byte) 32, "xTS failure", active);
    }

    @Override
    public void transAct(boolean active)
    {
        sendSMS((byte) 16, "Transfer active", active);
    }

    @Override
    public void source1Bad(boolean active)
    {
        sendSMS((byte) 8, "Source S1 bad", active);
    }

    @Override
    public void source2Bad(boolean active)
    {
        sendSMS((byte) 4, "Source S2 bad", active);
    }

    /**
     * Per-phone event masks for phone1, phone2 and phone3; a set bit enables every event whose
     * mask has that bit. They start at 15 (bits 0 to 3), are overwritten by each constructor call
     * and, being static, are shared by all instances.
     */
    static byte E1 = 15;

    static byte E2 = 15;

    static byte E3 = 15;

    static String username;

    static String password;

    // data from setup
    private String carrier;

    private String phone1;

    private String phone2;

    private String phone3;

    /**
     * Read by the constructor, the report thread and sendReportMessage; when both are set, the
     * thread waits for Sunday and the weekly counting script is used.
     */
    static boolean daily;

    static boolean weekly;

    /**
     * Must run before sendSMS, sendTestMessage or the report methods, since they read the carrier
     * and numbers set here.
     */
    public SmsMessager()
    {
        logger.info("SMS init");

        carrier = ConfigDB.get("sms_carrier");
        phone1 = ConfigDB.get("sms_phone1");
        phone2 = ConfigDB.get("sms_phone2");
        phone3 = ConfigDB.get("sms_phone3");

        E1 = Configuration.getSMS1();
        E2 = Configuration.getSMS2();
        E3 = Configuration.getSMS3();

        // start thread for reports to SMS
        daily = ConfigDB.getBool("sms_report_daily");
        weekly = ConfigDB.getBool("sms_report_weekly");
        if (daily || weekly)
        {
            // Each outer pass waits for the next report time, sends one report and loops; an
            // exception inside a pass is logged and the next pass starts, while the outer catch
            // ends the thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        boolean aboutTime = true;

                        Date d = new Date();

                        while (true)
                        {
                            // wait (on Sunday for weekly reports) until 23:59, then send at midnight
                            try
                            {
                                if (weekly)
                                {
                                    // getDay() returns 0 for Sunday; d is refreshed only after
                                    // each sleep, so on a Sunday the loop is skipped at once.
                                    while (d.getDay() != 0)
                                    {
                                        Thread.sleep(24 * 3600 * 1000L);
                                        d.setTime(System.currentTimeMillis());
                                    }
                                }
                                // Coarse-to-fine wait: hourly steps until hour 23, then minute
                                // steps until 23:59. Example: starting at 21:20 it sleeps to 22:20
                                // and 23:20, then 39 one-minute sleeps reach 23:59.
                                while (d.getHours() != 23)
                                {
                                    Thread.sleep(3600 * 1000L);
                                    d.setTime(System.currentTimeMillis());
                                }
                                while (d.getMinutes() != 59)
                                {
                                    Thread.sleep(60 * 1000L);
                                    d.setTime(System.currentTimeMillis());
                                }
                                aboutTime = true;
                                // Polls once a second so the report leaves within the first second
                                // of hour 0; afterwards d is at hour 0 of the next day, so the
                                // next pass waits about 23 hours, and for weekly, since the send
                                // falls on Monday, until the following Sunday.
                                while (aboutTime)
                                {
                                    d.setTime(System.currentTimeMillis());
                                    if (d.getHours() == 0)
                                    {
                                        sendReportMessage();
                                        aboutTime = false;
                                    }
                                    Thread.sleep(1000L);
                                }
                                
                                // Logged after each pass that reaches hour 0, because
                                // sendReportMessage handles its own errors.
                                logger.info("SMS report sent.");
                                
                           } catch (Exception e)
                            {
                                logger.warn("SMS report NOT sent", e);
                            }
                        }
                    } catch (Exception e)
                    {
                        logger.error("SMS Report: not started", e);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Builds a 3-bit set, bit 0 for phone1, bit 1 for phone2, bit 2 for phone3, from each mask
     * sharing a bit with eventMask, then sends to each selected phone in that order. Example:
     * eventMask 8 with E1 = 15, E2 = 0, E3 = 8 gives send = 1 | 4 = 5, so phone1 and phone3 get
     * the text.
     */
    public void sendSMS(byte eventMask, String msg, boolean active)
    {
        byte send = 0;

        logger.debug("Event " + eventMask + " E1 " + E1 + new String(msg));

        if ((E1 & eventMask) != 0)
        {
            send |= 1;
        }

        if ((E2 & eventMask) != 0)
        {
            send |= 2;
        }

        if ((E3 & eventMask) != 0)
        {
            send |= 4;
        }

        logger.debug("Send " + send);

        if ((send & 1) != 0)
        {
            sendMessage(phone1, msg, active);
        }

        if ((send & 2) != 0)
        {
            sendMessage(phone2, msg, active);
        }

        if ((send & 4) != 0)
        {
            sendMessage(phone3, msg, active);
        }
    }

    /**
     * Sends to every non-empty number regardless of the event masks, as an active alarm, so the
     * text arrives after "Alarm condition detected: ".
     */
    public void sendTestMessage()
    {
        String msg = "Test SMS from Netman 204";

        if (phone1.length() > 0)
        {
            System.out.println("Sending to " + phone1);
            sendMessage(phone1, msg, true);
        }

        if (phone2.length() > 0)
        {
            System.out.println("Sending to " + phone2);
            sendMessage(phone2, msg, true);
        }

        if (phone3.length() > 0)
        {
            System.out.println("Sending to " + phone3);
            sendMessage(phone3, msg, true);
        }
    }

    /**
     * Prefixes the text with a "---" separator line and an alarm or restore label, then runs
     * sms.sh with carrier, destination and text as three separate arguments; the array form of
     * exec passes them without shell word splitting, so spaces in the text stay in one argument.
     */
    public void sendMessage(String dest, String message, boolean active)
    {
        StringBuilder preMsg = new StringBuilder("\n---\n");
        if (active)
        {
            preMsg.append("Alarm condition detected: ");
        } else
        {
            preMsg.append("Restore from alarm: ");
        }
        preMsg.append(message);

        logger.info("Sending alert SMS: " + message);

        try
        {
            // waitFor blocks the caller, so phones are messaged one after another, each waiting
            // for the previous script to exit.
            Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/sms.sh", carrier, dest, preMsg.toString() })
                .waitFor();
        } catch (Exception ex)
        {
            logger.error("", ex);
        }
    }

    /**
     * Same script call as sendMessage but with no alarm or restore label; the text depends only on
     * message.
     */
    public void sendReport(String dest, String message, boolean active)
    {
        StringBuilder preMsg;
        
        preMsg  = new StringBuilder("\n---\n");

        preMsg.append(message);

        logger.info("Sending report SMS: " + message);

        try
        {
            Runtime.getRuntime().exec(new String[] { "/run/netman/extra/bin/sms.sh", carrier, dest, preMsg.toString() })
                .waitFor();
        } catch (Exception ex)
        {
            logger.error(null, ex);
        }
    }

    /**
     * Takes the event count from a counting script's exit status, not its output, with weekly
     * taking precedence over daily when both are set. The text is "Current status: " plus the
     * status, then "Events since last report: " with "None." for zero, and it goes to every
     * non-empty number regardless of masks.
     */
    public void sendReportMessage()
    {
        try
        {

            int numEvent = 0;
            if (weekly)
            {
                Process countEvents = Runtime.getRuntime().exec("/run/netman/smtp/countLastWeekEvents.sh");
                countEvents.waitFor();
                // exitValue is read after waitFor, so the process has ended and exitValue does not
                // throw for a still-running process.
                numEvent = countEvents.exitValue();
            } else
            {
                Process countEvents = Runtime.getRuntime().exec("/run/netman/smtp/countLastDayEvents.sh");
                countEvents.waitFor();
                numEvent = countEvents.exitValue();
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Current status: ");
            sb.append(new String(NetMan.status));
            sb.append("Events since last report: ");
            if (numEvent == 0)
            {
                sb.append("None.");
            } else
            {
                sb.append(numEvent);
            }

            String msg = sb.toString();

            if (phone1.length() > 0)
            {
                logger.info("Sending to " + phone1);
                sendReport(phone1, msg, true);
            }

            if (phone2.length() > 0)
            {
                logger.info("Sending to " + phone2);
                sendReport(phone2, msg, true);
            }

            if (phone3.length() > 0)
            {
                logger.info("Sending to " + phone3);
                sendReport(phone3, msg, true);
            }
        } catch (Exception e)
        {
            // Any exception here, including one from a counting script, skips the remaining sends
            // of this report.
            logger.error("SMS: Error sending report", e);
        }
    }

    @Override
    public void irmsBlackout(boolean active, int line)
    {
        // Only the alarm text names the line, 0 giving line A and any other value line B; the
        // restore text is plain "Blackout". All three use mask 8.
        if (!active)
        {
            sendSMS((byte) 8, "Blackout", active);
        } else
        {
            if (line == 0)
            {
                sendSMS((byte) 8, "Blackout line A", active);
            } else
            {
                sendSMS((byte) 8, "Blackout line B", active);
            }

        }
    }

    @Override
    public void irmsOverload(boolean active, int line)
    {
        // The line number is dropped, so this sends the same alert as a plain overload, mask 64.
        overLoad(active);
    }

    @Override
    public void powerOFF(boolean active)
    {
    }

    @Override
    public void commLost(boolean active)
    {
        sendSMS((byte) 2, "Communication lost", active);
    }

    /**
     * processEvent and processState send no SMS.
     */
    @Override
    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise)
    {
    }

    @Override
    public void processState(DefaultCommStatus.VUState event, boolean rise)
    {
    }

    @Override
    public void upsLock(boolean active)
    {
        sendSMS((byte) -128, "UPS Lock", active);
    }
}
