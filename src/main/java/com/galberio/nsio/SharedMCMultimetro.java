package com.galberio.nsio;

import com.galberio.NetMan;
import com.galberio.data.Multimetro;
import com.galberio.data.VirtualUps;

import java.util.Map;

/**
 * multimetr_enable: a multimeter's values come from the program that reads it, which rewrites
 * FILE every second with one flat JSON object whose keys are the fields of Multimetro (e.g.
 * {"v1": 230, "i1": 52, "f": 500}, in the units VirtualUps uses). The phase voltages, currents,
 * frequency and powers go into NetMan.u; a file not rewritten since the last look counts as a
 * lost packet.
 */
public class SharedMCMultimetro extends SharedMemoryConsumer {

	static final String FILE = "/tmp/multimetro.json";

	Multimetro m = new Multimetro();

	@Override
	public void run() {
		while (true) {
			try {
				Map<String, String> values = read(FILE);
				if (values == null) {
					NetMan.cs.commLost();
				} else {
					fill(m, values);
					VirtualUps u = NetMan.u;
					u.OUTPUTVOLTAGE = m.v1;
					u.OUTPUTVOLTAGE2 = m.v2;
					u.OUTPUTVOLTAGE3 = m.v3;
					u.OUTPUTCURRENT = m.i1;
					u.OUTPUTCURRENT2 = m.i2;
					u.OUTPUTCURRENT3 = m.i3;
					u.OUTPUTFREQUENCY = m.f;
					u.OUTPUTPOWER = m.p;
					u.OUTPUTPOWERVA1 = m.s;
					NetMan.cs.commResumed();
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}
}
