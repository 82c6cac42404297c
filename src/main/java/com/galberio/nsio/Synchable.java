package com.galberio.nsio;

import java.util.Date;

/**
 * A protocol that can set the UPS clock. NetMan's daily clock service calls it when the NTP test
 * passes.
 */
public interface Synchable {

	void syncUpsClock(Date d) throws Exception;
}
