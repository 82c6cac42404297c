/*
 * Stand-in: a small replacement of bacnet4j's API, written for this project from its callers.
 * BACnet/IP on UDP (ASHRAE 135 annex J): BVLC framing of unicast and broadcast NPDUs on the given
 * port; broadcasts go to the given broadcast address.
 */
package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.transport.Transport;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpNetwork {

	static final Logger logger = LoggerFactory.getLogger(IpNetwork.class);

	static final int FORWARDED_NPDU = 0x04;
	static final int ORIGINAL_UNICAST_NPDU = 0x0a;
	static final int ORIGINAL_BROADCAST_NPDU = 0x0b;

	private final String broadcastAddress;
	private final int port;
	private DatagramSocket socket;

	public IpNetwork(String broadcastAddress, int port) {
		this.broadcastAddress = broadcastAddress;
		this.port = port;
	}

	public void initialize(Transport transport) throws IOException {
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		socket.bind(new InetSocketAddress(port));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1500];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					byte[] d = Arrays.copyOf(p.getData(), p.getLength());
					if (d.length < 4 || (d[0] & 0xff) != 0x81)
						continue;
					int function = d[1];
					InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
					if (function == FORWARDED_NPDU && d.length > 10) {
						// the original source's address and port follow the header
						from = new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(d, 4, 8)),
								(d[8] & 0xff) << 8 | (d[9] & 0xff));
						transport.receive(from, Arrays.copyOfRange(d, 10, d.length));
					} else if (function == ORIGINAL_UNICAST_NPDU || function == ORIGINAL_BROADCAST_NPDU) {
						transport.receive(from, Arrays.copyOfRange(d, 4, d.length));
					}
				} catch (Exception e) {
					logger.error("", e);
				}
			}
		}, "BACnet/IP");
		t.setDaemon(true);
		t.start();
	}

	public void send(InetSocketAddress to, byte[] npdu) throws IOException {
		byte[] d = bvlc(ORIGINAL_UNICAST_NPDU, npdu);
		socket.send(new DatagramPacket(d, d.length, to));
	}

	public void sendBroadcast(byte[] npdu) throws IOException {
		byte[] d = bvlc(ORIGINAL_BROADCAST_NPDU, npdu);
		socket.send(new DatagramPacket(d, d.length, InetAddress.getByName(broadcastAddress), port));
	}

	/** BVLC header: type 0x81, function, length of the whole message. */
	private static byte[] bvlc(int function, byte[] npdu) {
		byte[] d = new byte[npdu.length + 4];
		d[0] = (byte) 0x81;
		d[1] = (byte) function;
		d[2] = (byte) (d.length >> 8);
		d[3] = (byte) d.length;
		System.arraycopy(npdu, 0, d, 4, npdu.length);
		return d;
	}
}
