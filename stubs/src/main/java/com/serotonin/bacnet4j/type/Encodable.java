/*
 * Stand-in: a small replacement of bacnet4j's API (no registry serves the library), written for
 * this project from the calls of com.galberio.bacnet.Bacnet/BacValueHash. Base of the values a
 * BACnet object holds: each one writes itself with its BACnet application tag (ASHRAE 135 clause 20.2).
 */
package com.serotonin.bacnet4j.type;

import java.io.ByteArrayOutputStream;

public abstract class Encodable {

	/** Writes the value as an application-tagged BACnet primitive (or sequence of them). */
	public abstract void write(ByteArrayOutputStream out);

	/** Tag octet: tag number in the high nibble, class bit (context specific), length (5 = extended). */
	public static void writeTag(ByteArrayOutputStream out, int tagNumber, boolean context, int length) {
		int classBit = context ? 0x08 : 0;
		if (length <= 4) {
			out.write(tagNumber << 4 | classBit | length);
		} else {
			out.write(tagNumber << 4 | classBit | 5);
			if (length <= 253) {
				out.write(length);
			} else {
				out.write(254);
				out.write(length >> 8);
				out.write(length);
			}
		}
	}

	/** An unsigned (or enumerated) value in as few octets as it needs, big endian. */
	public static void writeUnsigned(ByteArrayOutputStream out, int tagNumber, boolean context, long value) {
		int n = 1;
		while (n < 4 && value >>> (8 * n) != 0)
			n++;
		writeTag(out, tagNumber, context, n);
		for (int i = n - 1; i >= 0; i--)
			out.write((int) (value >>> (8 * i)));
	}
}
