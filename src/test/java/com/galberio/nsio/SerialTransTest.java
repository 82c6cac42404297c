package com.galberio.nsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galberio.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

public class SerialTransTest {

	static final byte[] RS = {0x02, 0x20, 0x21, 0x52, 0x53, 0x30, 0x30, 0x00, 0x00, 0x00, 0x00, 0x03};
	static final byte[] REPLY = {0x02, 0x20, 0x21, 0x52, 0x53, 0x30, 0x32, 0x41, 0x42, 0x30, 0x30, 0x30, 0x30, 0x03};

	// a GPSER request on the second port reaches the UPS and the UPS's reply comes back
	@Test
	public void relaysGpserFrame() {
		ByteArrayOutputStream toUps = new ByteArrayOutputStream();
		ByteArrayOutputStream toPort = new ByteArrayOutputStream();
		new SerialTrans(new ByteArrayInputStream(REPLY), toUps, new ByteArrayInputStream(RS), toPort).serialTrans();
		assertArrayEquals(RS, toUps.toByteArray());
		assertArrayEquals(REPLY, toPort.toByteArray());
	}

	// a SENTR poll byte goes to the UPS; its echo and the rest of the 103-byte reply come back
	@Test
	public void relaysSentrPoll() {
		byte[] reply = new byte[103];
		reply[0] = (byte) 0xC0;
		byte[] fromUps = new byte[104];
		fromUps[0] = 0x55; // line noise before the echo is dropped
		System.arraycopy(reply, 0, fromUps, 1, 103);
		ByteArrayOutputStream toUps = new ByteArrayOutputStream();
		ByteArrayOutputStream toPort = new ByteArrayOutputStream();
		new SerialTrans(new ByteArrayInputStream(fromUps), toUps, new ByteArrayInputStream(new byte[] {(byte) 0xC0}), toPort).serialTrans();
		assertArrayEquals(new byte[] {(byte) 0xC0}, toUps.toByteArray());
		assertArrayEquals(reply, toPort.toByteArray());
	}

	// a 5-byte SENTR command goes to the UPS and its echo comes back, though a reply follows it
	@Test
	public void relaysSentrCommandEcho() {
		byte[] cmd = {(byte) 0xB0, 100, 0x12, 0x24, 0x4A};
		ByteArrayOutputStream toUps = new ByteArrayOutputStream();
		ByteArrayOutputStream toPort = new ByteArrayOutputStream();
		new SerialTrans(new ByteArrayInputStream(new byte[] {(byte) 0xB0, 103}), toUps, new ByteArrayInputStream(cmd), toPort).serialTrans();
		assertArrayEquals(cmd, toUps.toByteArray());
		assertArrayEquals(new byte[] {(byte) 0xB0}, toPort.toByteArray());
	}

	// serialN: the same relay for a TCP client on serialn_port
	@Test
	public void relaysOverTcp() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Settings.reset("serialn_port", "" + port);
		ByteArrayOutputStream toUps = new ByteArrayOutputStream();
		SerialTrans trans = new SerialTrans(new ByteArrayInputStream(REPLY), toUps, new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
		Serial0Interface.startSerialNetwork(new SerialNetwork(trans));
		Socket c = null;
		for (int i = 0; c == null; i++) {
			try {
				c = new Socket("127.0.0.1", port);
			} catch (Exception e) {
				if (i > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		try (Socket client = c) {
			client.getOutputStream().write(RS);
			InputStream in = client.getInputStream();
			client.setSoTimeout(100);
			byte[] got = new byte[REPLY.length];
			int n = 0;
			for (int i = 0; i < 50 && n < got.length; i++) {
				trans.serialTrans(); // as Serial's scheduler does between its commands
				try {
					n += in.read(got, n, got.length - n);
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			assertEquals(Arrays.toString(REPLY), Arrays.toString(got));
			assertArrayEquals(RS, toUps.toByteArray());
		}
	}
}
