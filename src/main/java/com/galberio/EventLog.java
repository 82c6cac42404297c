/*
 * Turns UPS status callbacks and VUEvent notifications into numbered event records. Most handlers
 * pick a fixed event code, a CATEGORY and a transition type, then call recordEvent. recordEvent
 * packs these with the current time into the single shared 18-byte buffer event, writes that
 * buffer to the stream on /tmp/EVENTFIFO, and passes the same time and code to
 * AstarteCommClient.addAlarm. The constructor opens the stream and then records START_APPLICATION
 * as the first event. processState records nothing, and processEvent drops any VUEvent that has no
 * case.
 */
package com.galberio;

import com.galberio.astarte.AstarteCommClient;
import com.galberio.nsio.DefaultCommStatus;

import java.io.FileOutputStream;

/**
 * Writes each event as an 18-byte binary record to /tmp/EVENTFIFO and mirrors it as an Astarte
 * alarm.
 */
public class EventLog implements RielloServer {

    /**
     * Opened once by the constructor and written by every recordEvent call. Each write adds one
     * full 18-byte record.
     */
    FileOutputStream fout;

    public EventLog() {
        System.out.print("[       Starting event logger...        ]\r\n");
        try {
            // If the open fails, fout stays null. Every later write then throws inside
            // recordEvent, where it is logged, and Astarte alarms are still sent.
            fout = new FileOutputStream("/tmp/EVENTFIFO");
            // Runs only if the open above succeeded, so a failed open also skips the start record
            // and its Astarte alarm. It can use event here, though that field is declared further
            // down, because field initializers run before the constructor body.
            processEvent(DefaultCommStatus.VUEvent.START_APPLICATION, true);
        } catch (Exception e) {
            // Catches a failed open, and anything thrown while recording the start event outside
            // recordEvent's own catch, such as from addAlarm.
            NetMan.logger.error(null, e);
        }
    }

    /**
     * Stores the ordinal: CRITICAL=0, MAJOR=1, MINOR=2, INFORMATIVE=3, COMMAND=4. Reordering
     * CATEGORY changes the stored categories.
     */
    private void recordEvent(int code, CATEGORY category, int type) {
        recordEvent(code, category.ordinal(), type);
    }

    // type: 0 = fall, 1 = rise, 2 = single event
    private void recordEvent(int code, int category, int type) {
        // The code goes in low byte first (little-endian) in bytes 0 to 3. Code 334 is 0x014E, so
        // event[0]=0x4E, event[1]=0x01 and event[2]=event[3]=0. The time below uses the same byte
        // order in bytes 12 to 15.
        event[3] = (byte) ((code >> 24) & 0xFF);
        event[2] = (byte) ((code >> 16) & 0xFF);
        event[1] = (byte) ((code >> 8) & 0xFF);
        event[0] = (byte) (code & 0xFF);
        event[4] = (byte) type;
        // Bytes 5 to 7, 9 to 11, 16 and 17 are never assigned anywhere, so they keep the zero they
        // had when the array was created.
        event[8] = (byte) category;
        // Epoch seconds cut to a 32-bit int; the same value goes to the file and to addAlarm.
        int time = (int) (System.currentTimeMillis() / 1000);
        // seconds from Jan 1 1970
        event[15] = (byte) ((time >> 24) & 0xff);
        event[14] = (byte) ((time >> 16) & 0xff);
        event[13] = (byte) ((time >> 8) & 0xff);
        event[12] = (byte) (time & 0xff);
        try {
            // The whole buffer goes out in one call, so the stream is a run of fixed 18-byte
            // records. Because the buffer is reused, the next event overwrites these fields.
            fout.write(event);
        } catch (Exception e) {
            NetMan.logger.error(null, e);
        }
        // Runs even if the file write failed. Only a rise (type 1) is passed as true, so falls and
        // single events both pass false.
        AstarteCommClient.addAlarm(time, code, (type == 1));
    }

    @Override
    public void onBattery() {
        // onBattery and onLine share code 1: going on battery is a fall (0), and returning to line
        // is a rise (1).
        recordEvent(1, CATEGORY.MAJOR, 0);
    }

    @Override
    public void onLine() {
        recordEvent(1, CATEGORY.MAJOR, 1);
    }

    /**
     * For the handlers below, status true records a fall (0) and false a rise (1).
     */
    @Override
    public void batteryBad(boolean status) {
        recordEvent(41, CATEGORY.MAJOR, status ? 0 : 1);
    }

    @Override
    public void lowBattery(boolean status) {
        // Low battery uses code 0, so all four code bytes of its record are zero. Only category
        // and type tell it apart from other code-0 records.
        recordEvent(0, CATEGORY.MAJOR, status ? 0 : 1);
    }

    @Override
    public void overtemperature(boolean status) {
        recordEvent(8, CATEGORY.MAJOR, status ? 0 : 1);
    }

    @Override
    public void overLoad(boolean status) {
        recordEvent(7, CATEGORY.MAJOR, status ? 0 : 1);
    }

    @Override
    public void onBypass(boolean status) {
        recordEvent(2, CATEGORY.MINOR, status ? 0 : 1);
    }

    @Override
    public void upsFail(boolean status) {
        recordEvent(4, CATEGORY.MAJOR, status ? 0 : 1);
    }

    @Override
    public void upsLock(boolean status) {
        // upsLock is CRITICAL, while upsFail uses code 4 with MAJOR.
        recordEvent(3, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void commLost(boolean status) {
        recordEvent(31, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void alarm(boolean status) {
        recordEvent(101, CATEGORY.MAJOR, status ? 0 : 1);
    }

    @Override
    public void internalAlarm(boolean status) {
        recordEvent(102, CATEGORY.MAJOR, status ? 0 : 1);
    }

    @Override
    public void irmsBlackout(boolean ena, int phase) {
        // phase is not stored; all phases share code 17.
        recordEvent(17, CATEGORY.CRITICAL, ena ? 0 : 1);
    }

    @Override
    public void irmsOverload(boolean ena, int phase) {
        // Shares code 7 with overLoad but uses category 0 instead of 1, so only the category tells
        // the two apart.
        recordEvent(7, CATEGORY.CRITICAL, ena ? 0 : 1);
    }

    @Override
    public void powerOFF(boolean status) {
        recordEvent(11, CATEGORY.MINOR, status ? 0 : 1);
    }

    @Override
    public void solWait(boolean status) {
        // The codes 302 to 310 below skip 307. xtsFail, which sits between overloadT and transAct,
        // uses code 4 instead.
        recordEvent(302, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void solFault(boolean status) {
        recordEvent(303, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void solPermanentFault(boolean status) {
        recordEvent(304, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void syncroBad(boolean status) {
        recordEvent(305, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void overloadT(boolean status) {
        recordEvent(306, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void xtsFail(boolean status) {
        // Shares code 4 with upsFail; CRITICAL is ordinal 0, so only the category (0 vs 1) tells
        // them apart.
        recordEvent(4, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void transAct(boolean status) {
        recordEvent(308, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void source1Bad(boolean status) {
        recordEvent(309, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    @Override
    public void source2Bad(boolean status) {
        recordEvent(310, CATEGORY.CRITICAL, status ? 0 : 1);
    }

    public void commandShutdownOutput(int output_number) {
        // Single event (type 2) with code 333 + output_number; output 1 gives 334, and restore
        // output 1 gives 343.
        recordEvent(333 + output_number, CATEGORY.COMMAND, 2);
    }

    /**
     * Restore codes start at 343 for output 1, nine above the matching shutdown code.
     * output_number is not range-checked, so the code is just the offset sum.
     */
    public void commandRestoreOutput(int output_number) {
        recordEvent(342 + output_number, CATEGORY.COMMAND, 2);
    }

    /**
     * Single COMMAND event with the fixed code 352. It takes no output number.
     */
    public void commandSwitchInput() {
        recordEvent(352, CATEGORY.COMMAND, 2);
    }

    /**
     * Battery test results are separate single events (78 ok, 79 failed). They are not the
     * TEST_BATTERY code 36 that processEvent records.
     */
    public void batteryTestOk() {
        recordEvent(78, CATEGORY.INFORMATIVE, 2);
    }

    public void batteryTestFailed() {
        recordEvent(79, CATEGORY.INFORMATIVE, 2);
    }

    /**
     * Scratch buffer shared by every recordEvent call. It is reused for each record rather than
     * allocated per event.
     */
    byte[] event = new byte[18];

    public enum CATEGORY {
        CRITICAL,
        MAJOR,
        MINOR,
        INFORMATIVE,
        COMMAND
    }

    /**
     * State changes are not recorded; only events become records.
     */
    @Override
    public void processState(DefaultCommStatus.VUState vustate, boolean status) {

    }

    @Override
    public void processEvent(DefaultCommStatus.VUEvent vuevent, boolean status) {
        // Environment codes follow 200 + 5*(sensor-1) + k, with k = 0 TEMP_HIGH, 1 TEMP_LOW, 2 IO,
        // 3 HUM_HIG, 4 HUM_LOW. ENV_HUM_LOW_3 gives 200+10+4 = 214.
        switch (vuevent) {
            // Environment events, like the status handlers, record true as a fall (0) and false as
            // a rise (1).
            case ENV_TEMP_HIGH_1:
                recordEvent(200, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_LOW_1:
                recordEvent(201, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_IO_1:
                recordEvent(202, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_HIG_1:
                recordEvent(203, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_LOW_1:
                recordEvent(204, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_HIGH_2:
                recordEvent(205, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_LOW_2:
                recordEvent(206, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_IO_2:
                recordEvent(207, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_HIG_2:
                recordEvent(208, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_LOW_2:
                recordEvent(209, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_HIGH_3:
                recordEvent(210, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_LOW_3:
                recordEvent(211, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_IO_3:
                recordEvent(212, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_HIG_3:
                recordEvent(213, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_LOW_3:
                recordEvent(214, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_HIGH_4:
                recordEvent(215, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_LOW_4:
                recordEvent(216, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_IO_4:
                recordEvent(217, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_HIG_4:
                recordEvent(218, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_LOW_4:
                recordEvent(219, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_HIGH_5:
                recordEvent(220, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_LOW_5:
                recordEvent(221, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_IO_5:
                recordEvent(222, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_HIG_5:
                recordEvent(223, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_LOW_5:
                recordEvent(224, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_HIGH_6:
                recordEvent(225, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_TEMP_LOW_6:
                recordEvent(226, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_IO_6:
                recordEvent(227, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_HIG_6:
                recordEvent(228, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case ENV_HUM_LOW_6:
                recordEvent(229, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            // Single events of category 3 (INFORMATIVE); status is ignored.
            case START_APPLICATION:
                // The constructor sends this event once at startup, right after the stream is
                // opened.
                recordEvent(39, CATEGORY.INFORMATIVE, 2);
                break;
            case CHANGE_CONFIG:
                recordEvent(37, CATEGORY.INFORMATIVE, 2);
                break;
            case TEST_BATTERY:
                recordEvent(36, CATEGORY.INFORMATIVE, 2);
                break;
            // BYPASS_BAD is MAJOR, unlike the CRITICAL cases around it. onBypass records a
            // different code (2) in category MINOR.
            case BYPASS_BAD:
                recordEvent(12, CATEGORY.MAJOR, status ? 0 : 1);
                break;
            // Category 3 like the single events above, but recorded as a fall or a rise.
            case ECO_MODE:
                recordEvent(13, CATEGORY.INFORMATIVE, status ? 0 : 1);
                break;
            case MANUAL_BYPASS_ACTIVE_C01:
                recordEvent(14, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case LOW_INPUT_VOLTAGE_A01:
                recordEvent(312, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case HIGH_INPUT_VOLTAGE_A02:
                recordEvent(313, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            // OVERLOADn_Fnn maps to 313 + n, and OVERLOAD_LOCKn_Lnn maps to 325 + n.
            case OVERLOAD1_F01:
                recordEvent(314, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD2_F02:
                recordEvent(315, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD3_F03:
                recordEvent(316, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD4_F04:
                recordEvent(317, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD5_F05:
                recordEvent(318, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD6_F06:
                recordEvent(319, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD7_F07:
                recordEvent(320, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD8_F08:
                recordEvent(321, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            // The F09 to F12 events keep the 313 + n numbering: LOW_INPUT_CURRENT_F09 gives 322
            // and POWERFAIL_AUX2_F12 gives 325.
            case LOW_INPUT_CURRENT_F09:
                recordEvent(322, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case HIGH_INPUT_CURRENT_F10:
                recordEvent(323, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case POWERFAIL_AUX1_F11:
                recordEvent(324, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case POWERFAIL_AUX2_F12:
                recordEvent(325, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            // The lock series follows right after the F12 code: L01 gives 326 and L08 gives 333.
            case OVERLOAD_LOCK1_L01:
                recordEvent(326, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD_LOCK2_L02:
                recordEvent(327, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD_LOCK3_L03:
                recordEvent(328, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD_LOCK4_L04:
                recordEvent(329, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD_LOCK5_L05:
                recordEvent(330, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD_LOCK6_L06:
                recordEvent(331, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD_LOCK7_L07:
                recordEvent(332, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            case OVERLOAD_LOCK8_L08:
                recordEvent(333, CATEGORY.CRITICAL, status ? 0 : 1);
                break;
            // The ESXI events are single events, yet they are CRITICAL. status is ignored, and
            // since type is 2, the Astarte alarm always receives false.
            case ESXI_SHUTDOWN:
                recordEvent(400, CATEGORY.CRITICAL, 2);
                break;
            case ESXI_VMOTION:
                recordEvent(401, CATEGORY.CRITICAL, 2);
                break;
            // Events not listed here produce no record and no Astarte alarm.
            default:
                break;
        }
    }
}
