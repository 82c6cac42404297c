/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * A BACnet object of the local device: its properties as set through setProperty, read back by
 * the ReadProperty service.
 */
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BACnetObject {

	private final ObjectIdentifier id;
	// set by the updating thread, read by the network thread
	private final Map<PropertyIdentifier, Encodable> properties = new ConcurrentHashMap<>();

	public BACnetObject(LocalDevice localDevice, ObjectIdentifier id) {
		this.id = id;
		properties.put(PropertyIdentifier.objectIdentifier, id);
		properties.put(PropertyIdentifier.objectType, id.getObjectType());
	}

	public ObjectIdentifier getId() {
		return id;
	}

	public void setProperty(PropertyIdentifier pid, Encodable value) {
		properties.put(pid, value);
	}

	public Encodable getProperty(PropertyIdentifier pid) {
		return properties.get(pid);
	}
}
