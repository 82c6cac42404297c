package com.galberio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.NetMan;
import com.galberio.Programs;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;

import java.io.File;

import org.junit.Test;

/**
 * The JSON feed for the web pages: live-data.json, rewritten about once a second, parses as JSON
 * when an active event has no JSON entry and when 1-Wire slot 0 is not listed.
 */
public class JSONwriterTest {

	static final File LIVE = new File("/var/log/web/live-data.json");

	@Test
	public void liveDataParsesWithUnlistedEventAndSlotZero() throws Exception {
		Settings.reset();
		Configuration.dataUPSConf[0] = "GPSER19601RU".getBytes();
		NetMan.u = new VirtualUps();
		NetMan.cs = new DefaultCommStatus(NetMan.u);
		NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_LOW, true);
		// ON_BYPASS comes after BATTERY_LOW and has no JSON entry
		NetMan.cs.bypass();
		// slot 0: A/D converter (not listed), slot 1: temperature
		NetMan.u.ONEWIRE[0] = 3;
		NetMan.u.ONEWIRE[4] = 0;
		new File("/var/log/web").mkdirs();
		LIVE.delete();
		Thread t = new Thread(new JSONwriter(NetMan.u));
		t.setDaemon(true);
		t.start();
		assertTrue(Programs.waitFor(LIVE::exists));
		Programs r = Programs.exec(new String[0], "python3", "-c", "import json; d = json.load(open('" + LIVE
				+ "')); print([a['alarm'] for a in d['alarms']], [s['id'] for s in d['sensors']])");
		assertEquals("['Low battery'] [1]\n", r.out);
	}
}
