/*
 * Stores all arguments in the NTP flash data, then runs /tmp/changentp with the first argument.
 */
package com.galberio.setup;

import java.io.IOException;

public class SetNTPConf {
	public static void main(String s[]) throws IOException {

		Setup.writeFlash(Configuration.dataNTP, s);
		Setup.execTmpProgram("/tmp/changentp", s[0]);
	}
}
