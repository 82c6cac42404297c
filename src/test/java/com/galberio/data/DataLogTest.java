package com.galberio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.Programs;
import com.galberio.Settings;
import com.galberio.setup.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Test;

/**
 * The hourly data record: written to /var/log/dbrecord at minute 0 and stored by log.sh.
 */
public class DataLogTest {

	@Test
	public void recordWrittenAndStoredAtTheHour() throws Exception {
		Settings.reset("datalog_enable", "true");
		new File("/run/netman/sql").mkdirs();
		Files.copy(Paths.get("stubs/run/netman/sql/log.sh"), Paths.get("/run/netman/sql/log.sh"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		new File("/var/log/datalog.txt").delete();
		Configuration.dataUPSConf[0] = "GPSER19601RU".getBytes();
		VirtualUps u = new VirtualUps();
		u.INPUTVOLTAGE = 230;
		long hour = logAtTheHour(u);
		String record = new String(Files.readAllBytes(Paths.get("/var/log/dbrecord")));
		assertTrue(record, record.startsWith("000230 000230 000230 -1 -1 -1 "));
		assertTrue(record.contains(" " + hour / 1000 / 10 + "0"));
		assertTrue(Programs.waitFor(() -> new File("/var/log/datalog.txt").length() > 0));
		String stored = new String(Files.readAllBytes(Paths.get("/var/log/datalog.txt")));
		assertTrue(stored, stored.contains(record.trim()));
		// the next call in the same minute writes nothing more
		u.updateValues();
		Thread.sleep(500);
		assertEquals(1, Files.readAllLines(Paths.get("/var/log/datalog.txt")).size());
	}

	@Test
	public void sensorWithoutDataKeepsItsLastReading() {
		VirtualUps u = new VirtualUps();
		u.ONEWIRE[2] = 0;
		u.ONEWIRE[3] = (byte) 215;
		assertEquals(215, u.getTemperature(0));
		u.ONEWIRE[2] = (byte) 0xFF;
		u.ONEWIRE[3] = (byte) 0xFF;
		assertEquals(215, u.getTemperature(0));
	}

	/**
	 * Samples once with the clock at 10:00 for the minute check, so a test needs not wait for
	 * the hour; returns that time.
	 */
	public static long logAtTheHour(VirtualUps u) {
		final long hour = new Date(124, 0, 1, 10, 0).getTime();
		VirtualUps.d = new Date(hour) {
			@Override
			public void setTime(long time) {
				super.setTime(hour);
			}
		};
		VirtualUps.prevMin = 59;
		u.updateValues();
		return hour;
	}
}
