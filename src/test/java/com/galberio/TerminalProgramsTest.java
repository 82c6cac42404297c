/*
 * Exercises the terminal programs in two ways. MainMenu runs as a separate JVM through
 * Programs.java and is driven with key sequences by Programs.exec, which returns its output and
 * exit code. ViewerClient, Expertsh and Hello run inside this JVM through run(), which swaps
 * System.in and System.out around their main. Settings.reset rewrites the settings store before
 * the tests that read it, and fixture files under /var/log, /home and /var/lock are prepared by
 * hand. The console's effects on settings and files are polled with Programs.waitFor rather than
 * checked at once.
 */
package com.galberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.setup.ConfigDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The terminal programs: the menu, its status view, the maintenance console and Hello.
 */
public class TerminalProgramsTest {

	@BeforeClass
	public static void install() throws Exception {
		// Done once for the class, before any test launches a program through Programs.
		Programs.install();
	}

	/**
	 * Returns everything main printed while reading input as its standard input; both sides use
	 * the platform default charset.
	 */
	static String run(Runnable main, String input) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(screen));
		// The finally puts the real streams back even when main throws, so later tests do not read
		// the fake input or write into a dropped buffer.
		try {
			main.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return screen.toString();
	}

	@Test
	public void menuEntriesExitWithTheirCodes() throws Exception {
		Settings.reset();
		// Two tabs and Enter pick an entry whose screen shows the password prompt, and the menu
		// then exits with that entry's code, 4.
		Programs r = Programs.exec(new String[] {"\t", "\t", "\r"}, Programs.java("com.galberio.MainMenu", ""));
		assertTrue(r.out.contains("Change password:"));
		assertEquals(4, r.exit);
		// ESC alone leaves the menu with code 2, the same code a closed terminal gives.
		assertEquals(2, Programs.exec(new String[] {"\u001b"}, Programs.java("com.galberio.MainMenu", "")).exit);
		// without Wi-Fi the cursor skips its entry: four steps down reach Factory reset
		String down = "\u001b[B";
		// The second argument of Programs.java reaches the menu; with "no adapter" the Wi-Fi line
		// shows that text and its entry is skipped, so Enter lands on the entry with code 7.
		r = Programs.exec(new String[] {down, down, down, down, "\r"}, Programs.java("com.galberio.MainMenu", "no adapter"));
		assertTrue(r.out.contains("Wi-Fi setup....:no adapter"));
		assertEquals(7, r.exit);
	}

	// a closed terminal (end of input) logs out
	@Test
	public void menuLogsOutAtEndOfInput() throws Exception {
		// /dev/null gives the menu end of input at once; output is discarded, so nothing has to
		// read it.
		Process p = new ProcessBuilder(Programs.java("com.galberio.MainMenu", "")).redirectInput(new File("/dev/null"))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// The timed waitFor returns false if the menu still runs after 10 s, failing the test
			// instead of hanging it; destroyForcibly then kills it.
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(2, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void menuOpensSetupReadOnlyAndTheStatusView() throws Exception {
		Settings.reset("email_receiver1", "ops@x");
		Files.write(Paths.get("/var/log/view.log"), "\r\n  Input 230 V\r\n\r\nPress [ESC] for quit".getBytes());
		// The menu runs with "ro": the setup screen opens and shows the stored receiver, a change
		// is refused, and the status view prints the screen from view.log before the last ESC
		// exits with 2.
		Programs r = Programs.exec(new String[] {"\r", "c", "\u001b", "\t", "\r", "\u001b", "\u001b"},
				Programs.java("com.galberio.MainMenu", "ro"));
		assertTrue(r.out.contains("Receiver 1.......: ops@x"));
		assertTrue(r.out.contains("changes are not allowed"));
		assertTrue(r.out.contains("Press [ESC] for quit"));
		assertEquals(2, r.exit);
	}

	@Test
	public void statusViewShowsTheScreenUpToItsLastLine() throws Exception {
		// The text after the last line, "  stale", must not appear: the assertion expects the
		// screen to end right at "Press [ESC] for quit".
		Files.write(Paths.get("/var/log/view.log"), "\r\n  Input 230 V\r\n\r\nPress [ESC] for quit  stale".getBytes());
		String screen = run(() -> {
			try {
				ViewerClient.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "\u001b");
		assertTrue(screen.endsWith("Input 230 V\r\n\r\nPress [ESC] for quit"));
	}

	@Test
	public void consoleCommands() throws Exception {
		Settings.reset("udp_port", "4000", "email_password", "secret");
		// The marker files are removed first, so the waits below prove that the commands created
		// them.
		new File("/var/lock/SHUTDOWN_NOW").delete();
		new File("/home/admin").mkdirs();
		new File("/home/admin/resetoem").delete();
		File log = new File("/home/ftproot/log/data.snv");
		log.getParentFile().mkdirs();
		// A non-empty log lets clearlog be checked by its length dropping to 0.
		Files.write(log.toPath(), "record".getBytes());
		// The script covers get, a set whose value is quoted and holds a space, a set with no
		// value, an unknown command, then delete, clearlog, resetoem and reboot.
		String out = run(() -> {
			try {
				Expertsh.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "get\nset name \"a b\"\nset name\nfoo\ndelete udp_port\nclearlog\nresetoem\nreboot\n");
		assertTrue(out.contains("udp_port=4000"));
		// get lists udp_port but must not print the value of email_password.
		assertFalse(out.contains("secret"));
		assertTrue(out.contains("set: wrong paramenters"));
		assertTrue(out.contains("Unrecognized command."));
		// A deleted key is expected to read back as an empty string.
		assertTrue(Programs.waitFor(() -> ConfigDB.get("name").equals("a b") && ConfigDB.get("udp_port").isEmpty()));
		assertTrue(Programs.waitFor(() -> log.length() == 0));
		assertTrue(Programs.waitFor(() -> new File("/home/admin/resetoem").exists()));
		// reboot is observed only through the lock file /var/lock/SHUTDOWN_NOW.
		assertTrue(Programs.waitFor(() -> new File("/var/lock/SHUTDOWN_NOW").exists()));
	}

	@Test
	public void helloPrintsItsLine() {
		assertEquals("ACME\n", run(() -> Hello.main(new String[0]), ""));
	}
}
