/*
 * Adapts a jssc port to an OutputStream. Each write goes out in one writeBytes call, and any
 * SerialPortException is rethrown as IOException.
 */
package com.galberio.nsio;

import java.io.IOException;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * An OutputStream over a jssc SerialPort.
 */
public class SerialLowOutput extends OutputStream {

	private final SerialPort port;

	public SerialLowOutput(SerialPort port) {
		this.port = port;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// writeBytes takes a whole array, so the range from off is copied out first.
		byte[] data = new byte[len];
		System.arraycopy(b, off, data, 0, len);
		try {
			port.writeBytes(data);
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}
}
