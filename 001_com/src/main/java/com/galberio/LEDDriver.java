/*
 * Drives a status LED by overwriting one character at the start of a status file, with a different
 * byte for each state. run picks one endless loop when the thread starts. If a marker file exists,
 * the debug loop plays the pattern selected by the shared volatile currentStatus and outprint,
 * which commLost and commRestored set from other threads. Otherwise the production loop follows
 * the NetMan.commLost flag once a second. All writes go through the one static file handle opened
 * in the static initializer.
 */
package com.galberio;

import com.fenlavan.tininet.TININet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LEDDriver implements Runnable {
    /**
     * Opened once for the class. If opening fails it stays null, and every LED helper catches the
     * resulting exception, so the thread keeps running without output.
     */
    static RandomAccessFile f;
    static volatile status currentStatus;
    /**
     * Blink count for the OUTPUT pattern: 1 after commLost and 3 after commRestored.
     */
    static volatile int outprint;
    enum status {ON,OFF,LAMPEGGIANTE,PSYCO,OUTPUT};
    
    static {
        try {
            f = new RandomAccessFile("/var/log/led_status", "rw");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(LEDDriver.class.getName()).log(Level.SEVERE, null, ex);
        }
        currentStatus = status.OFF;
        outprint = 0;
    }
    @Override
    public void run() {
        // This local f is only a marker file and shadows the static status file. Its existence at
        // start-up fixes the mode for the life of the thread, since neither loop returns.
        File f = new File("/home/admin/developerBoard");
        if(f.exists())  runDebug();
        else runProduction();
    }
    public void runProduction(){
        while (true){
            try {
                // Only this loop reads NetMan.commLost, and it ignores currentStatus.
                if (NetMan.commLost) ledON();
                else {
                    //called only because it may throw
                    TININet.getIPAddressV4();
                    ledOFF();
                }
                Thread.sleep(1000);
            }
            catch (Exception ex) {
                //blinking led means that an exception occurred
                ledLampeggia();
            }
        }
    }
    public void runDebug() {
        while (true){
            try {
                // Each pass plays one full cycle of the pattern and then re-reads currentStatus,
                // so a change takes effect when the running cycle ends.
                switch (currentStatus){
                    case ON:
                        ledON();
                        Thread.sleep(500);
                        break;
                    case OFF:
                        ledOFF();
                        Thread.sleep(500);
                        break;
                    case LAMPEGGIANTE:
                        ledON();
                        Thread.sleep(500);
                        ledOFF();
                        Thread.sleep(500);
                        break;
                    case PSYCO:
                        ledON();
                        Thread.sleep(100);
                        ledOFF();
                        Thread.sleep(100);
                        break;
                    case OUTPUT:
                        // currentStatus stays OUTPUT, so the pattern repeats every cycle: with
                        // outprint 3 that is three 200 ms flashes, a 1 s pause, then the address
                        // octet.
                        output(outprint);
                        Thread.sleep(1000);
                        // Last octet of the first eth0 IPv4 address, masked to 0..255; -1 when
                        // there is none, and then no octet is shown.
                        int last = lastIPv4Octet();
                        if (last >= 0) outputIP(last);
                        Thread.sleep(1000);
                        break;
                }
            } catch (Exception ex) {
                Logger.getLogger(LEDDriver.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
        
    }
    
    /**
     * Set the status of the DevBoard to Communication LOST
     */
    public void commLost(){
        // outprint is written before the volatile currentStatus, so once runDebug sees OUTPUT it
        // also sees the matching count.
        outprint=1;
        currentStatus=status.OUTPUT;
    }
    /**
     * Set the status of the DevBoard to Communication RESTORED
     */
    public void commRestored() {
        outprint=3;
        currentStatus=status.OUTPUT;
    }
    private static int lastIPv4Octet() throws SocketException {
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        if (eth0 == null) return -1;
        Enumeration<InetAddress> e = eth0.getInetAddresses();
        while (e.hasMoreElements()) {
            InetAddress a = e.nextElement();
            // getAddress gives the four bytes in network order, so index 3 is the last octet. The
            // byte is signed, so for example -64 masks to 192.
            if (a instanceof Inet4Address) return a.getAddress()[3] & 0xFF;
        }
        return -1;
    }
    /**
     * Blinks number times at 400 ms per blink; zero gives no blinks.
     */
    private static void output(int number) throws InterruptedException{
        for(int i=0; i<number; i++){
            ledON();
            Thread.sleep(200);
            ledOFF();
            Thread.sleep(200);
        }
    }
    /**
     * Each decimal digit follows a marker: a 1 s flash, then one, two or three short flashes for
     * hundreds, tens and units. The digit itself is a run of 500 ms pulses. For 192 that is marker
     * 1 and one pulse, marker 2 and nine pulses, marker 3 and two pulses. A zero digit, such as
     * the tens of 105, shows its marker with no pulses.
     */
    private static void outputIP(int number) throws InterruptedException{
        ledON();
        Thread.sleep(1000);
        ledOFF();
        Thread.sleep(1000);
        ledON();
        Thread.sleep(200);
        ledOFF();
        Thread.sleep(1000);
        for(int i=0; i<number/100; i++){
            ledON();
            Thread.sleep(500);
            ledOFF();
            Thread.sleep(500);
        }
        Thread.sleep(1000);
        ledON();
        Thread.sleep(1000);
        ledOFF();
        Thread.sleep(1000);
        ledON();
        Thread.sleep(200);
        ledOFF();
        Thread.sleep(200);
        ledON();
        Thread.sleep(200);
        ledOFF();
        Thread.sleep(1000);
        for(int i=0; i<number/10%10; i++){
            ledON();
            Thread.sleep(500);
            ledOFF();
            Thread.sleep(500);
        }
        Thread.sleep(1000);
        ledON();
        Thread.sleep(1000);
        ledOFF();
        Thread.sleep(1000);
        ledON();
        Thread.sleep(200);
        ledOFF();
        Thread.sleep(200);
        ledON();
        Thread.sleep(200);
        ledOFF();
        Thread.sleep(200);
        ledON();
        Thread.sleep(200);
        ledOFF();
        Thread.sleep(1000);
        for(int i=0; i<number%10; i++){
            ledON();
            Thread.sleep(500);
            ledOFF();
            Thread.sleep(500);
        }
    }
    private static void ledOFF(){
        try {
            // Seeking to 0 before each write keeps the file one state character long, overwritten
            // in place.
            f.seek(0);
            f.write(49);//49 is ASCII for 1
        }
        catch (Exception e){}
        
    }
    private static void ledLampeggia(){
        try {
            f.seek(0);
            f.write(50);//50 is ASCII for 2
        }
        catch (Exception e){}
            
    }
    private static void ledON(){
        try{
            f.seek(0);
            f.write(48);//48 is ASCII for 0
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
