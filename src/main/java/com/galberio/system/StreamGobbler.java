/*
 * Reads a child process's output or error stream to its end on a separate thread, logging each
 * line at debug level prefixed with type, so the stream never fills up and stalls the process.
 */
package com.galberio.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains a process stream on its own thread, logging each line under the given type.
 */
public class StreamGobbler extends Thread {

	static final Logger logger = LoggerFactory.getLogger(StreamGobbler.class);

	private final InputStream is;
	private final String type;

	public StreamGobbler(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	@Override
	public void run() {
		// try-with-resources closes the stream once it ends or reading fails.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			String line;
			while ((line = br.readLine()) != null) {
				logger.debug("{}> {}", type, line);
			}
		} catch (IOException e) {
			logger.error("", e);
		}
	}
}
