/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnetBinaryPV (ASHRAE 135 clause 21), the values Bacnet uses.
 */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class BinaryPV extends Enumerated {

	public static final BinaryPV inactive = new BinaryPV(0);
	public static final BinaryPV active = new BinaryPV(1);

	public BinaryPV(int value) {
		super(value);
	}
}
