package com.fenlavan.system;

/**
 * Array helpers of the old platform API.
 */
public class ArrayUtils {

	public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * True when length bytes of a from aOff equal those of b from bOff.
	 */
	public static boolean arrayComp(byte[] a, int aOff, byte[] b, int bOff, int length) {
		if (aOff + length > a.length || bOff + length > b.length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (a[aOff + i] != b[bOff + i]) {
				return false;
			}
		}
		return true;
	}

	public static void arrayFill(byte[] a, int offset, int length, byte value) {
		for (int i = offset; i < offset + length; i++) {
			a[i] = value;
		}
	}
}
