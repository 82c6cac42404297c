/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnet Boolean: application tag 1, the value is the tag's length field, no content octets.
 */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import java.io.ByteArrayOutputStream;

public class Boolean extends Encodable {

	private final boolean value;

	public Boolean(boolean value) {
		this.value = value;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		writeTag(out, 1, false, value ? 1 : 0);
	}
}
