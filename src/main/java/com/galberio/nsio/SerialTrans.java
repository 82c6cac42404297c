package com.galberio.nsio;

import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pass-through on the second port: a request frame arriving on serial0 (or on the serialN socket,
 * see SerialNetwork) is written to the UPS and the UPS's reply is written back. Serial's scheduler
 * calls serialTrans between two of its own commands, so the device line is free meanwhile.
 */
public class SerialTrans extends Serial0Interface {

	static final Logger logger = LoggerFactory.getLogger(SerialTrans.class);

	public SerialTrans(InputStream s4in, OutputStream s4out, InputStream s0in, OutputStream s0out) {
		this.s4in = s4in;
		this.s4out = s4out;
		setS0(s0in, s0out);
	}

	@Override
	public void serialTrans() {
		try {
			if (s0in.available() == 0) {
				return;
			}
			rxByte = (byte) s0in.read();
			relay();
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Picks the helper by the first byte held in rxByte: STX starts a GPSER frame, 0x98 a SENTR RAM
	 * read, 0xB0 a 5-byte SENTR command, 0xC0 and above a SENTR request. Any other byte is dropped.
	 */
	boolean relay() throws Exception {
		int b = rxByte & 0xFF;
		if (b == 0x02) {
			transGPSER();
		} else if (b == 0x98) {
			transSENTRRAM((byte) rxByte);
		} else if (b == 0xB0) {
			transSENTRCMD((byte) rxByte);
		} else if (b >= 0xC0) {
			transSENTRLock();
		} else {
			return false;
		}
		return true;
	}
}
