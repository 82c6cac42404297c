package com.fenlavan.tininet;

import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * The old platform's datagram socket: a DatagramSocket bound to a local port.
 */
public class TINIDatagramSocket extends DatagramSocket {

	public TINIDatagramSocket(int port) throws SocketException {
		super(port);
	}
}
