package com.serotonin.bacnet4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;

import java.util.Arrays;

import org.junit.Test;

public class LocalDeviceTest {

	LocalDevice d = new LocalDevice(5, new Transport(new IpNetwork("127.0.0.1", 0)));

	/** ReadProperty of binary-input [instance], property [prop]: the value between the opening and closing tag 3. */
	byte[] read(int instance, int prop) {
		byte[] r = d.handleApdu(new byte[] { 0, 5, 1, 12, 0x0c, 0, (byte) 0xc0, 0, (byte) instance, 0x19, (byte) prop });
		return r[0] == 0x30 ? Arrays.copyOfRange(r, 11, r.length - 1) : r;
	}

	@Test
	public void encodesPropertiesAndErrors() {
		BACnetObject o = new BACnetObject(d, d.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
		d.addObject(o);
		o.setProperty(PropertyIdentifier.objectName, new CharacterString("Mains"));
		o.setProperty(PropertyIdentifier.presentValue, BinaryPV.active);
		o.setProperty(PropertyIdentifier.statusFlags, new StatusFlags(true, false, false, true));

		assertArrayEquals(new byte[] { 0x75, 6, 0, 'M', 'a', 'i', 'n', 's' }, read(0, 77));
		assertArrayEquals(new byte[] { (byte) 0x91, 1 }, read(0, 85));
		assertArrayEquals(new byte[] { (byte) 0x82, 4, (byte) 0x90 }, read(0, 111));
		// unknown object: error class object, code unknown-object; unknown property likewise
		assertArrayEquals(new byte[] { 0x50, 1, 12, (byte) 0x91, 1, (byte) 0x91, 31 }, read(1, 85));
		assertArrayEquals(new byte[] { 0x50, 1, 12, (byte) 0x91, 2, (byte) 0x91, 32 }, read(0, 117));
	}

	@Test
	public void whoIsInRangeGetsIAm() {
		assertNull(d.handleApdu(new byte[] { 0x10, 8, 0x09, 0, 0x19, 4 }));
		assertArrayEquals(new byte[] { 0x10, 0, (byte) 0xc4, 2, 0, 0, 5, 0x22, 5, (byte) 0xc4, (byte) 0x91, 3, 0x21, 0 },
				d.handleApdu(new byte[] { 0x10, 8, 0x09, 0, 0x19, 9 }));
	}
}
