/*
 * Tests the cluster shutdown client end to end over SSH. start() stores two powerfail rules and
 * one set of credentials, deletes the marker database and other tests' servers, then enables the
 * client; before each test the peer script is rerun and NutanixScriptBuilder rebuilds its scripts.
 * Each test raises a battery condition, waits for cvm_shutdown in the peer's command log, then
 * waits for the restore to delete the marker and checks that three VMs are on. All tests share
 * static NetMan and DefaultCommStatus state, so an alarm a test adds must be removed before it
 * ends.
 */
package com.galberio.nutanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galberio.NetMan;
import com.galberio.Settings;
import com.galberio.SshPeer;
import com.galberio.data.VirtualUps;
import com.galberio.esxi.ESXiRule;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Nutanix client: the scripts NutanixScriptBuilder writes, run by the stand-in shutdownNutanix.sh /
 * restoreNutanix.sh against the stand-in CVM (stubs/nutanix, user nutanix on 127.0.0.1:22).
 */
public class NutanixTest {

	/**
	 * waitLog polls this file, and waitRestored returns its whole content for the ordering checks.
	 */
	static final Path LOG = Path.of("/home/nutanix/commands.log");

	@BeforeClass
	public static void start() throws Exception {
		SshPeer.start();
		// Rule 0 shuts down only the VM named db and rule 1 shuts down everything; both fire on
		// powerfail with whenmin 0, which the powerfail test needs to see cvm_shutdown within its
		// polling time.
		Settings.reset("nutanix_client_enable", "true", "table_nutanix_rules_action_0", "shutdownvm", "table_nutanix_rules_when_0", "powerfail",
				"table_nutanix_rules_whenmin_0", "0", "table_nutanix_rules_source_0", "db", "table_nutanix_rules_action_1", "shutdownall",
				"table_nutanix_rules_when_1", "powerfail", "table_nutanix_rules_whenmin_1", "0", "table_nutanix_credentials_host_0", "127.0.0.1",
				"table_nutanix_credentials_username_0", "nutanix", "table_nutanix_credentials_password_0", "nutanix");
		// waitRestored treats this file as a marker that must disappear, so a copy left by an
		// earlier run is removed before the client starts.
		new File("/home/ftproot/cfg/nutanix.db").delete();
		NetMan.servers.clear(); // the clients of other tests
		NetMan.u = new VirtualUps();
		// Both flags true make the UPS look on line, so no battery condition is present before a
		// test raises one.
		NetMan.u.OUTPUTPOWERED = NetMan.u.LINEPRESENT = true;
		NetMan.cs = new DefaultCommStatus(NetMan.u);
		DefaultCommStatus.timestampBattery = -1; // not on battery: earlier tests' drivers may have left it set
		// Called last so the client starts with the settings, cleared servers and fresh status
		// object prepared above.
		NetMan.checkEnableNutanixClient();
	}

	@AfterClass
	public static void stop() {
		SshPeer.stop();
	}

	@Before
	public void peer() throws Exception {
		SshPeer.sh("stubs/nutanix/cvm-peer.sh");
		NutanixScriptBuilder.main(new String[0]);
	}

	@Test
	public void batteryLowShutsDownThenLineRestores() throws Exception {
		// The alarm goes straight into the shared set and is removed only after the restore, so it
		// does not carry into the next test.
		DefaultCommStatus.statusAlarms.add(VUEvent.BATTERY_LOW);
		assertTrue(waitLog("cvm_shutdown"));
		String log = waitRestored();
		DefaultCommStatus.statusAlarms.remove(VUEvent.BATTERY_LOW);
		// The db rule's guest shutdown must come first, then the VM listing and per-VM shutdowns
		// of shutdownall; cluster stop and cvm_shutdown follow, and cluster start comes with the
		// restore.
		assertTrue(log, log.startsWith("acli vm.guest_shutdown db\nacli vm.list power_state=on\nacli vm.guest_shutdown 2f1c"));
		assertTrue(log, log.contains("cluster stop y\ncvm_shutdown -P now\ncluster start"));
	}

	@Test
	public void powerfailRuleFiresAfterWhenmin() throws Exception {
		NetMan.cs.onBattery();
		Thread.sleep(1000);
		assertTrue(waitLog("cvm_shutdown"));
		NetMan.cs.onLine();
		waitRestored();
	}

	/**
	 * Polls at most 60 times at 500 ms, about 30 s; splitting "a on\nb on\nc on\n" on " on\n"
	 * gives 3 parts, the trailing empty one dropped.
	 */
	static String waitRestored() throws Exception {
		File marker = new File("/home/ftproot/cfg/nutanix.db");
		for (int i = 0; i < 60 && marker.exists(); i++)
			Thread.sleep(500);
		assertFalse(marker.exists());
		assertEquals(3, Files.readString(Path.of("/home/nutanix/vms")).split(" on\n").length);
		return Files.readString(LOG);
	}

	/**
	 * Reads the log once more after the loop, so the result is false only if the text never
	 * appeared within about 30 s.
	 */
	static boolean waitLog(String s) throws Exception {
		for (int i = 0; i < 60 && !Files.readString(LOG).contains(s); i++)
			Thread.sleep(500);
		return Files.readString(LOG).contains(s);
	}

	@Test
	public void restoreScriptUndoesRulesInReverseWithQuotedNames() throws Exception {
		// The second name holds a quote and two braces, which the restore script must quote for
		// both the shell and expect.
		ESXiRule[] rules = {new ESXiRule("shutdownvm", "powerfail", 0, 1, "a", null, false, null),
				new ESXiRule("shutdownvm", "powerfail", 0, 1, "b'{c}", null, false, null)};
		NutanixScriptBuilder.buildRestoreScript(rules);
		String s = Files.readString(Path.of("/home/ftproot/cfg/nutanixRestore.sh"));
		// b'{c} must become 'b'\'''$'\x7b''c'$'\x7d''': the quote is closed and escaped, and each
		// brace becomes an ANSI-C escape, so no bare brace reaches expect's send {...} block.
		assertTrue(s, s.contains("cluster start\\n\"\nexpect \"Success!\"\nsend { acli vm.on 'b'\\'''$'\\x7b''c'$'\\x7d'''\n}\n"));
		// Rule b follows rule a in the array, so b's vm.on coming first shows the rules are undone
		// in reverse.
		assertTrue(s.indexOf("vm.on 'b'") < s.indexOf("vm.on 'a'"));
	}
}
