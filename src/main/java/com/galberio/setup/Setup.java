package com.galberio.setup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

/**
 * The setup: loads the stored settings into Configuration, saves them back, and the setup screen
 * of the terminal menu.
 */
public class Setup {

    // Terminal bytes: ESC[2J clears the screen, ESC[0m resets the attributes, ESC[H homes the cursor
    public static final byte[] CLEAR_DISPLAY = {27, 91, 50, 74};
    public static final byte[] BOLD_OFF0 = {27, 91, 48, 109};
    public static final byte[] RESET_CURSOR = {27, 91, 72};
    public static final byte[] CRLF = {13, 10};
    public static final byte separator = Configuration.separator;

    /**
     * Loads the stored settings into Configuration.
     */
    public static void readFlash(boolean writeHTML) {
        Configuration.decodeFlash(writeHTML);
    }

    /**
     * Stores the settings decodeFlash loads that encodeFlash does not: the on/off flags and the
     * misc values.
     */
    public static void writeFlash() {
        for (int i = 0; i < ADDITIONAL_KEYS.length; i++) {
            if (ADDITIONAL_KEYS[i] != null) {
                ConfigDB.set(ADDITIONAL_KEYS[i], Configuration.dataAdditional[i] == Configuration.selectedYES ? "true" : "false");
            }
        }
        for (int i = 0; i < MISC_KEYS.length; i++) {
            if (MISC_KEYS[i] != null) {
                ConfigDB.set(MISC_KEYS[i], new String(Configuration.dataMisc[i]));
            }
        }
    }

    /**
     * Loads the settings, copies the arguments into data in order and saves the settings.
     */
    public static void writeFlash(byte[][] data, String[] args) throws IOException {
        readFlash(false);
        for (int i = 0; i < data.length && i < args.length; i++) {
            data[i] = args[i].getBytes();
        }
        writeFlash();
        Configuration.encodeFlash();
    }

    /**
     * Runs one of the card's programs in /tmp with its argument. Any user may write to /tmp, so
     * only a program that root placed there is run.
     */
    static void execTmpProgram(String program, String arg) throws IOException {
        if (!Files.getOwner(Paths.get(program), LinkOption.NOFOLLOW_LINKS).getName().equals("root")) {
            throw new IOException(program + " is not root's");
        }
        Runtime.getRuntime().exec(new String[] { program, arg });
    }

    /**
     * The setup screen: shows the settings and, unless read-only, changes and saves what
     * Configuration.encodeFlash stores. ESC goes back.
     */
    public static void main(boolean readOnly) throws IOException, InterruptedException {
        readFlash(false);
        String message = readOnly ? "Read-only access" : "";
        while (true) {
            printSetup(message);
            message = "";
            int c = System.in.read();
            if (c == -1) {
                return;
            }
            if (c == 27) {
                // A lone ESC goes back; arrow keys send ESC followed by more bytes
                Thread.sleep(10);
                if (System.in.available() == 0) {
                    return;
                }
                System.in.skip(System.in.available());
                continue;
            }
            int item = KEYS.indexOf(c);
            if (item < 0) {
                continue;
            }
            if (readOnly) {
                message = "Read-only access: changes are not allowed";
                continue;
            }
            if (item < 2) {
                Configuration.dataAdditional[8 + item] = Configuration.dataAdditional[8 + item] == Configuration.selectedYES
                        ? Configuration.selectedNO : Configuration.selectedYES;
            } else if (item < 10 || item > 16) {
                String value = readLine("New value: ");
                if (value == null) {
                    continue;
                }
                textArray(item)[textIndex(item)] = value.getBytes();
            } else {
                String recipient = readLine("Recipient [1-3]: ");
                int r = recipient == null || recipient.isEmpty() ? -1 : recipient.charAt(0) - '1';
                if (r < 0 || r > 2) {
                    continue;
                }
                byte[][] event = Configuration.dataEmailLogic[item - 10];
                event[r] = event[r] == Configuration.selectedON ? Configuration.selectedOFF : Configuration.selectedON;
            }
            Configuration.encodeFlash();
            message = "Saved";
        }
    }

    static final String KEYS = "abcdefghijklmnopqrstuvwxyzABCD";
    static final String[] EMAIL_LABELS = {"Receiver 1", "Receiver 2", "Receiver 3", "Sender", "Username", "Password", "Server",
        "Port"};
    // dataAdditional slots and dataMisc entries under the keys decodeFlash loads them from; e-mail
    // and report are stored by encodeFlash
    static final String[] ADDITIONAL_KEYS = {"ssh_enable", "http_enable", null, "snmpv1_enable", "udp_enable", "ftp_enable",
        "datalog_enable", null, null, null, "serialn_enable", "sensors_enable", "wol_enable"};
    static final String[] MISC_KEYS = {null, "udp_port", "snmp_syscontact", "snmp_sysname", "snmp_syslocation"};

    // Items 2-9 are the e-mail array, 17-19 the communities, 20-26 the trap receivers, 27-29 NTP
    private static byte[][] textArray(int item) {
        return item < 10 ? Configuration.dataEmail : item < 20 ? Configuration.dataSNMPCommunity
                : item < 27 ? Configuration.dataSNMPTrap : Configuration.dataNTP;
    }

    private static int textIndex(int item) {
        return item < 10 ? item - 2 : item < 20 ? item - 17 : item < 27 ? item - 20 : item - 27;
    }

    private static String label(int item) {
        return item == 0 ? "E-mail" : item == 1 ? "Report" : item < 10 ? EMAIL_LABELS[item - 2]
                : item < 17 ? "Event " + (item - 9) : item < 20 ? "Community " + (item - 16)
                : item < 27 ? "Trap receiver " + (item - 19) : "NTP server " + (item - 26);
    }

    private static void gotoXY(int row, int col) throws IOException {
        System.out.write(("\u001b[" + row + ";" + col + "H").getBytes());
    }

    private static void printSetup(String message) throws IOException {
        System.out.write(BOLD_OFF0);
        System.out.write(CLEAR_DISPLAY);
        System.out.write(RESET_CURSOR);
        System.out.write(("  Setup    UPS " + new String(Configuration.dataUPSConf[0]) + " " + new String(Configuration.dataUPSConf[1]))
                .getBytes());
        gotoXY(2, 1);
        String[] flags = {"SSH", "HTTP", "SNMP", "UDP", "FTP"};
        for (int i = 0; i < flags.length; i++) {
            System.out.write(("  " + flags[i] + " ").getBytes());
            System.out.write(Configuration.dataAdditional[i < 2 ? i : i + 1]);
        }
        for (int item = 0; item < KEYS.length(); item++) {
            gotoXY(item < 17 ? 4 + item : item - 13, item < 17 ? 1 : 42);
            String text = KEYS.charAt(item) + " " + label(item) + "....................";
            System.out.write((text.substring(0, 19) + ": ").getBytes());
            if (item < 2) {
                System.out.write(Configuration.dataAdditional[8 + item]);
            } else if (item > 9 && item < 17) {
                for (byte[] mark : Configuration.dataEmailLogic[item - 10]) {
                    System.out.write(mark);
                    System.out.write(' ');
                }
            } else {
                String value = new String(textArray(item)[textIndex(item)]);
                if (item == 7) {
                    value = value.replaceAll(".", "*");
                }
                System.out.write((value.length() > 18 ? value.substring(0, 18) : value).getBytes());
            }
        }
        gotoXY(22, 1);
        System.out.write(message.getBytes());
        gotoXY(23, 1);
        System.out.write("Select [a-z, A-D], [ESC] to go back".getBytes());
        System.out.flush();
    }

    /**
     * Reads a line with echo on row 22; ESC or end of input give null.
     */
    private static String readLine(String prompt) throws IOException {
        gotoXY(22, 1);
        System.out.write(("\u001b[2K" + prompt).getBytes());
        System.out.flush();
        StringBuilder line = new StringBuilder();
        while (true) {
            int c = System.in.read();
            if (c == -1 || c == 27) {
                return null;
            }
            if (c == 13 || c == 10) {
                return line.toString();
            }
            if ((c == 127 || c == 8) && line.length() > 0) {
                line.setLength(line.length() - 1);
                System.out.write("\b \b".getBytes());
            } else if (c >= 32 && c < 127) {
                line.append((char) c);
                System.out.write(c);
            }
            System.out.flush();
        }
    }

    /**
     * True for "DHCP" or a dotted IPv4 address of four numbers 0..255.
     */
    public static boolean validIP(String ip) {
        if (ip.equalsIgnoreCase("DHCP")) {
            return true;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two upper case hex digits of one byte of a MAC address.
     */
    public static String toMacAddressString(byte b) {
        return String.format("%02X", b & 0xff);
    }
}
