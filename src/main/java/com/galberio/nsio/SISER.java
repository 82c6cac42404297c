package com.galberio.nsio;

import com.galberio.UdpLegacyServer;
import com.galberio.data.VirtualUps;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Talks to a solar inverter. A frame is 0xAA 0x55, source and destination address (two bytes
 * each), control code, function code, the payload length (byte 8), the payload (from byte 9) and
 * the 16-bit sum of all bytes before it, high byte first. A reply carries the control code of its
 * request and the function code with bit 7 set. The inverter registers first (re-registration,
 * offline enquiry, address 1); then its read-only data (16-bit words, tenths, 65535 where a channel
 * is absent, then the work mode: 0 wait, 1 normal, 2 fault, 3 permanent fault) and its
 * identification text are polled.
 */
public class SISER extends Protocol {

	private static final byte REGISTER = 0x10;
	private static final byte READ = 0x11;
	private static final byte ADDRESS = 0x01;

	private VirtualUps vu;
	private byte[] rxBuffer = new byte[266];
	private int rxPointer;

	public SISER(String port, PrintStream log, VirtualUps vu, int speed) {
		this.vu = vu;
		try {
			serial = new Serial(port, 100 * speed, 8, 1, 0, true, this, log);
		} catch (Exception e) {
			logger.error("", e);
		}
		if (serial != null) {
			serial.setParams(20, 5, System.out, true);
		}
	}

	@Override
	public void resetComm() {
		rxPointer = 0;
	}

	@Override
	public int accept(byte[] data, InputStream buffer) {
		try {
			if (buffer.available() == 0) {
				return 1;
			}
			while (buffer.available() > 0) {
				byte rxByte = (byte) buffer.read();
				// bytes before the 0xAA 0x55 header are dropped
				if ((rxPointer == 0 && rxByte != (byte) 0xAA) || (rxPointer == 1 && rxByte != 0x55)) {
					rxPointer = rxByte == (byte) 0xAA ? 1 : 0;
					continue;
				}
				rxBuffer[rxPointer++] = rxByte;
				if (rxPointer > 8 && rxPointer == 11 + (rxBuffer[8] & 0xFF)) {
					rxPointer = 0;
					if (!checkIntegrity(rxBuffer)) {
						logger.trace("Bad check");
						return 2;
					}
					decode(rxBuffer);
					commStatus.commResumed();
					return 0;
				}
			}
			return 1;
		} catch (Exception e) {
			logger.error("Comm error", e);
			return 2;
		}
	}

	private void decode(byte[] resp) {
		if (resp[6] != READ) {
			return;
		}
		switch (resp[7]) {
		case (byte) 0x80: // read-only data
			UdpLegacyServer.updateSISERBinary(resp);
			vu.OUTPUTVOLTAGE = word(resp, 0); // MPPT 1
			vu.OUTPUTCURRENT = word(resp, 1);
			vu.OUTPUTVOLTAGE2 = word(resp, 2); // MPPT 2
			vu.OUTPUTCURRENT2 = word(resp, 3);
			vu.INPUTVOLTAGE = word(resp, 4); // grid L1
			vu.CURRENTTOGRID = word(resp, 5);
			vu.INPUTVOLTAGE2 = word(resp, 6); // grid L2
			vu.CURRENTTOGRID2 = word(resp, 7);
			vu.INPUTVOLTAGE3 = word(resp, 8); // grid L3
			vu.CURRENTTOGRID3 = word(resp, 9);
			switch (word(resp, 10)) { // work mode
			case 0:
				commStatus.solarWait();
				break;
			case 1:
				commStatus.solarNormal();
				break;
			case 2:
				commStatus.solarFault();
				break;
			case 3:
				commStatus.solarPermanentFault();
				break;
			}
			break;
		case (byte) 0x83: // identification text
			UdpLegacyServer.updateSISERText(resp);
			break;
		}
	}

	/**
	 * The n-th 16-bit word of the payload, high byte first; 65535 where the payload is shorter.
	 */
	private static int word(byte[] resp, int n) {
		if (2 * n + 2 > (resp[8] & 0xFF)) {
			return 65535;
		}
		return ((resp[9 + 2 * n] & 0xFF) << 8) | (resp[10 + 2 * n] & 0xFF);
	}

	private static int sum(byte[] b, int len) {
		int s = 0;
		for (int i = 0; i < len; i++) {
			s += b[i] & 0xFF;
		}
		return s & 0xFFFF;
	}

	static boolean checkIntegrity(byte[] b) {
		int len = 9 + (b[8] & 0xFF);
		int s = sum(b, len);
		return (b[len] & 0xFF) == (s >> 8) && (b[len + 1] & 0xFF) == (s & 0xFF);
	}

	/**
	 * Builds a frame from the card (address 0x0100) to dst.
	 */
	static byte[] frame(int dst, byte control, byte function, byte... payload) {
		byte[] b = new byte[11 + payload.length];
		b[0] = (byte) 0xAA;
		b[1] = 0x55;
		b[2] = 0x01;
		b[3] = 0x00;
		b[4] = (byte) (dst >> 8);
		b[5] = (byte) dst;
		b[6] = control;
		b[7] = function;
		b[8] = (byte) payload.length;
		System.arraycopy(payload, 0, b, 9, payload.length);
		int s = sum(b, 9 + payload.length);
		b[9 + payload.length] = (byte) (s >> 8);
		b[10 + payload.length] = (byte) s;
		return b;
	}

	public byte[] reRegistration() {
		return frame(0, REGISTER, (byte) 0x04);
	}

	public byte[] offlineEnquiry() {
		return frame(0, REGISTER, (byte) 0x00);
	}

	public byte[] sendAddress() {
		return frame(0, REGISTER, (byte) 0x01, ADDRESS);
	}

	public byte[] readOnlyDescription() {
		return frame(ADDRESS, READ, (byte) 0x00);
	}

	public byte[] readID() {
		return frame(ADDRESS, READ, (byte) 0x03);
	}
}
