/*
 * Drives a status LED by writing one character to /var/log/led_status: ledON writes '0', ledOFF
 * '1' and ledLampeggia '2'. The production loop sets the LED once a second from the communication
 * and IP-address state. When the developerBoard marker file exists, a debug loop instead follows
 * currentStatus, which commLost and commRestored switch to a pattern of flashes followed by the
 * last octet of eth0's IPv4 address.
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
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LEDDriver implements Runnable  {
 
    
      static RandomAccessFile ledStatus;

        static {
            // If the open fails, ledStatus stays null. ledON then prints a stack trace on every call,
            // while ledOFF and ledLampeggia fail silently.
            try {
                ledStatus = new RandomAccessFile("/var/log/led_status", "rw");
            } catch (FileNotFoundException ex) {
                Logger.getLogger(LEDDriver.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

      /**
       * These are written by commLost and commRestored and read by the debug loop, so volatile
       * makes each update visible across threads.
       */
      static volatile status currentStatus=status.OFF;
      static volatile int blinkCount=0;


      enum status{ON, OFF, LAMPEGGIANTE, PSYCO, OUTPUT};
       
      @Override
    public void run(){        
        // The marker file is checked only once. Both branches loop forever, so the mode stays
        // fixed for the thread's lifetime.
        File f = new File("/home/admin/developerBoard");
        if (f.exists()) {
            runDebug();      
        }else{
            runProduction();
        }
    }

    public void runProduction(){
        while (true) {
           try {
                // Lost communication keeps the LED on; otherwise a missing IP address makes it
                // blink, and otherwise it is off. An exception selects blink and skips the sleep,
                // so the next check follows at once.
                if (NetMan.commLost) {
                    ledON();
                } else if (TININet.hasNoIPAddress()) {
                    ledLampeggia();
                } else {
                    ledOFF();
                }
                Thread.sleep(1000);
                   }catch (Exception ex) {
                ledLampeggia();
                   }
           
        }
    }
    
    public void runDebug(){
        while (true) {
                try {
                // The inner loop keeps repeating the current pattern. An exception is logged by
                // the outer loop, and the pattern then resumes.
                while (true) {
                    switch (currentStatus) {
                        case ON:
                            ledON();
                            Thread.sleep(500);
                            break;
                        case OFF:
                            ledOFF();
                            Thread.sleep(500);
                            break;
                        // Blinks from Java at 500 ms rather than writing '2'. PSYCO does the same
                        // at 100 ms.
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
                        	// currentStatus stays OUTPUT, so blinkCount quick flashes followed by
                        	// the address octet repeat until the status changes.
                        	output(blinkCount);
                            Thread.sleep(1000);
                            // -1: eth0 has no IPv4 address, so no octet is shown.
                            int last = ipv4LastOctet();
                            if (last >= 0) outputIP(last);
                            Thread.sleep(1000);
                            break;
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(LEDDriver.class.getName()).log(Level.SEVERE, null, ex);
            }        
        }
    }
    
    
    /**
     * One flash means communication was lost and three that it was restored. The count is set
     * before the mode, so a loop that sees OUTPUT also sees the new count.
     */
    public void commLost() {
            blinkCount = 1;
    	    currentStatus = status.OUTPUT;
    }
    
    public void commRestored() {
            blinkCount = 3;
    	    currentStatus = status.OUTPUT;
    }

    private static int ipv4LastOctet() throws SocketException {
        NetworkInterface eth0 = NetworkInterface.getByName("eth0");
        if (eth0 == null) return -1;
        for (InetAddress a : Collections.list(eth0.getInetAddresses())) {
            if (a instanceof Inet4Address) {
                // The octet is a signed byte, so masking with 0xff maps, for example, -56 to 200,
                // keeping the result in 0..255. Only the first IPv4 address found is used.
                return a.getAddress()[3] & 0xff;
            }
        }
        return -1;
    }
    
    private static void output(int number) throws InterruptedException{
			for(int i=0;i<number;i++){
				ledON();
				Thread.sleep(200);
				ledOFF();	
                        Thread.sleep(200);
			}
	}
	
	/**
	 * Shows each decimal digit as a number of 500 ms pulses. Each digit follows a marker: a 1 s
	 * pulse, then one, two or three 200 ms flashes for hundreds, tens and units. For 203 the
	 * pulses run 2, 0 and 3, so a zero digit shows only its marker.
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
			for(int i=0;i<number/100;i++){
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
			for(int i=0;i<(number/10)%10;i++){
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
			for(int i=0;i<(number)%10;i++){
				ledON();
				Thread.sleep(500);
				ledOFF();	
                Thread.sleep(500);
			}

	}

    
    private static void ledOFF() {
        try {
            // seek(0) makes each write replace the first byte, so that byte always holds the
            // latest code instead of codes piling up.
            ledStatus.seek(0);
            ledStatus.write('1');
        } catch (Exception e) {
        }
    }

    private static void ledLampeggia() {
        try {
            ledStatus.seek(0);
            ledStatus.write('2');
        } catch (Exception e) {
        }
    }

    private static void ledON() {
        try {
            ledStatus.seek(0);
            ledStatus.write('0');
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
