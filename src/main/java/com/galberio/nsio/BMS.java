/*
 * Polls a Modbus TCP slave for ten holding registers and publishes the 20 data bytes in the static
 * bmsVal, with bmsCommOK showing whether the link is up. run loops forever and reconnects after a
 * one-minute wait whenever a request fails. Alongside sits a 250-row ring buffer of timestamped
 * alarm codes, filled by addAlarm and drained by getAlarm.
 */
package com.galberio.nsio;

import com.galberio.setup.ConfigDB;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public class BMS implements Runnable {

    /**
     * Each row holds the code, day of month, month (0-11 as Date returns it), year since 2000,
     * hour, minute and second.
     */
    int[][] eventLog = new int[250][7];
    int evtPointer = 0;
    int readPointer = 0;
    Date d = new Date();

    public void run() {
        int delay;
        try {
            delay = ConfigDB.getInt("slave_modbus_delay");
        } catch (Exception e) {
            delay = 10;
        }
        String ip = ConfigDB.get("slave_modbus_ip");
        Socket s = null;
        while (true) {
            try {
                // With no socket the link is marked down and each connect attempt on port 502
                // waits 60 s first; reads time out after 5 s.
                if (s == null) {
                    bmsCommOK = false;
                    Thread.sleep(60000);
                    s = new Socket(ip, 502);
                    s.setSoTimeout(5000);
                    in = s.getInputStream();
                    out = s.getOutputStream();
                }
                requestData();
                Thread.sleep(delay * 1000);
            } catch (Exception ex) {
                try {
                    // s is null here when the connect itself failed; the resulting exception is
                    // swallowed.
                    s.close();
                } catch (Exception e) {
                }

                s = null;
            }
        }
    }

    int[] getAlarm() {
        // Equal pointers mean empty; when the log fills, the oldest unread row is dropped. Returned
        // rows are live and get overwritten when the writer comes round.
        if (readPointer == evtPointer) {
            return null;
        }
        int[] retVal = eventLog[readPointer];
        readPointer++;
        if (readPointer == eventLog.length) {
            readPointer = 0;
        }
        return retVal;
    }

    void addAlarm(int code) {
        d.setTime(System.currentTimeMillis());
        int hour = d.getHours();
        int min = d.getMinutes();
        int sec = d.getSeconds();
        int day = d.getDate();
        int month = d.getMonth();
        int year = d.getYear() - 100;
        eventLog[evtPointer][0] = code;
        eventLog[evtPointer][1] = day;
        eventLog[evtPointer][2] = month;
        eventLog[evtPointer][3] = year;
        eventLog[evtPointer][4] = hour;
        eventLog[evtPointer][5] = min;
        eventLog[evtPointer][6] = sec;
        evtPointer++;
        if (evtPointer == eventLog.length) {
            evtPointer = 0;
        }
        // The writer has caught up with the reader, so the oldest unread row is skipped; at most
        // 249 rows are ever unread.
        if (evtPointer == readPointer) {
            readPointer = (readPointer + 1) % eventLog.length;
        }
    }
    /**
     * Modbus TCP request: transaction id (set per call), protocol id 0, length 6, unit id 1,
     * function 3, start register 0, count 10.
     */
    byte[] request = new byte[]{
        0, 0,
        0, 0,
        0, 6,
        1,
        3,
        0, 0,
        0, 10
    };
    
    int reqId = 0;
    byte[] resp = new byte[29];
    InputStream in;
    OutputStream out;
    public static byte[] bmsVal = new byte[20];
    public static boolean bmsCommOK = false;

    private int requestData() throws Exception {
        reqId++;

        // The transaction id is the low 16 bits of reqId, e.g. 300 gives bytes 1 and 44.
        request[0] = (byte) (reqId >>> 8);
        request[1] = (byte) (reqId & 255);
        out.write(request);
        DataInputStream din = new DataInputStream(in);
        din.readFully(resp, 0, 9);
        // The reply must echo the transaction id and carry function 3 with a byte count of 20 (ten
        // registers). An exception reply fails this check, and run then reconnects.
        if (resp[0] != request[0] || resp[1] != request[1] || resp[7] != 3 || resp[8] != 20) {
            throw new Exception("Unexpected reply");
        }
        din.readFully(resp, 9, 20);
        bmsCommOK = true;
        System.arraycopy(resp, 9, bmsVal, 0, bmsVal.length);

        return 1;
    }
}
