package com.galberio;

import java.net.Socket;

/**
 * Test support: Debian's openssh-server on 127.0.0.1:22 (started here when none runs) and the
 * stand-ins of stubs/run/netman copied to /run/netman.
 */
public class SshPeer {

	static Process sshd;

	public static void start() throws Exception {
		sh("mkdir -p /run/sshd && cp -r stubs/run/netman /run/");
		if (!listening()) {
			sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-o", "ListenAddress=127.0.0.1:22").inheritIO().start();
			while (!listening())
				Thread.sleep(100);
		}
	}

	public static void stop() {
		if (sshd != null)
			sshd.destroy();
		sshd = null;
	}

	public static void sh(String cmd) throws Exception {
		new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor();
	}

	static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", 22)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
