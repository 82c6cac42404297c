package com.galberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenlavan.slush.Slush;
import com.fenlavan.tininet.TININet;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UDP monitoring protocol as NetMan starts it, with the firewall on and an access list that
 * grants 127.0.0.1 only.
 */
public class UdpLegacyServerTest {

	@BeforeClass
	public static void start() throws Exception {
		Settings.reset("device_prtk", "GPSER19601RU", "udp_enable", "true", "udp_port", "4000", "udp_password", "abc",
				"firewall_enable", "true");
		Configuration.decodeFlash(false);
		File version = new File("/systemversion"); // the card's system version, as start.sh makes it
		if (!version.exists()) {
			Files.write(version.toPath(), "standin-1.0".getBytes());
		}
		Slush.getSystemVersion();
		NetMan.u = new VirtualUps();
		NetMan.u.INPUTVOLTAGE = 231;
		TININet.networkInterface = "lo"; // the card's address is read from its interface
		Configuration.accessMask[0] = new byte[] { 127, 0, 0, 1 };
		NetMan.checkEnableUDP();
		for (int i = 0; i < 30 && ask("127.0.0.1", 1) == null; i++) {
		}
	}

	@AfterClass
	public static void grantAll() {
		Configuration.accessMask[0] = UdpLegacyServer.GRANT_ALL.clone();
	}

	static byte[] ask(String from, int type) throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
			s.setSoTimeout(1000);
			byte[] q = new byte[16];
			q[0] = (byte) type;
			q[2] = 1;
			s.send(new DatagramPacket(q, q.length, InetAddress.getByName("127.0.0.1"), 4000));
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			s.receive(p);
			return java.util.Arrays.copyOf(p.getData(), p.getLength());
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	@Test
	public void deviceDataCarryUpsValuesAndPassword() throws Exception {
		Thread.sleep(2500); // the updater copies the values every 2 s
		byte[] d = ask("127.0.0.1", 4);
		assertEquals(690, d.length);
		assertEquals(231, (d[266] & 0xFF) + (d[267] & 0xFF) * 256);
		// 'a'+'b'+'c' = 294, low byte first: the client compares it with its own
		assertEquals(0x26, d[12]);
		assertEquals(0x01, d[13]);
	}

	@Test
	public void addressOutsideTheAccessListGetsNothing() throws Exception {
		assertNotNull(ask("127.0.0.1", 3));
		assertNull(ask("127.0.0.2", 3));
	}
}
