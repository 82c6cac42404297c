package com.galberio.nsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SISERTest {

	// a read-only data reply from inverter 1: MPPT 1 350.0 V 5.0 A, MPPT 2 340.0 V 4.5 A, grid L1
	// 230.0 V 4.0 A, L2 and L3 absent (65535), work mode 0 (wait: grid lost)
	static final byte[] DATA = { (byte) 0xAA, 0x55, 0x00, 0x01, 0x01, 0x00, 0x11, (byte) 0x80, 22, 0x0D, (byte) 0xAC, 0x00,
			0x32, 0x0D, 0x48, 0x00, 0x2D, 0x08, (byte) 0xFC, 0x00, 0x28, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0x0C, 0x39 };

	// the reply's payload (length at byte 8, from byte 9) lands in VirtualUps as Viewer shows it,
	// and its work mode reaches the solar state
	@Test
	public void decodesReadOnlyData() throws Exception {
		VirtualUps u = Drivers.prepare("SISER9601   ");
		StringBuilder calls = new StringBuilder();
		NetMan.cs = new DefaultCommStatus(u) {
			@Override
			public void solarWait() {
				calls.append("wait");
			}
		};
		SISER s = new SISER("/dev/ptmx", System.out, u, 96);
		assertEquals(0, s.accept(s.readOnlyDescription(), new ByteArrayInputStream(DATA)));
		assertEquals(3500, u.OUTPUTVOLTAGE);
		assertEquals(50, u.OUTPUTCURRENT);
		assertEquals(3400, u.OUTPUTVOLTAGE2);
		assertEquals(45, u.OUTPUTCURRENT2);
		assertEquals(2300, u.INPUTVOLTAGE);
		assertEquals(40, u.CURRENTTOGRID);
		assertEquals(65535, u.INPUTVOLTAGE2);
		assertEquals(65535, u.CURRENTTOGRID3);
		assertEquals("wait", calls.toString());
	}

	// a frame whose sum does not match is rejected and changes nothing
	@Test
	public void rejectsBadSum() throws Exception {
		VirtualUps u = Drivers.prepare("SISER9601   ");
		SISER s = new SISER("/dev/ptmx", System.out, u, 96);
		byte[] bad = DATA.clone();
		bad[DATA.length - 1]++;
		assertEquals(2, s.accept(s.readOnlyDescription(), new ByteArrayInputStream(bad)));
		assertEquals(0, u.OUTPUTVOLTAGE);
	}

	// the card's frames: header, addresses, control and function code, length, sum high byte first
	@Test
	public void framesRequests() throws Exception {
		SISER s = new SISER("/dev/ptmx", System.out, Drivers.prepare("SISER9601   "), 96);
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, 0x01, 0x00, 0x00, 0x00, 0x10, 0x01, 1, 1, 0x01, 0x13 }, s.sendAddress());
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, 0x01, 0x00, 0x00, 0x01, 0x11, 0x03, 0, 0x01, 0x15 }, s.readID());
	}
}
