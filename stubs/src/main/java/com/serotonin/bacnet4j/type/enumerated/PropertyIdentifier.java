/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnetPropertyIdentifier (ASHRAE 135 clause 21), the properties Bacnet sets and the two every
 * object has (its identifier and type).
 */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class PropertyIdentifier extends Enumerated {

	public static final PropertyIdentifier activeText = new PropertyIdentifier(4);
	public static final PropertyIdentifier inactiveText = new PropertyIdentifier(46);
	public static final PropertyIdentifier objectIdentifier = new PropertyIdentifier(75);
	public static final PropertyIdentifier objectName = new PropertyIdentifier(77);
	public static final PropertyIdentifier objectType = new PropertyIdentifier(79);
	public static final PropertyIdentifier outOfService = new PropertyIdentifier(81);
	public static final PropertyIdentifier presentValue = new PropertyIdentifier(85);
	public static final PropertyIdentifier statusFlags = new PropertyIdentifier(111);
	public static final PropertyIdentifier units = new PropertyIdentifier(117);

	public PropertyIdentifier(int value) {
		super(value);
	}
}
