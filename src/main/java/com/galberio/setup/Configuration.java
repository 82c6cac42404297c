/*
 * Holds the device setup in static byte arrays and moves it between these arrays and the ConfigDB
 * key-value store. decodeFlash reads the store into the arrays and into the DriverOneWire
 * thresholds. encodeFlash writes the email, SNMP, NTP and email-event fields back. The getters
 * then pack per-event flags into bitmasks or test enable markers. Flags are held as references to
 * shared marker arrays (selectedYES/NO, selectedON/OFF, selectedAND/OR), so tests compare by
 * identity. All state is static and shared by every caller, and the arrays reflect the store only
 * after decodeFlash has run.
 */
package com.galberio.setup;

import com.fenlavan.slush.command.sled.ByteBuffer;
import com.galberio.OneWire.DriverOneWire;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class perform data retrival from setup
 */
public class Configuration {

    // ANSI-coloured "[ON/off]" marker
    public static byte[] selectedYES = {27, 91, 48, 109, 91, 27, 91, 49, 59, 51, 50, 109, 79, 78, 27, 91, 48, 109, 47,
        111, 102, 102, 93};
    // ANSI-coloured "[on/OFF]" marker
    public static byte[] selectedNO = {27, 91, 48, 109, 91, 111, 110, 47, 27, 91, 49, 59, 51, 49, 109, 79, 70, 70, 27,
        91, 48, 109, 93};
    public static byte[] selectedAND = {'A', 'n', 'd'};
    /**
     * Padded with a space so it has the same three-byte width as selectedAND.
     */
    public static byte[] selectedOR = {'O', 'r', ' '};
    public static byte[] selectedON = {'X'};
    public static byte[] selectedOFF = {'0'};
    public static byte separator = '#';
    public static byte[][] selectedPermission = {{'-', '-', '-'}, {'1', '-', '-'}, {'-', '2', '-'}, {'-', '-', '3'}, {'1', '2', '-'}, {'1', '-', '3'}, {'-', '2', '3'}, {'1', '2', '3'}, {'S', 'E', 'T'}};
    public static byte[] selectedInputs = {'1', '2', '3', '4', '5', '6', '-'};
    /**
     * Thirteen enable slots, each holding the selectedYES or selectedNO array itself. The setters
     * below fix the index of each feature: 0 telnet, 1 HTTP, 2 modem transmit, 3 SNMP, 4 UDP, 5
     * FTP, 6 datalog, 7 modem receive, 8 email, 9 report, 10 serial number, 11 1-wire sensors, 12
     * Wake On Lan.
     */
    public static byte[][] dataAdditional = {selectedNO, selectedNO, selectedNO, selectedNO,
        selectedNO, selectedNO, selectedNO, selectedNO, selectedNO, selectedNO, selectedNO, selectedNO, selectedNO};
    /**
     * These tables start as zero-length arrays, not null, so a length read before loading gives 0.
     * decodeFlash replaces whole rows of the tables it loads rather than writing into them.
     */
    public static byte[][] dataUPSConf = new byte[4][0];
    public static byte[][] dataIRMSConf = new byte[8][0];
    public static byte[][] dataNetConfShell = new byte[6][0];
    public static byte[][] dataNetConf = new byte[20][0];
    public static byte[][] dataModem = new byte[7][0];
    public static byte[][] dataEmail = new byte[8][0];
    /**
     * Seven rows, one per event, each with four columns: 0 callback, 1 receive SMS and 2 send SMS
     * (as the teleservice getters read them), and 3 the AND/OR combine marker.
     */
    public static byte[][][] dataModemLogic = {{selectedOFF, selectedOFF, selectedOFF, selectedAND},
    {selectedOFF, selectedOFF, selectedOFF, selectedAND}, {selectedOFF, selectedOFF, selectedOFF, selectedAND},
    {selectedOFF, selectedOFF, selectedOFF, selectedAND}, {selectedOFF, selectedOFF, selectedOFF, selectedAND},
    {selectedOFF, selectedOFF, selectedOFF, selectedAND}, {selectedOFF, selectedOFF, selectedOFF, selectedAND}};
    /**
     * Seven events by three email recipients; decodeFlash and encodeFlash map cell [i][j] to the
     * key email_rec<j>_evt<i>.
     */
    public static byte[][][] dataEmailLogic = {{selectedOFF, selectedOFF, selectedOFF},
    {selectedOFF, selectedOFF, selectedOFF}, {selectedOFF, selectedOFF, selectedOFF},
    {selectedOFF, selectedOFF, selectedOFF}, {selectedOFF, selectedOFF, selectedOFF},
    {selectedOFF, selectedOFF, selectedOFF}, {selectedOFF, selectedOFF, selectedOFF}};
    public static byte[][] wakeOnLan = new byte[8][0];
    public static byte[][] wakeOnLanDelay = new byte[8][0];
    public static byte[][] dataMisc = new byte[5][0];
    /**
     * Two-byte little-endian sum built in decodeFlash from the stored UDP password.
     */
    public static byte[] udpPassword = new byte[2];
    /**
     * Addresses granted access (UDP, MyHome): 255 in a byte matches any value. Traffic is filtered
     * by nftables, so the list holds the one entry that grants all.
     */
    public static byte[][] accessMask = {{(byte) 255, (byte) 255, (byte) 255, (byte) 255}};
    public static byte[][] dataSNMPCommunity = new byte[3][0];
    public static byte[][] dataSNMPTrap = new byte[7][0];
    public static byte[][] dataNTP = new byte[3][0];
    /**
     * One value per output, with index i loaded from sensors_output<i>; 6 is also the fallback
     * decodeFlash uses when a read fails.
     */
    public static byte[] outputs = {6, 6, 6, 6, 6, 6, 6, 6};
    public static boolean normallyClose = false;

    /**
     * Get Traps Array bit coded in SETUP for TRAPS categories
     *
     * @return INT for array traps
     */
    public static int getJSONTrap() {
        int t = 0;
        // Each pass shifts right and then sets bit 7 for event i. Event 7, set first, ends in bit
        // 0, and event 0, set last, stays in bit 7. With only jsontrap_evt0 and jsontrap_evt7
        // true, the result is 0x81. Only the low 8 bits can ever be set.
        for (int i = 7; i > -1; i--) {
            t = t >>> 1;
            if (ConfigDB.getBool("jsontrap_evt" + i)) {
                t |= 0x80;//10000000
            }
        }

        return t;
    }

    /**
     * Get Email Array bit coded in SETUP for EMAIL categories and recepient 1
     */
    public static byte getEmail1() {
        byte t = 0;
        // Seven iterations, one per row of dataEmailLogic, so event i lands in bit 7-i and bit 0
        // stays clear. Only email_rec0_evt6 true gives 0x02; only evt0 gives 0x80, which is -128
        // as a byte. This reads the store directly, not the dataEmailLogic cells.
        for (int i = dataEmailLogic.length - 1; i > -1; i--) {
            // Masking with 0xff before the shift stops sign extension. Once bit 7 is set, t is
            // negative, and -128 >>> 1 without the mask leaves 0xC0 in the low byte instead of
            // 0x40.
            t = (byte) ((t & 0xff) >>> 1);
            if (ConfigDB.getBool("email_rec0_evt" + i)) {
                t |= 0x80;//10000000
            }
        }

        return t;
    }

    /**
     * Get Email Array bit coded in SETUP for EMAIL categories and recepient 2
     */
    public static byte getEmail2() {
        byte t = 0;
        // Same packing as getEmail1, over the keys email_rec1_evt<i>.
        for (int i = dataEmailLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            if (ConfigDB.getBool("email_rec1_evt" + i)) {
                t |= 0x80;//10000000
            }
        }

        return t;
    }

    /**
     * Get Email Array bit coded in SETUP for EMAIL categories and recepient 3
     */
    public static byte getEmail3() {
        byte t = 0;
        // Same packing as getEmail1, over the keys email_rec2_evt<i>.
        for (int i = dataEmailLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            if (ConfigDB.getBool("email_rec2_evt" + i)) {
                t |= 0x80;//10000000
            }
        }

        return t;
    }

    /**
     * Get SMS Array bit coded in SETUP for SMS categories and telephone 1
     */
    public static byte getSMS1() {
        byte t = 0;
        // The loop count comes from dataEmailLogic, which gives seven events as for the email
        // masks. The key is sms_0 followed by the event number, so event 3 reads sms_03.
        for (int i = dataEmailLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            if (ConfigDB.getBool("sms_0" + i)) {
                t |= 0x80;//10000000
            }
        }

        return t;
    }

    /**
     * Get SMS Array bit coded in SETUP for SMS categories and telephone 2
     */
    public static byte getSMS2() {
        byte t = 0;
        for (int i = dataEmailLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            // Telephone 2 keys are sms_1 followed by the event number, e.g. sms_15 for event 5.
            if (ConfigDB.getBool("sms_1" + i)) {
                t |= 0x80;//10000000
            }
        }

        return t;
    }

    /**
     * Get SMS Array bit coded in SETUP for SMS categories and telephone 3
     */
    public static byte getSMS3() {
        byte t = 0;
        for (int i = dataEmailLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            // Telephone 3 keys are sms_2 followed by the event number.
            if (ConfigDB.getBool("sms_2" + i)) {
                t |= 0x80;//10000000
            }
        }

        return t;
    }

    /**
     * Get Teleservice Array bit coded in SETUP for modem callback enabled
     */
    public static byte getTeleservice1() {
        byte t = 0;
        // Row i (0 to 6) goes to bit 7-i.
        for (int i = dataModemLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            // == works here because decodeFlash stores the selectedON or selectedOFF array itself
            // in each cell; a copy with equal content would not match.
            if (dataModemLogic[i][0] == selectedON) {
                t |= 0x80;
            }
        }
        return t;
    }

    /**
     * Get Teleservice Array bit coded in SETUP for modem receving sms enabled
     */
    public static byte getTeleservice2() {
        byte t = 0;
        for (int i = dataModemLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            // Column 1 of each row, packed the same way as getTeleservice1.
            if (dataModemLogic[i][1] == selectedON) {
                t |= 0x80;
            }
        }
        return t;
    }

    /**
     * Get Teleservice Array bit coded in SETUP for modem sending sms enabled
     */
    public static byte getTeleservice3() {
        byte t = 0;
        for (int i = dataModemLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            // Column 2 of each row, packed the same way as getTeleservice1.
            if (dataModemLogic[i][2] == selectedON) {
                t |= 0x80;
            }
        }
        return t;
    }

    /**
     * Get Modem Array bit coded in SETUP if any a specific condition has to
     * happened at once or not
     */
    public static byte getModemLogic() {
        byte t = 0;
        for (int i = dataModemLogic.length - 1; i > -1; i--) {
            t = (byte) ((t & 0xff) >>> 1);
            // The bit is set when column 3 of row i holds selectedOR, which decodeFlash stores
            // when modem_3<i> is false.
            if (dataModemLogic[i][3] == selectedOR) {
                t |= 0x80;
            }
        }
        return t;
    }

    /**
     * Check if Wake On Lan is enabled
     */
    public static boolean isEnabledWakeOnLan() {
        // equals on an array is the identity test from Object. This is true only when slot 12
        // holds the selectedYES array itself, as decodeFlash and setEnabledWOL store it.
        return dataAdditional[12].equals(selectedYES);
    }

    /**
     * Check if 1 wire is enabled
     */
    public static boolean isEnabled1Wire() {
        return dataAdditional[11].equals(selectedYES);
    }

    /**
     * Check if Serian Number trap is enabled
     */
    public static boolean isEnabledSerialN() {
        return dataAdditional[10].equals(selectedYES);
    }

    /**
     * Check if Modem transmission telecall is enabled
     */
    public static boolean isEnabledModemTransmit() {
        // Slot 2 is written by setEnabledModemTransmit; decodeFlash leaves it unchanged.
        return dataAdditional[2].equals(selectedYES);
    }

    /**
     * Check if Modem rcv messages is enabled
     */
    public static boolean isEnabledModemReceive() {
        // Slot 7 is written by setEnabledModemReceive; decodeFlash leaves it unchanged.
        return dataAdditional[7].equals(selectedYES);
    }

    /**
     * Check if Datalog is enabled
     */
    public static boolean isEnabledDataLog() {
        // Reads the store on each call; slot 6 of dataAdditional is not consulted.
        return ConfigDB.getBool("datalog_enable");
    }

    /**
     * Check if FTP daemon is enabled
     */
    public static boolean isEnabledFTP() {
        return dataAdditional[5].equals(selectedYES);
    }

    /**
     * Check if HTTP/s is enabled
     */
    public static boolean isEnabledHTTP() {
        // True if either key is true; this reads the store, not slot 1 of dataAdditional.
        return (ConfigDB.getBool("http_enable") || ConfigDB.getBool("https_enable"));
    }

    /**
     * Check if Telnet/ssh is enabled
     */
    public static boolean isEnabledTelnet() {
        return dataAdditional[0].equals(selectedYES);
    }

    /**
     * Check if UDP broadcasting is enabled
     */
    public static boolean isEnabledUDP() {
        return dataAdditional[4].equals(selectedYES);
    }

    /**
     * Check if sms is enabled
     */
    public static boolean isEnabledSMS() {
        return ConfigDB.getBool("sms_enable");
    }

    /**
     * Check if e-mail is enabled
     */
    public static boolean isEnabledEmail() {
        return ConfigDB.getBool("email_enable");
    }

    /**
     * Check if a spam e-mail alive is set
     */
    public static boolean isEnabledSPAMmail() {
        return ConfigDB.getBool("email_report_daily") || ConfigDB.getBool("email_report_weekly");
    }

    /**
     * Enable telnet
     */
    public static void setEnabledTelnet(boolean enabled) {
        // Stores the shared marker reference, which the identity tests in the isEnabled getters
        // rely on.
        dataAdditional[0] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable http
     */
    public static void setEnabledHTTP(boolean enabled) {
        dataAdditional[1] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable SMS Transmission
     */
    public static void setEnabledModemTransmit(boolean enabled) {
        dataAdditional[2] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable SMS Receive
     */
    public static void setEnabledModemReceive(boolean enabled) {
        dataAdditional[7] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable SNMP
     */
    public static void setEnabledSNMP(boolean enabled) {
        dataAdditional[3] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable UDP
     */
    public static void setEnabledUDP(boolean enabled) {
        dataAdditional[4] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable FTP
     */
    public static void setEnabledFTP(boolean enabled) {
        dataAdditional[5] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable DataLog
     */
    public static void setEnabledDataLog(boolean enabled) {
        dataAdditional[6] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable email
     */
    public static void setEnabledEmail(boolean enabled) {
        dataAdditional[8] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable Report
     */
    public static void setEnabledReport(boolean enabled) {
        dataAdditional[9] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable Serial N Traps. Receive a Serial Number taken from UPS and if is
     * modified or not set yet, create a trap.
     */
    public static void setEnabledSerialN(boolean enabled) {
        dataAdditional[10] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable 1 wire sensors
     */
    public static void setEnabledSensors(boolean enabled) {
        dataAdditional[11] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Enable WOL
     */
    public static void setEnabledWOL(boolean enabled) {
        dataAdditional[12] = enabled ? selectedYES : selectedNO;
    }

    /**
     * Check if SNMP or BACnet is enabled
     */
    public static boolean isEnabledSNMP() {
        // True if either key is true; this reads the store, not slot 3 of dataAdditional.
        return (ConfigDB.getBool("snmp_enable") || ConfigDB.getBool("bacnet_enable"));
    }

    /**
     * Save Flag additional
     *
     * @throws java.io.IOException
     */
    public static boolean encodeFlash() throws IOException {
        // An exception from the store is logged and the method returns false, so callers can
        // detect a failed save.
        try {
            // Reference comparison matches how decodeFlash and the setters fill slots 8 and 9.
            ConfigDB.set("email_enable", dataAdditional[8] == selectedYES ? "true" : "false");
            ConfigDB.set("email_report_enable", dataAdditional[9] == selectedYES ? "true" : "false");
            // new String and the getBytes calls in decodeFlash both use the platform default
            // charset, so text round-trips when both run on the same platform.
            ConfigDB.set("email_receiver1", new String(dataEmail[0]));
            ConfigDB.set("email_receiver2", new String(dataEmail[1]));
            ConfigDB.set("email_receiver3", new String(dataEmail[2]));
            ConfigDB.set("email_sender", new String(dataEmail[3]));
            ConfigDB.set("email_username", new String(dataEmail[4]));
            ConfigDB.set("email_password", new String(dataEmail[5]));
            ConfigDB.set("email_server", new String(dataEmail[6]));
            ConfigDB.set("email_port", new String(dataEmail[7]));
            // Keys are 1-based: row 0 is saved as snmp_community1, matching decodeFlash.
            for (int i = 0; i < dataSNMPCommunity.length; i++) {
                ConfigDB.set("snmp_community" + (i + 1), new String(dataSNMPCommunity[i]));
            }
            for (int i = 0; i < dataSNMPTrap.length; i++) {
                ConfigDB.set("snmp_trap" + (i + 1), new String(dataSNMPTrap[i]));
            }
            for (int i = 0; i < dataNTP.length; i++) {
                ConfigDB.set("ntp_server" + (i + 1), new String(dataNTP[i]));
            }
            for (int i = 0; i < dataEmailLogic.length; i++) {
                for (int j = 0; j < dataEmailLogic[i].length; j++) {
                    // Reverses the email-logic load in decodeFlash: cell [3][1] is saved as
                    // email_rec1_evt3. These are the same keys getEmail1 to getEmail3 read.
                    ConfigDB.set("email_rec" + j + "_evt" + i, dataEmailLogic[i][j] == selectedON ? "true" : "false");
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    /**
     * Read Flagset + Settings + Passwords and load them in RAM
     */
    public static void decodeFlash(boolean writeHTML) {
        //SETTINGS
        /*Password*/

        int udpPass = 0;
        // Sums the stored bytes as signed values. For the bytes 'a' and 'b' the sum is 97+98=195,
        // which gives udpPassword {(byte)195, 0}. Bytes above 127 subtract from the sum, and bits
        // above 16 are dropped.
        byte[] udp = ConfigDB.getNotNull("udp_password");
        for (int i = 0; i < udp.length; i++) {
            udpPass += udp[i];
        }

        udpPassword[0] = (byte) (udpPass & 0xff);
        // For a non-negative sum below 65536 this yields the high byte; the cast keeps only bits 8
        // to 15.
        udpPassword[1] = (byte) (udpPass >> 8);
        /*UPS Conf*/
        dataUPSConf[0] = ConfigDB.get("device_prtk").getBytes();
        dataUPSConf[1] = ConfigDB.get("device_name").getBytes();
        dataUPSConf[2] = ConfigDB.get("device_address").getBytes();
        dataUPSConf[3] = ConfigDB.get("device_serial").getBytes();
        dataModem[0] = ConfigDB.getNotNull("modem_phone_1");
        dataModem[1] = ConfigDB.getNotNull("modem_phone_2");
        dataModem[2] = ConfigDB.getNotNull("modem_phone_3");
        dataModem[3] = ConfigDB.get("modem_init").getBytes();
        dataModem[4] = ConfigDB.get("modem_dial").getBytes();
        dataModem[5] = ConfigDB.get("modem_repeat").getBytes();
        dataModem[6] = ConfigDB.get("modem_delay").getBytes();
        dataEmail[0] = ConfigDB.get("email_receiver1").getBytes();
        dataEmail[1] = ConfigDB.get("email_receiver2").getBytes();
        dataEmail[2] = ConfigDB.get("email_receiver3").getBytes();
        dataEmail[3] = ConfigDB.get("email_sender").getBytes();
        dataEmail[4] = ConfigDB.get("email_username").getBytes();
        dataEmail[5] = ConfigDB.get("email_password").getBytes();
        dataEmail[6] = ConfigDB.get("email_server").getBytes();
        dataEmail[7] = ConfigDB.get("email_port").getBytes();
        for (int i = 0; i < dataSNMPCommunity.length; i++) {
            dataSNMPCommunity[i] = ConfigDB.getNotNull("snmp_community" + (i + 1));
        }
        for (int i = 0; i < dataSNMPTrap.length; i++) {
            dataSNMPTrap[i] = ConfigDB.getNotNull("snmp_trap" + (i + 1));
        }
        for (int i = 0; i < dataNTP.length; i++) {
            dataNTP[i] = ConfigDB.getNotNull("ntp_server" + (i + 1));
        }
        // dataMisc[0] is not loaded here and keeps whatever it held before.
        dataMisc[1] = ConfigDB.get("udp_port").getBytes();
        dataMisc[2] = ConfigDB.getNotNull("snmp_syscontact");
        dataMisc[3] = ConfigDB.getNotNull("snmp_sysname");
        dataMisc[4] = ConfigDB.getNotNull("snmp_syslocation");
        // Slots 2 and 7 (modem transmit and receive) are not read from the store and keep their
        // current markers.
        dataAdditional[0] = ConfigDB.getBool("ssh_enable") ? selectedYES : selectedNO;
        dataAdditional[1] = ConfigDB.getBool("http_enable") ? selectedYES : selectedNO;
        // Slot 3 follows snmpv1_enable only, while isEnabledSNMP reads snmp_enable and
        // bacnet_enable.
        dataAdditional[3] = ConfigDB.getBool("snmpv1_enable") ? selectedYES : selectedNO;
        dataAdditional[4] = ConfigDB.getBool("udp_enable") ? selectedYES : selectedNO;
        dataAdditional[5] = ConfigDB.getBool("ftp_enable") ? selectedYES : selectedNO;
        dataAdditional[6] = ConfigDB.getBool("datalog_enable") ? selectedYES : selectedNO;
        dataAdditional[8] = ConfigDB.getBool("email_enable") ? selectedYES : selectedNO;
        dataAdditional[9] = ConfigDB.getBool("email_report_enable") ? selectedYES : selectedNO;
        dataAdditional[10] = ConfigDB.getBool("serialn_enable") ? selectedYES : selectedNO;
        dataAdditional[11] = ConfigDB.getBool("sensors_enable") ? selectedYES : selectedNO;
        dataAdditional[12] = ConfigDB.getBool("wol_enable") ? selectedYES : selectedNO;
        for (int i = 0; i < dataModemLogic.length; i++) {
            for (int j = 0; j < dataModemLogic[i].length; j++) {
                // Column 3 is the combine marker. A true modem_3<i> yields selectedAND, and a
                // false one yields selectedOR, which getModemLogic counts as a set bit.
                if (j == 3) {
                    // The key is modem_ followed by the column and then the row, so column 2 of
                    // row 5 reads modem_25.
                    dataModemLogic[i][j] = ConfigDB.getBool("modem_" + j + "" + i) ? selectedAND : selectedOR;
                } else {
                    dataModemLogic[i][j] = ConfigDB.getBool("modem_" + j + "" + i) ? selectedON : selectedOFF;
                }
            }
        }
        for (int i = 0; i < dataEmailLogic.length; i++) {
            for (int j = 0; j < dataEmailLogic[i].length; j++) {
                dataEmailLogic[i][j] = ConfigDB.getBool("email_rec" + j + "_evt" + i) ? selectedON : selectedOFF;
            }
        }
        dataIRMSConf[0] = ConfigDB.getNotNull("irms_name0");
        dataIRMSConf[1] = ConfigDB.getNotNull("irms_name1");
        dataIRMSConf[2] = ConfigDB.getNotNull("irms_name2");
        dataIRMSConf[3] = ConfigDB.getNotNull("irms_name3");
        dataIRMSConf[4] = ConfigDB.getNotNull("irms_name4");
        dataIRMSConf[5] = ConfigDB.getNotNull("irms_name5");
        dataIRMSConf[6] = ConfigDB.getNotNull("irms_name6");
        dataIRMSConf[7] = ConfigDB.getNotNull("irms_name7");
        wakeOnLan[0] = ConfigDB.getNotNull("wol_mac1");
        wakeOnLan[1] = ConfigDB.getNotNull("wol_mac2");
        wakeOnLan[2] = ConfigDB.getNotNull("wol_mac3");
        wakeOnLan[3] = ConfigDB.getNotNull("wol_mac4");
        wakeOnLan[4] = ConfigDB.getNotNull("wol_mac5");
        wakeOnLan[5] = ConfigDB.getNotNull("wol_mac6");
        wakeOnLan[6] = ConfigDB.getNotNull("wol_mac7");
        wakeOnLan[7] = ConfigDB.getNotNull("wol_mac8");
        wakeOnLanDelay[0] = ConfigDB.getNotNull("wol_delay1");
        wakeOnLanDelay[1] = ConfigDB.getNotNull("wol_delay2");
        wakeOnLanDelay[2] = ConfigDB.getNotNull("wol_delay3");
        wakeOnLanDelay[3] = ConfigDB.getNotNull("wol_delay4");
        wakeOnLanDelay[4] = ConfigDB.getNotNull("wol_delay5");
        wakeOnLanDelay[5] = ConfigDB.getNotNull("wol_delay6");
        wakeOnLanDelay[6] = ConfigDB.getNotNull("wol_delay7");
        wakeOnLanDelay[7] = ConfigDB.getNotNull("wol_delay8");
        try {
            // Each output is read on its own, so one bad or missing entry falls back to 6 without
            // touching the others.
            for (int i = 0; i < outputs.length; i++) {
                try {
                    // The cast keeps only the low 8 bits of the stored integer.
                    outputs[i] = (byte) ConfigDB.getInt("sensors_output" + i);
                } catch (Exception e) {
                    outputs[i] = 6;
                }
            }
            normallyClose = ConfigDB.getBool("sensors_normallyclose");
        } catch (Exception ex) {
            // The inner handler catches per-output failures, so this is reached mainly when the
            // normally-close read throws. It then resets every output to 6, including those
            // already read.
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
            for (int i = 0; i < outputs.length; i++) {
                outputs[i] = 6;
            }
            normallyClose = false;
        }
        try {
            // If any of the three reads throws, all three temperature values take the defaults,
            // even those already loaded.
            DriverOneWire.sogliaHtemp = ConfigDB.getInt("sensors_threshold_ht");
            DriverOneWire.sogliaLtemp = ConfigDB.getInt("sensors_threshold_lt");
            DriverOneWire.isteresiT = ConfigDB.getInt("sensors_histeresis_t");
        } catch (Exception eTemp) {
            DriverOneWire.sogliaHtemp = 300;
            DriverOneWire.sogliaLtemp = 50;
            DriverOneWire.isteresiT = 20;
        }
        try {
            // The humidity group falls back as a whole in the same way, independent of the
            // temperature group.
            DriverOneWire.sogliaHhum = ConfigDB.getInt("sensors_threshold_hh");
            DriverOneWire.sogliaLHum = ConfigDB.getInt("sensors_threshold_lh");
            DriverOneWire.isteresiH = ConfigDB.getInt("sensors_histeresis_h");
        } catch (Exception eHum) {
            DriverOneWire.sogliaHhum = 100;
            DriverOneWire.sogliaLHum = 00;
            DriverOneWire.isteresiH = 5;
        }
    }

    /**
     * Return misc values in an integer
     *
     * @param i index of the entry in dataMisc
     */
    public static int getMiscValue(int i) {
        int val = 0;
        int tval = 0;
        // Treats the row as ASCII decimal digits, most significant first. For "123", n=2 adds 3,
        // n=1 adds 20 and n=0 adds 100, giving 123. An empty row gives 0, a non-digit byte adds
        // its low nibble, and long rows can overflow int.
        for (int n = dataMisc[i].length - 1; n > -1; n--) {
            tval = dataMisc[i][n] & 0x0F;
            // Multiplies by 10 once per later position, i.e. by 10^(length-1-n).
            for (int z = n; z < dataMisc[i].length - 1; z++) {
                tval *= 10;
            }
            val += tval;
        }
        return val;
    }

    /**
     * Change WildCards INPUTS if there are, with 255
     */
    private static byte[] cambiaAsterischiCon255(byte[] ddr) {
        ByteBuffer bb = new ByteBuffer();
        for (int i = 0; i < ddr.length; i++) {
            if (ddr[i] != '*') {
                bb.append((char) ddr[i]);
            } else {
                bb.append("255");
            }
        }

        return bb.toByteArray();
    }

}
