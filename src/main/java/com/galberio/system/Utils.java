package com.galberio.system;

public class Utils {

	public static int startShellProcess(String command) throws Exception {
		// Split on whitespace only; no shell interprets quotes or pipes.
		Process p = Runtime.getRuntime().exec(command);
		// Drain both output streams so the child process cannot block on a full pipe
		StreamGobbler errorGobbler1 = new
				StreamGobbler(p.getErrorStream(), "ERROR");
		StreamGobbler outputGobbler1 = new
				StreamGobbler(p.getInputStream(), "OUTPUT");
		errorGobbler1.start();
		outputGobbler1.start();

		// Waiting first keeps exitValue from throwing while the process runs.
		p.waitFor();
		return p.exitValue();
	}
}
