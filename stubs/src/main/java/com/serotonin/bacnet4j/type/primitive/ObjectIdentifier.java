/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnet object identifier: application tag 12, object type in the top 10 bits, instance in the low 22.
 */
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import java.io.ByteArrayOutputStream;

public class ObjectIdentifier extends Encodable {

	private final ObjectType objectType;
	private final int instanceNumber;

	public ObjectIdentifier(ObjectType objectType, int instanceNumber) {
		this.objectType = objectType;
		this.instanceNumber = instanceNumber;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		writeTag(out, 12, false, 4);
		writeValue(out);
	}

	/** The four octets without a tag, as the context tagged forms use them. */
	public void writeValue(ByteArrayOutputStream out) {
		int v = objectType.intValue() << 22 | instanceNumber;
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectIdentifier && ((ObjectIdentifier) o).objectType.equals(objectType)
				&& ((ObjectIdentifier) o).instanceNumber == instanceNumber;
	}

	@Override
	public int hashCode() {
		return objectType.intValue() << 22 | instanceNumber;
	}
}
