package com.fenlavan.slush.command.sled;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer that text is appended to.
 */
public class ByteBuffer {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void append(char c) {
		out.write((byte) c);
	}

	public void append(String s) {
		byte[] b = s.getBytes();
		out.write(b, 0, b.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
