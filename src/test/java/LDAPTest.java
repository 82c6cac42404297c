/*
 * Checks the access level the LDAP program derives from group membership: it builds a throwaway
 * slapd directory in a temp folder, loads it, starts slapd on loopback port 3899, then runs the
 * program once per login and compares its exit code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.Programs;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * LDAP against Debian's slapd on loopback: a directory with an admin group (memberUid), a power
 * group (member) and a user in neither.
 */
public class LDAPTest {

	// a directory that, like many, takes a bind with a DN and no password as an anonymous bind
	static final String CONF = "allow bind_anon_dn\ninclude /etc/ldap/schema/core.schema\ninclude /etc/ldap/schema/cosine.schema\n"
			+ "include /etc/ldap/schema/nis.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\n"
			+ "database mdb\nsuffix \"dc=test\"\nrootdn \"cn=root,dc=test\"\ndirectory DIR\n";
	/**
	 * Three users, each with the password name-pw; the admins group lists one by memberUid, the
	 * power group another by DN.
	 */
	static final String LDIF = "dn: dc=test\nobjectClass: dcObject\nobjectClass: organization\ndc: test\no: test\n\n"
			+ "dn: ou=users,dc=test\nobjectClass: organizationalUnit\nou: users\n\n"
			+ user("alice") + user("bob") + user("carol")
			+ "dn: cn=admins,dc=test\nobjectClass: posixGroup\ncn: admins\ngidNumber: 1\nmemberUid: alice\n\n"
			+ "dn: cn=power,dc=test\nobjectClass: groupOfNames\ncn: power\nmember: cn=bob,ou=users,dc=test\n\n";

	static String user(String name) {
		return "dn: cn=" + name + ",ou=users,dc=test\nobjectClass: person\ncn: " + name + "\nsn: " + name
				+ "\nuserPassword: " + name + "-pw\n\n";
	}

	/**
	 * Runs the LDAP program in a separate JVM with the server URL, user base, admin and power
	 * group DNs and the credentials; the test expects exit 0 for admin, 1 for power, and 2 for no
	 * group or a failed login.
	 */
	static int login(String user, String password) throws Exception {
		return Programs.exec(new String[0], Programs.java("LDAP", "ldap://127.0.0.1:3899", "ou=users,dc=test", "cn=admins,dc=test",
				"cn=power,dc=test", user, password)).exit;
	}

	@Test
	public void groupsGiveTheAccessLevel() throws Exception {
		File dir = Files.createTempDirectory("slapd").toFile();
		Files.write(new File(dir, "slapd.conf").toPath(), CONF.replace("DIR", dir.getPath()).getBytes());
		Files.write(new File(dir, "data.ldif").toPath(), LDIF.getBytes());
		// slapadd loads the LDIF into the mdb directory offline, before slapd starts.
		assertEquals(0, Programs.exec(new String[0], "slapadd", "-f", dir + "/slapd.conf", "-l", dir + "/data.ldif").exit);
		Process slapd = new ProcessBuilder("slapd", "-d", "0", "-f", dir + "/slapd.conf", "-h", "ldap://127.0.0.1:3899/").start();
		try {
			// Polls until slapd accepts TCP connections.
			assertTrue(Programs.waitFor(() -> {
				try (Socket s = new Socket("127.0.0.1", 3899)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}));
			assertEquals(0, login("alice", "alice-pw"));
			assertEquals(1, login("bob", "bob-pw"));
			assertEquals(2, login("carol", "carol-pw"));
			assertEquals(2, login("alice", "wrong"));
			assertEquals(2, login("alice", "")); // no password: an anonymous bind, not alice's
		} finally {
			// Stopping and waiting frees port 3899 for later runs.
			slapd.destroy();
			slapd.waitFor();
		}
	}
}
