package com.galberio.esxi;

import static org.junit.Assert.assertEquals;

import com.galberio.NetMan;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ESXi and Syneto clients against the vSphere simulator of stubs/vcsim (built to
 * /usr/local/bin/vcsim-standin), a vCenter on 127.0.0.1:8989 that accepts user/pass.
 */
public class ESXiTest {

	static final String SIM = "/usr/local/bin/vcsim-standin";
	static Process sim;

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeTrue(new File(SIM).canExecute());
		sim = new ProcessBuilder(SIM, "-l", "127.0.0.1:8989", "-u", "user:pass").start();
		new BufferedReader(new InputStreamReader(sim.getInputStream())).readLine();
		Settings.reset("esxi_client_enable", "true", "table_esxi_credentials_host_0", "127.0.0.1:8989", "table_esxi_credentials_username_0", "user",
				"table_esxi_credentials_password_0", "pass", "table_esxi_rules_action_0", "shutdownvm", "table_esxi_rules_when_0", "powerfail",
				"table_esxi_rules_whenmin_0", "5", "table_esxi_rules_source_0", "DC0_H0_VM0", "table_esxi_rules_target_0", "127.0.0.1:8989",
				"syneto_client_enable", "true", "table_syneto_credentials_host_0", "127.0.0.1:8989", "table_syneto_credentials_username_0", "user",
				"table_syneto_credentials_password_0", "pass", "table_syneto_rules_action_0", "shutdownvm", "table_syneto_rules_when_0", "powerfail",
				"table_syneto_rules_whenmin_0", "5", "table_syneto_rules_source_0", "DC0_H0_VM1", "table_syneto_rules_target_0", "127.0.0.1:8989");
		NetMan.u = new VirtualUps();
		NetMan.cs = new DefaultCommStatus(NetMan.u);
		NetMan.checkEnableESXiClient();
		NetMan.checkEnableSynetoClient();
	}

	@AfterClass
	public static void stop() {
		if (sim != null)
			sim.destroy();
	}

	@Test
	public void batteryLowPowersOffTheRulesVms() throws Exception {
		ServiceInstance si = new ServiceInstance(new URL("https://127.0.0.1:8989/sdk"), "user", "pass", true);
		assertEquals(VirtualMachinePowerState.poweredOn, power(si, "DC0_H0_VM0"));
		DefaultCommStatus.statusAlarms.add(VUEvent.BATTERY_LOW);
		for (int i = 0; i < 100 && (power(si, "DC0_H0_VM0") != VirtualMachinePowerState.poweredOff
				|| power(si, "DC0_H0_VM1") != VirtualMachinePowerState.poweredOff); i++)
			Thread.sleep(200);
		DefaultCommStatus.statusAlarms.remove(VUEvent.BATTERY_LOW);
		assertEquals(VirtualMachinePowerState.poweredOff, power(si, "DC0_H0_VM0"));
		assertEquals(VirtualMachinePowerState.poweredOff, power(si, "DC0_H0_VM1"));
		assertEquals(VirtualMachinePowerState.poweredOn, power(si, "DC0_H0_VM2"));
	}

	static VirtualMachinePowerState power(ServiceInstance si, String vm) throws Exception {
		return ((VirtualMachine) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", vm)).getRuntime().getPowerState();
	}
}
