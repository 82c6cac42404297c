package com.galberio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: the programs run as the card runs them, each in a child java (their mains may call
 * System.exit), and the stand-ins of the card's scripts installed to their paths.
 */
public class Programs {

	public int exit;
	public String out;

	/**
	 * Runs a command; each input string is sent, as typed, once the program has answered the
	 * previous one (its output grew and then stayed quiet for 300 ms).
	 */
	public static Programs exec(String[] input, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try {
				p.getInputStream().transferTo(out);
			} catch (Exception e) {
			}
		});
		reader.start();
		OutputStream in = p.getOutputStream();
		for (String s : input) {
			int before = out.size();
			for (int i = 0; i < 100 && out.size() == before; i++) {
				Thread.sleep(100);
			}
			for (int last = -1; last != out.size(); Thread.sleep(300)) {
				last = out.size();
			}
			in.write(s.getBytes());
			in.flush();
		}
		Programs r = new Programs();
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		reader.join();
		r.out = out.toString();
		r.exit = p.exitValue();
		return r;
	}

	/**
	 * The command running a main class with the test classpath.
	 */
	public static String[] java(String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		return cmd.toArray(new String[0]);
	}

	/**
	 * Installs the stand-ins of stubs/run/netman/extra/bin and stubs/tmp, and the card's system
	 * version file the menu shows.
	 */
	public static void install() throws Exception {
		copyAll(new File("stubs/run/netman/extra/bin"), new File("/run/netman/extra/bin"));
		copyAll(new File("stubs/tmp"), new File("/tmp"));
		File version = new File("/systemversion");
		if (!version.exists()) {
			Files.write(version.toPath(), "test".getBytes());
		}
	}

	static void copyAll(File from, File to) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			File t = new File(to, f.getName());
			Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
			t.setExecutable(true);
		}
	}

	/**
	 * Waits up to 10 s for a condition met by a program that runs on its own.
	 */
	public static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}
}
