package com.galberio.nsio;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * device_json: the device's values come from the program that drives it, which rewrites FILE
 * every second with one flat JSON object whose keys are VirtualUps field names (e.g.
 * {"INPUTVOLTAGE": 230, "BATTERYWORK": false, "UPSMODELJ": "GMI 3000"}). Each second the values
 * of a rewritten file go into NetMan.u; a file not rewritten since the last look counts as a lost
 * packet.
 */
public class SharedMemoryConsumer implements Runnable {

	static final Logger logger = LoggerFactory.getLogger(SharedMemoryConsumer.class);
	static final String FILE = "/tmp/device.json";
	static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)");

	long lastModified;

	@Override
	public void run() {
		while (true) {
			try {
				Map<String, String> values = read(FILE);
				if (values == null) {
					NetMan.cs.commLost();
				} else {
					VirtualUps u = NetMan.u;
					fill(u, values);
					NetMan.cs.commResumed();
					if (u.BATTERYWORK) {
						NetMan.cs.onBattery();
					} else {
						NetMan.cs.onLine();
					}
					if (u.BATTERYLOW) {
						NetMan.cs.batteryLow();
					} else {
						NetMan.cs.batteryNotLow();
					}
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}

	/**
	 * The file's key/value pairs, or null when it is missing or not rewritten since the last call.
	 */
	Map<String, String> read(String name) throws Exception {
		File f = new File(name);
		long m = f.lastModified();
		if (m == 0 || m == lastModified) {
			return null;
		}
		lastModified = m;
		Map<String, String> values = new LinkedHashMap<>();
		Matcher mt = PAIR.matcher(new String(Files.readAllBytes(f.toPath())));
		while (mt.find()) {
			values.put(mt.group(1), mt.group(3) != null ? mt.group(3) : mt.group(2));
		}
		return values;
	}

	/**
	 * Sets each public field of o that a key names; other keys are ignored.
	 */
	static void fill(Object o, Map<String, String> values) {
		for (Map.Entry<String, String> e : values.entrySet()) {
			try {
				Field f = o.getClass().getField(e.getKey());
				Class<?> t = f.getType();
				String v = e.getValue();
				if (t == int.class) {
					f.setInt(o, Integer.parseInt(v));
				} else if (t == long.class) {
					f.setLong(o, Long.parseLong(v));
				} else if (t == float.class) {
					f.setFloat(o, Float.parseFloat(v));
				} else if (t == boolean.class) {
					f.setBoolean(o, Boolean.parseBoolean(v));
				} else if (t == byte.class) {
					f.setByte(o, (byte) Integer.parseInt(v));
				} else if (t == char.class) {
					f.setChar(o, v.charAt(0));
				} else if (t == String.class) {
					f.set(o, v);
				} else if (t == byte[].class) {
					f.set(o, v.getBytes());
				}
			} catch (Exception ex) {
				logger.debug("{} ignored", e.getKey());
			}
		}
	}
}
