/*
 * Runs SynetoManager.execute once, as a dry run for "-dryrun" or a real run for "-real"; a missing
 * or other argument exits with -1. Before executing it installs a DefaultCommStatus over a
 * VirtualUps in NetMan.cs, registers the manager in NetMan.servers and fills the first UPS config
 * slot, then exits 0 on success or -1 after an exception.
 */
package com.galberio.setup;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.esxi.ESXiWorker;
import com.galberio.esxi.SynetoManager;
import com.galberio.nsio.DefaultCommStatus;

public class TestSynetoDryrun {

	public static void main(String[] args) {
		boolean forReal = false;
		if(args.length < 1)
			System.exit(-1);
		if(args[0].equals("-dryrun") )  {
			forReal = false;
		}else{
			if(args[0].equals("-real") ){
				forReal = true;
			}else{
				System.out.println("Wrong parameter for SynetoDryrun");
				System.exit(-1);
			}
		}
		// dummy initialization
		NetMan.cs = new DefaultCommStatus(new VirtualUps());

		NetMan.servers.add(new SynetoManager(forReal));
		
		Configuration.dataUPSConf[0] = "GPSER11201RU".getBytes();

		try {
			SynetoManager.execute(forReal);
			SynetoManager.logger.info(forReal?ESXiWorker.REAL_RUN:ESXiWorker.DRY_RUN, "End of test run");
			
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

}
