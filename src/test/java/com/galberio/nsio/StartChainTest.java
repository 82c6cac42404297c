package com.galberio.nsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.NetMan;
import com.galberio.Programs;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The daemon's start chain: settings loaded from config.db, the GPSER1 driver started on a pty
 * pair, and the UPS's replies decoded into VirtualUps.
 */
public class StartChainTest {

	Process[] ptys = new Process[2];

	static Process pty(String a, String b) throws Exception {
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
		Programs.waitFor(() -> new File(b).exists());
		return p;
	}

	static byte[] readFrame(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (in.available() > 0) {
				int c = in.read();
				b.write(c);
				if (c == 3) {
					return b.toByteArray();
				}
			} else {
				Thread.sleep(10);
			}
		}
		throw new AssertionError("no frame from the driver");
	}

	static byte[] reply(String command, String payload) {
		byte[] b = ("\u0002 !" + command + "00" + payload + "0000\u0003").getBytes();
		Integrity.checkSum(b);
		return b;
	}

	@After
	public void stop() {
		if (NetMan.p != null) {
			try {
				NetMan.p.serial.endComm();
			} catch (RuntimeException e) {
			}
			NetMan.p = null;
		}
		for (Process p : ptys) {
			if (p != null) {
				p.destroy();
			}
		}
	}

	@Test
	public void settingsLoadedAndGpserRepliesDecoded() throws Exception {
		Settings.reset("device_prtk", "GPSER19601RU", "http_enable", "true");
		ptys[0] = pty("/tmp/test-ups0", "/tmp/test-ups0-far");
		ptys[1] = pty("/tmp/test-ups1", "/tmp/test-ups1-far");

		NetMan.load();
		assertEquals("GPSER19601RU", new String(Configuration.dataUPSConf[0]));

		NetMan.u = new VirtualUps();
		NetMan.cs = new DefaultCommStatus(NetMan.u);
		NetMan.OVERRIDE_SERIAL = ConfigDB.get("override_serial");
		NetMan.serial = "/tmp/test-ups0";
		NetMan.serial2 = "/tmp/test-ups1";
		NetMan.serial();

		try (InputStream in = new FileInputStream("/tmp/test-ups0-far");
				FileOutputStream out = new FileOutputStream("/tmp/test-ups0-far")) {
			byte[] gi = readFrame(in);
			assertEquals("GI", new String(gi, 3, 2));
			out.write(reply("GI", "SN0000000000001 " + "SENTINEL TEST   " + "SWM020-01-00" + "13000010" + "3400"));
			assertEquals("GN", new String(readFrame(in), 3, 2));
			// 1000 VA, 800 W, 24 V battery, 9 Ah, 230 V, 50.0 Hz: each digit '0' plus a nibble
			out.write(reply("GN", "003>8" + "00320" + "018" + "009" + "0>6" + "1?4"));
			readFrame(in);
		}
		assertTrue(NetMan.p instanceof GPSER);
		assertEquals("SENTINEL TEST   ", new String(NetMan.u.UPSMODEL));
		assertEquals(1000, NetMan.u.NOMINALPOWERVA);
		assertEquals(800, NetMan.u.NOMINALPOWERW);
		assertEquals(230, NetMan.u.NOMINALOUTVOLT);
		assertEquals(500, NetMan.u.NOMINALOUTFREQ);
		assertEquals('0', NetMan.u.ERRORCONTRL);
		assertTrue(Arrays.equals("SN0000000000001 ".getBytes(), NetMan.u.FACTORY_SN));
	}

	// endComm closes the UPS port
	@Test
	public void endCommClosesPort() throws Exception {
		GPSER g = new GPSER("/dev/ptmx", System.out, Drivers.prepare("GPSER19601  "), 96);
		g.serial.endComm();
		assertFalse(g.serial.serialPort.isOpened());
	}
}
