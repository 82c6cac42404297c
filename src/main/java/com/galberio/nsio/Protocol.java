package com.galberio.nsio;

import com.galberio.NetMan;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UPS protocol driver. Serial's scheduler writes each command and hands the reply bytes to
 * accept until it returns a final status (Serial.COMMAND_*).
 */
public abstract class Protocol {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected Serial serial;

	public CommStatus commStatus = NetMan.cs;

	public abstract int accept(byte[] data, InputStream buffer);

	/**
	 * Serial calls this before each command; a driver that keeps a partial frame clears it.
	 */
	public void resetComm() {
	}

	/**
	 * Serial calls this when the UPS does not answer a command.
	 */
	public void commTimeout() {
		commStatus.commLost();
	}

	public void scheduleCommand(byte[] cmd, int cmdtype) throws Exception {
		serial.scheduleCommand(cmd, cmdtype);
	}

	public void asyncExecute(byte[] cmd) throws Exception {
		serial.asyncExecute(cmd);
	}

	public void startComm() {
		serial.startComm();
	}

	public boolean isFinishedInit() {
		return serial.finishedInit;
	}

	/**
	 * Reads len digits from b at offset, each '0' plus a nibble, most significant first.
	 */
	public static int decodeBinary(byte[] b, int offset, int len) {
		int value = 0;
		for (int i = offset; i < offset + len; i++) {
			value = (value << 4) | ((b[i] - '0') & 0x0F);
		}
		return value;
	}

	/**
	 * Reads the 6 digits (three bytes) at offset.
	 */
	public static int decodeTripleBinary(byte[] b, int offset) {
		return decodeBinary(b, offset, 6);
	}

	/**
	 * Reads words 16-bit words from the payload at byte 7: two characters a word, each of two
	 * digits.
	 */
	public static String decodeASCII(byte[] b, int words) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words * 2; i++) {
			sb.append((char) decodeBinary(b, 7 + 2 * i, 2));
		}
		return sb.toString();
	}
}
