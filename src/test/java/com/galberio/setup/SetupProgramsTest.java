/*
 * Runs the setup programs and checks what they store through ConfigDB and the files they write.
 * Setup runs in-process with swapped standard streams; the setters take positional arguments;
 * SetIPConf runs as a child JVM inside a private mount namespace; GetFirewallRules' output is
 * checked by nft.
 */
package com.galberio.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.ConfigSocketTest;
import com.galberio.Programs;
import com.galberio.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The setup programs: Setup's screen, the Set* setters, SetIPConf and GetFirewallRules.
 */
public class SetupProgramsTest {

	@BeforeClass
	public static void install() throws Exception {
		Programs.install();
	}

	static String setup(boolean readOnly, String keys) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(keys.getBytes()));
		System.setOut(new PrintStream(screen));
		try {
			Setup.main(readOnly);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return screen.toString();
	}

	@Test
	public void setupScreenChangesAnEmailSettingUnlessReadOnly() throws Exception {
		Settings.reset("email_receiver1", "old@x", "email_server", "127.0.0.1");
		// Read-only run: the same edit keys are typed, but the screen shows the old receiver and a
		// refusal, and the stored value stays.
		String screen = setup(true, "cnew@x\r\u001b");
		assertTrue(screen.contains("Receiver 1.......: old@x"));
		assertTrue(screen.contains("changes are not allowed"));
		assertEquals("old@x", ConfigDB.get("email_receiver1"));

		// Writable run: the edit plus l2 stores the new receiver and sets email_rec1_evt1, while
		// email_server, never typed, keeps its value.
		setup(false, "cnew@x\r" + "l2\r" + "\u001b");
		assertEquals("new@x", ConfigDB.get("email_receiver1"));
		assertEquals("true", ConfigDB.get("email_rec1_evt1"));
		assertEquals("127.0.0.1", ConfigDB.get("email_server"));
	}

	@Test
	public void emailSetterStoresItsArgumentsInOrder() throws Exception {
		Settings.reset("email_enable", "false");
		// 31 arguments: 10 fixed fields, then 21 on/off flags for 3 recipients of 7 events each,
		// all preset to off; %40 in the fields is decoded to @.
		String[] s = new String[31];
		Arrays.fill(s, "off");
		System.arraycopy(new String[] {"on", "off", "a%40x", "b", "c", "from%40x", "user", "pw", "127.0.0.1", "2525"}, 0, s, 0, 10);
		// Flags sit at 10 + event + 7 × recipient, with recipients counted from 0: 10 + 4 + 14 =
		// 28 is stored as email_rec2_evt4, while email_rec0_evt4 stays false.
		s[10 + 4 + 2 * 7] = "on"; // event 4, recipient 3
		SetEmailConf.main(s);
		assertEquals("true", ConfigDB.get("email_enable"));
		assertEquals("false", ConfigDB.get("email_report_enable"));
		assertEquals("a@x", ConfigDB.get("email_receiver1"));
		assertEquals("from@x", ConfigDB.get("email_sender"));
		assertEquals("pw", ConfigDB.get("email_password"));
		assertEquals("127.0.0.1", ConfigDB.get("email_server"));
		assertEquals("2525", ConfigDB.get("email_port"));
		assertEquals("true", ConfigDB.get("email_rec2_evt4"));
		assertEquals("false", ConfigDB.get("email_rec0_evt4"));
	}

	@Test
	public void snmpSetterStoresCommunitiesTrapsAndSystem() throws Exception {
		Settings.reset("email_receiver1", "keep@x");
		// Positions: enable, communities 1 to 3, traps 1 to 7 at indices 4 to 10, then contact,
		// name and location; %40 and + decode to @ and a space.
		SetSNMPConf.main(new String[] {"on", "public", "", "", "127.0.0.1", "", "", "", "", "", "127.0.0.7", "me%40x", "card", "room+1"});
		assertEquals("true", ConfigDB.get("snmpv1_enable"));
		assertEquals("public", ConfigDB.get("snmp_community1"));
		assertEquals("127.0.0.1", ConfigDB.get("snmp_trap1"));
		assertEquals("127.0.0.7", ConfigDB.get("snmp_trap7"));
		assertEquals("me@x", ConfigDB.get("snmp_syscontact"));
		assertEquals("card", ConfigDB.get("snmp_sysname"));
		assertEquals("room 1", ConfigDB.get("snmp_syslocation"));
		// A key the setter does not own keeps its value, so the setter leaves other settings
		// alone.
		assertEquals("keep@x", ConfigDB.get("email_receiver1"));
	}

	@Test
	public void ftpNtpAndClockSettersStoreAndRunTheirPrograms() throws Exception {
		Settings.reset("ftp_enable", "false");
		SetFTPConf.main(new String[] {"on"});
		assertEquals("true", ConfigDB.get("ftp_enable"));

		File ntp = new File("/run/netman/ntp.conf");
		// Deleted first so the length check can only pass once SetNTPConf's program has written a
		// new file.
		ntp.delete();
		SetNTPConf.main(new String[] {"127.0.0.1", "127.0.0.2"});
		assertEquals("127.0.0.2", ConfigDB.get("ntp_server2"));
		assertTrue(Programs.waitFor(() -> ntp.length() > 0));
		// Only the first server appears in ntp.conf, although both are stored in the settings.
		assertEquals("server 127.0.0.1 iburst\n", new String(Files.readAllBytes(ntp.toPath())));

		File log = new File("/var/log/changedate.log");
		// Same pattern: deleted first so waitFor sees only the log written for this call.
		log.delete();
		SetClock.main(new String[] {"2030-01-02 03:04:05"});
		assertTrue(Programs.waitFor(() -> log.length() > 0));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("2030-01-02 03:04:05"));
	}

	@Test
	public void validIP() {
		// Accepted forms are the literal DHCP or four dotted numbers from 0 to 255; 256, three
		// parts or letters are refused.
		assertTrue(Setup.validIP("DHCP"));
		assertTrue(Setup.validIP("192.168.0.255"));
		assertFalse(Setup.validIP("192.168.0.256"));
		assertFalse(Setup.validIP("192.168.0"));
		assertFalse(Setup.validIP("a.b.c.d"));
	}

	@Test
	public void setIPConfWritesItsFilesInItsOwnRoot() throws Exception {
		Settings.reset();
		ConfigSocketTest.serve();
		// its own /etc: an overlay whose writes go to a tmpfs of a private mount namespace
		String root = "mkdir -p /tmp/setipconf && mount -t tmpfs tmpfs /tmp/setipconf && mkdir /tmp/setipconf/u /tmp/setipconf/w"
				+ " && mount -t overlay overlay -o lowerdir=/etc,upperdir=/tmp/setipconf/u,workdir=/tmp/setipconf/w /etc"
				+ " && mkdir -p /etc/network && \"$@\"; cat /etc/hostname /etc/resolv.conf /etc/network/netman-interfaces /etc/sysctl.conf";
		// The class name followed by eight values, with the remaining slots up to 22 filled with
		// empty strings.
		String[] args = new String[22];
		Arrays.fill(args, "");
		System.arraycopy(new String[] {"com.galberio.setup.SetIPConf", "card7", "false", "10.1.2.3", "255.255.255.0", "10.1.2.1",
			"10.1.2.53", "", "false"}, 0, args, 0, 9);
		String[] java = Programs.java(args);
		// The "sh" after the script becomes $0 for sh -c, so every element of the java command
		// lands in "$@".
		List<String> cmd = new ArrayList<>(Arrays.asList("unshare", "-m", "--propagation", "private", "sh", "-c", root, "sh"));
		cmd.addAll(Arrays.asList(java));
		Programs r = Programs.exec(new String[0], cmd.toArray(new String[0]));
		assertTrue(r.out, r.out.contains("card7\nnameserver 10.1.2.53\n"));
		assertTrue(r.out.contains("iface eth0 inet static\naddress 10.1.2.3\nnetmask 255.255.255.0\ngateway 10.1.2.1\n"));
		assertTrue(r.out.contains("net.ipv6.conf.all.disable_ipv6 = 1"));
		assertEquals("10.1.2.3", ConfigDB.get("net_address"));
		assertEquals("false", ConfigDB.get("net_dhcp_enabled"));
		// The child's settings are visible here, while /etc/hostname outside the namespace never
		// receives the new name.
		assertFalse(new String(Files.readAllBytes(Paths.get("/etc/hostname"))).contains("card7"));
	}

	@Test
	public void firewallRulesAreAcceptedByNft() throws Exception {
		// One enabled incoming rule accepts the upsmon protocol from a source network, with REJECT
		// as the default for everything else.
		Settings.reset("firewall_enable", "true", "firewall_inruledefault", "REJECT", "udp_port", "4000",
				"firewall_config_rules_incoming_inruleenable_0", "true",
				"firewall_config_rules_incoming_inrulefromip_0", "fromipspecify",
				"firewall_config_rules_incoming_inrulefromipfilter_0", "127.0.0.0/8",
				"firewall_config_rules_incoming_inrulefilterprotocol_0", "filterprotocolupsmon",
				"firewall_config_rules_incoming_inruleaction_0", "actionaccept");
		assertEquals(0, Programs.exec(new String[0], Programs.java("com.galberio.setup.GetFirewallRules")).exit);
		String rules = new String(Files.readAllBytes(Paths.get("/home/ftproot/cfg/nftables.test.conf")));
		// The upsmon protocol becomes a UDP port match on udp_port, 4000 here, and the REJECT
		// default becomes a final reject.
		assertTrue(rules, rules.contains("\t\tip saddr 127.0.0.0/8 udp dport 4000 counter packets 0 bytes 0 accept\n"));
		assertTrue(rules.contains("\t\treject\n"));
		// nft -c only checks that the file parses and would load, without applying it.
		assertEquals(0, Programs.exec(new String[0], "nft", "-c", "-f", "/home/ftproot/cfg/nftables.test.conf").exit);
	}
}
