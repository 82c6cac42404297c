/*
 * Enables the BACnet service on UDP port 47899 through NetMan.checkEnableBacnet, with a virtual
 * UPS whose input voltage is 231. It then sends one ReadProperty request from a plain socket and
 * compares the whole reply byte for byte.
 */
package com.galberio.bacnet;

import static org.junit.Assert.assertArrayEquals;

import com.galberio.NetMan;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class BacnetTest {

	@Test
	public void startedBacnetAnswersReadPropertyWithTheUpsValue() throws Exception {
		Settings.reset("bacnet_enable", "true", "bacnet_port", "47899", "bacnet_address", "1234", "bacnet_client", "127.0.0.1");
		Configuration.dataUPSConf[0] = "GPSER1 96".getBytes();
		Configuration.dataUPSConf[1] = "UPS".getBytes();
		NetMan.u = new VirtualUps();
		NetMan.u.INPUTVOLTAGE = 231;
		NetMan.checkEnableBacnet();

		// ReadProperty analog-input 0 ("Input voltage line 1"), present-value, invoke id 7
		byte[] req = { (byte) 0x81, 0x0a, 0, 17, 1, 4, 0, 5, 7, 12, 0x0c, 0, 0, 0, 0, 0x19, 85 };
		// The reply is 23 bytes: 18 fixed bytes, the value 231 as a 4-byte float in ByteBuffer's
		// default big-endian order, and one closing byte.
		byte[] ack = ByteBuffer.allocate(23).put(new byte[] { (byte) 0x81, 0x0a, 0, 23, 1, 0, 0x30, 7, 12,
				0x0c, 0, 0, 0, 0, 0x19, 85, 0x3e, 0x44 }).putFloat(231f).put((byte) 0x3f).array();
		Thread.sleep(1500); // the first pass of run(), a second in, copies the UPS values
		try (DatagramSocket s = new DatagramSocket()) {
			// The 2 s timeout makes a silent service fail the test instead of hanging it.
			s.setSoTimeout(2000);
			s.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), 47899));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			s.receive(p);
			assertArrayEquals(ack, Arrays.copyOf(p.getData(), p.getLength()));
		}
	}
}
