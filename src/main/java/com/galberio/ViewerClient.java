package com.galberio;

import com.galberio.setup.Setup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The menu's "View status": shows the status screen that Viewer keeps rewriting in
 * /var/log/view.log, refreshed every half second, until ESC is pressed.
 */
public class ViewerClient {

    static final String VIEW_FILE = "/var/log/view.log";
    static final String END = "Press [ESC] for quit";

    public static void main(String[] args) throws IOException, InterruptedException {
        while (true) {
            String screen;
            try {
                screen = new String(Files.readAllBytes(Paths.get(VIEW_FILE)));
            } catch (IOException e) {
                screen = "\r\nStatus not available\r\n\r\n" + END;
            }
            // Viewer does not truncate the file, so what follows its last line is left over
            int end = screen.indexOf(END);
            if (end >= 0) {
                screen = screen.substring(0, end + END.length());
            }
            System.out.write(Setup.CLEAR_DISPLAY);
            System.out.write(Setup.RESET_CURSOR);
            System.out.write(screen.getBytes());
            System.out.flush();
            for (int i = 0; i < 5; i++) {
                Thread.sleep(100);
                while (System.in.available() > 0) {
                    int c = System.in.read();
                    if (c == 27 || c == -1) {
                        System.in.skip(System.in.available());
                        return;
                    }
                }
            }
        }
    }
}
