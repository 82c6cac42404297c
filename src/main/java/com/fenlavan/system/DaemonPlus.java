/*
 * Polls lock files under /var/lock about once per second, forever, and turns each one present into
 * a NetMan command. A file's presence is the request, and the file is deleted after the command
 * runs. Three of the files carry whitespace-separated arguments parsed with StringTokenizer. The
 * checks run in a fixed order within each pass.
 */
package com.fenlavan.system;

import com.galberio.NetMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class DaemonPlus implements Runnable {
    File testBattery = new File("/var/lock/TEST_BATTERY");
    File upsShutdown = new File("/var/lock/SHUTDOWN_RESTORE");
    File onBypass = new File("/var/lock/ON_BYPASS");
    File reboot = new File("/var/lock/REBOOT");
    File switchInput = new File("/var/lock/SWITCH_INPUT");
        
    public DaemonPlus() {
    }

    public void run() {
        while(true) {
            if(testBattery.exists()) {
                NetMan.testBattery();
                
                // Deleting the flag stops the next pass from starting the test again.
                testBattery.delete();
            }

            if(upsShutdown.exists()) {
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(upsShutdown);
                    byte[] b = new byte[fin.available()];
                    fin.read(b);
                    // Expected content is "<shutdown> <restore> <port>". For example, "60 120 A"
                    // gives shutdown 60, restore 120, and port 'A' as byte 65, taken from the
                    // first character of the third token.
                    StringTokenizer st = new StringTokenizer(new String(b));
                    int shutdonw = Integer.parseInt(st.nextToken());
                    int restore = Integer.parseInt(st.nextToken());
                    byte port = (byte) st.nextToken().charAt(0);
                    NetMan.logger.warn("Received request to sd/restore with shutdown {} restore {} port {}", shutdonw, restore, port);
                    NetMan.commandShutdownRestore(shutdonw, restore, port);
                    fin.close();
                    // The file is deleted only after the command succeeds. On a parse error the
                    // exception is logged and the file stays, so the same request is retried on
                    // every pass.
                    upsShutdown.delete();
                } catch (Exception ex) {
                    NetMan.logger.error(null, ex);
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            NetMan.logger.error(null, e);
                        }
                    }
                }
            }

            if(onBypass.exists()) { 
                NetMan.commandOnBypass();
                onBypass.delete();
            }
            
            if(reboot.exists()) {
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(reboot);
                    byte[] b = new byte[fin.available()];
                    fin.read(b);
                    StringTokenizer st = new StringTokenizer(new String(b));
                    // Expected content is "<restore> <port>". restore is parsed and logged, but
                    // only the port is passed to commandReboot.
                    int restore = Integer.parseInt(st.nextToken());
                    byte port = (byte) st.nextToken().charAt(0);
                    NetMan.logger.warn("Received request to reboot with restore {} port {} ", restore, port);
                    NetMan.commandReboot(port);
                    fin.close();
                    reboot.delete();
                } catch (Exception ex) {
                    NetMan.logger.error(null, ex);
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            NetMan.logger.error(null, e);
                        }
                    }
                }
            }
            
            if(switchInput.exists()) { 
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(switchInput);
                    byte[] b = new byte[fin.available()];
                    fin.read(b);
                    StringTokenizer st = new StringTokenizer(new String(b));
                    // Expected content is "<input> <output>". input is the first character of the
                    // first token, and output is parsed as a decimal byte (-128..127). For
                    // example, "B 3" gives 66 and 3; an output out of range throws and leaves the
                    // file in place.
                    byte input = (byte) st.nextToken().charAt(0);
                    byte output = Byte.parseByte(st.nextToken());
                    NetMan.logger.warn("Executing switch input {} on socket {}", input, output);
                    NetMan.commandSwitchInput(input, output);
                    fin.close();
                    switchInput.delete();
                } catch (Exception ex) {
                    NetMan.logger.error(null, ex);
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                            NetMan.logger.error(null, e);
                        }
                    }
                }
            }
            // An interrupt is logged and the loop goes on, so interrupting the thread does not
            // stop the polling.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                NetMan.logger.error(null, ex);
            }
        }
    }
}
