/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnet Enumerated: application tag 9, the value as an unsigned number in the fewest octets.
 */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import java.io.ByteArrayOutputStream;

public class Enumerated extends Encodable {

	private final int value;

	public Enumerated(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		writeUnsigned(out, 9, false, value);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Enumerated) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
