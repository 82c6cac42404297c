package com.galberio.setup;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.esxi.ESXiManager;
import com.galberio.esxi.ESXiWorker;
import com.galberio.nsio.DefaultCommStatus;

public class TestESXiDryrun {

	/**
	 * Only "-dryrun" or "-real" is accepted. A missing or other argument exits with -1.
	 */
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
				System.out.println("Wrong parameter for TestESXiDryrun");
				System.exit(-1);
			}
		}
		// dummy initialization
		NetMan.cs = new DefaultCommStatus(new VirtualUps());
		// The handler thread, started by the constructor, is non-daemon.

		NetMan.servers.add(new ESXiManager(forReal));
		// set a valid UPS config value for the test run
		Configuration.dataUPSConf[0] = "GPSER11201RU".getBytes();

		try {
			ESXiManager.execute(forReal);
			
			ESXiManager.logger.info(forReal?ESXiWorker.REAL_RUN:ESXiWorker.DRY_RUN, "End of test run");
			
			// Exiting explicitly is needed because the handler thread would otherwise keep the JVM
			// running. After an exception the process exits with -1.
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

}
