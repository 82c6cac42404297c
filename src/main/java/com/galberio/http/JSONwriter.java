/*
 * Runs a one-second loop that turns the shared device state in NetMan.u into two JSON files for
 * the web pages. The first holds nominal data: model, serial numbers, ratings and configuration.
 * The second holds live data: measurements, icon colors, a status digit, active alarms and
 * one-wire sensors. Each file is written under a temporary name in /var/log/web, closed, and then
 * renamed to nominal-data.json or live-data.json, so the published names only ever receive
 * finished files. After a shared header, the live body takes one of four layouts, chosen by
 * NetMan's isATSSTS, isPDU and isIRSER checks with a general layout as the default; every layout
 * ends in an alarm writer and updateSensors, which closes the JSON and the stream. The JSON is
 * built by hand from pre-encoded byte fragments, most of which close the previous string value and
 * open the next key, and numbers are formatted into shared scratch buffers, so fragments and
 * formatted values must be written in exactly the order shown.
 */
package com.galberio.http;

import com.galberio.setup.ConfigDB;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * run never returns, so an instance occupies whichever thread calls it. All output goes through
 * the instance fields nominal and realtime and the scratch buffers temp6 and temp11, which every
 * pass reuses, so one instance serves one running loop.
 */
public class JSONwriter implements Runnable {

    /**
     * Creates a new instance of JSONwriter
     */
    public JSONwriter(VirtualUps vu) {
        // Builds the event-keyed alarm tables. Each severityMDU value is the start of an alarm
        // object: the category digit the page receives, then the "alarm" string left open.
        // addAlarm then writes the matching alarmStringsMDU label and ala2 to close it. An event
        // missing from severityMDU is never listed by either alarm writer, because both check
        // containsKey on this map before writing.
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK1_L01, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 1 lock out
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK2_L02, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 2 lock out
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK3_L03, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 3 lock out
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK4_L04, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 4 lock out
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK5_L05, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 5 lock out
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK6_L06, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 6 lock out
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK7_L07, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 7 lock out
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK8_L08, "{\"category\": 1, \"alarm\": \"".getBytes()); //Output 8 lock out

        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD1_F01, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 1 overload
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD2_F02, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 2 overload
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD3_F03, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 3 overload
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD4_F04, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 4 overload
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD5_F05, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 5 overload
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD6_F06, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 6 overload
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD7_F07, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 7 overload
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD8_F08, "{\"category\": 2, \"alarm\": \"".getBytes()); //Output 8 overload

        severityMDU.put(DefaultCommStatus.VUEvent.LOW_INPUT_CURRENT_F09, "{\"category\": 2, \"alarm\": \"".getBytes()); //Low input current
        severityMDU.put(DefaultCommStatus.VUEvent.HIGH_INPUT_CURRENT_F10, "{\"category\": 2, \"alarm\": \"".getBytes()); //High input current

        severityMDU.put(DefaultCommStatus.VUEvent.POWERFAIL_AUX1_F11, "{\"category\": 2, \"alarm\": \"".getBytes()); //Power fail auxiliary 1
        severityMDU.put(DefaultCommStatus.VUEvent.POWERFAIL_AUX2_F12, "{\"category\": 2, \"alarm\": \"".getBytes()); //Power fail auxiliary 2

        severityMDU.put(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID, "{\"category\": 2, \"alarm\": \"".getBytes()); //VMWare login invalid
        severityMDU.put(DefaultCommStatus.VUEvent.SCHEDULED_BATTERY_REPLACEMENT, "{\"category\": 3, \"alarm\": \"".getBytes()); //Scheduled battery replacement

        severityMDU.put(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01, "{\"category\": 3, \"alarm\": \"".getBytes()); //Manual bypass active

        severityMDU.put(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01, "{\"category\": 3, \"alarm\": \"".getBytes()); //Low input voltage
        severityMDU.put(DefaultCommStatus.VUEvent.HIGH_INPUT_VOLTAGE_A02, "{\"category\": 3, \"alarm\": \"".getBytes()); //High input voltage
        severityMDU.put(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03, "{\"category\": 3, \"alarm\": \"".getBytes()); //Sync not ok
        severityMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_A04, "{\"category\": 3, \"alarm\": \"".getBytes()); //Overload
        severityMDU.put(DefaultCommStatus.VUEvent.MISFUNCTION_A28, "{\"category\": 3, \"alarm\": \"".getBytes()); //Misfunction
        severityMDU.put(DefaultCommStatus.VUEvent.XFER_INHIBIT_A06, "{\"category\": 3, \"alarm\": \"".getBytes()); //Transfer inhibit
        severityMDU.put(DefaultCommStatus.VUEvent.S1_NOT_OK_A01, "{\"category\": 3, \"alarm\": \"".getBytes()); //Source S1 not ok
        severityMDU.put(DefaultCommStatus.VUEvent.S2_NOT_OK_A02, "{\"category\": 3, \"alarm\": \"".getBytes()); //Source S2 not ok

        severityMDU.put(DefaultCommStatus.VUEvent.SOUND_OFF, "{\"category\": 4, \"alarm\": \"".getBytes()); //Sound off
        severityMDU.put(DefaultCommStatus.VUEvent.LOGIN_ACTIVE, "{\"category\": 4, \"alarm\": \"".getBytes()); //Login active

        severityMDU.put(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS, "{\"category\": 4, \"alarm\": \"".getBytes()); //Shutdown imminent
        severityMDU.put(DefaultCommStatus.VUEvent.SHUTDOWN_ACTIVE_UPS, "{\"category\": 4, \"alarm\": \"".getBytes()); //Shutdown active
        severityMDU.put(DefaultCommStatus.VUEvent.BATTERY_LOW, "{\"category\": 3, \"alarm\": \"".getBytes()); //Low battery
        severityMDU.put(DefaultCommStatus.VUEvent.INPUT_BAD, "{\"category\": 3, \"alarm\": \"".getBytes()); //Input not available
        severityMDU.put(DefaultCommStatus.VUEvent.MANUAL_BYPASS_UPS, "{\"category\": 3, \"alarm\": \"".getBytes()); //Manual bypass active
        severityMDU.put(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, "{\"category\": 3, \"alarm\": \"".getBytes()); //Battery not present
        severityMDU.put(DefaultCommStatus.VUEvent.BYPASS_BAD, "{\"category\": 2, \"alarm\": \"".getBytes()); //Bypass not available
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_1, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 1 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_2, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 2 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_3, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 3 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_4, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 4 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_5, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 5 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_6, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 6 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_1, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 1 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_2, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 2 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_3, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 3 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_4, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 4 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_5, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 5 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_6, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV temp 6 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_IO_1, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV I/O 1
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_IO_2, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV I/O 2
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_IO_3, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV I/O 3
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_IO_4, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV I/O 4
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_IO_5, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV I/O 5
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_IO_6, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV I/O 6
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_1, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 1 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_2, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 2 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_3, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 3 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_4, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 4 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_5, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 5 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_6, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 6 high
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_1, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 1 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_2, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 2 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_3, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 3 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_4, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 4 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_5, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 5 low
        severityMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_6, "{\"category\": 3, \"alarm\": \"".getBytes()); //ENV hum 6 low
        severityMDU.put(DefaultCommStatus.VUEvent.SWIN_OPEN, "{\"category\": 3, \"alarm\": \"".getBytes()); //SWIN open
        severityMDU.put(DefaultCommStatus.VUEvent.SWBYP_OPEN, "{\"category\": 3, \"alarm\": \"".getBytes()); //SWBYP open
        severityMDU.put(DefaultCommStatus.VUEvent.SWOUT_OPEN, "{\"category\": 3, \"alarm\": \"".getBytes()); //SWOUT open
        severityMDU.put(DefaultCommStatus.VUEvent.SWBAT_OPEN, "{\"category\": 3, \"alarm\": \"".getBytes()); //SWBAT open
        severityMDU.put(DefaultCommStatus.VUEvent.SWBAT_EXT_OPEN, "{\"category\": 3, \"alarm\": \"".getBytes()); //SWBAT_EXT open
        severityMDU.put(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, "{\"category\": 3, \"alarm\": \"".getBytes()); // EPO command active
        severityMDU.put(DefaultCommStatus.VUEvent.SERVICE_UPS, "{\"category\": 3, \"alarm\": \"".getBytes()); //Service UPS
        severityMDU.put(DefaultCommStatus.VUEvent.SERVICE_BATTERY, "{\"category\": 3, \"alarm\": \"".getBytes()); //Service battery

        severityMDU.put(DefaultCommStatus.VUEvent.LOW_REDUNDANCY, "{\"category\": 3, \"alarm\": \"".getBytes()); //LOW redundancy
        severityMDU.put(DefaultCommStatus.VUEvent.LOST_REDUNDANCY, "{\"category\": 3, \"alarm\": \"".getBytes()); //Lost redundancy
        severityMDU.put(DefaultCommStatus.VUEvent.SYSTEM_ANOMALY, "{\"category\": 3, \"alarm\": \"".getBytes()); //System anomaly
        // The output lock events and BYPASS_BACKFEED are the only entries given category 1.
        severityMDU.put(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, "{\"category\": 1, \"alarm\": \"".getBytes()); //Bypass backfeed detected

        severityMDU.put(DefaultCommStatus.VUEvent.LOAD_THRESHOLD_EXCEEDED, "{\"category\": 3, \"alarm\": \"".getBytes()); //Load threshold exceeded
        severityMDU.put(DefaultCommStatus.VUEvent.BATTERY_OVERTEMP, "{\"category\": 3, \"alarm\": \"".getBytes()); //Battery overtemp
        severityMDU.put(DefaultCommStatus.VUEvent.BYPASS_COMMAND_ACTIVE, "{\"category\": 3, \"alarm\": \"".getBytes()); //Bypass command active
        severityMDU.put(DefaultCommStatus.VUEvent.PARALLEL_LINK_OPEN, "{\"category\": 3, \"alarm\": \"".getBytes()); //Parallel link open
        severityMDU.put(DefaultCommStatus.VUEvent.PM1_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //PM1 fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.PM2_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //PM2 fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.PM3_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //PM3 fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.PM4_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //PM4 fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.PM5_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //PM5 fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.PM6_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //PM6 fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.PM7_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //PM7 fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.BM_FAULT_LOCK, "{\"category\": 2, \"alarm\": \"".getBytes()); //BM fault lock
        severityMDU.put(DefaultCommStatus.VUEvent.POWER_SUPPLY_PSU_FAIL, "{\"category\": 2, \"alarm\": \"".getBytes()); //Power supply PSU fail
        severityMDU.put(DefaultCommStatus.VUEvent.ALARM_REDUNDANCY, "{\"category\": 2, \"alarm\": \"".getBytes()); //Alarm redundancy
        severityMDU.put(DefaultCommStatus.VUEvent.MODULE_1_LOST, "{\"category\": 2, \"alarm\": \"".getBytes()); //Module 1 lost
        severityMDU.put(DefaultCommStatus.VUEvent.MODULE_2_LOST, "{\"category\": 2, \"alarm\": \"".getBytes()); //Module 2 lost
        severityMDU.put(DefaultCommStatus.VUEvent.MODULE_3_LOST, "{\"category\": 2, \"alarm\": \"".getBytes()); //Module 3 lost
        severityMDU.put(DefaultCommStatus.VUEvent.MODULE_4_LOST, "{\"category\": 2, \"alarm\": \"".getBytes()); //Module 4 lost

        // Fills the label table with the same keys as severityMDU. addAlarm reads both maps after
        // checking only severityMDU, so a new event must be added to both; with a severity entry
        // but no label, writing the null label throws and the pass ends in run's catch. Labels are
        // copied into a JSON string without escaping, so they must not contain a double quote, a
        // backslash or a control character.
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK1_L01, "Output 1 Lock".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK2_L02, "Output 2 Lock".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK3_L03, "Output 3 Lock".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK4_L04, "Output 4 Lock".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK5_L05, "Output 5 Lock".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK6_L06, "Output 6 Lock".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK7_L07, "Output 7 Lock".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_LOCK8_L08, "Output 8 Lock".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD1_F01, "Output 1 Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD2_F02, "Output 2 Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD3_F03, "Output 3 Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD4_F04, "Output 4 Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD5_F05, "Output 5 Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD6_F06, "Output 6 Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD7_F07, "Output 7 Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD8_F08, "Output 8 Overload".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.LOW_INPUT_CURRENT_F09, "Low Input Current".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.HIGH_INPUT_CURRENT_F10, "High Input Current".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.POWERFAIL_AUX1_F11, "Auxiliary 1 Power Fail".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.POWERFAIL_AUX2_F12, "Auxiliary 2 Power Fail".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.VMWARE_LOGIN_INVALID, "VMWare login invalid".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SCHEDULED_BATTERY_REPLACEMENT, "Planned battery replacement".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01, "Manual Bypass".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01, "Low Input Voltage".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.HIGH_INPUT_VOLTAGE_A02, "High Input Voltage".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03, "Sync not ok".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.OVERLOAD_A04, "Overload".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.MISFUNCTION_A28, "Misfunction".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.XFER_INHIBIT_A06, "Transfer inhibit".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.S1_NOT_OK_A01, "Source S1 not ok".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.S2_NOT_OK_A02, "Source S2 not ok".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SOUND_OFF, "Sound off".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.LOGIN_ACTIVE, "Login active".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS, "Shutdown imminent".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SHUTDOWN_ACTIVE_UPS, "Shutdown active".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.BATTERY_LOW, "Low battery".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.INPUT_BAD, "Input not available".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.MANUAL_BYPASS_UPS, "Manual bypass active".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, "Battery not present".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.BYPASS_BAD, "Bypass not available".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.LOAD_THRESHOLD_EXCEEDED, "Load threshold exceeded".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.BATTERY_OVERTEMP, "Battery overtemp".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.BYPASS_COMMAND_ACTIVE, "Bypass command active".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PARALLEL_LINK_OPEN, "Parallel link open".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_1, "ENV temp 1 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_2, "ENV temp 2 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_3, "ENV temp 3 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_4, "ENV temp 4 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_5, "ENV temp 5 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_6, "ENV temp 6 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_1, "ENV temp 1 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_2, "ENV temp 2 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_3, "ENV temp 3 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_4, "ENV temp 4 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_5, "ENV temp 5 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_TEMP_LOW_6, "ENV temp 6 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_IO_1, "ENV I/O 1".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_IO_2, "ENV I/O 2".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_IO_3, "ENV I/O 3".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_IO_4, "ENV I/O 4".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_IO_5, "ENV I/O 5".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_IO_6, "ENV I/O 6".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_1, "ENV hum 1 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_2, "ENV hum 2 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_3, "ENV hum 3 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_4, "ENV hum 4 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_5, "ENV hum 5 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_HIG_6, "ENV hum 6 high".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_1, "ENV hum 1 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_2, "ENV hum 2 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_3, "ENV hum 3 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_4, "ENV hum 4 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_5, "ENV hum 5 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ENV_HUM_LOW_6, "ENV hum 6 low".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SWIN_OPEN, "SWIN open".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SWBYP_OPEN, "SWBYP open".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SWOUT_OPEN, "SWOUT open".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SWBAT_OPEN, "SWBAT open".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SWBAT_EXT_OPEN, "SWBAT_EXT open".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, "EPO command active".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SERVICE_UPS, "Service UPS".getBytes());
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SERVICE_BATTERY, "Service battery".getBytes());

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.LOW_REDUNDANCY, "Low redundancy".getBytes()); //LOW redundancy
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.LOST_REDUNDANCY, "Lost redundancy".getBytes()); //Lost redundancy
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.SYSTEM_ANOMALY, "System anomaly".getBytes()); //System anomaly
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, "Bypass backfeed".getBytes()); //Bypass backfeed detected

        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PM1_FAULT_LOCK, "PM1 fault/lock".getBytes()); //PM1 fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PM2_FAULT_LOCK, "PM2 fault/lock".getBytes()); //PM2 fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PM3_FAULT_LOCK, "PM3 fault/lock".getBytes()); //PM3 fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PM4_FAULT_LOCK, "PM4 fault/lock".getBytes()); //PM4 fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PM5_FAULT_LOCK, "PM5 fault/lock".getBytes()); //PM5 fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PM6_FAULT_LOCK, "PM6 fault/lock".getBytes()); //PM6 fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.PM7_FAULT_LOCK, "PM7 fault/lock".getBytes()); //PM7 fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.BM_FAULT_LOCK, "BM fault/lock".getBytes()); //BM fault lock
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.POWER_SUPPLY_PSU_FAIL, "Power supply PSU fail".getBytes()); //Power supply PSU fail
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.ALARM_REDUNDANCY, "Alarm redundancy".getBytes()); //Alarm redundancy
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.MODULE_1_LOST, "Module 1 offline".getBytes()); //Module 1 lost
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.MODULE_2_LOST, "Module 2 offline".getBytes()); //Module 2 lost
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.MODULE_3_LOST, "Module 3 offline".getBytes()); //Module 3 lost
        alarmStringsMDU.put(DefaultCommStatus.VUEvent.MODULE_4_LOST, "Module 4 offline".getBytes()); //Module 4 lost

        // Kept only until the first pass of run, which replaces vu with NetMan.u on every pass.
        this.vu = vu;
    }
    /**
     * UNAVAILABLE and NOTAVAILABLE carry their own quotes, so they drop into a value position as
     * the JSON strings "-" and "N/A" where a number would otherwise go. In the default layout "-"
     * marks a channel the device lacks or reports as invalid, while "N/A" is used for battery
     * autonomy, battery charge and the two temperatures.
     */
    final byte[] UNAVAILABLE = "\"-\"".getBytes();
    final byte[] NOTAVAILABLE = "\"N/A\"".getBytes();
    /**
     * Bare JSON literals, written unquoted after a key fragment.
     */
    final byte[] TRUE = "true".getBytes();
    final byte[] FALSE = "false".getBytes();
    /**
     * Key fragments: each begins with the comma that separates it from the previous member and
     * ends after the colon, so the value written next becomes that member's value. A fragment that
     * starts with a double quote also closes a string value left open by the fragment written
     * before it.
     */
    final byte[] s1s = ",\n\"statuss1\": ".getBytes();
    final byte[] s2s = ",\n\"statuss2\": ".getBytes();
    final byte[] s1hole = ",\n\"s1hole\": ".getBytes();
    final byte[] s2hole = ",\n\"s2hole\": ".getBytes();
    final byte[] o1s = ",\n\"sourceout1\": ".getBytes();
    final byte[] o2s = ",\n\"sourceout2\": ".getBytes();
    final byte[] o3s = ",\n\"sourceout3\": ".getBytes();
    final byte[] o4s = ",\n\"sourceout4\": ".getBytes();
    final byte[] o5s = ",\n\"sourceout5\": ".getBytes();
    final byte[] o6s = ",\n\"sourceout6\": ".getBytes();
    final byte[] o7s = ",\n\"sourceout7\": ".getBytes();
    final byte[] o8s = ",\n\"sourceout8\": ".getBytes();
    /**
     * vs11 opens with a closing quote because in the ATSSTS and IRSER layouts it comes straight
     * after the current_date value, which curdate leaves open; putting any other fragment ahead of
     * it would leave the date string unterminated.
     */
    final byte[] vs11 = "\",\n\"vin1s1\": ".getBytes();
    final byte[] vs12 = ",\n\"vin2s1\": ".getBytes();
    final byte[] vs13 = ",\n\"vin3s1\": ".getBytes();
    final byte[] vs21 = ",\n\"vin1s2\": ".getBytes();
    final byte[] vs22 = ",\n\"vin2s2\": ".getBytes();
    final byte[] vs23 = ",\n\"vin3s2\": ".getBytes();
    final byte[] fs1 = ",\n\"fins1\": ".getBytes();
    final byte[] fs2 = ",\n\"fins2\": ".getBytes();
    final byte[] phasediff = ",\n\"phasediff\": ".getBytes();
    /**
     * vin1 and vin play the same role as vs11 for the default and PDU layouts: their leading quote
     * ends the open current_date string, so each must stay first in its layout.
     */
    final byte[] vin1 = "\",\n\"vin1\": ".getBytes();
    final byte[] vin = "\",\n\"vin\": ".getBytes();
    final byte[] vin2 = ",\n\"vin2\": ".getBytes();
    final byte[] vin3 = ",\n\"vin3\": ".getBytes();
    final byte[] fin = ",\n\"fin\": ".getBytes();
    final byte[] ain = ",\n\"ain\": ".getBytes();
    final byte[] ain1 = ",\n\"ain1\": ".getBytes();
    final byte[] ain2 = ",\n\"ain2\": ".getBytes();
    final byte[] ain3 = ",\n\"ain3\": ".getBytes();
    final byte[] vbyp1 = ",\n\"vbyp1\": ".getBytes();
    final byte[] vbyp2 = ",\n\"vbyp2\": ".getBytes();
    final byte[] vbyp3 = ",\n\"vbyp3\": ".getBytes();
    final byte[] fbyp = ",\n\"fbyp\": ".getBytes();
    final byte[] abyp1 = ",\n\"abyp1\": ".getBytes();
    final byte[] abyp2 = ",\n\"abyp2\": ".getBytes();
    final byte[] abyp3 = ",\n\"abyp3\": ".getBytes();
    final byte[] vout1 = ",\n\"vout1\": ".getBytes();
    final byte[] vout2 = ",\n\"vout2\": ".getBytes();
    final byte[] vout3 = ",\n\"vout3\": ".getBytes();
    final byte[] fout = ",\n\"fout\": ".getBytes();
    final byte[] aout1 = ",\n\"aout1\": ".getBytes();
    final byte[] aout2 = ",\n\"aout2\": ".getBytes();
    final byte[] aout3 = ",\n\"aout3\": ".getBytes();
    final byte[] aout4 = ",\n\"aout4\": ".getBytes();
    final byte[] aout5 = ",\n\"aout5\": ".getBytes();
    final byte[] aout6 = ",\n\"aout6\": ".getBytes();
    final byte[] aout7 = ",\n\"aout7\": ".getBytes();
    final byte[] aout8 = ",\n\"aout8\": ".getBytes();
    final byte[] sout1 = ",\n\"sout1\": ".getBytes();
    final byte[] sout2 = ",\n\"sout2\": ".getBytes();
    final byte[] sout3 = ",\n\"sout3\": ".getBytes();
    final byte[] sout4 = ",\n\"sout4\": ".getBytes();
    final byte[] sout5 = ",\n\"sout5\": ".getBytes();
    final byte[] sout6 = ",\n\"sout6\": ".getBytes();
    final byte[] sout7 = ",\n\"sout7\": ".getBytes();
    final byte[] sout8 = ",\n\"sout8\": ".getBytes();
    final byte[] apkout1 = ",\n\"apkout1\": ".getBytes();
    final byte[] apkout2 = ",\n\"apkout2\": ".getBytes();
    final byte[] apkout3 = ",\n\"apkout3\": ".getBytes();
    final byte[] w1 = ",\n\"w1\": ".getBytes();
    final byte[] w2 = ",\n\"w2\": ".getBytes();
    final byte[] w3 = ",\n\"w3\": ".getBytes();
    final byte[] load1 = ",\n\"load1\": ".getBytes();
    final byte[] load2 = ",\n\"load2\": ".getBytes();
    final byte[] load3 = ",\n\"load3\": ".getBytes();
    final byte[] load4 = ",\n\"load4\": ".getBytes();
    final byte[] load5 = ",\n\"load5\": ".getBytes();
    final byte[] load6 = ",\n\"load6\": ".getBytes();
    final byte[] load7 = ",\n\"load7\": ".getBytes();
    final byte[] load8 = ",\n\"load8\": ".getBytes();
    final byte[] vbat = ",\n\"vbat\": ".getBytes();
    final byte[] abat = ",\n\"abat\": ".getBytes();
    final byte[] authonomy = ",\n\"authonomy\": ".getBytes();
    final byte[] batcap = ",\n\"batcap\": ".getBytes();
    final byte[] KWh = ",\n\"KWh\": ".getBytes();
    final byte[] tsys = ",\n\"tsys\": ".getBytes();
    /**
     * preferredsource starts with a quote because in the ATSSTS layout it follows the status
     * color, whose string statusIco leaves open.
     */
    final byte[] preferredsource = "\",\n\"preferredsource\": ".getBytes();
    final byte[] onsources1 = ",\n\"onsource\": ".getBytes();
    final byte[] switchinput1 = ",\n\"switchinput1\": ".getBytes();
    final byte[] switchinput2 = ",\n\"switchinput2\": ".getBytes();
    final byte[] switchbypass1 = ",\n\"switchbypass1\": ".getBytes();
    final byte[] switchbypass2 = ",\n\"switchbypass2\": ".getBytes();
    final byte[] switchoutput = ",\n\"switchoutput\": ".getBytes();
    final byte[] tbat = ",\n\"tbat\": ".getBytes();
    final byte[] tbatext = ",\n\"tbatext\": ".getBytes();
    /**
     * These keys contain a space, so the members come out as "output powered" and "line present".
     */
    final byte[] outputpowered = ",\n\"output powered\": ".getBytes();
    final byte[] onbypass = ",\n\"on bypass\": ".getBytes();
    final byte[] linepresent = ",\n\"line present\": ".getBytes();
    /**
     * Opens the nested system_status object and its status string. Every member written from here
     * until the alarms fragment, including the icon colors and, in the default layout, sinottico,
     * lands inside that object.
     */
    final byte[] status = ",\n\"system_status\": {\n        \"status\": \"".getBytes();
    /**
     * Each color fragment ends with "#" inside an open string, and the color arrays hold only the
     * six hex digits, so the value becomes "#" plus those digits. The leading quote closes the
     * previous open string; source1Ico has none because it follows either a bare digit
     * (switchoutput in ATSSTS) or an explicit closing quote (IRSER).
     */
    final byte[] statusIco = "\",\n\"status_color\": \"#".getBytes();
    final byte[] inputIco = "\",\n\"input_color\": \"#".getBytes();
    final byte[] bypassIco = "\",\n\"bypass_color\": \"#".getBytes();
    final byte[] systemIco = "\",\n\"system_color\": \"#".getBytes();
    final byte[] batteryIco = "\",\n\"battery_color\": \"#".getBytes();
    final byte[] outputIco = "\",\n\"output_color\": \"#".getBytes();
    final byte[] source1Ico = ",\n\"source1_color\": \"#".getBytes();
    final byte[] source2Ico = "\",\n\"source2_color\": \"#".getBytes();
    final byte[] system1Ico = "\",\n\"system1_color\": \"#".getBytes();
    final byte[] system2Ico = "\",\n\"system2_color\": \"#".getBytes();
    /**
     * Closes output_color and is followed by a bare one-digit number, so nothing after it needs a
     * closing quote before alarms.
     */
    final byte[] sinottico = "\",\n\"sinottico\": ".getBytes();
    /**
     * Closes the sensors array and the top-level object; updateSensors writes it once per live
     * file.
     */
    final byte[] endJson = "]}".getBytes();
    /**
     * vu is the device state read by every writer method. nominal and realtime are fields rather
     * than locals, so the catch block in run can close whichever stream a failed pass left open,
     * and so the helper methods can all write to the current live file.
     */
    VirtualUps vu;
    FileOutputStream nominal;
    FileOutputStream realtime;
    /**
     * Six-digit hex color values, written after the "#" that the Ico fragments end with. They are
     * public static, so they are shared across instances.
     */
    public static final byte[] colorBlu = "003875".getBytes(),
            colorRosso = "ee1c25".getBytes(),
            colorAzzurro = "00aef0".getBytes(),
            colorIRMS2 = "002FCC".getBytes(),
            colorArancione = "f79432".getBytes(),
            colorGrigio = "a7a7a7".getBytes();
    /**
     * Closes the system_status object opened by status and opens the alarms array. Each layout
     * writes either a bare digit or a closing quote just before it, so the last color or value is
     * complete.
     */
    final byte[] alarms = "},\n \"alarms\": [\n".getBytes();
    /**
     * Closes the alarms array and opens the sensors array; updateSensors writes it before any
     * sensor object.
     */
    final byte[] sensors = "],\n \"sensors\": [\n".getBytes();
    // NOMINAL
    final byte[] nom1 = "{\"model\": \"".getBytes();
    final byte[] nom2 = "\",\n\"serial_number\": \"".getBytes();
    final byte[] nom32x = "\",\n\"factory_serial_number\": \"".getBytes();
    final byte[] nom3 = "\",\n\"power_kva\": \"".getBytes();
    final byte[] nom4 = "\",\n\"power_kw\": \"".getBytes();
    final byte[] nom5 = "\",\n\"battery_capacity\": \"".getBytes();
    final byte[] nom6 = "\",\n\"battery_voltage\": \"".getBytes();
    final byte[] nom7 = "\",\n\"firmware_version\": \"".getBytes();
    final byte[] nom8 = "\",\n\"PRTK_code\": \"".getBytes();
    final byte[] nom9 = "\",\n\"Address\": \"".getBytes();
    final byte[] nom10 = "\",\n\"Name\": \"".getBytes();
    final byte[] nom12 = "\",\n\"io_conf\": \"".getBytes();
    final byte[] nom13 = "\",\n\"ups_type\": \"".getBytes();
    /**
     * Brings its own value: it opens the string and writes true, leaving the string open for nom13
     * to close, so the result is the string "true", not a JSON boolean.
     */
    final byte[] forceShowMPW = "\",\n\"force_show_mpw\": \"true".getBytes();
    final byte[] nomcur = "\",\n\"current\": \"".getBytes();
    final byte[] nomvolt = "\",\n\"volt\": \"".getBytes();
    final byte[] nomfreq = "\",\n\"freq\": \"".getBytes();
    final byte[] insoc = "\",\n\"input_socket\": \"".getBytes();
    final byte[] outsoc = "\",\n\"output_socket\": \"".getBytes();
    // IRMS
    final byte[] nomIRMS = "\",\"current\":16,\"volt\":230,\"input\":2,\"output\":\"8".getBytes();
    /**
     * Opens the live object; the next byte written is the single digit of requires_reboot.
     */
    final byte[] reqreboot = "{\"requires_reboot\": ".getBytes();
    /**
     * Leaves the current_date string open; the first fragment of whichever layout follows closes
     * it.
     */
    final byte[] curdate = ",\n\"current_date\": \"".getBytes();
    /**
     * Closes the last open string and the nominal object.
     */
    final byte[] nom14 = "\"}".getBytes();

    /**
     * Never returns. Each pass reloads vu, writes and publishes the nominal file, writes the live
     * file's header, hands the body to one layout writer that publishes it, and sleeps a second.
     * Any exception ends only the current pass: it is logged, both streams are closed, and the
     * loop starts again.
     */
    @Override
    public void run() {
        // Marker files whose presence sets requires_reboot; they are only tested for existence,
        // never read or removed here.
        File reqReboot = new File("/var/log/cfg/changed");
        File reqRestart = new File("/var/lock/RESTART_NETMAN");
        // One Date and one formatter serve every pass; the Date is reset to the current time
        // before each use. The pattern gives day of month, abbreviated month name in the default
        // locale, hours and minutes, time zone and year.
        Date d = new Date();
        SimpleDateFormat format = new SimpleDateFormat("d MMM HH:mm z yyyy");
        while (true) {
            try {
                // Re-read on every pass, so a VirtualUps object that NetMan replaces is picked up
                // within a second. The writer methods read this field, and the one that also reads
                // its parameter receives this same object.
                vu = NetMan.u;
                // Opening the stream truncates nomjson, so a pass that fails part-way leaves a
                // partial nomjson behind, which is never renamed.
                nominal = new FileOutputStream("/var/log/web/nomjson");
                nominal.write(nom1);
                nominal.write(vu.UPSMODEL);
                nominal.write(nom2);
                nominal.write(vu.TESTNUMBER);
                nominal.write(nom32x);
                nominal.write(vu.FACTORY_SN);
                // GPSER3 nominal layout. The nominal current is taken from NOMINALBATTCAP, and the
                // formatted numbers sit inside quotes, so a value of 16 appears as the string "
                // 16" with its padding spaces.
                if (NetMan.isGPSER3()) { // GPSER3
                    nominal.write(nomcur);
                    nominal.write(updateArray(vu.NOMINALBATTCAP));
                    nominal.write(nomvolt);
                    nominal.write(updateArray(vu.NOMINALOUTVOLT));
                    nominal.write(nomfreq);
                    nominal.write(updateArray(vu.NOMINALOUTFREQ));
                    nominal.write(insoc);
                    // BOOSTCONF and BUCKCONF are written as they are into the input_socket and
                    // output_socket strings.
                    nominal.write(vu.BOOSTCONF);
                    nominal.write(outsoc);
                    nominal.write(vu.BUCKCONF);
                    nominal.write(nom7);
                    nominal.write(vu.UPSSWVERSION);
                    nominal.write(nom8);
                    // dataUPSConf is written out of index order: index 0 under PRTK_code, 2 under
                    // Address and 1 under Name; the other layouts repeat the same mapping.
                    nominal.write(Configuration.dataUPSConf[0]);
                    nominal.write(nom9);
                    nominal.write(Configuration.dataUPSConf[2]);
                    nominal.write(nom10);
                    nominal.write(Configuration.dataUPSConf[1]);
                    nominal.write(nom12);
                    nominal.write(vu.IOCONFIGURATION);
                    nominal.write(nom13);
                    nominal.write(vu.UPSTYPE);
                } else if (NetMan.isIRSER()) {  //IRMS
                    nominal.write(nom7);
                    nominal.write(vu.UPSSWVERSION);
                    nominal.write(nom8);
                    nominal.write(Configuration.dataUPSConf[0]);
                    nominal.write(nom9);
                    nominal.write(Configuration.dataUPSConf[2]);
                    nominal.write(nom10);
                    nominal.write(Configuration.dataUPSConf[1]);
                    nominal.write(nom13);
                    nominal.write(vu.UPSTYPE);
                    nominal.write(nomIRMS);
                } else {    // neither GPSER3 nor IRSER
                    nominal.write(nom3);
                    nominal.write(updateArrayFloat(vu.NOMINALPOWERVA / 100));
                    nominal.write(nom4);
                    nominal.write(updateArrayFloat(vu.NOMINALPOWERW / 100));
                    nominal.write(nom5);
                    nominal.write(updateArray(vu.NOMINALBATTCAP));
                    nominal.write(nom6);
                    nominal.write(updateArray(vu.NOMINALBATTVOLT));
                    nominal.write(nom7);
                    nominal.write(vu.UPSSWVERSION);
                    nominal.write(nom8);
                    nominal.write(Configuration.dataUPSConf[0]);
                    nominal.write(nom9);
                    nominal.write(Configuration.dataUPSConf[2]);
                    nominal.write(nom10);
                    nominal.write(Configuration.dataUPSConf[1]);
                    nominal.write(nom12);
                    nominal.write(vu.IOCONFIGURATION);
                    // Adds force_show_mpw only when the configuration flag is set, between io_conf
                    // and ups_type; nom13 closes its string.
                    if (ConfigDB.getBool("force_show_mpw")) {
                        nominal.write(forceShowMPW);
                    }
                    nominal.write(nom13);
                    // SENTR devices report the letter S as ups_type instead of the UPSTYPE value.
                    if (NetMan.isSENTR()) {
                        nominal.write('S');
                    } else {
                        nominal.write(vu.UPSTYPE);
                    }
                }
                // The stream is closed before the rename, so nominal-data.json only ever receives
                // a finished file.
                nominal.write(nom14);
                nominal.close();
                orgNom.renameTo(destNom);
                // Truncates rtjson for this pass; if any write below throws, the rename at the end
                // of the layout is skipped and live-data.json keeps the previous pass's content.
                realtime = new FileOutputStream("/var/log/web/rtjson");
                realtime.write(reqreboot);
                // write(int) emits the low byte, so 50, 49 and 48 become the ASCII digits 2, 1 and
                // 0: 2 when the config-changed marker exists, 1 when only the restart marker
                // exists, else 0. With both markers present, the first check wins and 2 is
                // written.
                if (reqReboot.exists()) {
                    realtime.write(50);
                } else if (reqRestart.exists()) {
                    realtime.write(49);
                } else {
                    realtime.write(48);
                }
                realtime.write(curdate);
                d.setTime(System.currentTimeMillis());
                realtime.write(format.format(d).getBytes());
                // Picks the live layout. The checks run in this order, so a device for which
                // several of them return true gets the first matching layout. Each layout writer
                // finishes the file, closes it and renames it.
                if (NetMan.isATSSTS()) {
                    updateATSSTS(vu);
                } else if (NetMan.isPDU()) {
                    updateMDU(vu);
                } else if (NetMan.isIRSER()) {
                    updateIRMS(vu);
                } else {
                    // Default layout. Input phases 2 and 3 are written as "-" on mono-input
                    // devices, and the frequency field is cast to int before formatting.
                    realtime.write(vin1);
                    realtime.write(updateArray(vu.INPUTVOLTAGE));
                    realtime.write(vin2);
                    if (vu.isMonoInput()) {
                        realtime.write(UNAVAILABLE);
                    } else {
                        realtime.write(updateArray(vu.INPUTVOLTAGE2));
                    }
                    realtime.write(vin3);
                    if (vu.isMonoInput()) {
                        realtime.write(UNAVAILABLE);
                    } else {
                        realtime.write(updateArray(vu.INPUTVOLTAGE3));
                    }
                    realtime.write(fin);
                    realtime.write(updateArray((int) vu.INPUTFREQUENCY));

                    // The first input current is gated by its own validity check, while the second
                    // and third depend only on whether the input is mono.
                    realtime.write(ain1);
                    if (vu.isValidInputCurrent1()) {
                        realtime.write(updateArray(vu.INPUTCURRENT));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(ain2);
                    if (vu.isMonoInput()) {
                        realtime.write(UNAVAILABLE);
                    } else {
                        realtime.write(updateArray(vu.INPUTCURRENT2));
                    }
                    realtime.write(ain3);
                    if (vu.isMonoInput()) {
                        realtime.write(UNAVAILABLE);
                    } else {
                        realtime.write(updateArray(vu.INPUTCURRENT3));
                    }
                    realtime.write(vbyp1);
                    if (vu.isValidBypassVoltage1()) {
                        realtime.write(updateArray(vu.BYPASSVOLTAGE));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(vbyp2);
                    if (vu.isValidBypassVoltage2()) {
                        realtime.write(updateArray(vu.BYPASSVOLTAGE2));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(vbyp3);
                    if (vu.isValidBypassVoltage3()) {
                        realtime.write(updateArray(vu.BYPASSVOLTAGE3));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(fbyp);
                    if (vu.isValidBypassFrequency()) {
                        realtime.write(updateArray((int) vu.BYPASSFREQUENCY));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    // Bypass currents: while on bypass or in ECO_MODE the three output currents
                    // are reported as bypass currents; otherwise every channel that passes its
                    // validity check reports 0. A channel that fails its check gives "-" in both
                    // cases. With OUTPUTCURRENT at 42, isValidBypassCurrent true and the device
                    // not on bypass, abyp1 is therefore 0. The second and third channels use the
                    // output current validity checks.
                    if (vu.ONBYPASS || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE)) {
                        realtime.write(abyp1);
                        if (vu.isValidBypassCurrent()) {
                            realtime.write(updateArray(vu.OUTPUTCURRENT));
                        } else {
                            realtime.write(UNAVAILABLE);
                        }
                        realtime.write(abyp2);
                        if (vu.isValidOutputCurrent2()) {
                            realtime.write(updateArray(vu.OUTPUTCURRENT2));
                        } else {
                            realtime.write(UNAVAILABLE);
                        }
                        realtime.write(abyp3);
                        if (vu.isValidOutputCurrent3()) {
                            realtime.write(updateArray(vu.OUTPUTCURRENT3));
                        } else {
                            realtime.write(UNAVAILABLE);
                        }
                    } else {
                        realtime.write(abyp1);
                        if (vu.isValidBypassCurrent()) {
                            realtime.write(updateArray(0));
                        } else {
                            realtime.write(UNAVAILABLE);
                        }
                        realtime.write(abyp2);
                        if (vu.isValidOutputCurrent2()) {
                            realtime.write(updateArray(0));
                        } else {
                            realtime.write(UNAVAILABLE);
                        }
                        realtime.write(abyp3);
                        if (vu.isValidOutputCurrent3()) {
                            realtime.write(updateArray(0));
                        } else {
                            realtime.write(UNAVAILABLE);
                        }
                    }

                    // Output phases 2 and 3 (voltage, current, peak current and load) are numbers
                    // only on isTriTri devices, else "-". Phase 1 voltage, current and load and
                    // the output frequency are always numbers, while the phase 1 peak current has
                    // its own validity check.
                    realtime.write(vout1);
                    realtime.write(updateArray(vu.OUTPUTVOLTAGE));
                    realtime.write(vout2);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray(vu.OUTPUTVOLTAGE2));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(vout3);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray(vu.OUTPUTVOLTAGE3));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(fout);
                    realtime.write(updateArray((int) vu.OUTPUTFREQUENCY));

                    realtime.write(aout1);
                    realtime.write(updateArray(vu.OUTPUTCURRENT));
                    realtime.write(aout2);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray(vu.OUTPUTCURRENT2));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(aout3);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray(vu.OUTPUTCURRENT3));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }

                    realtime.write(apkout1);
                    if (vu.isValidOutpucCurrentP1()) {
                        realtime.write(updateArray(vu.OUTPUTCURRENTP1));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(apkout2);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray(vu.OUTPUTCURRENTP2));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(apkout3);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray(vu.OUTPUTCURRENTP3));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }

                    // Power uses updateArray11, which keeps the sign and pads to 11 bytes, and all
                    // three phases are written on every device. A value of -120 becomes seven
                    // spaces followed by -120.
                    realtime.write(w1);
                    realtime.write(updateArray11(vu.OUTPUTPOWER));
                    realtime.write(w2);
                    realtime.write(updateArray11(vu.OUTPUTPOWER2));
                    realtime.write(w3);
                    realtime.write(updateArray11(vu.OUTPUTPOWER3));

                    // Load phase 1 is formatted with updateArray11 like power; phases 2 and 3 only
                    // on isTriTri devices.
                    realtime.write(load1);
                    realtime.write(updateArray11(vu.OUTPUTLOAD));
                    realtime.write(load2);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray11(vu.OUTPUTLOAD2));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    realtime.write(load3);
                    if (vu.isTriTri()) {
                        realtime.write(updateArray11(vu.OUTPUTLOAD3));
                    } else {
                        realtime.write(UNAVAILABLE);
                    }
                    // Battery voltage and current go through updateArray, which writes negatives
                    // as 0, so a negative BATTERYCURRENT appears as 0.
                    realtime.write(vbat);
                    realtime.write(updateArray(vu.BATTERYVOLTAGE));
                    realtime.write(abat);
                    realtime.write(updateArray(vu.BATTERYCURRENT));
                    // Autonomy, charge and the two temperatures fall back to "N/A" rather than "-"
                    // when their validity checks fail.
                    realtime.write(authonomy);
                    if (vu.isValidBatteryAuthonomy()) {
                        realtime.write(updateArray(vu.BATTERYESTTIME));
                    } else {
                        realtime.write(NOTAVAILABLE);
                    }
                    realtime.write(batcap);
                    if (vu.isValidBatteryCapacity()) {
                        realtime.write(updateArray(vu.BATTERYESTCHARG));
                    } else {
                        realtime.write(NOTAVAILABLE);
                    }
                    // KWh and tbatext are always written as 0 in this layout.
                    realtime.write(KWh);
                    realtime.write(updateArray(0));
                    realtime.write(tsys);
                    if (vu.isValidSystemTemperature()) {
                        realtime.write(updateArray(vu.SYSTEMTEMP));
                    } else {
                        realtime.write(NOTAVAILABLE);
                    }
                    realtime.write(tbat);
                    if (vu.isValidBatteryTemperature()) {
                        realtime.write(updateArray(vu.BATTERYTEMPER));
                    } else {
                        realtime.write(NOTAVAILABLE);
                    }
                    realtime.write(tbatext);
                    realtime.write(updateArray(0));
                    // Written as bare true or false.
                    realtime.write(outputpowered);
                    realtime.write(vu.OUTPUTPOWERED ? TRUE : FALSE);
                    realtime.write(linepresent);
                    realtime.write(vu.LINEPRESENT ? TRUE : FALSE);
                    // ICONS
                    realtime.write(status);
                    // NetMan.status is copied inside the status string without escaping;
                    // getStatusColor supplies the digits after the "#".
                    realtime.write(NetMan.status);
                    realtime.write(statusIco);
                    realtime.write(NetMan.getStatusColor());
                    realtime.write(inputIco);
                    // Each icon color is chosen by the first matching condition, and lost
                    // communication always comes first and gives colorGrigio. Input: colorAzzurro
                    // with line present, colorRosso without.
                    if (NetMan.commLost) {
                        realtime.write(colorGrigio);
                    } else if (vu.LINEPRESENT) {
                        realtime.write(colorAzzurro);
                    } else {
                        realtime.write(colorRosso);
                    }
                    // Bypass: the BYPASS_BAD alarm gives colorRosso even while the load is on
                    // bypass. Being on bypass, in ECO_MODE, or a SENTR device running
                    // line-interactive gives colorBlu.
                    realtime.write(bypassIco);
                    if (NetMan.commLost) {
                        realtime.write(colorGrigio);
                    } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD)) {
                        realtime.write(colorRosso);
                    } else if (vu.ONBYPASS || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE)) {
                        realtime.write(colorBlu);
                    } else if (NetMan.isSENTR() && vu.LINEINTERACTIVE) {
                        realtime.write(colorBlu);
                    } else {
                        realtime.write(colorAzzurro);
                    }
                    // System: lock, failure or a high-level fault gives colorRosso before any
                    // warning is looked at, so UPSLOCK together with BATTERYWORK still shows
                    // colorRosso. Temperature alarm, battery work or a high-level anomaly gives
                    // colorArancione.
                    realtime.write(systemIco);
                    if (NetMan.commLost) {
                        realtime.write(colorGrigio);
                    } else if (vu.UPSLOCK || vu.UPSFAILURE || DefaultCommStatus.hasFaultHighLevel()) {
                        realtime.write(colorRosso);
                    } else if (vu.ALARMTEMPERATUR || vu.BATTERYWORK || DefaultCommStatus.hasAnomalyHighLevel()) {
                        realtime.write(colorArancione);
                    } else {
                        realtime.write(colorAzzurro);
                    }
                    // Battery: battery work with low battery is checked before REPLACEBATTERY, so
                    // a device that is on battery, low and due for replacement shows
                    // colorArancione, not colorRosso.
                    realtime.write(batteryIco);
                    if (NetMan.commLost) {
                        realtime.write(colorGrigio);
                    } else if (vu.BATTERYWORK && vu.BATTERYLOW) {
                        realtime.write(colorArancione);
                    } else if (vu.REPLACEBATTERY) {
                        realtime.write(colorRosso);
                    } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SCHEDULED_BATTERY_REPLACEMENT)) {
                        realtime.write(colorArancione);
                    } else {
                        realtime.write(colorAzzurro);
                    }
                    // Output: overload outranks bypass, so an overloaded device on bypass shows
                    // colorRosso.
                    realtime.write(outputIco);
                    if (NetMan.commLost) {
                        realtime.write(colorGrigio);
                    } else if (vu.ALARMOVERLOAD) {
                        realtime.write(colorRosso);
                    } else if (vu.ONBYPASS || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE)) {
                        realtime.write(colorBlu);
                    } else if (NetMan.isSENTR() && vu.LINEINTERACTIVE) {
                        realtime.write(colorBlu);
                    } else {
                        realtime.write(colorAzzurro);
                    }
                    // A single digit picked by the first true condition: 0 with communication
                    // lost, 4 on bypass or ECO_MODE, 6 on battery, 4 for a line-interactive SENTR,
                    // 5 when DefaultCommStatus.timestampPoweredoff is -1, else 2. A device on
                    // battery that is also on bypass gets 4.
                    realtime.write(sinottico);
                    if (NetMan.commLost) {
                        realtime.write("0".getBytes());
                    } else if (vu.ONBYPASS || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE)) {
                        realtime.write("4".getBytes());
                    } else if (vu.BATTERYWORK) {
                        realtime.write("6".getBytes());
                    } else if (NetMan.isSENTR() && vu.LINEINTERACTIVE) {
                        realtime.write("4".getBytes());
                    } else if (DefaultCommStatus.timestampPoweredoff == -1) {
                        realtime.write("5".getBytes());
                    } else {
                        realtime.write("2".getBytes());
                    }
                    // LIVE ERRORS
                    realtime.write(alarms);
                    // Writes the comma-separated alarm objects. updateSensors then closes the
                    // alarms array, adds the sensors and the closing brackets, and closes
                    // realtime, so only the rename may follow it.
                    updateArrayAlarms(vu);
                    // SENSORS
                    updateSensors();
                    // Publishes the finished live file; reached only when no write in this pass
                    // threw.
                    org.renameTo(dest);
                }
                // Only a pass that completes waits here; after an exception the catch block
                // returns straight to the top of the loop.
                Thread.sleep(1000);
            } catch (Exception ex) {
                // Logs the exception and closes both streams, one of which the normal path may
                // already have closed; an IOException from closing is logged at FINE. Any file not
                // yet renamed in this pass keeps its previous published content.
                Logger.getLogger(JSONwriter.class.getName()).log(Level.SEVERE, null, ex);
                closeQuietly(nominal);
                closeQuietly(realtime);
            }
        }
    }
    /**
     * Temporary and published names share /var/log/web. Writing happens only under the temporary
     * names, so readers of live-data.json and nominal-data.json never get a file this class is
     * still writing.
     */
    File org = new File("/var/log/web/rtjson");
    File dest = new File("/var/log/web/live-data.json");
    File orgNom = new File("/var/log/web/nomjson");
    File destNom = new File("/var/log/web/nominal-data.json");

    /**
     * Closes a stream if one was ever opened, so a pass that fails before realtime has been opened
     * for the first time does not throw again here.
     */
    private void closeQuietly(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Logger.getLogger(JSONwriter.class.getName()).log(Level.FINE, null, e);
            }
        }
    }

    /**
     * PDU layout: input voltage, frequency and current, eight output currents and states, system
     * temperature, then the input and system icons and the event-based alarm list. Reads the vu
     * field throughout.
     */
    private void updateMDU(VirtualUps ups) throws IOException {
        realtime.write(vin);
        realtime.write(updateArray(vu.INPUTVOLTAGE));
        realtime.write(fin);
        realtime.write(updateArray((int) vu.INPUTFREQUENCY));
        realtime.write(ain);
        realtime.write(updateArray(vu.INPUTCURRENT));

        // IOUT needs at least eight entries; a shorter array throws, and the pass ends in run's
        // catch without publishing.
        realtime.write(aout1);
        realtime.write(updateArray(vu.IOUT[0]));
        realtime.write(aout2);
        realtime.write(updateArray(vu.IOUT[1]));
        realtime.write(aout3);
        realtime.write(updateArray(vu.IOUT[2]));
        realtime.write(aout4);
        realtime.write(updateArray(vu.IOUT[3]));
        realtime.write(aout5);
        realtime.write(updateArray(vu.IOUT[4]));
        realtime.write(aout6);
        realtime.write(updateArray(vu.IOUT[5]));
        realtime.write(aout7);
        realtime.write(updateArray(vu.IOUT[6]));
        realtime.write(aout8);
        realtime.write(updateArray(vu.IOUT[7]));

        // STATUSCODE[4..11] hold the output states as ASCII digits
        realtime.write(sout1);
        // Subtracting '0' turns the ASCII digit '3' into 3; a byte below '0', such as a space,
        // gives a negative number that updateArray writes as 0.
        realtime.write(updateArray(vu.STATUSCODE[4] - '0'));
        realtime.write(sout2);
        realtime.write(updateArray(vu.STATUSCODE[5] - '0'));
        realtime.write(sout3);
        realtime.write(updateArray(vu.STATUSCODE[6] - '0'));
        realtime.write(sout4);
        realtime.write(updateArray(vu.STATUSCODE[7] - '0'));
        realtime.write(sout5);
        realtime.write(updateArray(vu.STATUSCODE[8] - '0'));
        realtime.write(sout6);
        realtime.write(updateArray(vu.STATUSCODE[9] - '0'));
        realtime.write(sout7);
        realtime.write(updateArray(vu.STATUSCODE[10] - '0'));
        realtime.write(sout8);
        realtime.write(updateArray(vu.STATUSCODE[11] - '0'));

        // Written without a validity check in this layout, unlike the N/A fallback of the default
        // layout.
        realtime.write(tsys);
        realtime.write(updateArray(vu.SYSTEMTEMP));
        // ICONS
        realtime.write(status);
        realtime.write(NetMan.status);
        realtime.write(statusIco);
        realtime.write(NetMan.getStatusColor());
        realtime.write(inputIco);
        // Input icon: a voltage alarm is checked before a current alarm, so with both active the
        // icon is colorArancione, not colorRosso.
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01) || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_VOLTAGE_A02)) {
            realtime.write(colorArancione);
        } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_CURRENT_F09) || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_CURRENT_F10)) {
            realtime.write(colorRosso);
        } else {
            realtime.write(colorAzzurro);
        }
        realtime.write(systemIco);
        // System icon: an auxiliary power failure outranks manual bypass.
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX1_F11) || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX2_F12)) {
            realtime.write(colorRosso);
        } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01)) {
            realtime.write(colorArancione);
        } else {
            realtime.write(colorAzzurro);
        }
        // Closes the system_color string, since no digit-valued member follows it before alarms.
        realtime.write('"');
        // LIVE ERRORS
        realtime.write(alarms);
        // Event-based alarms only: this list has no communication-lost entry, so lost
        // communication shows in this layout only through the grey icons.
        updateArrayAlarmsMDU();
        // SENSORS
        updateSensors();
        org.renameTo(dest);

    }

    /**
     * ATSSTS layout: two sources, output loads and currents, phase difference and temperature,
     * then status, source selection and switch states, source, system and output icons, and the
     * event-based alarm list. Reads the vu field throughout.
     */
    private void updateATSSTS(VirtualUps ups) throws IOException {
        realtime.write(vs11);
        realtime.write(updateArray(vu.INPUTVOLTAGE));
        realtime.write(vs12);
        // Phases 2 and 3 of each source are "-" on mono-input devices.
        realtime.write(vu.isMonoInput() ? UNAVAILABLE : updateArray(vu.INPUTVOLTAGE2));
        realtime.write(vs13);
        realtime.write(vu.isMonoInput() ? UNAVAILABLE : updateArray(vu.INPUTVOLTAGE3));
        realtime.write(fs1);
        realtime.write(updateArray((int) vu.INPUTFREQUENCY));

        // Source 2 values come from the OUTPUTVOLTAGE fields and OUTPUTFREQUENCY of vu.
        realtime.write(vs21);
        realtime.write(updateArray(vu.OUTPUTVOLTAGE));
        realtime.write(vs22);
        realtime.write(vu.isMonoInput() ? UNAVAILABLE : updateArray(vu.OUTPUTVOLTAGE2));
        realtime.write(vs23);
        realtime.write(vu.isMonoInput() ? UNAVAILABLE : updateArray(vu.OUTPUTVOLTAGE3));
        realtime.write(fs2);
        realtime.write(updateArray((int) vu.OUTPUTFREQUENCY));

        // Loads use updateArray here, so negatives become 0, unlike the signed updateArray11 in
        // the default layout.
        realtime.write(load1);
        realtime.write(updateArray(vu.OUTPUTLOAD));
        realtime.write(load2);
        realtime.write(vu.isTriTri() ? updateArray(vu.OUTPUTLOAD2) : UNAVAILABLE);
        realtime.write(load3);
        realtime.write(vu.isTriTri() ? updateArray(vu.OUTPUTLOAD3) : UNAVAILABLE);

        realtime.write(aout1);
        // Output current 1 is read from BYPASSFREQUENCY cast to int and multiplied by 10 when
        // UPSTYPE is '6', so 12 is written as 120. Phases 2 and 3 come from BYPASSVOLTAGE2 and
        // BYPASSVOLTAGE3 times 10 on isTriTri devices.
        int outputCurrent = (int) vu.BYPASSFREQUENCY;
        if (vu.UPSTYPE == '6') {
            outputCurrent *= 10;
        }
        realtime.write(updateArray(outputCurrent));
        realtime.write(aout2);
        realtime.write(vu.isTriTri() ? updateArray(vu.BYPASSVOLTAGE2 * 10) : UNAVAILABLE);
        realtime.write(aout3);
        realtime.write(vu.isTriTri() ? updateArray(vu.BYPASSVOLTAGE3 * 10) : UNAVAILABLE);

        realtime.write(phasediff);
        realtime.write(updateArray(vu.PHASEDIFF));

        realtime.write(tsys);
        realtime.write(updateArray(vu.SYSTEMTEMP));

        // ICONS
        realtime.write(status);
        realtime.write(NetMan.status);
        realtime.write(statusIco);
        realtime.write(NetMan.getStatusColor());

        // Source selection and switch states are single bare digits: preferredsource is 2 when
        // PREFERREDSOURCES2 is set, else 1; onsource is 1 when ONSOURCES1 is set, else 2; each
        // switch is 1 when its flag is set, else 0.
        realtime.write(preferredsource);
        realtime.write(vu.PREFERREDSOURCES2 ? '2' : '1');
        realtime.write(onsources1);
        realtime.write(vu.ONSOURCES1 ? '1' : '2');
        realtime.write(switchinput1);
        realtime.write(vu.STS_SWITCHINPUT1 ? '1' : '0');
        realtime.write(switchinput2);
        realtime.write(vu.STS_SWITCHINPUT2 ? '1' : '0');
        realtime.write(switchbypass1);
        realtime.write(vu.STS_SWITCHBYPASS1 ? '1' : '0');
        realtime.write(switchbypass2);
        realtime.write(vu.STS_SWITCHBYPASS2 ? '1' : '0');
        realtime.write(switchoutput);
        realtime.write(vu.STS_SWITCHOUTPUT ? '1' : '0');

        // Source icons: a source with its not-ok alarm is colorRosso; otherwise the source that is
        // not preferred shows colorBlu and the preferred one colorAzzurro.
        realtime.write(source1Ico);
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.S1_NOT_OK_A01)) {
            realtime.write(colorRosso);
        } else if (vu.PREFERREDSOURCES2) {
            realtime.write(colorBlu);
        } else {
            realtime.write(colorAzzurro);
        }
        realtime.write(source2Ico);
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.S2_NOT_OK_A02)) {
            realtime.write(colorRosso);
        } else if (!vu.PREFERREDSOURCES2) {
            realtime.write(colorBlu);
        } else {
            realtime.write(colorAzzurro);
        }
        // colorOutput records the color of the active system for the output icon. Without lost
        // communication exactly one system branch makes the inner choice, because one tests
        // ONSOURCES1 and the other its negation, so colorOutput is set before it is written. With
        // lost communication it stays null and is not written.
        byte[] colorOutput = null;
        realtime.write(system1Ico);
        if (!NetMan.commLost) {
            // System 1 is lit only while ONSOURCES1 is set: failure gives colorRosso, being the
            // non-preferred source colorBlu, else colorAzzurro. While source 2 is in use it is
            // colorGrigio.
            if (vu.ONSOURCES1) {
                if (vu.STS_SYSTEM1FAIL) {
                    realtime.write(colorRosso);
                    colorOutput = colorRosso;
                } else if (vu.PREFERREDSOURCES2) {
                    realtime.write(colorBlu);
                    colorOutput = colorBlu;
                } else {
                    realtime.write(colorAzzurro);
                    colorOutput = colorAzzurro;
                }
            } else {
                realtime.write(colorGrigio);
            }
        } else {
            realtime.write(colorGrigio);
        }
        realtime.write(system2Ico);
        if (!NetMan.commLost) {
            // System 2 follows the same rule with ONSOURCES1 and PREFERREDSOURCES2 negated.
            if (!vu.ONSOURCES1) {
                if (vu.STS_SYSTEM2FAIL) {
                    realtime.write(colorRosso);
                    colorOutput = colorRosso;
                } else if (!vu.PREFERREDSOURCES2) {
                    realtime.write(colorBlu);
                    colorOutput = colorBlu;
                } else {
                    realtime.write(colorAzzurro);
                    colorOutput = colorAzzurro;
                }
            } else {
                realtime.write(colorGrigio);
            }
        } else {
            realtime.write(colorGrigio);
        }
        // The output icon repeats the color of whichever system is active.
        realtime.write(outputIco);
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else {
            realtime.write(colorOutput);
        }
        // Closes the output_color string before alarms.
        realtime.write('"');
        // LIVE ERRORS
        realtime.write(alarms);
        updateArrayAlarmsMDU();
        // SENSORS
        updateSensors();
        org.renameTo(dest);

    }

    /**
     * IRSER layout: two line voltages with blackout flags, two frequencies, phase difference and
     * hole values, then eight output currents, loads, states and source selections, status and
     * icons, and the flag-based alarm list. Reads the vu field throughout.
     */
    private void updateIRMS(VirtualUps ups) throws IOException {
        // The two sources are reported from OUTPUTVOLTAGE and OUTPUTVOLTAGE2; statuss1 and
        // statuss2 are 1 when BLACKA or BLACKB is set.
        realtime.write(vs11);
        realtime.write(updateArray(vu.OUTPUTVOLTAGE));
        realtime.write(vs21);
        realtime.write(updateArray(vu.OUTPUTVOLTAGE2));
        realtime.write(s1s);
        realtime.write(vu.BLACKA ? '1' : '0');
        realtime.write(s2s);
        realtime.write(vu.BLACKB ? '1' : '0');
        realtime.write(fs1);
        realtime.write(updateArray((int) vu.INPUTFREQUENCY));

        realtime.write(fs2);
        realtime.write(updateArray((int) vu.INPUTFREQUENCY2));

        realtime.write(phasediff);
        realtime.write(updateArray(vu.PHASEDIFF));

        realtime.write(s1hole);
        realtime.write(updateArray(vu.HOLEA));
        realtime.write(s2hole);
        realtime.write(updateArray(vu.HOLEB));
        realtime.write(aout1);
        realtime.write(updateArray(vu.IOUT[0]));
        realtime.write(aout2);
        realtime.write(updateArray(vu.IOUT[1]));
        realtime.write(aout3);
        realtime.write(updateArray(vu.IOUT[2]));
        realtime.write(aout4);
        realtime.write(updateArray(vu.IOUT[3]));
        realtime.write(aout5);
        realtime.write(updateArray(vu.IOUT[4]));
        realtime.write(aout6);
        realtime.write(updateArray(vu.IOUT[5]));
        realtime.write(aout7);
        realtime.write(updateArray(vu.IOUT[6]));
        realtime.write(aout8);
        realtime.write(updateArray(vu.IOUT[7]));

        // OUTPUTLOADS, OUTNOTACTIVE, OVERLOADI and ONB each need at least eight entries; a shorter
        // array ends the pass in run's catch.
        realtime.write(load1);
        realtime.write(updateArray(vu.OUTPUTLOADS[0]));
        realtime.write(load2);
        realtime.write(updateArray(vu.OUTPUTLOADS[1]));
        realtime.write(load3);
        realtime.write(updateArray(vu.OUTPUTLOADS[2]));
        realtime.write(load4);
        realtime.write(updateArray(vu.OUTPUTLOADS[3]));
        realtime.write(load5);
        realtime.write(updateArray(vu.OUTPUTLOADS[4]));
        realtime.write(load6);
        realtime.write(updateArray(vu.OUTPUTLOADS[5]));
        realtime.write(load7);
        realtime.write(updateArray(vu.OUTPUTLOADS[6]));
        realtime.write(load8);
        realtime.write(updateArray(vu.OUTPUTLOADS[7]));

        // Each output state digit is 0 when the output is not active, otherwise 5 when it is
        // overloaded, otherwise 1, so an inactive overloaded output gives 0.
        realtime.write(sout1);
        if (vu.OUTNOTACTIVE[0]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[0]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }
        realtime.write(sout2);
        if (vu.OUTNOTACTIVE[1]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[1]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }
        realtime.write(sout3);
        if (vu.OUTNOTACTIVE[2]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[2]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }
        realtime.write(sout4);
        if (vu.OUTNOTACTIVE[3]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[3]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }
        realtime.write(sout5);
        if (vu.OUTNOTACTIVE[4]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[4]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }
        realtime.write(sout6);
        if (vu.OUTNOTACTIVE[5]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[5]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }
        realtime.write(sout7);
        if (vu.OUTNOTACTIVE[6]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[6]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }
        realtime.write(sout8);
        if (vu.OUTNOTACTIVE[7]) {
            realtime.write('0');
        } else if (vu.OVERLOADI[7]) {
            realtime.write('5');
        } else {
            realtime.write('1');
        }

        // sourceoutN is 1 when ONB for that output is set, else 0.
        realtime.write(o1s);
        realtime.write(vu.ONB[0] ? '1' : '0');
        realtime.write(o2s);
        realtime.write(vu.ONB[1] ? '1' : '0');
        realtime.write(o3s);
        realtime.write(vu.ONB[2] ? '1' : '0');
        realtime.write(o4s);
        realtime.write(vu.ONB[3] ? '1' : '0');
        realtime.write(o5s);
        realtime.write(vu.ONB[4] ? '1' : '0');
        realtime.write(o6s);
        realtime.write(vu.ONB[5] ? '1' : '0');
        realtime.write(o7s);
        realtime.write(vu.ONB[6] ? '1' : '0');
        realtime.write(o8s);
        realtime.write(vu.ONB[7] ? '1' : '0');

        realtime.write(status);
        realtime.write(NetMan.status);
        realtime.write(statusIco);
        realtime.write(NetMan.getStatusColor());
        // Closes the status_color string here, because source1Ico does not start with a quote.
        realtime.write('"');
        // Source and system icons share one rule per line: colorRosso during a blackout; otherwise
        // line A uses colorAzzurro and line B colorIRMS2.
        realtime.write(source1Ico);
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (vu.BLACKA) {
            realtime.write(colorRosso);
        } else {
            realtime.write(colorAzzurro);
        }
        realtime.write(source2Ico);
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (vu.BLACKB) {
            realtime.write(colorRosso);
        } else {
            realtime.write(colorIRMS2);
        }
        realtime.write(system1Ico);
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (vu.BLACKA) {
            realtime.write(colorRosso);
        } else {
            realtime.write(colorAzzurro);
        }
        realtime.write(system2Ico);
        if (NetMan.commLost) {
            realtime.write(colorGrigio);
        } else if (vu.BLACKB) {
            realtime.write(colorRosso);
        } else {
            realtime.write(colorIRMS2);
        }
        realtime.write('"');
        // LIVE ERRORS
        realtime.write(alarms);
        // Uses the flag-based list, so lost communication, blackouts and output overloads are
        // listed; the SENTRALARM and UPSLOCK entry is skipped for this device kind.
        updateArrayAlarms(vu);
        // SENSORS
        updateSensors();
        org.renameTo(dest);

    }

    /**
     * Must be the last writer call of a pass: it closes the alarms array, writes the sensor
     * objects and the closing brackets, and closes realtime, after which the caller only renames
     * the file.
     */
    private void updateSensors() throws IOException {
        realtime.write(sensors);
        // There are six one-wire slots of four bytes each, so ONEWIRE needs at least 24 entries.
        // Byte 0 of a slot selects the kind (0 temperature, 1 humidity, 2 switch), and any other
        // value leaves the slot out of the array. Byte 1 equal to -1 is passed on as a
        // communication timeout. The comma separator is written before every listed slot except
        // the first one listed.
        boolean first = true;
        for (int i = 0; i < 6; i++) {
            switch (vu.ONEWIRE[i * 4]) {
                case 0:
                    if (!first) {
                        realtime.write(',');
                    }
                    // The timeout flag changes only the comm member; bytes 2 and 3 are still
                    // formatted as a temperature.
                    addTemp(i, vu.ONEWIRE[(i * 4) + 1] == -1);
                    first = false;
                    break;
                case 1:
                    if (!first) {
                        realtime.write(',');
                    }
                    addHumidity(i, vu.ONEWIRE[(i * 4) + 1] == -1);
                    first = false;
                    break;
                case 2:
                    if (!first) {
                        realtime.write(',');
                    }
                    addSwitch(i, vu.ONEWIRE[(i * 4) + 1] == -1);
                    first = false;
                    break;
            }
        }
        // Closes the sensors array and the top-level object, then the stream; any later write to
        // realtime in this pass would throw.
        realtime.write(endJson);
        realtime.close();
    }

    /**
     * Event-based alarm list for the PDU and ATSSTS layouts. It walks VUEvent.values(), so alarms
     * appear in enum declaration order, not map order, and writes each active event that has a
     * severityMDU entry, leaving out ECO_MODE. first puts a comma before every object after the
     * first; with no active events the array stays empty.
     */
    private void updateArrayAlarmsMDU() throws IOException {
        boolean first = true;
        for (DefaultCommStatus.VUEvent alarm : DefaultCommStatus.VUEvent.values()) {
            if (DefaultCommStatus.hasAlarm(alarm) && severityMDU.containsKey(alarm)
                    && !alarm.equals(DefaultCommStatus.VUEvent.ECO_MODE)) {
                if (!first) {
                    realtime.write(',');
                }
                addAlarm(alarm);
                first = false;
            }
        }
    }

    /**
     * Flag-based alarm list for the default and IRSER layouts: first a fixed set of entries from
     * severityUPS and alarmStrings in a set order, then the active events with severityMDU
     * entries. hasAlarms both decides the comma before each object and reports whether anything
     * was written.
     */
    private boolean updateArrayAlarms(VirtualUps ups) throws IOException {
        boolean hasAlarms = false;
        // Lost communication is listed first, as entry 0 with category 0.
        if (NetMan.commLost) {
            addAlarm(0);
            hasAlarms = true;
        }
        // Entry 1 comes from SENTRALARM equal to 2 or UPSLOCK, and is not checked on IRSER
        // devices.
        if (!NetMan.isIRSER()) {
            if (vu.SENTRALARM == 2 || vu.UPSLOCK) {
                if (hasAlarms) {
                    realtime.write(',');
                }
                addAlarm(1);
                hasAlarms = true;
            }
        }
        // The flag checks below write fixed entries by index: ALARMOVERLOAD 2, ALARMTEMPERATUR 3,
        // REPLACEBATTERY 7, TESTINPROGRESS 11, BLACKA 12 and BLACKB 13.
        if (ups.ALARMOVERLOAD) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(2);
            hasAlarms = true;
        }
        if (ups.ALARMTEMPERATUR) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(3);
            hasAlarms = true;
        }
        // Entry 4 comes from SENTRALARM equal to 3 or UPSFAILURE.
        if (vu.SENTRALARM == 3 || ups.UPSFAILURE) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(4);
            hasAlarms = true;
        }
        if (ups.REPLACEBATTERY) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(7);
            hasAlarms = true;
        }
        if (ups.TESTINPROGRESS) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(11);
            hasAlarms = true;
        }
        if (ups.BLACKA) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(12);
            hasAlarms = true;
        }
        if (ups.BLACKB) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(13);
            hasAlarms = true;
        }
        // Output overload k (0 to 7) maps to entry 14 + k, whose label names output k + 1;
        // OVERLOADI[2], for example, writes entry 16, "Output 3 Overload".
        if (ups.OVERLOADI[0]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(14);
            hasAlarms = true;
        }
        if (ups.OVERLOADI[1]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(15);
            hasAlarms = true;
        }
        if (ups.OVERLOADI[2]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(16);
            hasAlarms = true;
        }
        if (ups.OVERLOADI[3]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(17);
            hasAlarms = true;
        }
        if (ups.OVERLOADI[4]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(18);
            hasAlarms = true;
        }
        if (ups.OVERLOADI[5]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(19);
            hasAlarms = true;
        }
        if (ups.OVERLOADI[6]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(20);
            hasAlarms = true;
        }
        if (ups.OVERLOADI[7]) {
            if (hasAlarms) {
                realtime.write(',');
            }
            addAlarm(21);
            hasAlarms = true;
        }

        // Event alarms follow the fixed ones in enum declaration order; ECO_MODE and BATTERY_WORK
        // are kept out of this list even if entries for them are added to severityMDU.
        for (DefaultCommStatus.VUEvent alarm : DefaultCommStatus.VUEvent.values()) {
            if (DefaultCommStatus.hasAlarm(alarm) && severityMDU.containsKey(alarm)
                    && !alarm.equals(DefaultCommStatus.VUEvent.ECO_MODE)
                    && !alarm.equals(DefaultCommStatus.VUEvent.BATTERY_WORK)) {
                if (hasAlarms) {
                    realtime.write(',');
                }
                addAlarm(alarm);
                hasAlarms = true;
            }
        }
        return hasAlarms;
    }

    /**
     * Opening of each fixed alarm object, indexed by the same number as alarmStrings. Both arrays
     * have 22 entries and must keep the same length and order. Entry 0 alone has category 0, and
     * entry 1 alone has category 1.
     */
    private final byte[][] severityUPS = {
        "{\"category\": 0, \"alarm\": \"".getBytes(),
        "{\"category\": 1, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 3, \"alarm\": \"".getBytes(),
        "{\"category\": 3, \"alarm\": \"".getBytes(),
        "{\"category\": 3, \"alarm\": \"".getBytes(),
        "{\"category\": 3, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes(),
        "{\"category\": 2, \"alarm\": \"".getBytes()
    };
    /**
     * Label for each fixed alarm index: 0 to 13 are device-wide alarms, and 14 to 21 are the
     * per-output overloads fed from OVERLOADI.
     */
    private final byte[][] alarmStrings = {
        "Communications lost".getBytes(),
        "Internal alarm".getBytes(),
        "Overload".getBytes(),
        "Overtemperature".getBytes(),
        "Generic fault".getBytes(),
        "Manual bypass active".getBytes(),
        "Bypass not available".getBytes(),
        "Replace battery".getBytes(),
        "Low battery".getBytes(),
        "Shutdown imminent".getBytes(),
        "Shutdown active".getBytes(),
        "Test in progress".getBytes(),
        "Blackout line A".getBytes(),
        "Blackout line B".getBytes(),
        "Output 1 Overload".getBytes(),
        "Output 2 Overload".getBytes(),
        "Output 3 Overload".getBytes(),
        "Output 4 Overload".getBytes(),
        "Output 5 Overload".getBytes(),
        "Output 6 Overload".getBytes(),
        "Output 7 Overload".getBytes(),
        "Output 8 Overload".getBytes()
    };
    /**
     * Opening and label per event, filled by the constructor with matching key sets and only read
     * afterwards.
     */
    private HashMap<DefaultCommStatus.VUEvent, byte[]> severityMDU = new HashMap<DefaultCommStatus.VUEvent, byte[]>();
    private HashMap<DefaultCommStatus.VUEvent, byte[]> alarmStringsMDU = new HashMap<DefaultCommStatus.VUEvent, byte[]>();

    /**
     * Writes one event alarm object, or nothing when the event has no severity entry. The callers
     * write the separating comma before calling, and they check containsKey themselves so that no
     * comma is written for an object that is skipped.
     */
    private void addAlarm(DefaultCommStatus.VUEvent alarm) throws IOException {
        if (severityMDU.containsKey(alarm)) {
            realtime.write(severityMDU.get(alarm));
            realtime.write(alarmStringsMDU.get(alarm));
            realtime.write(ala2);
        }
    }

    /**
     * Writes the fixed alarm with this index. There is no range check, so an index outside 0 to 21
     * throws ArrayIndexOutOfBoundsException and ends the pass in run's catch.
     */
    private void addAlarm(int alarm) throws IOException {
        realtime.write(severityUPS[alarm]);
        realtime.write(alarmStrings[alarm]);
        realtime.write(ala2);
    }

    /**
     * ala2 closes the alarm string and object. The sensor fragments below open a sensor object
     * (sensa) and add its members; the id digit and the closing brace are written as single bytes.
     */
    final byte[] ala2 = "\"}\n".getBytes();
    final byte[] sensa = "\n { \"id\" :".getBytes();
    final byte[] senscomm = ",\n \"comm\" : ".getBytes();
    final byte[] senstemp = ",\n \"temp\" : ".getBytes();
    final byte[] senshum = ",\n \"hum\" : ".getBytes();
    final byte[] sensin = ",\n \"in\" : ".getBytes();
    final byte[] sensout = ",\n \"out\" : ".getBytes();
    final byte[] trues = "true".getBytes();
    final byte[] falses = "false".getBytes();

    /**
     * Writes one temperature sensor object: the id is the ASCII digit of the slot (i + 48, so slot
     * 3 gives 3), comm is false on timeout, and temp is a 16-bit value built from bytes 2 and 3.
     */
    private void addTemp(int i, boolean timeout) throws IOException {
        realtime.write(sensa);
        realtime.write(i + 48);
        realtime.write(senscomm);
        if (timeout) {
            realtime.write(falses);
        } else {
            realtime.write(trues);
        }
        // Byte 2 is used signed as the high byte and byte 3 unsigned as the low byte: bytes 1 and
        // 44 give 256 + 44 = 300, and -1 with 246 gives -256 + 246 = -10, which updateArray then
        // writes as 0.
        int tempX = ((vu.ONEWIRE[(i * 4) + 2] * 256) + (vu.ONEWIRE[(i * 4) + 3] & 0xff));
        realtime.write(senstemp);
        realtime.write(updateArray(tempX));
        realtime.write('}');
    }

    /**
     * Humidity sensor: the same temp member as addTemp, plus hum taken from byte 1, the same byte
     * that signals a timeout.
     */
    private void addHumidity(int i, boolean timeout) throws IOException {
        realtime.write(sensa);
        realtime.write(i + 48);
        realtime.write(senscomm);
        if (timeout) {
            realtime.write(falses);
        } else {
            realtime.write(trues);
        }
        int tempX = (vu.ONEWIRE[(i * 4) + 2] * 256) + (vu.ONEWIRE[(i * 4) + 3] & 0xff);
        realtime.write(senstemp);
        realtime.write(updateArray(tempX));
        // On timeout byte 1 is -1, so hum is written as 0 by updateArray while comm is false.
        int humidity = vu.ONEWIRE[(i * 4) + 1];
        realtime.write(senshum);
        realtime.write(updateArray(humidity));
        realtime.write('}');
    }

    /**
     * Switch sensor: the temp member as in addTemp, then in from bit 1 and out from bit 0 of byte
     * 1.
     */
    private void addSwitch(int i, boolean timeout) throws IOException {
        realtime.write(sensa);
        realtime.write(i + 48);
        realtime.write(senscomm);
        if (timeout) {
            realtime.write(falses);
        } else {
            realtime.write(trues);
        }
        int tempX = ((vu.ONEWIRE[(i * 4) + 2] * 256) + (vu.ONEWIRE[(i * 4) + 3] & 0xff));
        realtime.write(senstemp);
        realtime.write(updateArray(tempX));
        // With byte 1 equal to 5 (binary 101), bit 1 is clear and bit 0 set, giving in false and
        // out true; the timeout value -1 has every bit set, so both read true.
        boolean input = (vu.ONEWIRE[(i * 4) + 1] & 0x2) != 0;
        boolean output = (vu.ONEWIRE[(i * 4) + 1] & 0x1) != 0;
        realtime.write(sensin);
        realtime.write(input ? trues : falses);
        realtime.write(sensout);
        realtime.write(output ? trues : falses);
        realtime.write('}');
    }

    /**
     * Formats val into the caller's array of at least 11 bytes with one decimal: the last digit
     * goes after a point at index 9, and the higher digits fill indexes 8 down to 0, padded with
     * spaces. 12345 gives five spaces then 1234.5, and 0 gives ten spaces then 0. For values from
     * 1 to 9 the integer part stays blank, so 5 gives nine spaces then .5.
     */
    private void updateArrayBigNumber(byte[] array, int val) {
        if (val == 0) {
            array[0] = 32;
            array[1] = 32;
            array[2] = 32;
            array[3] = 32;
            array[4] = 32;
            array[5] = 32;
            array[6] = 32;
            array[7] = 32;
            array[8] = 32;
            array[9] = 32;
            array[10] = 48;
            return;
        }
        array[0] = (byte) (val / 1000000000 > 0 ? (48 + (val / 1000000000) % 10) : 32);
        array[1] = (byte) (val / 100000000 > 0 ? (48 + (val / 100000000) % 10) : 32);
        array[2] = (byte) (val / 10000000 > 0 ? (48 + (val / 10000000) % 10) : 32);
        array[3] = (byte) (val / 1000000 > 0 ? (48 + (val / 1000000) % 10) : 32);
        array[4] = (byte) (val / 100000 > 0 ? (48 + (val / 100000) % 10) : 32);
        array[5] = (byte) (val / 10000 > 0 ? (48 + (val / 10000) % 10) : 32);
        array[6] = (byte) (val / 1000 > 0 ? (48 + (val / 1000) % 10) : 32);
        array[7] = (byte) (val / 100 > 0 ? (48 + (val / 100) % 10) : 32);
        array[8] = (byte) (val / 10 > 0 ? (48 + (val / 10) % 10) : 32);
        array[9] = '.';
        array[10] = (byte) (48 + (val % 10));
    }
    /**
     * Scratch buffer returned by updateArray11; the next call replaces its content, so each result
     * must be written before another value is formatted.
     */
    byte[] temp11 = new byte[11];

    /**
     * Writes val right-aligned in 11 bytes, keeping the sign. Index 0 is always a space, indexes 1
     * to 10 hold up to ten digits, and leading zeros become spaces, so 1234 gives seven spaces
     * then 1234.
     */
    private byte[] updateArray11(int val) {
        if (val < 0) {
            val *= -1;
            temp11[0] = 32;
            temp11[1] = (byte) (val / 1000000000 > 0 ? (48 + (val / 1000000000) % 10) : 32);
            temp11[2] = (byte) (val / 100000000 > 0 ? (48 + (val / 100000000) % 10) : 32);
            temp11[3] = (byte) (val / 10000000 > 0 ? (48 + (val / 10000000) % 10) : 32);
            temp11[4] = (byte) (val / 1000000 > 0 ? (48 + (val / 1000000) % 10) : 32);
            temp11[5] = (byte) (val / 100000 > 0 ? (48 + (val / 100000) % 10) : 32);
            temp11[6] = (byte) (val / 10000 > 0 ? (48 + (val / 10000) % 10) : 32);
            temp11[7] = (byte) (val / 1000 > 0 ? (48 + (val / 1000) % 10) : 32);
            temp11[8] = (byte) (val / 100 > 0 ? (48 + (val / 100) % 10) : 32);
            temp11[9] = (byte) (val / 10 > 0 ? (48 + (val / 10) % 10) : 32);
            temp11[10] = (byte) (48 + (val % 10));
            // The minus goes into the space just left of the highest digit: the scan starts at
            // index 9 and changes nothing after the first space it finds. -42 gives eight spaces,
            // then -, 4 and 2. A magnitude of 1,000,000,000 or more fills indexes 1 to 9 with
            // digits, so no space is left for the sign and it is not written.
            boolean foundTop = false;
            for (int i = 9; i > 0; i--) {
                if (!foundTop) {
                    if (temp11[i] == 32) {
                        temp11[i] = 45;
                        foundTop = true;
                    }
                }
            }
        } else {
            temp11[0] = 32;
            temp11[1] = (byte) (val / 1000000000 > 0 ? (48 + (val / 1000000000) % 10) : 32);
            temp11[2] = (byte) (val / 100000000 > 0 ? (48 + (val / 100000000) % 10) : 32);
            temp11[3] = (byte) (val / 10000000 > 0 ? (48 + (val / 10000000) % 10) : 32);
            temp11[4] = (byte) (val / 1000000 > 0 ? (48 + (val / 1000000) % 10) : 32);
            temp11[5] = (byte) (val / 100000 > 0 ? (48 + (val / 100000) % 10) : 32);
            temp11[6] = (byte) (val / 10000 > 0 ? (48 + (val / 10000) % 10) : 32);
            temp11[7] = (byte) (val / 1000 > 0 ? (48 + (val / 1000) % 10) : 32);
            temp11[8] = (byte) (val / 100 > 0 ? (48 + (val / 100) % 10) : 32);
            temp11[9] = (byte) (val / 10 > 0 ? (48 + (val / 10) % 10) : 32);
            temp11[10] = (byte) (48 + (val % 10));
        }
        return temp11;
    }
    /**
     * Six bytes, shared by updateArray and updateArrayFloat.
     */
    byte[] temp6 = new byte[6];

    /**
     * Formats val as six bytes, right-aligned with spaces, into the shared temp6 buffer and
     * returns that buffer. Each result must be written before the next call to updateArray or
     * updateArrayFloat, because both overwrite it. Negative values are written as 0, and only the
     * six lowest digits are kept: 230 becomes "   230", -4 becomes "     0" and 1234567 becomes
     * "234567". The leading spaces are plain JSON whitespace, so the field still parses as a
     * number.
     */
    private byte[] updateArray(int val) {
        if (val < 0) {
            val = 0;
        }
        temp6[0] = 32;
        temp6[1] = 32;
        temp6[2] = 32;
        temp6[3] = 32;
        temp6[4] = 32;
        temp6[5] = 32;
        // Each position above the units is filled only when val has at least that many digits, so
        // 0 leaves five spaces before the single 0.
        if (val > 99999) {
            temp6[0] = (byte) (48 + ((val / 100000) % 10));
        }
        if (val > 9999) {
            temp6[1] = (byte) (48 + ((val / 10000) % 10));
        }
        if (val > 999) {
            temp6[2] = (byte) (48 + ((val / 1000) % 10));
        }
        if (val > 99) {
            temp6[3] = (byte) (48 + ((val / 100) % 10));
        }
        if (val > 9) {
            temp6[4] = (byte) (48 + ((val / 10) % 10));
        }
        temp6[5] = (byte) (48 + (val % 10));
        return temp6;
    }

    /**
     * Writes val with one decimal place, taking the last digit as tenths, into the same temp6
     * buffer that updateArray uses. 150 becomes "  15.0", 5 becomes "   0.5" and 99999 becomes
     * "9999.9". The value -1 gives six spaces, and 0 gives "     0" with no decimal point.
     */
    private byte[] updateArrayFloat(int val) {
        if (val == -1) {
            temp6[0] = 32;
            temp6[1] = 32;
            temp6[2] = 32;
            temp6[3] = 32;
            temp6[4] = 32;
            temp6[5] = 32;
            return temp6;
        } else if (val == 0) {
            temp6[0] = 32;
            temp6[1] = 32;
            temp6[2] = 32;
            temp6[3] = 32;
            temp6[4] = 32;
            temp6[5] = 48;
            return temp6;
        }
        temp6[0] = 32;
        temp6[1] = 32;
        temp6[2] = 32;
        // Only the five lowest digits are kept: 123456 gives 2345.6, losing the leading 1.
        if (val > 9999) {
            temp6[0] = (byte) (48 + ((val / 10000) % 10));
        }
        if (val > 999) {
            temp6[1] = (byte) (48 + ((val / 1000) % 10));
        }
        if (val > 99) {
            temp6[2] = (byte) (48 + ((val / 100) % 10));
        }
        // Index 3 is always a digit and index 4 always the point, so every result other than the
        // two special cases has its tenths digit at index 5.
        temp6[3] = (byte) (48 + ((val / 10) % 10));
        temp6[4] = '.';
        temp6[5] = (byte) (48 + (val % 10));
        return temp6;
    }
}
