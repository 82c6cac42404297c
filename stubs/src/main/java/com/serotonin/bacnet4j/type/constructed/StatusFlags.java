/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnetStatusFlags: a bit string of 4 bits (in-alarm, fault, overridden, out-of-service),
 * application tag 8: an octet with the count of unused bits, then the bits from the most significant one.
 */
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import java.io.ByteArrayOutputStream;

public class StatusFlags extends Encodable {

	private final boolean[] flags;

	public StatusFlags(boolean inAlarm, boolean fault, boolean overridden, boolean outOfService) {
		flags = new boolean[] { inAlarm, fault, overridden, outOfService };
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		int bits = 0;
		for (int i = 0; i < flags.length; i++)
			if (flags[i])
				bits |= 0x80 >> i;
		writeTag(out, 8, false, 2);
		out.write(8 - flags.length);
		out.write(bits);
	}
}
