package com.galberio.nsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.Programs;
import com.galberio.data.VirtualUps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class SENTRTest {

	// what any SENTR of the tests sends (each keeps its NTP_OK thread)
	static final List<byte[]> sent = new Vector<>();

	static SENTR driver(VirtualUps u) {
		sent.clear();
		return new SENTR("/dev/ptmx", System.out, u, 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(cmd);
			}
		};
	}

	// a 103-byte status reply: 20 kVA three-phase, 80 % charge, 230 V in; flags byte 31 (0x08 on
	// battery), byte 32 (0x01 on bypass); the sum of bytes 0..99 in bytes 101-102
	static byte[] status(int b31, int b32) {
		byte[] b = new byte[103];
		b[0] = (byte) 0xC0;
		b[1] = 103;
		b[2] = (byte) 0x83; // 3203
		b[3] = 0x0C;
		b[8] = 80;
		b[31] = (byte) b31;
		b[32] = (byte) b32;
		b[35] = 100;
		b[73] = (byte) 230;
		int sum = 0;
		for (int i = 0; i < 100; i++) {
			sum += b[i] & 0xFF;
		}
		b[101] = (byte) sum;
		b[102] = (byte) (sum >> 8);
		return b;
	}

	// the start byte is taken alone, the rest of the frame on the next call
	static int accept(SENTR s, byte[] reply) {
		ByteArrayInputStream in = new ByteArrayInputStream(reply);
		int r;
		while ((r = s.accept(s.binaryMessage(), in)) == 1 && in.available() > 0) {
		}
		return r;
	}

	@Test
	public void decodesStatusAndBypass() throws Exception {
		VirtualUps u = Drivers.prepare("SENTR09601  ");
		SENTR s = driver(u);
		assertEquals(0, accept(s, status(0x08, 0x01)));
		assertEquals(230, u.INPUTVOLTAGE);
		assertEquals(80, u.BATTERYESTCHARG);
		assertEquals(20000, u.NOMINALPOWERVA);
		assertTrue(u.BATTERYWORK);
		assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS));
		assertEquals(0, accept(s, status(0, 0)));
		assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS));
	}

	@Test
	public void rejectsBadSum() throws Exception {
		VirtualUps u = Drivers.prepare("SENTR09601  ");
		SENTR s = driver(u);
		byte[] bad = status(0, 0);
		bad[101]++;
		assertEquals(2, accept(s, bad));
		assertEquals(0, u.INPUTVOLTAGE);
	}

	// the clock goes as three commands, date and time in BCD: month/year, hour/day, seconds/minutes
	@Test
	public void syncsClock() throws Exception {
		SENTR s = driver(Drivers.prepare("SENTR09601  "));
		((Synchable) s).syncUpsClock(new Date(124, 11, 17, 0, 30, 5));
		assertArrayEquals(new byte[] { (byte) 0xB0, 100, 0x12, 0x24, 0x4A }, sent.get(0));
		assertArrayEquals(new byte[] { (byte) 0xB0, 101, 0x00, 0x17, 0x2C }, sent.get(1));
		assertArrayEquals(new byte[] { (byte) 0xB0, 102, 0x05, 0x30, 0x4B }, sent.get(2));
	}

	// /var/log/NTP_OK makes SENTR push the clock and is consumed
	@Test
	public void ntpOkTriggersSync() throws Exception {
		driver(Drivers.prepare("SENTR09601  "));
		File ok = new File("/var/log/NTP_OK");
		ok.getParentFile().mkdirs();
		ok.createNewFile();
		Programs.waitFor(() -> sent.size() >= 3);
		assertEquals(100, sent.get(0)[1]);
		assertEquals(102, sent.get(2)[1]);
		Thread.sleep(200);
		assertFalse(ok.exists());
	}
}
