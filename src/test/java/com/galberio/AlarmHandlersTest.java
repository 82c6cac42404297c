/*
 * Drives one shared DefaultCommStatus, built once over a VirtualUps installed as NetMan.u, through
 * UPS status changes, and checks what each handler produces: records in /tmp/EVENTFIFO, mail in a
 * GreenMail SMTP server on loopback, lines in /var/log/sms.log, JSON traps over TCP, the LED
 * status file and the wake-on-LAN log. Each test calls Settings.reset with its keys before it
 * builds a handler and adds it to NetMan.servers. @After empties that list and closes the mail
 * server and trap listener, so a handler never sees a later test's alarms. Alarms are handed on
 * asynchronously, so most checks poll through Programs.waitFor instead of asserting at once.
 */
package com.galberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.data.VirtualUps;
import com.galberio.jsontrap.JSONTrapPusher;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;
import com.galberio.setup.Setup;
import com.galberio.sms.SmsMessager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alarms raised on DefaultCommStatus reach each handler of NetMan.servers and its output: event
 * records, mail in an SMTP server on loopback, recorded SMS, JSON traps, LED file, wake-on-LAN.
 */
public class AlarmHandlersTest {

	static DefaultCommStatus cs;
	GreenMail mail;
	ServerSocket listener;

	/**
	 * Copies the scripts under stubs/ to the card's paths and creates /var/log/email, the
	 * directory that sendReport's per-report directories go under.
	 */
	@BeforeClass
	public static void dispatcher() throws Exception {
		Settings.reset();
		Programs.install();
		Programs.copyAll(new File("stubs/run/netman/smtp"), new File("/run/netman/smtp"));
		Programs.copyAll(new File("stubs/run/netman/sql"), new File("/run/netman/sql"));
		new File("/var/log/email").mkdirs();
		NetMan.u = new VirtualUps();
		cs = new DefaultCommStatus(NetMan.u);
	}

	/**
	 * Puts the UPS model string back into slot 0 before each test; the wake-on-LAN test calls it
	 * again after Setup.readFlash.
	 */
	@Before
	public void ups() {
		Configuration.dataUPSConf[0] = "GPSER19601RU".getBytes();
	}

	/**
	 * Emptying NetMan.servers matters because cs is shared: a handler left in the list would also
	 * react to the next test's alarms.
	 */
	@After
	public void stop() throws Exception {
		NetMan.servers.clear();
		if (mail != null) {
			mail.stop();
		}
		if (listener != null) {
			listener.close();
		}
	}

	static void onBattery() {
		DefaultCommStatus.timestampBattery = 1;
		cs.onBattery();
	}

	/** onLine, and one pass of the dispatcher to hand it on. */
	static void onLine() throws Exception {
		cs.onLine();
		Thread.sleep(2500);
	}

	/**
	 * Port 0 lets the system choose an unused port; the socket is closed at once so that the SMTP
	 * server, trap listener or pusher can bind that number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Puts the test's keys after eight fixed pairs, for example 16 + 2 = 18 strings for one extra
	 * pair, and starts GreenMail on that port so Emailer2 reaches it at 127.0.0.1.
	 */
	GreenMail smtp(String... settings) throws Exception {
		int port = freePort();
		String[] common = { "email_enable", "true", "email_server", "127.0.0.1", "email_port", "" + port,
				"email_sender", "card@netman.test", "email_receiver1", "a@a.test", "email_receiver2", "b@b.test",
				"email_receiver3", "c@c.test", "device_name", "UPS1" };
		String[] all = new String[common.length + settings.length];
		System.arraycopy(common, 0, all, 0, common.length);
		System.arraycopy(settings, 0, all, common.length, settings.length);
		Settings.reset(all);
		// what the card reads from its eth0
		Emailer2.ipAddress = "127.0.0.1";
		Emailer2.hostname = "card";
		mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		return mail;
	}

	/**
	 * A null user means no mail has reached that address, so it counts as an empty inbox.
	 */
	int inbox(String address) throws Exception {
		GreenMailUser u = mail.getUserManager().getUserByEmail(address);
		return u == null ? 0 : mail.getManagers().getImapHostManager().getInbox(u).getMessageCount();
	}

	/**
	 * A multipart message has its body in part 0; in the periodic report, part 1 is the CSV
	 * attachment.
	 */
	static String body(MimeMessage m) throws Exception {
		Object c = m.getContent();
		return c instanceof MimeMultipart ? ((MimeMultipart) c).getBodyPart(0).getContent().toString() : c.toString();
	}

	/**
	 * Each event is one 18-byte record: a little-endian int event code at offset 0 and an edge
	 * byte at offset 4. One alarm adds one record, so the length grows 36, 54, 72. The first 36
	 * also includes the start record.
	 */
	@Test
	public void eventLogRecordsInOrder() throws Exception {
		new File("/tmp/EVENTFIFO").delete();
		NetMan.servers.add(new EventLog());
		onBattery();
		assertTrue(Programs.waitFor(() -> new File("/tmp/EVENTFIFO").length() == 36));
		cs.batteryLow();
		assertTrue(Programs.waitFor(() -> new File("/tmp/EVENTFIFO").length() == 54));
		cs.batteryNotLow();
		assertTrue(Programs.waitFor(() -> new File("/tmp/EVENTFIFO").length() == 72));
		// onLine already sleeps for a dispatcher pass, so the fifth record is read without a
		// waitFor.
		onLine();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get("/tmp/EVENTFIFO"))).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder got = new StringBuilder();
		// Steps one record at a time; five records give 90 bytes and five entries.
		for (int i = 0; i < b.limit(); i += 18) {
			got.append(b.getInt(i)).append('/').append(b.get(i + 4)).append(' ');
		}
		// start (single), on battery (fall), battery low (fall), its end (rise), on line (rise)
		assertEquals("39/2 1/0 0/0 0/1 1/1 ", got.toString());
	}

	/**
	 * Reads single bytes: b[18] and b[36] are the low bytes of the codes of records 1 and 2. Code
	 * 11 fits in one byte of the little-endian int. b[22] and b[40] are their edge bytes.
	 */
	@Test
	public void powerOffRecordedAsAFallAndItsEndAsARise() throws Exception {
		new File("/tmp/EVENTFIFO").delete();
		NetMan.servers.add(new EventLog());
		DefaultCommStatus.timestampPoweredoff = 1;
		cs.powerOFF();
		assertTrue(Programs.waitFor(() -> new File("/tmp/EVENTFIFO").length() == 36));
		cs.powerON();
		assertTrue(Programs.waitFor(() -> new File("/tmp/EVENTFIFO").length() == 54));
		byte[] b = Files.readAllBytes(Paths.get("/tmp/EVENTFIFO"));
		assertEquals("11/0 11/1", b[18] + "/" + b[22] + " " + b[36] + "/" + b[40]);
	}

	/**
	 * email_recN_evtM selects receiver N+1 for mask M. Receivers 0 and 2 (a@ and c@) have mask 4,
	 * which is on battery, so each edge mails two people. That gives 2 on battery and 4 after the
	 * restore. b@ has only mask 5 and gets nothing.
	 */
	@Test
	public void onBatteryMailsOnlyTheReceiversWhoseMaskSelectsIt() throws Exception {
		smtp("email_rec0_evt4", "true", "email_rec1_evt5", "true", "email_rec2_evt4", "true");
		NetMan.servers.add(new Emailer2(false));
		onBattery();
		assertTrue(Programs.waitFor(() -> mail.getReceivedMessages().length == 2));
		onLine();
		assertTrue(Programs.waitFor(() -> mail.getReceivedMessages().length == 4));
		assertEquals(2, inbox("a@a.test"));
		assertEquals(0, inbox("b@b.test"));
		assertEquals(2, inbox("c@c.test"));
		MimeMessage[] a = mail.getReceivedMessages();
		assertEquals("UPS1 Alarm condition detected: On battery", a[0].getSubject());
		assertEquals("UPS1 Restore from alarm: On battery", a[3].getSubject());
		assertTrue(body(a[0]).contains("IP address:</td><td>127.0.0.1"));
	}

	@Test
	public void lowBatteryMaskAndNoMatch() throws Exception {
		smtp("email_rec0_evt4", "true", "email_rec1_evt5", "true");
		new Emailer2(false);
		assertEquals(-1, Emailer2.mailEvent((byte) 16, "On Bypass".getBytes(), true));
		assertEquals(0, Emailer2.mailEvent((byte) 4, "Battery low".getBytes(), true));
		assertEquals(1, mail.getReceivedMessages().length);
		assertEquals(1, inbox("b@b.test"));
	}

	/**
	 * Writes three 18-byte event records timestamped three days ago, one minute ago and now. The
	 * daily report counts 2 of them and the weekly one counts all 3.
	 */
	@Test
	public void reportCountsTheEventsOfTheDayOrOfTheWeek() throws Exception {
		smtp("email_rec0_evt0", "true");
		new Emailer2(false);
		ByteBuffer ev = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
		int now = (int) (System.currentTimeMillis() / 1000);
		for (int t : new int[] { now - 3 * 86400, now - 60, now }) {
			// Layout: code 1, edge 0, 7 padding bytes, the int timestamp at offset 12, then 2
			// padding bytes.
			ev.putInt(1).put((byte) 0).put(new byte[7]).putInt(t).put(new byte[2]);
		}
		new File("/var/log/netman-run").mkdirs();
		Files.write(Paths.get("/var/log/netman-run/eventfifo.bin"), ev.array());
		for (boolean weekly : new boolean[] { false, true }) {
			Emailer2.weekly = weekly;
			long id = System.currentTimeMillis();
			// sendReport(id) uses /var/log/email/<id>/attach, so the directory is created before
			// each call.
			new File("/var/log/email/" + id + "/attach").mkdirs();
			assertEquals(false, Emailer2.sendReport(id));
		}
		assertEquals(2, mail.getReceivedMessages().length);
		MimeMessage[] m = mail.getReceivedMessages();
		assertEquals("UPS1 - periodic report", m[0].getSubject());
		assertTrue(body(m[0]).contains("Events since last report: 2<"));
		assertTrue(body(m[1]).contains("Events since last report: 3<"));
		assertTrue(((MimeMultipart) m[0].getContent()).getBodyPart(1).getFileName().endsWith(".data.csv"));
	}

	/**
	 * Three receivers each enable one mask, and the test mail reaches all three, so it goes out
	 * regardless of which event each receiver selected.
	 */
	@Test
	public void testEmailExitsWithTheSendersResult() throws Exception {
		smtp("email_rec0_evt0", "true", "email_rec1_evt6", "true", "email_rec2_evt3", "true");
		// Run in a child JVM through Programs, so the program's exit code is captured instead of
		// ending the test JVM.
		Programs r = Programs.exec(new String[0], Programs.java("com.galberio.setup.TestEmail"));
		// The child's output is the assertion message, so a failure shows what the program
		// printed.
		assertEquals(r.out, 0, r.exit);
		assertEquals(3, mail.getReceivedMessages().length);
		assertEquals("UPS1 Alarm condition detected: Test email", mail.getReceivedMessages()[0].getSubject());
		mail.stop();
		// curl: connection refused
		assertEquals(7, Programs.exec(new String[0], Programs.java("com.galberio.setup.TestEmail")).exit);
	}

	@Test
	public void smsOnBatteryRecordedForTheSelectedPhones() throws Exception {
		Settings.reset("sms_enable", "true", "sms_carrier", "carrier", "sms_phone1", "111", "sms_phone2", "222",
				"sms_phone3", "333", "sms_04", "true", "sms_15", "true", "sms_24", "true");
		new File("/var/log/sms.log").delete();
		NetMan.servers.add(new SmsMessager());
		onBattery();
		assertTrue(Programs.waitFor(() -> new File("/var/log/sms.log").length() > 0));
		onLine();
		// No condition is polled for the restore lines, so a fixed wait lets them be written
		// before the log is read.
		Thread.sleep(1000);
		String log = new String(Files.readAllBytes(Paths.get("/var/log/sms.log")));
		assertEquals(log, 4, log.split("\n").length);
		assertTrue(log.contains("\tcarrier\t111\t | --- | Alarm condition detected: On battery\n"));
		assertTrue(log.contains("\t333\t | --- | Restore from alarm: On battery\n"));
		assertTrue(!log.contains("\t222\t"));
	}

	/** Accepts connections on a loopback port and queues what each one sent. */
	BlockingQueue<String> listen(int port) throws Exception {
		// Stored in the field so @After can close it; closing it makes accept throw, which ends
		// the accept thread.
		listener = new ServerSocket(port, 5, java.net.InetAddress.getLoopbackAddress());
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		// The accept thread uses this local, so it keeps the socket it started with.
		ServerSocket l = listener;
		new Thread(() -> {
			try {
				while (true) {
					try (Socket s = l.accept()) {
						// Reads until the pusher closes the connection, so each queued string
						// holds everything one connection sent.
						got.add(new String(s.getInputStream().readAllBytes()));
					}
				}
			} catch (Exception e) {
			}
		}).start();
		return got;
	}

	/** The number of traps in a JSON array, checked by a JSON parser. */
	static int traps(String json) throws Exception {
		// Needs python3 on the PATH; the JSON is piped to its stdin and the printed array length
		// is parsed back.
		Process p = new ProcessBuilder("python3", "-c", "import json,sys; print(len(json.load(sys.stdin)))").start();
		p.getOutputStream().write(json.getBytes());
		p.getOutputStream().close();
		p.waitFor();
		return Integer.parseInt(new String(p.getInputStream().readAllBytes()).trim());
	}

	JSONTrapPusher trapPusher(int port) throws Exception {
		// Interval 0 and masks 4 and 5 enabled; a license file is written under /home/ftproot/cfg
		// before JSONTrapPusher is constructed.
		Settings.reset("jsontrap_enable", "true", "jsontrap_server", "127.0.0.1", "jsontrap_port", "" + port,
				"jsontrap_interval", "0", "jsontrap_evt4", "true", "jsontrap_evt5", "true");
		Files.write(Paths.get("/home/ftproot/cfg/license.txt"), "netman-standin-0000-0000-000000000000".getBytes());
		return new JSONTrapPusher();
	}

	/**
	 * Each edge opens its own connection: the on-battery trap is one array element with status 8,
	 * and the restore trap has status 0.
	 */
	@Test
	public void jsonTrapPerEvent() throws Exception {
		int port = freePort();
		BlockingQueue<String> got = listen(port);
		NetMan.servers.add(trapPusher(port));
		onBattery();
		String trap = got.poll(10, TimeUnit.SECONDS);
		onLine();
		assertEquals(trap, 1, traps(trap));
		assertTrue(trap.contains("\"status\": [ 8, "));
		assertTrue(got.poll(5, TimeUnit.SECONDS).contains("\"status\": [ 0, "));
	}

	/**
	 * The first trap fails because nothing listens yet. Once the listener is up, the next send
	 * carries both traps in one array of 2. The queue is then empty, so the third send holds only
	 * 1.
	 */
	@Test
	public void trapsQueuedWhileTheListenerIsDownAreSentWhenBack() throws Exception {
		int port = freePort();
		trapPusher(port);
		JSONTrapPusher.maybeSendTrap((byte) 8, true, false);
		BlockingQueue<String> got = listen(port);
		JSONTrapPusher.maybeSendTrap((byte) 4, true, false);
		assertEquals(2, traps(got.poll(10, TimeUnit.SECONDS)));
		JSONTrapPusher.maybeSendTrap((byte) 4, false, false);
		assertEquals(1, traps(got.poll(10, TimeUnit.SECONDS)));
	}

	/**
	 * A '0' in the first byte means the LED is on; a missing or empty file counts as off.
	 */
	static boolean ledOn() {
		try {
			return Files.readAllBytes(Paths.get("/var/log/led_status"))[0] == '0';
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void ledOnWhileTheUpsIsLost() throws Exception {
		// NetMan.commLost is global, so it is cleared before the LED driver reads it.
		NetMan.commLost = false; // an earlier test's status may have left it set
		new Thread(new LEDDriver()).start();
		assertTrue(Programs.waitFor(() -> !ledOn()));
		// commLost is raised ten times before the LED is expected on.
		for (int i = 0; i < 10; i++) {
			cs.commLost();
		}
		assertTrue(Programs.waitFor(() -> ledOn()));
		cs.commResumed();
		assertTrue(Programs.waitFor(() -> !ledOn()));
	}

	@Test
	public void backOnLineWakesTheConfiguredMacs() throws Exception {
		// Only slots 1 and 8 are filled, each with a delay of 0, so both MACs are woken as soon as
		// the UPS is back on line.
		Settings.reset("wol_enable", "true", "wol_mac1", "00:11:22:33:44:55", "wol_delay1", "0",
				"wol_mac8", "00:11:22:33:44:88", "wol_delay8", "0");
		Setup.readFlash(false);
		ups();
		new File("/var/log/wol.log").delete();
		onBattery();
		// Lets the on-battery change be handed on before onLine.
		Thread.sleep(2500);
		onLine();
		assertTrue(Programs.waitFor(() -> new File("/var/log/wol.log").length() > 0));
		// Polling waits only for the first line, so the extra wait lets the second MAC be logged
		// too.
		Thread.sleep(500);
		String log = new String(Files.readAllBytes(Paths.get("/var/log/wol.log")));
		assertTrue(log, log.contains(" 00:11:22:33:44:55\n") && log.contains(" 00:11:22:33:44:88\n"));
	}

	@Test
	public void viewerShowsTheUpsValues() throws Exception {
		VirtualUps u = new VirtualUps();
		u.INPUTVOLTAGE = 230;
		u.BATTERYWORK = true;
		new File("/var/log/view.log").delete();
		// Viewer renders the given VirtualUps to /var/log/view.log; the test polls until both the
		// battery status and the 230 V value appear.
		new Thread(new Viewer(u)).start();
		assertTrue(Programs.waitFor(() -> {
			try {
				String v = new String(Files.readAllBytes(Paths.get("/var/log/view.log")));
				return v.contains("On Battery    Output current") && v.contains("Mains voltage...: 230V");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void testSyslogSendsItsLineAndRefusesALowPort() throws Exception {
		// A receive timeout of 10 s makes a missing datagram fail the test instead of blocking it.
		try (DatagramSocket d = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
			d.setSoTimeout(10000);
			Settings.reset("syslog_server", "127.0.0.1", "syslog_port", "" + d.getLocalPort());
			Programs.exec(new String[0], Programs.java("com.galberio.setup.TestSyslog"));
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			d.receive(p);
			assertTrue(new String(p.getData(), 0, p.getLength()).contains("Test Syslog Connection"));
			// Port 4 is refused: the program prints that the service is disabled instead of
			// sending.
			Settings.reset("syslog_server", "127.0.0.1", "syslog_port", "4");
			assertTrue(Programs.exec(new String[0], Programs.java("com.galberio.setup.TestSyslog")).out
					.contains("Remote syslog server or port invalid, service disabled"));
		}
	}
}
