/*
 * Sends one test email through Emailer2 after loading email_event_send_ucom from ConfigDB and
 * installing a VirtualUps, exiting with the value mailEvent returns, or -1 after an exception.
 */
package com.galberio.setup;

import com.galberio.Emailer2;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;

public class TestEmail {

	public static void main(String[] args) {
		NetMan.email_event_send_ucom=ConfigDB.getBool("email_event_send_ucom");

		NetMan.u = new VirtualUps();
		try {
			new Emailer2(false);
			System.exit(Emailer2.mailEvent((byte) 0xFF, "Test email".getBytes(),
					true));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(-1);
	}
}
