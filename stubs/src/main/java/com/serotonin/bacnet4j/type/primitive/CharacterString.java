/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnet CharacterString: application tag 7, a character set octet (0 = ISO 10646 UTF-8) and the text.
 */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class CharacterString extends Encodable {

	private final String value;

	public CharacterString(String value) {
		this.value = value;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		byte[] text = value.getBytes(StandardCharsets.UTF_8);
		writeTag(out, 7, false, text.length + 1);
		out.write(0);
		out.write(text, 0, text.length);
	}
}
