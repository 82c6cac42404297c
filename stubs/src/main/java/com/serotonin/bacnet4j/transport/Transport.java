/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * The network layer (NPDU, ASHRAE 135 clause 6.2): strips the NPDU header of what IpNetwork
 * receives, hands the APDU to the LocalDevice and sends its answer back, addressed to the remote
 * network the request came from when it came through a router.
 */
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class Transport {

	private final IpNetwork network;
	private LocalDevice localDevice;

	public Transport(IpNetwork network) {
		this.network = network;
	}

	public void initialize(LocalDevice localDevice) throws IOException {
		this.localDevice = localDevice;
		network.initialize(this);
	}

	public void sendBroadcast(byte[] apdu) throws IOException {
		network.sendBroadcast(npdu(null, apdu));
	}

	public void receive(InetSocketAddress from, byte[] npdu) throws IOException {
		if (npdu.length < 3 || npdu[0] != 1)
			return;
		int control = npdu[1];
		int pos = 2;
		if ((control & 0x20) != 0) // DNET, DLEN, DADR
			pos += 3 + (npdu[pos + 2] & 0xff);
		byte[] source = null;
		if ((control & 0x08) != 0) { // SNET, SLEN, SADR
			int start = pos;
			pos += 3 + (npdu[pos + 2] & 0xff);
			source = Arrays.copyOfRange(npdu, start, pos);
		}
		if ((control & 0x20) != 0) // hop count
			pos++;
		if ((control & 0x80) != 0 || pos >= npdu.length) // network layer message
			return;
		byte[] reply = localDevice.handleApdu(Arrays.copyOfRange(npdu, pos, npdu.length));
		if (reply != null)
			network.send(from, npdu(source, reply));
	}

	/** NPDU header (version 1, no reply expected), with the remote source as destination if any. */
	private static byte[] npdu(byte[] destination, byte[] apdu) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		if (destination == null) {
			out.write(0);
		} else {
			out.write(0x20);
			out.write(destination, 0, destination.length);
			out.write(255);
		}
		out.write(apdu, 0, apdu.length);
		return out.toByteArray();
	}
}
