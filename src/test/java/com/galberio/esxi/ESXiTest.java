package com.galberio.esxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.NetMan;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.vmware.vim25.ClusterConfigSpec;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ESXi and Syneto clients against the vSphere simulator of stubs/vcsim (built to
 * /usr/local/bin/vcsim-standin), a vCenter on 127.0.0.1:8989 that accepts user/pass. Each client's
 * first credential has a wrong password, its second the right one.
 */
public class ESXiTest {

	static final String SIM = "/usr/local/bin/vcsim-standin";
	static Process sim;
	/**
	 * Only the tests use this session; they inspect the simulator or change it through it.
	 */
	static ServiceInstance si;

	@BeforeClass
	public static void start() throws Exception {
		// Assume turns a missing simulator into skipped tests; sim then stays null, which stop()
		// allows for.
		Assume.assumeTrue(new File(SIM).canExecute());
		sim = new ProcessBuilder(SIM, "-l", "127.0.0.1:8989", "-u", "user:pass").start();
		// Blocks until the simulator writes its first line, so it has started before the clients
		// connect.
		new BufferedReader(new InputStreamReader(sim.getInputStream())).readLine();
		new ProcessBuilder("cp", "-r", "stubs/run/netman", "/run/").start().waitFor(); // vmotion*.sh, backupLogs.sh
		// In each credential table, index 0 has the wrong password "bad" and index 1 the right
		// one. The esxi rule shuts DC0_H0_VM0 down 5 minutes into a power failure and restores it
		// later; the syneto rule shuts DC0_H0_VM1 down at once and has no restore. Both UPS
		// shutdown delays are 0.
		Settings.reset("esxi_client_enable", "true", "table_esxi_credentials_host_0", "127.0.0.1:8989", "table_esxi_credentials_username_0", "user",
				"table_esxi_credentials_password_0", "bad", "table_esxi_credentials_host_1", "127.0.0.1:8989", "table_esxi_credentials_username_1", "user",
				"table_esxi_credentials_password_1", "pass", "table_esxi_rules_action_0", "shutdownvm", "table_esxi_rules_when_0", "powerfail",
				"table_esxi_rules_whenmin_0", "5", "table_esxi_rules_source_0", "DC0_H0_VM0", "table_esxi_rules_restore_0", "true",
				"esxi_ups_shutdown_enable", "true", "esxi_ups_shutdown", "0",
				"syneto_client_enable", "true", "table_syneto_credentials_host_0", "127.0.0.1:8989", "table_syneto_credentials_username_0", "user",
				"table_syneto_credentials_password_0", "bad", "table_syneto_credentials_host_1", "127.0.0.1:8989", "table_syneto_credentials_username_1", "user",
				"table_syneto_credentials_password_1", "pass", "table_syneto_rules_action_0", "shutdownvm", "table_syneto_rules_when_0", "powerfail",
				"table_syneto_rules_whenmin_0", "0", "table_syneto_rules_source_0", "DC0_H0_VM1",
				"syneto_ups_shutdown_enable", "true", "syneto_ups_shutdown", "0");
		// Clearing servers and p keeps clients and drivers of earlier tests in this JVM from
		// acting on this test's events.
		NetMan.servers.clear(); // the clients of other tests
		NetMan.p = null;
		NetMan.u = new VirtualUps();
		NetMan.cs = new DefaultCommStatus(NetMan.u);
		DefaultCommStatus.timestampBattery = -1; // not on battery: earlier tests' drivers may have left it set
		NetMan.checkEnableESXiClient();
		NetMan.checkEnableSynetoClient();
		si = new ServiceInstance(new URL("https://127.0.0.1:8989/sdk"), "user", "pass", true);
	}

	@AfterClass
	public static void stop() {
		if (sim != null)
			sim.destroy();
	}

	@Test
	public void wrongPasswordRaisesLoginInvalid() throws Exception {
		waitFor(() -> DefaultCommStatus.statusAlarms.contains(VUEvent.VMWARE_LOGIN_INVALID));
		// waitFor returns after 60 s even if the alarm never shows, so this assertion is what
		// fails.
		assertTrue(DefaultCommStatus.statusAlarms.contains(VUEvent.VMWARE_LOGIN_INVALID));
	}

	@Test
	public void rulesShutDownVmsAndLineRestores() throws Exception {
		NetMan.cs.onBattery(); // Syneto's rule: powerfail after 0 minutes
		waitFor(() -> power("DC0_H0_VM1") == VirtualMachinePowerState.poweredOff);
		assertEquals(VirtualMachinePowerState.poweredOn, power("DC0_H0_VM0")); // ESXi's rule: after 5 minutes
		// BATTERY_LOW is expected to make the esxi rule act before its 5 minutes have passed.
		DefaultCommStatus.statusAlarms.add(VUEvent.BATTERY_LOW);
		waitFor(() -> power("DC0_H0_VM0") == VirtualMachinePowerState.poweredOff && ESXiManager.state != ESXiManager.STATE.SHUTDOWN);
		assertEquals(VirtualMachinePowerState.poweredOff, power("DC0_H0_VM1"));
		// No rule names DC0_C0_RP0_VM0, so it must stay on.
		assertEquals(VirtualMachinePowerState.poweredOn, power("DC0_C0_RP0_VM0"));

		DefaultCommStatus.statusAlarms.remove(VUEvent.BATTERY_LOW); // the UPS output went off, and now the line returns
		// The line's return is signalled both by the onLine event and by the LINEPRESENT and
		// OUTPUTPOWERED flags of the UPS.
		NetMan.cs.onLine();
		NetMan.u.LINEPRESENT = NetMan.u.OUTPUTPOWERED = true;
		waitFor(() -> power("DC0_H0_VM0") == VirtualMachinePowerState.poweredOn);
		assertEquals(VirtualMachinePowerState.poweredOn, power("DC0_H0_VM0")); // its rule asks for the restore
		// DC0_H0_VM1's rule has no restore, so it stays off.
		assertEquals(VirtualMachinePowerState.poweredOff, power("DC0_H0_VM1"));
	}

	@Test
	public void vmotionMovesTheVm() throws Exception {
		// vmotion is called directly, outside any power event, and the VM's host is then read back
		// from the simulator.
		ESXiWorker.vmotion(ESXiManager.credentials, new ESXiRule("vmotion", "powerfail", 0, 0, "DC0_C0_RP0_VM1", "DC0_C0_H2", false, ""), true);
		VirtualMachine vm = (VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", "DC0_C0_RP0_VM1");
		assertEquals("DC0_C0_H2", new HostSystem(si.getServerConnection(), vm.getRuntime().getHost()).getName());
	}

	@Test
	public void dryRunLeavesTheClusterAsItIs() throws Exception {
		ClusterComputeResource c = (ClusterComputeResource) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("ClusterComputeResource", "DC0_C0");
		ClusterDrsConfigInfo drs = c.getConfiguration().getDrsConfig();
		// DRS is set to partiallyAutomated first, so the test can check that the dry run leaves
		// this value as it is.
		drs.setDefaultVmBehavior(DrsBehavior.partiallyAutomated);
		ClusterConfigSpec spec = new ClusterConfigSpec();
		spec.setDrsConfig(drs);
		c.reconfigureCluster_Task(spec, true).waitForTask();
		assertTrue(ESXiWorker.configureCluster(ESXiManager.credentials, "DC0_C0", true, false, false)); // the undo of CLUSTERCFG, dry run
		assertEquals(DrsBehavior.partiallyAutomated, c.getConfiguration().getDrsConfig().getDefaultVmBehavior());
	}

	@Test
	public void workersLogOut() throws Exception {
		// Two passes of two worker calls would leave four more sessions if the workers did not log
		// out; only one extra is allowed.
		int before = si.getSessionManager().getSessionList().length;
		for (int i = 0; i < 2; i++) {
			ESXiWorker.poweronVM(ESXiManager.credentials, "DC0_C0_RP0_VM0", false);
			SynetoWorker.maintenanceExit(SynetoManager.credentials, "DC0_H0", false);
		}
		assertTrue(si.getSessionManager().getSessionList().length <= before + 1); // + 1: another client's pass
	}

	/**
	 * Polls every 200 ms up to 300 times, 60 s at most, and returns without error on timeout;
	 * where the result matters, the caller asserts it afterwards.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(200);
	}

	/**
	 * The VM is looked up again on each call so the state is current; a lookup failure, including
	 * a missing VM, becomes an unchecked exception, so the method works inside BooleanSupplier
	 * lambdas.
	 */
	static VirtualMachinePowerState power(String vm) {
		try {
			return ((VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", vm)).getRuntime().getPowerState();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
