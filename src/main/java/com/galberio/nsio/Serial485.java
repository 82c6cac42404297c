package com.galberio.nsio;

import java.io.PrintStream;
import java.util.Vector;

public class Serial485 {

	boolean enabled = true;
	public boolean d = false;
	private p listener;
	o port;
	i handler = null;
	boolean firstFlag = false, secondFlag = false;

	public native void open485();

	public native void write485(byte[] b, int len);

	public native int read485(byte[] b);

	private Serial485(String s, i source, PrintStream printstream) {
		new Vector();
		new Vector();
		printstream.print("[  Initializing serial port " + s + "...  ]\r\n");
		handler = null;
		listener = new p(this, null, null, printstream, (byte) 0);
		listener.start();
		if (com.galberio.setup.a.k()) {
			printstream.print("[    Starting modem port serial0...     ]");
			port = new q(null, null);
		} else {
			printstream.print("[ Starting translucent port serial0...  ]");
			port = new s(null, null);
		}
		if (com.galberio.setup.a.j()) {
			printstream.print("\r\n[ Starting translucent port serialN...  ]");
			o.a(new r(port));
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
		serial.write485(s.getBytes(), s.length());
		Thread.sleep(1000);
		buffer = new byte[200];
		count = serial.read485(buffer);
		for (int i = 0; i < count; i++) {
			System.out.print(buffer[i]);
		}
	  }
	}

}
