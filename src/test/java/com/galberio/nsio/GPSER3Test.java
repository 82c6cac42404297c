package com.galberio.nsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galberio.data.VirtualUps;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GPSER3Test {

	// recorded from the stand-in: source 1 lost, the load on source 2
	static final byte[] RS = "\u0002 !RS3:3800000000000000001?40>6191?4000001>0>60>60>6190>60>6190>60=1?\u0003".getBytes();
	static final byte[] GI = "\u0002 !GI36STANDIN000000001WMTS STANDIN    SWM030-01.0010000016000=86\u0003".getBytes();

	@Test
	public void decodesStatus() throws Exception {
		VirtualUps u = Drivers.prepare("GPSER39601  ");
		GPSER3 g = new GPSER3("/dev/ptmx", System.out, u, 96);
		u.IOCONFIGURATION = '1';
		g.serial.initProgress = 1; // after the GI of the init
		assertEquals(0, g.accept(g.requestStatus(), new ByteArrayInputStream(RS)));
		assertEquals(230, u.OUTPUTVOLTAGE);
		assertEquals(25, u.OUTPUTLOAD);
		assertEquals(0, u.INPUTVOLTAGE);
		assertFalse(u.ONSOURCES1);
	}

	// an 8-output switch (type 7) with source 1 lost: the blackout is raised and not ended
	@Test
	public void raisesBlackoutOnSource1Lost() throws Exception {
		VirtualUps u = Drivers.prepare("GPSER39601  ");
		GPSER3 g = new GPSER3("/dev/ptmx", System.out, u, 96);
		u.IOCONFIGURATION = '1';
		u.UPSTYPE = '7';
		g.serial.initProgress = 1;
		List<String> calls = new ArrayList<String>();
		g.commStatus = (CommStatus) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommStatus.class}, (o, m, a) -> {
			if (m.getName().endsWith("irmsBlackout")) {
				calls.add(m.getName());
			}
			return null;
		});
		assertEquals(0, g.accept(g.requestStatus(), new ByteArrayInputStream(RS)));
		assertEquals("[irmsBlackout]", calls.toString());
	}

	// during the init only a GI with the right check digits passes
	@Test
	public void rejectsBadCheck() throws Exception {
		GPSER3 g = new GPSER3("/dev/ptmx", System.out, Drivers.prepare("GPSER39601  "), 96);
		byte[] bad = GI.clone();
		bad[bad.length - 2]++;
		assertEquals(2, g.accept(g.getIdentification(), new ByteArrayInputStream(bad)));
		assertEquals(0, g.accept(g.getIdentification(), new ByteArrayInputStream(GI)));
	}
}
