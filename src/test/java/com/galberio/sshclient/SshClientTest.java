/*
 * Drives the SSH client end to end against a local SSH server as user sshtest, with one enabled
 * action whose script appends a line to ran.txt. Class setup creates the user, clears leftovers
 * and writes the settings. It then wires a virtual UPS, its status and a UPS driver whose frames
 * are captured in sent, and starts the client, and all tests share this static state. The battery
 * test counts script runs through lines, and the credentials test watches the SSH_LOGIN_INVALID
 * alarm. The settings test flips the action's enable flag, and each test restores what it changed.
 */
package com.galberio.sshclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.CredentialsTester;
import com.galberio.EventLog;
import com.galberio.NetMan;
import com.galberio.Programs;
import com.galberio.Settings;
import com.galberio.SshPeer;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.galberio.nsio.SENTR;
import com.galberio.setup.ConfigDB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSH client against Debian's openssh-server on 127.0.0.1:22, as user sshtest.
 */
public class SshClientTest {

	/**
	 * A Vector, because the driver's asyncExecute adds frames on another thread while the test
	 * reads them.
	 */
	static final List<byte[]> sent = new Vector<>();
	static final Path RAN = Path.of("/home/sshtest/ran.txt");

	@BeforeClass
	public static void start() throws Exception {
		SshPeer.sh("id sshtest || useradd -m sshtest; echo sshtest:sshtest | chpasswd");
		SshPeer.start();
		// Both leftovers are removed so the run count and the log backup marker come from this run
		// only.
		Files.deleteIfExists(RAN);
		new File("/home/ftproot/logbackup/last-backup").delete();
		// Action 0 waits 2 s after its script, and the UPS shutdown follows after 0 s.
		Settings.reset("ssh_client_enabled", "true", "table_ssh_enabled_0", "true", "table_ssh_server_0", "127.0.0.1",
				"table_ssh_username_0", "sshtest", "table_ssh_password_0", "sshtest", "table_ssh_script_0", "echo run >> ran.txt",
				"table_ssh_delaynext_0", "2",
				"ssh_client_ups_shutdown_enable", "true", "ssh_client_ups_shutdown_after", "0");
		NetMan.servers.clear(); // the clients of other tests
		NetMan.u = new VirtualUps();
		NetMan.cs = new DefaultCommStatus(NetMan.u);
		// the UPS driver, whose frames are kept in sent; EventLog opens /tmp/EVENTFIFO (blocks on a FIFO with no reader)
		NetMan.OVERRIDE_SERIAL = "";
		NetMan.serial2 = "/dev/ptmx";
		NetMan.p = new SENTR("/dev/ptmx", System.out, NetMan.u, 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(cmd);
			}
		};
		// The EventLog is created only when /tmp/EVENTFIFO is absent or a regular file, and the
		// shutdown frame check at the end of the battery test runs only then.
		if (!new File("/tmp/EVENTFIFO").exists() || new File("/tmp/EVENTFIFO").isFile())
			NetMan.eventlog = new EventLog();
		NetMan.checkEnableSSHClient();
	}

	@AfterClass
	public static void stop() {
		SshPeer.stop();
	}

	@Test
	public void scriptRunsOncePerBatteryEpisode() throws Exception {
		NetMan.cs.onBattery();
		DefaultCommStatus.statusAlarms.add(VUEvent.BATTERY_LOW);
		assertEquals(1, lines(1));
		long ran = System.currentTimeMillis();
		// then the script's delay of 2 s, backupLogs.sh and the UPS shutdown, after 0 s
		for (int i = 0; i < 50 && sent.isEmpty(); i++)
			Thread.sleep(100);
		// More than 1500 ms shows the action's 2 s delay passed before the frame was sent.
		assertTrue(System.currentTimeMillis() - ran > 1500);
		assertTrue(new File("/home/ftproot/logbackup/last-backup").exists());
		if (NetMan.eventlog != null)
			assertArrayEquals(SENTR.commandShutdown(0), sent.get(sent.size() - 1));
		DefaultCommStatus.statusAlarms.add(VUEvent.SHUTDOWN_ACTIVE_UPS);
		Thread.sleep(4500);
		// After a further alarm in the same battery episode and 4.5 s of waiting, the script has
		// still run only once.
		assertEquals(1, lines(1));
		// back on line re-arms: the next episode runs the script again
		DefaultCommStatus.statusAlarms.remove(VUEvent.BATTERY_LOW);
		DefaultCommStatus.statusAlarms.remove(VUEvent.SHUTDOWN_ACTIVE_UPS);
		NetMan.cs.onLine();
		Thread.sleep(4500);
		NetMan.cs.onBattery();
		DefaultCommStatus.statusAlarms.add(VUEvent.BATTERY_LOW);
		assertEquals(2, lines(2));
		NetMan.cs.onLine();
	}

	@Test
	public void wrongPasswordRaisesSshLoginInvalid() throws Exception {
		ConfigDB.set("table_ssh_password_0", "wrong");
		// test returns true while action 0 is enabled, even with a wrong password, as the last
		// test also shows.
		assertTrue(SshClient.test());
		new Thread(new CredentialsTester()).start();
		waitAlarm(true);
		assertTrue(Files.readString(Path.of("/var/log/testsshcredentials.txt")).startsWith("&cross; 127.0.0.1"));
		ConfigDB.set("table_ssh_password_0", "sshtest");
		SshClient.test();
		new Thread(new CredentialsTester()).start();
		waitAlarm(false);
	}

	@Test
	public void testLoadsActionsChangedSinceStart() throws Exception {
		ConfigDB.set("table_ssh_enabled_0", "false");
		assertFalse(SshClient.test());
		ConfigDB.set("table_ssh_enabled_0", "true");
		assertTrue(SshClient.test());
	}

	static void waitAlarm(boolean present) throws Exception {
		assertTrue(Programs.waitFor(() -> DefaultCommStatus.hasAlarm(VUEvent.SSH_LOGIN_INVALID) == present));
	}

	static int lines(int expected) throws Exception {
		int n = 0;
		// Checks up to 100 times, sleeping 100 ms after each check, so about 10 s, until the file
		// has at least the expected number of lines. A missing file counts as 0.
		for (int i = 0; i < 100 && n < expected; i++, Thread.sleep(100))
			n = Files.exists(RAN) ? Files.readAllLines(RAN).size() : 0;
		return n;
	}
}
