/*
 * Draws a text menu on the terminal and reads raw keystrokes from standard input to move a
 * three-byte marker between seven items and act on Enter. The selected item is kept in the static
 * row. The arrow, Tab and Enter handlers update it, and gotoRow turns it into a screen line and
 * column. Setup and View status run in this process and then the menu is redrawn. Every other
 * choice, end of input, or a lone Escape ends the process with one of the exit-code constants for
 * the calling shell to act on. The first argument decides whether the Wi-Fi item can be selected.
 */
package com.galberio;

import com.fenlavan.slush.Slush;
import com.galberio.setup.Setup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainMenu {
    
    /**
     * Exit codes handed to System.exit so the caller can tell which action was chosen.
     */
    public static final int UPGRADE = 1;
    public static final int LOGOUT = 2;
    public static final int DOWNLOAD = 3;
    public static final int CHANGEPWD = 4;
    public static final int SERVICELOG = 5;
    public static final int WIFI = 6;
    public static final int FACTORYRESET = 7;
    public static final int EXPERTSH = 10;
        
    static byte[] arrow = {60, 45, 45};
    static byte[] delArrow = {32, 32, 32};
    /**
     * gotoRow overwrites bytes 2-3 and 5-6 with ASCII digits, so this one shared array serves
     * every position.
     */
    static byte[] gotoRow = {27, 91, 48, 48, 59, 48, 48, 72};  // gotoRow[2] = (byte) (48 + (7 + 2 * row) / 10);
                                                               // gotoRow[3] = (byte) (48 + (7 + 2 * row) % 10);
                                                               // gotoRow[5] = (byte) (48 + (21 + add) / 10);
                                                               // gotoRow[6] = (byte) (48 + (21 + add) % 10);
    
    final static byte[] FRECCIA_2SU    = {27, 91, 50, 65};
    final static byte[] FRECCIA_2GIU   = {27, 91, 50, 66};
    final static byte[] FRECCIA_3SX    = {27, 91, 51, 68};
    final static byte[] FRECCIA_80SX    = {27, 91, 56, 48, 68};
    
    /**
     * Index of the selected item, from 0 for Setup to 6 for Expert mode. It is kept across
     * redraws, except that returning from Setup resets it to 0.
     */
    private static int row = 0;
    
    /**
     * Set only when the first argument is empty. When false, the Wi-Fi row (index 4) is skipped
     * during navigation, so the marker never lands on the reason text printed there.
     */
    public static boolean enableWifi;
    
    public static String excuseNoWifi = "";
    
    //TODO: add conditions for enable/disable wifi setting
    /**
     * Prints the main menu and waits user choice.<br>
     * Options @see UPGRADE, @see LOGOUT, @see DOWNLOAD, @see CHANGEPWD, @see SERVICELOG, @see WIFI, @see FACTORYRESET
     */
    public static void main(String[] args) {  
        // Turns off logging for the whole process so no log records are written over the menu.
        Logger.getLogger("").setLevel(Level.OFF);
        try {
            boolean readonly_main = false;
            // An empty argument enables Wi-Fi. "ro" opens Setup read-only and leaves Wi-Fi
            // disabled. Any other text disables Wi-Fi and is shown after its label as the reason.
            // With no argument at all, args[0] throws and the catch below returns quietly.
            if(args[0].equals(""))
                enableWifi = true;
            else
            {
                if(args[0].equals("ro"))
                {
                    readonly_main = true;
                }
                else
                    excuseNoWifi = args[0];    
            }
            
            printMainMenu(excuseNoWifi);
            
            // Seven items, matching the labels printed by printMainMenu.
            int numRow = 7;
            
            while (true) {
                int c = System.in.read();
                if (c == -1) {
                    System.exit(LOGOUT); //logout, input closed
                }
                // A key that sends a sequence delivers the remaining bytes within the 10 ms wait.
                // The Escape key alone leaves nothing pending and logs out.
                if (c == 27) {
                    Thread.sleep(10);
                    if (System.in.available() > 0){ //better restore terminal?!? TODO
                        moveArrow(numRow);
                         //handle [ESC]SX, [ESC]DX, [ESC]DOWN, [ESC]UP, [ESC]
                    } else {
                        System.exit(LOGOUT); //logout
                    }
                }
                // Tab moves down one item the same way the Down key does.
                if (c == 9){ //TAB
                    moveArrowDown(numRow,0);
                }
                if (c == 10 || c == 13) {
                    // row is always 0 to 6 here, because every move wraps modulo numRow or back to
                    // numRow - 1. System.exit never returns, so cases 3 to 5 do not fall through.
                    switch (row) {
                        case 0: // setup
                            Setup.main(readonly_main);
                        {
                            row = 0;
                            //Ridisegno la schermata
                            printMainMenu(excuseNoWifi);
                        }   break;
                    
                        case 1: // view status
                            ViewerClient.main(args);
                            printMainMenu(excuseNoWifi);
                            break;
                   
                        case 2: // change password
                            System.exit(CHANGEPWD);
                            break;
                        
                        case 3: // service log
                            System.exit(SERVICELOG);
                        case 4: // wifi setup
                            System.exit(WIFI);
                        case 5: // factory reset
                            System.exit(FACTORYRESET);
                        case 6: // expert mode
                            System.exit(EXPERTSH);
                        default:
                            System.out.write(Setup.CLEAR_DISPLAY);
                            System.exit(0);
                            break;
                    }
                }
            }
        
        } catch (Exception ex) {
            return;
        }
    }
    
    private static void printMainMenu(String excuseNoWifi) throws java.io.IOException {
        System.out.write(Setup.BOLD_OFF0);
        System.out.write(Setup.CLEAR_DISPLAY);
        System.out.write(Setup.RESET_CURSOR);
        System.out.write(("\r\n    /------------------------/").getBytes());
        System.out.write(("\r\n   /       Netman 204       /").getBytes());
        System.out.write(("\r\n  /------------------------/").getBytes());
        System.out.write(Setup.CRLF);
        System.out.write(Setup.CRLF);
        System.out.write(("\r\n    Setup..........:").getBytes());
        System.out.write(("\r\n  ").getBytes());
        System.out.write(("\r\n    View status....:").getBytes());
        System.out.write(("\r\n  ").getBytes());
        System.out.write(("\r\n    Change password:").getBytes());
        System.out.write(("\r\n  ").getBytes());
        System.out.write(("\r\n    Service log....:").getBytes());
        System.out.write(("\r\n  ").getBytes());
        System.out.write(("\r\n    Wi-Fi setup....:" + excuseNoWifi).getBytes());
        System.out.write(("\r\n  ").getBytes());
        System.out.write(("\r\n    Factory reset..:").getBytes());
        System.out.write(("\r\n  ").getBytes());
        System.out.write(("\r\n    Expert mode....:").getBytes());
        System.out.write(("\r\n\r\n").getBytes());
        // The first line printed by the external script appears below the menu. The finally block
        // closes the script's streams and destroys the process even if reading fails.
        java.lang.Process p = java.lang.Runtime.getRuntime().exec("/run/netman/extra/bin/showip.sh");    
         BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));        
        System.out.write(FRECCIA_80SX);
        try {
            System.out.print(br.readLine());
        } finally {
            br.close();
            p.getOutputStream().close();
            p.getErrorStream().close();
            p.destroy();
        }
        gotoRow(8,-20);
        System.out.write("Press [ESC] for logout".getBytes()); //possiamo aggiungere la data e l'ora
        gotoRow(9,-20);
        System.out.write(Slush.getSystemVersion().getBytes());
        System.out.write(Setup.separator);
        System.out.write(Slush.SLUSH_VERSION.getBytes());
        // Redraws the marker at the current row, so the selection survives a return from View
        // status.
        gotoRow(row,0);
        System.out.write(arrow);
    }
      
    // add: column offset relative to the default column
    public static void gotoRow(int row,int add) throws java.io.IOException{
        gotoRow[2] = (byte) (48 + (7 + 2 * row) / 10);
        gotoRow[3] = (byte) (48 + (7 + 2 * row) % 10);
        gotoRow[5] = (byte) (48 + (21+add) / 10);
        gotoRow[6] = (byte) (48 + (21+add) % 10);
        System.out.write(gotoRow);
    }
    
    public static void moveArrow(int numRow) throws java.io.IOException{
        // The marker is erased before the sequence is read and redrawn at the end for every key,
        // so Left and Right (67 and 68) leave it in place.
        eraseArrow();
        // Discards the byte after Escape; the byte after that selects the direction.
        System.in.read();
        switch (System.in.read()) {
            case 65: //UP
                row--;
                if (row == -1) {
                    row = numRow - 1;
                    gotoRow(row,0);
                    break;
                }
                // With Wi-Fi disabled, moving up from Factory reset (5) lands on Service log (3).
                if(!enableWifi && row == 4) //as wifi menu is disabled jump to the next
                        row = 3;
                System.out.write(FRECCIA_2SU);
                System.out.write(FRECCIA_3SX);
                break;
            case 66: //DOWN
                row=(row+1)%numRow;
                // With Wi-Fi disabled, moving down from Service log (3) goes to 5. From Expert
                // mode (6) the modulo wraps to 0.
                if(!enableWifi && row == 4) //as wifi menu is disabled jump to the next
                    row = 5;
                if(row == 0){
                    gotoRow(row,0);
                }
                else {
                    System.out.write(FRECCIA_2GIU);
                    System.out.write(FRECCIA_3SX);
                }
                break;
            case 67:
                break;
            case 68:
                break;
        }
        // This absolute move sets the final cursor position, whatever the relative moves above
        // did.
        gotoRow(row,0);
        System.out.write(arrow);
    }
    public static void moveArrowDown(int numRow,int posRow) throws java.io.IOException{
        // Discards any bytes still waiting, so keys typed ahead are dropped.
        System.in.skip(System.in.available());
        eraseArrow();
        row=(row+1)%numRow;
        if(!enableWifi && row == 4) //as wifi menu is disabled jump to the next
            row = 5;
        gotoRow(row,posRow);
        System.out.write(arrow);
    }
    /**
     * Assumes the cursor sits just after the marker. delArrow is three bytes like arrow, so the
     * blanks cover it exactly.
     */
    private static void eraseArrow() throws java.io.IOException{
        System.out.write(FRECCIA_3SX);
        System.out.write(delArrow);
    }
    
}
