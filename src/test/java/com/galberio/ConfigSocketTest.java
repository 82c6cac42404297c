package com.galberio;

import static org.junit.Assert.assertEquals;

import com.galberio.setup.ConfigDB;
import com.galberio.setup.ConfigDBRequest;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

/**
 * The config socket (TCP 1234) through its client ConfigDBRequest, and its peer check.
 */
public class ConfigSocketTest {

	/**
	 * Public static so other tests can share one listener. It starts one only when a probe
	 * connection fails, then waits 500 ms for it to bind.
	 */
	public static void serve() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 1234)) {
		} catch (Exception e) {
			SqliteSocketListen config = new SqliteSocketListen(1234);
			config.setDaemon(true);
			config.start();
			Thread.sleep(500);
		}
	}

	@Test
	public void valueSetThroughTheSocketIsReadBack() throws Exception {
		Settings.reset("udp_port", "4000");
		serve();
		assertEquals("4000", ConfigDBRequest.get("udp_port"));
		assertEquals("OK", ConfigDBRequest.set("udp_port", "4001"));
		assertEquals("4001", ConfigDB.get("udp_port"));
	}

	@Test
	public void setOfAMultiLineValueLeavesTheSocketServing() throws Exception {
		Settings.reset("udp_port", "4000");
		serve();
		try (Socket s = new Socket("127.0.0.1", 1234)) {
			s.setSoTimeout(2000);
			// The newline inside the value is what the test sends; afterwards udp_port must still
			// read 4000.
			s.getOutputStream().write("CFGSET=key='udp_port',value='a\nb';EXECUTE;".getBytes());
			// Waits up to 2 s for the listener's reply before the socket is closed.
			s.getInputStream().read();
		}
		assertEquals("4000", ConfigDBRequest.get("udp_port"));
	}

	@Test
	public void otherPeerIsNotServed() throws Exception {
		serve();
		try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 1234, InetAddress.getByName("127.0.0.2"), 0)) {
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
