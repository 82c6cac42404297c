package com.galberio;

import com.galberio.setup.ConfigDB;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test support: the settings store /home/ftproot/cfg/config.db, made from the shipped schema and
 * emptied, then filled with the given key/value pairs.
 */
public class Settings {

	public static void reset(String... keyValues) throws Exception {
		new File("/home/ftproot/cfg").mkdirs();
		String schema = new String(Settings.class.getResourceAsStream("/config.sql").readAllBytes());
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:/home/ftproot/cfg/config.db");
				Statement s = c.createStatement()) {
			s.executeUpdate(schema.replaceAll("--[^\n]*", ""));
			s.executeUpdate("DELETE FROM cfg");
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			ConfigDB.set(keyValues[i], keyValues[i + 1]);
		}
	}
}
