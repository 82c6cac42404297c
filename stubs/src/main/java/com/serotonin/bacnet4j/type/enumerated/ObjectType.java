/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnetObjectType (ASHRAE 135 clause 21), the types Bacnet uses and the device itself.
 */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class ObjectType extends Enumerated {

	public static final ObjectType analogInput = new ObjectType(0);
	public static final ObjectType analogOutput = new ObjectType(1);
	public static final ObjectType binaryInput = new ObjectType(3);
	public static final ObjectType device = new ObjectType(8);

	public ObjectType(int value) {
		super(value);
	}
}
