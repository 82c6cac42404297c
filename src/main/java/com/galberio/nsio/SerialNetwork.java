package com.galberio.nsio;

import com.galberio.setup.ConfigDB;

import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * serialN: the pass-through of the second port served over TCP on the port of the setting
 * serialn_port. The connected client's streams take the place of serial0 in the relay; a new
 * client replaces the previous one.
 */
public class SerialNetwork implements Runnable {

	static final Logger logger = LoggerFactory.getLogger(SerialNetwork.class);

	Serial0Interface serialTrans;

	public SerialNetwork(Serial0Interface serialTrans) {
		this.serialTrans = serialTrans;
	}

	@Override
	public void run() {
		try (ServerSocket server = new ServerSocket(ConfigDB.getInt("serialn_port"))) {
			logger.info("serialN listening on port {}", server.getLocalPort());
			Socket client = null;
			while (true) {
				Socket s = server.accept();
				if (client != null) {
					client.close();
				}
				client = s;
				logger.info("serialN client {}", client.getRemoteSocketAddress());
				Serial0Interface.setS0(client.getInputStream(), client.getOutputStream());
			}
		} catch (Exception e) {
			logger.error("serialN stopped", e);
		}
	}
}
