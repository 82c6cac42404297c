package com.galberio.nsio;

import com.galberio.setup.Configuration;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pass-through on the second port when a modem is attached to it (modem transmit on): the modem
 * is initialised once with the modem_init string, a RING is answered, and after CONNECT the
 * frames are relayed as SerialTrans does until the modem reports NO CARRIER.
 */
public class SerialModem3 extends SerialTrans {

	public SerialModem3(InputStream s4in, OutputStream s4out, InputStream s0in, OutputStream s0out) {
		super(s4in, s4out, s0in, s0out);
	}

	@Override
	public void serialTrans() {
		try {
			if (!preinitModem) {
				s0out.write(Configuration.dataModem[3]);
				s0out.write('\r');
				preinitModem = true;
			}
			if (s0in.available() == 0) {
				return;
			}
			rxByte = (byte) s0in.read();
			if (modemData && relay()) {
				return;
			}
			// not a frame: a line of the modem's text
			StringBuilder text = new StringBuilder().append((char) (rxByte & 0xFF));
			timeout = 0;
			timeoutMAX = 4; // 4x 50ms = 200ms for the rest of the line
			while (timeout < timeoutMAX) {
				tick();
				while (s0in.available() > 0) {
					text.append((char) s0in.read());
				}
			}
			String t = text.toString();
			if (t.contains("NO CARRIER")) {
				modemData = false;
			} else if (t.contains("CONNECT")) {
				modemData = true;
			} else if (t.contains("RING")) {
				s0out.write("ATA\r".getBytes());
			}
			logger.debug("modem: {}", t.trim());
		} catch (Exception e) {
			logger.error("", e);
		}
	}
}
