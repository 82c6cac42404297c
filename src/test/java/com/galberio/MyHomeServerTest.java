/*
 * Starts a MyHomeServer on its port and checks the session exchange. The server sends an ACK on
 * connect and another after *99*0## opens a command session. A value request gets the value frame
 * followed by an ACK, and an unknown command gets a NACK.
 */
package com.galberio;

import static org.junit.Assert.assertEquals;

import com.galberio.data.VirtualUps;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

/**
 * A MyHome session: the card's ACK, a command session opened with *99*0##, a value request.
 */
public class MyHomeServerTest {

	/**
	 * Loops because one read may return fewer than n bytes; it collects exactly n.
	 */
	static String read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) {
			got += in.read(b, got, n - got);
		}
		return new String(b);
	}

	@Test
	public void sessionAnswersInputVoltage() throws Exception {
		VirtualUps u = new VirtualUps();
		u.INPUTVOLTAGE = 231;
		u.BATTERYVOLTAGE = 54;
		u.NOMINALBATTCAP = 9;
		Thread t = new Thread(new MyHomeServer(u));
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
		try (Socket s = new Socket("127.0.0.1", MyHomeServer.port)) {
			InputStream in = s.getInputStream();
			assertEquals("*#*1##", read(in, 6));
			s.getOutputStream().write("*99*0##".getBytes());
			assertEquals("*#*1##", read(in, 6));
			s.getOutputStream().write("*#18*1*301##".getBytes());
			// 22 = 16 characters of the value frame plus the 6-character ACK.
			assertEquals("*#18*1*301*231##*#*1##", read(in, 22));
			s.getOutputStream().write("*#18*1*317##".getBytes()); // battery capacity, in Ah
			// 14 characters of the frame with value 9 plus the 6-character ACK gives 20.
			assertEquals("*#18*1*317*9##*#*1##", read(in, 20));
		}
	}

	@Test
	public void unknownCommandGetsNack() throws Exception {
		Thread t = new Thread(new MyHomeServer(new VirtualUps())); // or the one already listening
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
		try (Socket s = new Socket("127.0.0.1", MyHomeServer.port)) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			assertEquals("*#*1##", read(in, 6));
			s.getOutputStream().write("*99*0##".getBytes());
			assertEquals("*#*1##", read(in, 6));
			s.getOutputStream().write("*18*305*0##".getBytes());
			// The NACK differs from the ACK only in its 0.
			assertEquals("*#*0##", read(in, 6));
		}
	}
}
