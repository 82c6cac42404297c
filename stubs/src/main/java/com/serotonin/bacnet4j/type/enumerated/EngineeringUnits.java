/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnetEngineeringUnits (ASHRAE 135 clause 21), the units Bacnet uses.
 */
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class EngineeringUnits extends Enumerated {

	public static final EngineeringUnits amperes = new EngineeringUnits(3);
	public static final EngineeringUnits volts = new EngineeringUnits(5);
	public static final EngineeringUnits voltAmperes = new EngineeringUnits(8);
	public static final EngineeringUnits hertz = new EngineeringUnits(27);
	public static final EngineeringUnits watts = new EngineeringUnits(47);
	public static final EngineeringUnits degreesCelsius = new EngineeringUnits(62);
	public static final EngineeringUnits minutes = new EngineeringUnits(72);
	public static final EngineeringUnits noUnits = new EngineeringUnits(95);
	public static final EngineeringUnits percent = new EngineeringUnits(98);

	public EngineeringUnits(int value) {
		super(value);
	}
}
