package com.galberio.nsio;

/**
 * The check of a frame STX ... check ETX: four digits, each '0' plus a nibble, most significant
 * first, just before the ETX, over the bytes between STX and the check digits.
 */
public class Integrity {

	private static int sum(byte[] b, int size) {
		int s = 0;
		for (int i = 1; i < size - 5; i++) {
			s += b[i] & 0xFF;
		}
		return s & 0xFFFF;
	}

	/**
	 * The common CRC-CCITT: polynomial 0x1021, initial value 0xFFFF.
	 */
	private static int crc(byte[] b, int size) {
		int crc = 0xFFFF;
		for (int i = 1; i < size - 5; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private static void put(byte[] b, int size, int value) {
		for (int i = 0; i < 4; i++) {
			b[size - 2 - i] = (byte) ('0' + ((value >> (4 * i)) & 0x0F));
		}
	}

	private static boolean check(byte[] b, int size, int value) {
		if (size < 6) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (b[size - 2 - i] != (byte) ('0' + ((value >> (4 * i)) & 0x0F))) {
				return false;
			}
		}
		return true;
	}

	public static void checkSum(byte[] b) {
		put(b, b.length, sum(b, b.length));
	}

	public static boolean checkcheckSum(byte[] b, int size) {
		return check(b, size, sum(b, size));
	}

	public static void crc_ccitt(byte[] b) {
		put(b, b.length, crc(b, b.length));
	}

	public static boolean checkcrc_ccitt(byte[] b, int size) {
		return check(b, size, crc(b, size));
	}
}
