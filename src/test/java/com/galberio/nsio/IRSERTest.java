package com.galberio.nsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.data.VirtualUps;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class IRSERTest {

	// recorded from the stand-in: inputs at 230 V 50 Hz, 3.0 A on each output, output 3 off
	static final byte[] REALTIME = "\u00053077D077DC350C35000925500925500000000925500925500925500925500925504000E09".getBytes();

	@Test
	public void decodesRealTime() throws Exception {
		VirtualUps u = Drivers.prepare("IRSER09601  ");
		IRSER i = new IRSER("/dev/ptmx", System.out, u, 96);
		assertEquals(0, i.accept(i.realTime(0), new ByteArrayInputStream(REALTIME)));
		assertEquals(230, u.OUTPUTVOLTAGE);
		assertEquals(50, (int) u.INPUTFREQUENCY);
		assertEquals(30, u.IOUT[0]);
		assertTrue(u.OUTNOTACTIVE[2]);
		assertEquals(0, u.IOUT[2]);
	}
}
