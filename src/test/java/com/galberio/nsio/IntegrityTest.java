package com.galberio.nsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntegrityTest {

	// GPSER's identification request carries fixed check digits "0131"
	static final byte[] GI = {0x02, 0x20, 0x21, 0x47, 0x49, 0x30, 0x30, 0x30, 0x31, 0x33, 0x31, 0x03};

	@Test
	public void checkSumAcceptsAndRejects() {
		byte[] b = GI.clone();
		assertTrue(Integrity.checkcheckSum(b, b.length));
		b[0] = 0;
		Integrity.checkSum(b);
		assertEquals("0131", new String(b, 7, 4));
		b[4] = 'N';
		assertFalse(Integrity.checkcheckSum(b, b.length));
	}

	@Test
	public void crcCcittAcceptsAndRejects() {
		byte[] b = ("\u00021234567890000\u0003").getBytes();
		Integrity.crc_ccitt(b);
		// CRC-CCITT of "123456789" is 0x29B1, written '0' plus each nibble
		assertEquals("29;1", new String(b, 10, 4));
		assertTrue(Integrity.checkcrc_ccitt(b, b.length));
		assertFalse(Integrity.checkcheckSum(b, b.length));
		b[3] = '4';
		assertFalse(Integrity.checkcrc_ccitt(b, b.length));
	}

	@Test
	public void decoders() {
		byte[] b = "\u0002 !GM001:2;414243440000\u0003".getBytes();
		assertEquals(0x1A2B, Protocol.decodeBinary(b, 7, 4));
		assertEquals(0x1A2B41, Protocol.decodeTripleBinary(b, 7));
		// two words from byte 7: four characters of two digits each
		assertEquals("\u001a+AB", Protocol.decodeASCII(b, 2));
	}
}
