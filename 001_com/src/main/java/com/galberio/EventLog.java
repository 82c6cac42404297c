/*
 * Encodes UPS and environment events as fixed 18-byte binary records and writes them to
 * /tmp/EVENTFIFO. The constructor opens that stream and immediately records an application-start
 * event. Each public notifier, and the enum dispatch in processEvent, maps its event to a numeric
 * code, a category and a type, then hands them to recordEvent, which fills the one shared buffer
 * and writes it. The type is 0 when a condition begins (flag true), 1 when it ends (flag false)
 * and 2 for one-shot events and commands.
 */
package com.galberio;

import com.galberio.nsio.DefaultCommStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLog implements RielloServer {

    
    /**
     * Severity written to byte 8 as the ordinal: CRITICAL 0, MAJOR 1, MINOR 2, INFORMATIVE 3,
     * COMMAND 4. Most callers pass these numbers directly as ints, so reordering or inserting
     * constants changes what those records mean.
     */
    public static enum CATEGORY {
        CRITICAL, MAJOR, MINOR, INFORMATIVE, COMMAND
    }
    
    /**
     * Null when the constructor failed to open the stream; recordEvent then returns before
     * writing, so events are silently discarded.
     */
    FileOutputStream fout;


    /**
     * Reused for every record. Layout: bytes 0-3 code, 4 type, 8 category, 12-15 time, multi-byte
     * fields little-endian; bytes 5-7, 9-11 and 16-17 are never assigned and stay zero.
     */
    byte event[]=new byte[18];

    public EventLog() {
            System.out.print("[       Starting event logger...        ]\r\n");
        try {
            // If this throws, fout stays null and the start event below is skipped too, since the
            // catch covers both lines.
            fout = new FileOutputStream("/tmp/EVENTFIFO");
            processEvent(DefaultCommStatus.VUEvent.START_APPLICATION, true);
        } catch (Exception ex) {
            Logger.getLogger(EventLog.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }

    /**
     * Writes the enum's ordinal, which matches the int form, e.g. commLost passes CRITICAL and
     * gets 0.
     */
    private void recordEvent(int code,CATEGORY cat,int type){
        recordEvent(code, cat.ordinal(), type);
    }
    
    private void recordEvent(int code,int cat,int type){
        
        // Example: code 304 (0x130) gives event[0]=0x30, event[1]=0x01, event[2]=event[3]=0.
        event[3]=(byte) ((code >>24) & 0xFF);
        event[2]=(byte) ((code >>16) & 0xFF);
        event[1]=(byte) ((code >>8) & 0xFF);
        event[0]=(byte) ((code ) & 0xFF);
        // The casts keep only the low 8 bits of type and category; the values used in this class,
        // 0 to 4, fit.
        event[4]=(byte) type;
        event[8]=(byte)cat;
        
        // Unix time in whole seconds, narrowed to int before being split into the four bytes.
        int time=(int)(System.currentTimeMillis()/1000);
        event[15]=(byte) ((time >>24) & 0xFF);
        event[14]=(byte) ((time >>16) & 0xFF);
        event[13]=(byte) ((time >>8) & 0xFF);
        event[12]=(byte) ((time) & 0xFF);
        
        // The buffer is filled before this check, so with a null stream the shared bytes still
        // change but nothing is sent.
        if (fout == null) {
            return;
        }
        try {
            fout.write(event);
        } catch (IOException ex) {
            Logger.getLogger(EventLog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * onBattery and onLine share code 1 in category 1 and differ only in type: 0 entering battery,
     * 1 back on line.
     */
    public void onBattery() {
        recordEvent(1, 1, 0);
    }

    public void onLine() {
        recordEvent(1, 1, 1);
    }

    public void batteryBad(boolean b) {
        recordEvent(41, 1, b?0:1);
    }

    public void lowBattery(boolean b) {
        recordEvent(0, 1, b?0:1);
    }

    public void overtemperature(boolean b) {
        recordEvent(8, 1, b?0:1);
    }

    public void overLoad(boolean b) {
        recordEvent(7, 1, b?0:1);
    }

    /**
     * True records type 0 (bypass entered) and false type 1, both in category 2.
     */
    public void onBypass(boolean isOnBypass) {
        recordEvent(2, 2, isOnBypass?0:1);
    }

    public void upsFail(boolean b) {
        recordEvent(4, 1, b?0:1);
    }

    public void upsLock(boolean b) {
        recordEvent(3, 0, b?0:1);
    }

    public void commLost(boolean b) {
        recordEvent(31, CATEGORY.CRITICAL, b?0:1);
    }

    public void alarm(boolean b) {
        recordEvent(101, 1, b?0:1);
    }

    public void internalAlarm(boolean b) {
        recordEvent(102, 1, b?0:1);
    }

    public void irmsBlackout(boolean b, int line) {
        recordEvent(17, 0, b?0:1);
    }

    public void irmsOverload(boolean b, int line) {
        recordEvent(7, 0, b?0:1);
    }

    public void powerOFF(boolean b) {
        recordEvent(11, 2, b?0:1);
    }

    public void solWait(boolean b) {
        recordEvent(302, 0, b?0:1);
    }

    public void solFault(boolean b) {
        recordEvent(303, 0, b?0:1);
    }

    public void solPermanentFault(boolean b) {
        recordEvent(304, 0, b?0:1);
    }

    public void syncroBad(boolean b) {
        recordEvent(305, 0, b?0:1);
    }

    public void overloadT(boolean b) {
        recordEvent(306, 0, b?0:1);
    }

    public void xtsFail(boolean b) {
        recordEvent(4, 0, b?0:1);
    }

    public void transAct(boolean b) {
        recordEvent(308, 0, b?0:1);
    }

    public void source1Bad(boolean b) {
        recordEvent(309, 0, b?0:1);
    }

    public void source2Bad(boolean b) {
        recordEvent(310, 0, b?0:1);
    }

    /**
     * The code is offset by the port number, e.g. port 2 gives 335; the type is always 2 because a
     * command is a one-shot event.
     */
    public void commandShutdownOutput(int port) {
        recordEvent(333+port, CATEGORY.COMMAND, 2);
    }

    public void commandRestoreOutput(int port) {
        recordEvent(342+port, CATEGORY.COMMAND, 2);
    }

    public void commandSwitchInput() {
        recordEvent(352, CATEGORY.COMMAND, 2);
    }

    public void processState(DefaultCommStatus.VUState event, boolean rise) {

    }

    /**
     * Only the listed events produce a record; any other VUEvent falls through the switch and is
     * dropped. A null event makes the enum switch throw NullPointerException.
     */
    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise) {
        switch (event) {
            case START_APPLICATION:
                // Start, configuration change and battery test are one-shot: category 3 and type
                // 2, whatever rise is.
                recordEvent(39, 3, 2);
                break;
            case CHANGE_CONFIG:
                recordEvent(37, 3, 2);
                break;
            case TEST_BATTERY:
                recordEvent(36, 3, 2);
                break;
            case BYPASS_BAD:
                recordEvent(12, 1, rise?0:1);
                break;
            case ECO_MODE:
                recordEvent(13, 3, rise?0:1);
                break;
            case MANUAL_BYPASS_ACTIVE_C01:
                recordEvent(14, 0, rise?0:1);
                break;
            // Input, overload and lock alarms take consecutive codes from 312 (A01) to 333 (L08),
            // all in category 0.
            case LOW_INPUT_VOLTAGE_A01:
                recordEvent(312, 0, rise?0:1);
                break;
            case HIGH_INPUT_VOLTAGE_A02:
                recordEvent(313, 0, rise?0:1);
                break;
            case OVERLOAD1_F01:
                recordEvent(314, 0, rise?0:1);
                break;
            case OVERLOAD2_F02:
                recordEvent(315, 0, rise?0:1);
                break;
            case OVERLOAD3_F03:
                recordEvent(316, 0, rise?0:1);
                break;
            case OVERLOAD4_F04:
                recordEvent(317, 0, rise?0:1);
                break;
            case OVERLOAD5_F05:
                recordEvent(318, 0, rise?0:1);
                break;
            case OVERLOAD6_F06:
                recordEvent(319, 0, rise?0:1);
                break;
            case OVERLOAD7_F07:
                recordEvent(320, 0, rise?0:1);
                break;
            case OVERLOAD8_F08:
                recordEvent(321, 0, rise?0:1);
                break;
            case LOW_INPUT_CURRENT_F09:
                recordEvent(322, 0, rise?0:1);
                break;
            case HIGH_INPUT_CURRENT_F10:
                recordEvent(323, 0, rise?0:1);
                break;
            case POWERFAIL_AUX1_F11:
                recordEvent(324, 0, rise?0:1);
                break;
            case POWERFAIL_AUX2_F12:
                recordEvent(325, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK1_L01:
                recordEvent(326, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK2_L02:
                recordEvent(327, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK3_L03:
                recordEvent(328, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK4_L04:
                recordEvent(329, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK5_L05:
                recordEvent(330, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK6_L06:
                recordEvent(331, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK7_L07:
                recordEvent(332, 0, rise?0:1);
                break;
            case OVERLOAD_LOCK8_L08:
                recordEvent(333, 0, rise?0:1);
                break;
            // Environment alarms use codes 200-229 in groups of five per probe: probe n starts at
            // 200 + 5 × (n − 1), e.g. ENV_IO_3 is 200 + 10 + 2 = 212.
            case ENV_TEMP_HIGH_1:
                recordEvent(200, 0, rise?0:1);
                break;
            case ENV_TEMP_LOW_1:
                recordEvent(201, 0, rise?0:1);
                break;
            case ENV_IO_1:
                recordEvent(202, 0, rise?0:1);
                break;
            case ENV_HUM_HIG_1:
                recordEvent(203, 0, rise?0:1);
                break;
            case ENV_HUM_LOW_1:
                recordEvent(204, 0, rise?0:1);
                break;
            case ENV_TEMP_HIGH_2:
                recordEvent(205, 0, rise?0:1);
                break;
            case ENV_TEMP_LOW_2:
                recordEvent(206, 0, rise?0:1);
                break;
            case ENV_IO_2:
                recordEvent(207, 0, rise?0:1);
                break;
            case ENV_HUM_HIG_2:
                recordEvent(208, 0, rise?0:1);
                break;
            case ENV_HUM_LOW_2:
                recordEvent(209, 0, rise?0:1);
                break;
            case ENV_TEMP_HIGH_3:
                recordEvent(210, 0, rise?0:1);
                break;
            case ENV_TEMP_LOW_3:
                recordEvent(211, 0, rise?0:1);
                break;
            case ENV_IO_3:
                recordEvent(212, 0, rise?0:1);
                break;
            case ENV_HUM_HIG_3:
                recordEvent(213, 0, rise?0:1);
                break;
            case ENV_HUM_LOW_3:
                recordEvent(214, 0, rise?0:1);
                break;
            case ENV_TEMP_HIGH_4:
                recordEvent(215, 0, rise?0:1);
                break;
            case ENV_TEMP_LOW_4:
                recordEvent(216, 0, rise?0:1);
                break;
            case ENV_IO_4:
                recordEvent(217, 0, rise?0:1);
                break;
            case ENV_HUM_HIG_4:
                recordEvent(218, 0, rise?0:1);
                break;
            case ENV_HUM_LOW_4:
                recordEvent(219, 0, rise?0:1);
                break;
            case ENV_TEMP_HIGH_5:
                recordEvent(220, 0, rise?0:1);
                break;
            case ENV_TEMP_LOW_5:
                recordEvent(221, 0, rise?0:1);
                break;
            case ENV_IO_5:
                recordEvent(222, 0, rise?0:1);
                break;
            case ENV_HUM_HIG_5:
                recordEvent(223, 0, rise?0:1);
                break;
            case ENV_HUM_LOW_5:
                recordEvent(224, 0, rise?0:1);
                break;
            case ENV_TEMP_HIGH_6:
                recordEvent(225, 0, rise?0:1);
                break;
            case ENV_TEMP_LOW_6:
                recordEvent(226, 0, rise?0:1);
                break;
            case ENV_IO_6:
                recordEvent(227, 0, rise?0:1);
                break;
            case ENV_HUM_HIG_6:
                recordEvent(228, 0, rise?0:1);
                break;
            case ENV_HUM_LOW_6:
                recordEvent(229, 0, rise?0:1);
                break;
        }
    }

}
