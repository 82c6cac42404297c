package com.galberio.nsio;

import com.galberio.NetMan;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;

/**
 * Test support: what NetMan sets before it builds a driver. The drivers open /dev/ptmx (a new
 * pseudo-terminal each time) as UPS line and second line; tests hand accept the replies.
 */
class Drivers {

	static VirtualUps prepare(String prtk) throws Exception {
		Settings.reset();
		Configuration.dataUPSConf[0] = prtk.getBytes();
		VirtualUps u = new VirtualUps();
		NetMan.u = u;
		NetMan.OVERRIDE_SERIAL = "";
		NetMan.serial2 = "/dev/ptmx";
		NetMan.cs = new DefaultCommStatus(u);
		return u;
	}
}
