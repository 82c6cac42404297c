/*
 * Checks ConfigDB's typed lookups over settings written by Settings.reset. A missing key gives an
 * empty string, an empty array, false or the caller's default, while getInt throws IOException; it
 * also checks exact key matching and the JSON export format.
 */
package com.galberio.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galberio.Settings;

import java.io.IOException;

import org.junit.Test;

public class ConfigDBTest {

	@Test
	public void lookupsOfPresentAndMissingKeys() throws Exception {
		Settings.reset("udp_port", "5000", "http_enable", "true", "name", "it's");
		assertEquals(5000, ConfigDB.getInt("udp_port"));
		assertTrue(ConfigDB.getBool("http_enable"));
		assertEquals("it's", ConfigDB.get("name"));

		assertEquals("", ConfigDB.get("missing"));
		assertEquals(0, ConfigDB.getNotNull("missing").length);
		assertFalse(ConfigDB.getBool("missing"));
		assertEquals(7, ConfigDB.getIntWithDefault("missing", 7));
		try {
			ConfigDB.getInt("missing");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void keyWithUnderscoreIsNotMixedWithAnother() throws Exception {
		// The keys differ only where one has an underscore and the other a digit, so a lookup or
		// delete that let the underscore match any character would hit both.
		Settings.reset("table_ssh_server11", "b", "table_ssh_server_1", "a");
		assertEquals("a", ConfigDB.get("table_ssh_server_1"));
		ConfigDB.delete("table_ssh_server_1");
		assertEquals("b", ConfigDB.get("table_ssh_server11"));
	}

	@Test
	public void fullJsonHasNoTrailingComma() throws Exception {
		Settings.reset("udp_port", "4000", "http_enable", "true");
		// Entries must keep insertion order with CRLF line ends, the boolean must be unquoted
		// while the port stays a quoted string, and no comma may follow the last entry.
		assertEquals("{\r\n\"udp_port\": \"4000\",\r\n\"http_enable\": true\r\n}\r\n", ConfigDB.RequestJsonWithSecrets());
	}
}
