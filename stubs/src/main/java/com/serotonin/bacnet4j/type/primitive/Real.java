/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnet Real: application tag 4, four octets of IEEE-754 single precision, big endian.
 */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import java.io.ByteArrayOutputStream;

public class Real extends Encodable {

	private final float value;

	public Real(float value) {
		this.value = value;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		writeTag(out, 4, false, 4);
		int bits = Float.floatToIntBits(value);
		out.write(bits >> 24);
		out.write(bits >> 16);
		out.write(bits >> 8);
		out.write(bits);
	}
}
