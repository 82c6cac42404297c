/*
 * Writes an OWFS-style directory tree (a digital I/O, a temperature sensor and a humidity sensor)
 * and runs DriverOneWire over it. Readings are checked in VirtualUps.ONEWIRE, four bytes per slot,
 * and the output in PIO.BYTE. manageAlarm calls are captured through a proxy CommStatus into
 * events. Private readTemperature and readHumidity are called through reflection to trace the
 * thresholds. The static output masks are checked directly.
 */
package com.galberio.OneWire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlavan.onewire.container.OneWireContainer;
import com.galberio.NetMan;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.CommStatus;
import com.galberio.nsio.Protocol;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DriverOneWire on an OWFS tree written under /tmp/owfs: a digital I/O paired with a temperature
 * sensor, and a humidity sensor. The alarms it raises are recorded.
 */
public class DriverOneWireTest {

	/**
	 * Directory names are family.id: 12 for the I/O, 28 for temperature, 26 for humidity, matching
	 * the OneWireContainer families used below.
	 */
	File io = new File("/tmp/owfs/12.0000000000A1"), t = new File("/tmp/owfs/28.0000000000A2"), h = new File("/tmp/owfs/26.0000000000A3");
	List<String> events = new ArrayList<String>();

	static void write(File f, String value) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), value.getBytes());
	}

	@Before
	public void tree() throws Exception {
		// The I/O's temperature comes from the paired family-28 device; its value is written
		// space-padded.
		write(new File(io, "power"), "1");
		write(new File(io, "PIO.A"), "0");
		write(new File(t, "temperature"), "     35.0");
		write(new File(h, "temperature"), "20.0");
		write(new File(h, "HIH4000/humidity"), "45.3");
		NetMan.p = new Protocol() {
			public int accept(byte[] data, InputStream buffer) {
				return 0;
			}
		};
		// Records each manageAlarm call as "name=state"; every other CommStatus call does nothing
		// and returns null.
		NetMan.p.commStatus = (CommStatus) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommStatus.class}, (o, m, a) -> {
			if (m.getName().equals("manageAlarm")) {
				events.add(a[0] + "=" + a[1]);
			}
			return null;
		});
		DriverOneWire.resetBrowse();
	}

	@After
	public void removeTree() throws Exception {
		// Removes the three device directories so no test sees files another test wrote.
		new ProcessBuilder("rm", "-rf", io.getPath(), t.getPath(), h.getPath()).start().waitFor();
	}

	@Test
	public void readsSensorsRaisesAlarmAndDrivesOutput() throws Exception {
		// Slot 0 is type 2, the I/O (A1) paired with the temperature sensor (A2); slot 1 is type
		// 1, the humidity sensor (A3).
		Settings.reset("sensor0_id0", "0000000000A1", "sensor0_type", "2", "sensor0_id1", "0000000000A2",
				"sensor1_id0", "0000000000A3", "sensor1_type", "1");
		VirtualUps u = new VirtualUps();
		DriverOneWire.setOutput((byte) 0, true);
		DriverOneWire.enableOutput((byte) 0xFF, false);
		Thread th = new Thread(new DriverOneWire(u));
		th.start();
		Thread.sleep(1000);
		try {
			// slot 0: I/O with 35.0 C, slot 1: 45 % with 20.0 C
			assertEquals(2, u.ONEWIRE[0]);
			// Temperatures are stored as tenths in two bytes. The low byte is signed, hence &
			// 0xFF: 350 = 1 × 256 + 94, and 35.0 °C is above the 30.0 °C high limit.
			assertEquals(350, u.ONEWIRE[2] * 256 + (u.ONEWIRE[3] & 0xFF));
			assertEquals(1, u.ONEWIRE[4]);
			// 45.3 % is stored as the whole number 45.
			assertEquals(45, u.ONEWIRE[5]);
			assertEquals(200, u.ONEWIRE[6] * 256 + (u.ONEWIRE[7] & 0xFF));
			assertTrue(events.contains("ENV_TEMP_HIGH_1=true"));
			assertEquals("1", new String(Files.readAllBytes(new File(io, "PIO.BYTE").toPath())));
		} finally {
			// DriverOneWire state is static, so the device count and output 0 are reset before the
			// next test.
			DriverOneWire.devCount = 0;
			DriverOneWire.setOutput((byte) 0, false);
			th.join(5000);
		}
	}

	// sensor0 left empty: the sensor of slot 1 is still read
	@Test
	public void readsSensorAfterEmptySlot() throws Exception {
		Settings.reset("sensor1_id0", "0000000000A3", "sensor1_type", "1");
		VirtualUps u = new VirtualUps();
		Thread th = new Thread(new DriverOneWire(u));
		th.start();
		Thread.sleep(1000);
		try {
			assertEquals(1, u.ONEWIRE[4]);
			assertEquals(45, u.ONEWIRE[5]);
		} finally {
			DriverOneWire.devCount = 0;
			th.join(5000);
		}
	}

	@Test
	public void thresholdsWithHysteresis() throws Exception {
		Settings.reset();
		// Settings.reset() with no keys gives the limits that the trace below relies on.
		DriverOneWire d = new DriverOneWire(new VirtualUps());
		OneWireContainer tc = new OneWireContainer("28", "0000000000A2"), hc = new OneWireContainer("26", "0000000000A3");
		Method readT = DriverOneWire.class.getDeclaredMethod("readTemperature", OneWireContainer.class, int.class);
		Method readH = DriverOneWire.class.getDeclaredMethod("readHumidity", OneWireContainer.class, int.class);
		readT.setAccessible(true);
		readH.setAccessible(true);
		// limits 30.0 / 5.0 C with 2.0 C, 80 / 0 % with 5 %: temperature clears at the limit, humidity only past it
		for (String v : new String[] {"31", "29", "28", "28", "4", "6.9", "7"}) {
			write(new File(t, "temperature"), v);
			// The previous reading is zeroed before every read.
			d.oldTemp[0] = 0;
			readT.invoke(d, tc, 0);
		}
		DriverOneWire.sogliaHhum = 80;
		// 81 raises the 80 % alarm; 75 = 80 - 5 keeps it; 74 clears it.
		for (String v : new String[] {"81", "75", "74"}) {
			write(new File(h, "HIH4000/humidity"), v);
			d.oldTemp[1] = d.oldHum[1] = 0;
			// Slot offset 4 matches index 1 of oldTemp and oldHum.
			readH.invoke(d, hc, 4);
		}
		DriverOneWire.sogliaHhum = 100;
		assertEquals("[ENV_TEMP_HIGH_1=true, ENV_TEMP_HIGH_1=false, ENV_TEMP_LOW_1=true, ENV_TEMP_LOW_1=false, "
				+ "ENV_HUM_HIG_2=true, ENV_HUM_HIG_2=false]", events.toString());
	}

	@Test
	public void alarmsAndUserSwitchTheOutputs() {
		// Bit n of enableOutput is output n. Output 3 comes from event 2 through outputs[2] = 3,
		// and output 1 is user-set: 0x08 | 0x02 = 0x0A. Clearing event bit 2 with 0xFB leaves
		// 0x02.
		DriverOneWire.alarmActive = DriverOneWire.userOutput = 0;
		// event 2 drives output 3
		Configuration.outputs[2] = 3;
		DriverOneWire.setOutput((byte) 1, true);
		DriverOneWire.enableOutput((byte) 0x04, true);
		assertEquals(0x0A, DriverOneWire.enableOutput);
		DriverOneWire.enableOutput((byte) 0xFB, false);
		assertEquals(0x02, DriverOneWire.enableOutput);
		DriverOneWire.setOutput((byte) 1, false);
		DriverOneWire.enableOutput((byte) 0xFF, false);
		assertEquals(0, DriverOneWire.enableOutput);
		// outputs is shared configuration, so it is set back to 6.
		Configuration.outputs[2] = 6;
	}
}
