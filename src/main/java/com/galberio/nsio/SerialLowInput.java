/*
 * Adapts a jssc port to the InputStream the drivers read. SISER.accept polls available() before
 * each read. Every SerialPortException is rethrown as IOException.
 */
package com.galberio.nsio;

import java.io.IOException;
import java.io.InputStream;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * An InputStream over a jssc SerialPort. read() waits for a byte.
 */
public class SerialLowInput extends InputStream {

	private final SerialPort port;

	public SerialLowInput(SerialPort port) {
		this.port = port;
	}

	@Override
	public int read() throws IOException {
		try {
			return port.readBytes(1)[0] & 0xFF;
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// Asks for at least one byte, so with nothing buffered the call waits rather than
		// returning 0. It takes no more than len. For example, len 10 with 3 bytes buffered reads
		// 3.
		int n = Math.max(1, Math.min(len, available()));
		try {
			byte[] data = port.readBytes(n);
			System.arraycopy(data, 0, b, off, data.length);
			return data.length;
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int available() throws IOException {
		try {
			return Math.max(0, port.getInputBufferBytesCount());
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}

	@Override
	public long skip(long n) throws IOException {
		// Drops only bytes already buffered and never waits for more.
		int count = (int) Math.min(n, available());
		if (count > 0) {
			read(new byte[count], 0, count);
		}
		return count;
	}
}
