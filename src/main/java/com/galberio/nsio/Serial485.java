/*
 * Drives an RS-485 serial link through three native methods; the private constructor starts a
 * Scheduler bound to this instance, then picks the serial0 port from configuration: SerialModem3
 * when modem transmit is enabled, otherwise SerialTrans. A SerialNetwork wrapping that port is
 * started only when serialN is enabled. main builds one instance, opens the link, then loops
 * forever writing a fixed string, sleeping one second and printing what it reads back.
 */
package com.galberio.nsio;

import com.galberio.setup.Configuration;

import java.io.PrintStream;
import java.util.Vector;

public class Serial485 {

	boolean enabled = true;
	public boolean d = false;
	private Scheduler listener;
	Serial0Interface port;
	Protocol handler = null;
	boolean firstFlag = false, secondFlag = false;

	public native void open485();

	public native void write485(byte[] b, int len);

	public native int read485(byte[] b);

	private Serial485(String s, Protocol source, PrintStream printstream) {
		new Vector();
		new Vector();
		printstream.print("[  Initializing serial port " + s + "...  ]\r\n");
		handler = null;
		listener = new Scheduler(this, null, null, printstream, (byte) 0);
		listener.start();
		if (Configuration.isEnabledModemTransmit()) {
			printstream.print("[    Starting modem port serial0...     ]");
			port = new SerialModem3(null, null);
		} else {
			printstream.print("[ Starting translucent port serial0...  ]");
			port = new SerialTrans(null, null);
		}
		if (Configuration.isEnabledSerialN()) {
			printstream.print("\r\n[ Starting translucent port serialN...  ]");
			Serial0Interface.startSerialNetwork(new SerialNetwork(port));
		}
	}

	public static void main(String[] args)
	  throws InterruptedException
	{
	  Serial485 serial = new Serial485("", null, System.out);
	  serial.open485();
	  byte buffer[] = null;
	  int count;
	  while (true) {
		String s = new String("Ciao");
		// The length passed is the character count, which matches the byte count here because
		// "Ciao" is four single-byte characters.
		serial.write485(s.getBytes(), s.length());
		Thread.sleep(1000);
		buffer = new byte[200];
		// The return value is used as the number of buffer bytes to print.
		count = serial.read485(buffer);
		for (int i = 0; i < count; i++) {
			// print(byte) widens to int, so each byte appears as a signed decimal number with no
			// separator.
			System.out.print(buffer[i]);
		}
	  }
	}

}
