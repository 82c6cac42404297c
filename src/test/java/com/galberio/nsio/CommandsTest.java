package com.galberio.nsio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlavan.system.DaemonPlus;
import com.galberio.EventLog;
import com.galberio.NetMan;
import com.galberio.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lock files DaemonPlus polls (and the Modbus commands) reach the UPS as the driver's frames.
 */
public class CommandsTest {

	static final List<byte[]> sent = SENTRTest.sent;

	@BeforeClass
	public static void start() throws Exception {
		// the script NetMan runs before a shutdown: the stand-in of stubs/
		Path script = Paths.get("/run/netman/extra/script/backupLogs.sh");
		Files.createDirectories(script.getParent());
		Files.copy(Paths.get("stubs/run/netman/extra/script/backupLogs.sh"), script, StandardCopyOption.REPLACE_EXISTING);
		script.toFile().setExecutable(true);
		new File("/var/lock").mkdirs();
		Thread t = new Thread(new DaemonPlus());
		t.setDaemon(true);
		t.start();
	}

	static byte[] lock(String name, String content) throws Exception {
		sent.clear();
		Files.write(Paths.get("/var/lock", name), content.getBytes());
		Programs.waitFor(() -> !sent.isEmpty());
		return sent.get(0);
	}

	static void eventLog() {
		// EventLog opens /tmp/EVENTFIFO: a FIFO of a run without its reader would block
		File fifo = new File("/tmp/EVENTFIFO");
		Assume.assumeTrue(!fifo.exists() || fifo.isFile());
		NetMan.eventlog = new EventLog();
	}

	static SENTR sentr() throws Exception {
		return SENTRTest.driver(Drivers.prepare("SENTR09601  "));
	}

	static IRSER irser() throws Exception {
		return new IRSER("/dev/ptmx", System.out, Drivers.prepare("IRSER09601  "), 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(cmd);
			}
		};
	}

	@Test
	public void testBatteryReachesSentr() throws Exception {
		NetMan.p = sentr();
		assertArrayEquals(new byte[] { (byte) 0xB0, 4, 0, 0, (byte) 0xB4 }, lock("TEST_BATTERY", ""));
	}

	@Test
	public void onBypassReachesSentr() throws Exception {
		NetMan.p = sentr();
		assertArrayEquals(new byte[] { (byte) 0xB0, 3, 0, 0, (byte) 0xB3 }, lock("ON_BYPASS", ""));
	}

	// "sec min port": shut output 1 down in 60 s, back on after 2 minutes
	@Test
	public void shutdownRestoreReachesGpser3() throws Exception {
		eventLog();
		NetMan.p = new GPSER3("/dev/ptmx", System.out, Drivers.prepare("GPSER39601  "), 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(cmd);
			}
		};
		byte[] f = lock("SHUTDOWN_RESTORE", "60 2 1");
		assertEquals("CR091003<0002", new String(f, 3, 13));
		assertTrue(Integrity.checkcheckSum(f, f.length));
	}

	// "restore port": socket 3 off, and on again after the reset time (3 s)
	@Test
	public void rebootReachesIrser() throws Exception {
		eventLog();
		NetMan.p = irser();
		assertEquals("0400", new String(lock("REBOOT", "0 3"), 2, 4));
		Programs.waitFor(() -> sent.size() >= 2);
		assertEquals("0000", new String(sent.get(1), 2, 4));
	}

	// "A|B socket": socket 3 onto input B
	@Test
	public void switchInputReachesIrser() throws Exception {
		eventLog();
		NetMan.p = irser();
		assertEquals("0004", new String(lock("SWITCH_INPUT", "B 3"), 2, 4));
	}

	// Modbus 0x3130 / 0x28: operating mode 1 off on GPSER, unlimited battery test on SENTR
	@Test
	public void modbusCommandsReachUps() throws Exception {
		sent.clear();
		NetMan.p = new GPSER("/dev/ptmx", System.out, Drivers.prepare("GPSER19601  "), 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(cmd);
			}
		};
		NetMan.commandMode('1', '0');
		assertEquals("CM0210", new String(sent.get(0), 3, 6));
		assertTrue(Integrity.checkcheckSum(sent.get(0), sent.get(0).length));
		NetMan.p = sentr();
		sent.clear();
		NetMan.testBatteryIll();
		assertArrayEquals(new byte[] { (byte) 0xB0, 7, 0, 0, (byte) 0xB7 }, sent.get(0));
	}
}
