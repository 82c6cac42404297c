/*
 * Stand-in: a small replacement of bacnet4j's API (no registry serves the library), written for
 * this project from the calls of com.galberio.bacnet.Bacnet. The local BACnet device: its device
 * object and the objects added to it; it answers Who-Is with I-Am and ReadProperty with the
 * property's value, or with an error for an unknown object or property (ASHRAE 135 clauses 15.5,
 * 16.10, 20.1).
 */
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalDevice {

	static final int SERVICE_I_AM = 0;
	static final int SERVICE_WHO_IS = 8;
	static final int SERVICE_READ_PROPERTY = 12;
	static final int MAX_APDU = 1476;
	static final int NO_SEGMENTATION = 3;
	static final int VENDOR_ID = 0;

	private final Transport transport;
	private final BACnetObject configuration;
	private final Map<ObjectIdentifier, BACnetObject> objects = new ConcurrentHashMap<>();

	public LocalDevice(int deviceInstance, Transport transport) {
		this.transport = transport;
		configuration = new BACnetObject(this, new ObjectIdentifier(ObjectType.device, deviceInstance));
		addObject(configuration);
	}

	public BACnetObject getConfiguration() {
		return configuration;
	}

	/** The lowest instance number of this type not yet used by an added object. */
	public ObjectIdentifier getNextInstanceObjectIdentifier(ObjectType type) {
		int i = 0;
		while (objects.containsKey(new ObjectIdentifier(type, i)))
			i++;
		return new ObjectIdentifier(type, i);
	}

	public void addObject(BACnetObject object) {
		objects.put(object.getId(), object);
	}

	/** Opens the network: from now on requests are answered. */
	public void initialize() throws IOException {
		transport.initialize(this);
	}

	/** The I-Am APDU: device identifier, max APDU accepted, segmentation, vendor. */
	public byte[] getIAm() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x10);
		out.write(SERVICE_I_AM);
		configuration.getId().write(out);
		Encodable.writeUnsigned(out, 2, false, MAX_APDU);
		new Enumerated(NO_SEGMENTATION).write(out);
		Encodable.writeUnsigned(out, 2, false, VENDOR_ID);
		return out.toByteArray();
	}

	public void sendGlobalBroadcast(byte[] apdu) throws IOException {
		transport.sendBroadcast(apdu);
	}

	/** Handles a received APDU; returns the APDU to send back to its sender, or null. */
	public byte[] handleApdu(byte[] apdu) {
		int type = (apdu[0] & 0xff) >> 4;
		if (type == 1 && apdu[1] == SERVICE_WHO_IS)
			return whoIsMatches(apdu) ? getIAm() : null;
		// confirmed request, not segmented
		if (type != 0 || (apdu[0] & 0x08) != 0)
			return null;
		int invokeId = apdu[2] & 0xff;
		if ((apdu[3] & 0xff) != SERVICE_READ_PROPERTY)
			return new byte[] { 0x60, (byte) invokeId, 9 }; // reject: unrecognized service
		// [0] object identifier, [1] property identifier
		int oid = (int) readUnsigned(apdu, 5, 4);
		ObjectIdentifier id = new ObjectIdentifier(new ObjectType(oid >>> 22), oid & 0x3fffff);
		PropertyIdentifier pid = new PropertyIdentifier((int) readUnsigned(apdu, 10, apdu[9] & 7));
		BACnetObject object = objects.get(id);
		if (object == null)
			return error(invokeId, 1, 31); // object, unknown-object
		Encodable value = object.getProperty(pid);
		if (value == null)
			return error(invokeId, 2, 32); // property, unknown-property
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x30);
		out.write(invokeId);
		out.write(SERVICE_READ_PROPERTY);
		Encodable.writeTag(out, 0, true, 4);
		id.writeValue(out);
		Encodable.writeUnsigned(out, 1, true, pid.intValue());
		out.write(0x3e);
		value.write(out);
		out.write(0x3f);
		return out.toByteArray();
	}

	/** Who-Is without a range, or with [0] low and [1] high limits around this device's instance. */
	private boolean whoIsMatches(byte[] apdu) {
		if (apdu.length <= 2)
			return true;
		int lowLen = apdu[2] & 7;
		long low = readUnsigned(apdu, 3, lowLen);
		long high = readUnsigned(apdu, 4 + lowLen, apdu[3 + lowLen] & 7);
		int instance = configuration.getId().getInstanceNumber();
		return low <= instance && instance <= high;
	}

	private static byte[] error(int invokeId, int errorClass, int errorCode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x50);
		out.write(invokeId);
		out.write(SERVICE_READ_PROPERTY);
		new Enumerated(errorClass).write(out);
		new Enumerated(errorCode).write(out);
		return out.toByteArray();
	}

	private static long readUnsigned(byte[] b, int pos, int len) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v = v << 8 | (b[pos + i] & 0xff);
		return v;
	}
}
