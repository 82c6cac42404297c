/*
 * Answers UDP requests on a configured port with fixed-layout byte frames built from the device
 * state kept by NetMan. A background UPDater thread rebuilds the identification, status and device
 * frames, then sleeps two seconds and repeats; it raises ready after a pass that completes. The
 * constructor waits for that flag before binding the socket and retries every five seconds on
 * failure. startserver then loops forever: it receives a datagram, optionally drops senders
 * rejected by the access list, and under the devData lock lets decode choose a frame by the
 * request's first byte and send it back to the sender.
 */
package com.galberio;

import com.galberio.setup.ConfigDB;
import com.fenlavan.slush.Slush;
import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.TINIOS;
import com.fenlavan.tininet.TINIDatagramSocket;
import com.fenlavan.tininet.TININet;
import com.galberio.nsio.SENTR;
import com.galberio.setup.Configuration;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpLegacyServer {

	static final Logger logger = LoggerFactory.getLogger(UdpLegacyServer.class);
	/**
	 * Static and assigned only by the constructor, so startserver needs a constructor to have
	 * finished first or receive has no socket to use.
	 */
	private static DatagramSocket socket;

	/**
	 * Holds the last received buffer and then the reply; getIdentData reads from it.
	 */
	private byte[] b;

	private UPDater upd = new UPDater();

	public UdpLegacyServer() {
		boolean notInitialized = true;

		Thread t = new Thread(upd, "UDP Updater");
		t.start();

		while (notInitialized) {
			try {
				// do initialization here
				ip = InetAddress.getLocalHost().getAddress();
				// setIdentData reads ipaddress and OSINFO, and the updater started above may reach
				// it before they are set here; an exception in such a pass is logged and leaves
				// ready false.
				ipaddress = TININet.getIPAddressV4().getBytes();
				ArrayUtils.arraycopy(ipaddress, 0, broadcastData, 120, ipaddress.length);
				// The label goes to broadcast offset 16 and the raw firmware version to offset 48.
				byte[] s = ("Netman 204 - " + Slush.SLUSH_VERSION).getBytes();
				OSINFO = ("Netman 204 - " + new String(TINIOS.getTINIOSFirmwareVersion())).getBytes();

				ArrayUtils.arraycopy(s, 0, broadcastData, 16, s.length);
				s = TINIOS.getTINIOSFirmwareVersion();
				ArrayUtils.arraycopy(s, 0, broadcastData, 48, s.length);
				
				logger.info("Creating UDP");
				// wait for the first data update, then create the UDP socket
				while (!ready) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						logger.error(null, ex);
					}
				}
				// If binding fails, the whole try runs again after five seconds; ready is already
				// true by then, so the wait loop passes at once.
				socket = new TINIDatagramSocket(ConfigDB.getInt("udp_port"));
				notInitialized = false;
			}
			// if initialization fails
			// this will catch it
			catch (Exception e) {
				logger.error(null, e);
			}
			// if initialization failed, wait before retrying
			if (notInitialized) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
					logger.error(null, ex);
				}
			}
		}
	}

	/**
	 * When the first access mask equals these four 0xFF bytes, the firewall check is switched off
	 * even if enabled.
	 */
	public static final byte[] GRANT_ALL = { (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
	public boolean checkAccessList = false;

	/**
	 * Starts the server.
	 *
	 */
	public void startserver() {

		// test start

		checkAccessList = ConfigDB.getBool("firewall_enable");
		logger.info("UDP firewall " + checkAccessList);
		// enable only if any entry is defined
		if (checkAccessList) {
			// Compares only the first four bytes of accessMask[0].
			checkAccessList = !ArrayUtils.arrayComp(Configuration.accessMask[0], 0, GRANT_ALL, 0, GRANT_ALL.length);
			logger.info("UDP firewall after test " + checkAccessList);
		}

		// test end

		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		DatagramPacket psend = new DatagramPacket(new byte[1024], 1024);
		// Only the first four bytes receive the sender's address; the rest stay zero.
		byte[] address = new byte[18];

		logger.debug("Starting cycle...");
		while (true) {
			try {

				// receive shrinks the packet length to the last datagram's size, so it is reset to
				// the full buffer before each call.
				p.setLength(1024);
				socket.receive(p);
				System.arraycopy(p.getAddress().getAddress(), 0, address, 0, 4);
				// Rejected senders get no reply at all.
				if (checkAccessList && !NetMan.grantAccessFor(address)) {
					continue;
				}

				// getData returns the packet's own backing buffer, so decode reads the request in
				// place.
				b = p.getData();
				// The updater writes devData under this same lock, so a reply is never built from
				// a half-rebuilt device frame.
				synchronized (devData) {
					b = decode(b, p);
					if (b != null) {
						psend.setData(b);
						psend.setLength(b.length);
						psend.setAddress(p.getAddress());
						psend.setPort(p.getPort());

						socket.send(psend);
					}
				}

			} catch (Exception e) {
				// A failing packet is printed and the loop goes on to the next one.
				e.printStackTrace();
			}

		}

	}

	/**
	 * Decodes received byte array and returns appropriate response from UPS device
	 * arrays
	 *
	 *
	 * @return Datagram response to be sent to client
	 */
	public static byte[] decode(byte[] b, DatagramPacket p) {
		// Byte 2 of the request is a 1-based device number, turned 0-based here.
		int device = b[2] - 1;
		// All frames this class builds set byte 14 to 1, so one of its own replies looped back is
		// never answered.
		if (b[14] != 0)
			return null;

		// Byte 0 picks the reply: 1 identification, 3 status, 14 shutdown, 15 command, 16
		// broadcast, anything else the device frame. For 15 with bytes 16-17 = 0F 00 and 18-19 =
		// 05 02, type is 15 and delay 517.
		if (b[0] == 1) {
			return crypt(identData);
		}

		if (b[0] == 3) {
			return crypt(statusData);
		}

		if (b[0] == 14) {
			return crypt(setShutdown(device, intCodeValue(b, 16), intCodeValue(b, 18), p));
		}

		if (b[0] == 15) {
			return crypt(setCommand(device, intCodeValue(b, 16), intCodeValue(b, 18)));
		}

		if (b[0] == 16) {
			// The broadcast frame is not stamped with the password; its byte 262 only flags
			// whether one is set.
			return setBroadcastData(device);
		}

		return crypt(devData);
	}

	/**
	 * Provides UDP password implementation
	 *
	 *
	 * @param b
	 *            byte array
	 * @return byte array
	 */
	private static byte[] crypt(byte[] b) {
		// Writes into the shared frame itself and returns the same array, so bytes 12-13 of every
		// stamped frame hold the password afterwards.
		b[12] = Configuration.udpPassword[0];
		b[13] = Configuration.udpPassword[1];

		return b;
	}

	// *** Device's byte array code starts here
	private static byte[] broadcastData = new byte[264];
	private static byte[] identData = new byte[143];
	private static byte[] ip = null, ipaddress = null;
	/**
	 * One status buffer serves status, shutdown and command replies; byte 0 holds the code of
	 * whichever last wrote it until the updater resets it to 3.
	 */
	static byte[] statusData = new byte[95], st = "OK".getBytes();
	static byte[] devData = new byte[690];
	static byte[] timet = "Tue Jan 23 10:25:13 2001".getBytes();
	static byte[] zeros = "00000000".getBytes();

	/**
	 * Runs once at class load, so Configuration and NetMan values read here are fixed for the
	 * broadcast frame unless fixIdentification or setBroadcastData later changes it.
	 */
	static
	{
		ArrayUtils.arraycopy(Configuration.dataUPSConf[1], 0, broadcastData, 140, Configuration.dataUPSConf[1].length);

		// Byte 263 is 0x7a when 1-wire is enabled, otherwise 0.
		broadcastData[263] = (byte) (Configuration.isEnabled1Wire() ? 0x7a : 0x00);

		// Byte 160 takes a code from the first NetMan type test that matches, in this order.
		if (NetMan.isGPSER1())
			broadcastData[160] = (byte) 0x15;
		else if (NetMan.isIRSER()) {
			if (NetMan.isSensors())
				broadcastData[160] = (byte) 0x08;
			else
				broadcastData[160] = (byte) 0x07;
		} else if (NetMan.isSISER())
			broadcastData[160] = (byte) 0x16;
		else if (NetMan.isGPSER3())
			broadcastData[160] = (byte) 0x1E;
		else
			broadcastData[160] = (byte) 0x0e;

		ArrayUtils.arraycopy(Configuration.dataUPSConf[3], 0, broadcastData, 162, Configuration.dataUPSConf[3].length);
		broadcastData[178] = (byte) 0x01; // maxTrappers is 1 always
		ArrayUtils.arraycopy(Configuration.dataUPSConf[0], 0, broadcastData, 180, Configuration.dataUPSConf[0].length);
		broadcastData[260] = (byte) 0xFF;
		broadcastData[261] = (byte) 0xFF;

		// Byte 262 becomes 1 when either password byte is nonzero.
		if (Configuration.udpPassword[0] != 0 || Configuration.udpPassword[1] != 0)
			broadcastData[262] = (byte) 0x01;

		broadcastData[0] = (byte) 0x10;
		broadcastData[1] = (byte) 0x00;
		broadcastData[2] = (byte) 0x01;
		broadcastData[4] = (byte) 0x00;
		broadcastData[5] = (byte) 0x00;
		broadcastData[6] = (byte) 0x01;
		broadcastData[7] = (byte) 0x00;
		broadcastData[8] = (byte) 0xf8;
		broadcastData[14] = (byte) 0x01;
		broadcastData[15] = (byte) 0x00;

		identData = new byte[143];
		statusData = new byte[95];
		st = "OK".getBytes();
		devData = new byte[690];
		timet = "Tue Jan 23 10:25:13 2001".getBytes();
		zeros = "00000000".getBytes();
	}

	/**
	 * Byte 185 is the sixth byte of dataUPSConf[0], copied to offset 180 at load; this matches the
	 * override at identData 128 (123 + 5) and the 0x1F code in setIdentData.
	 */
	public static void fixIdentification() {
		if (NetMan.isGPSER3() && NetMan.u.UPSTYPE == '7') {
			broadcastData[185] = ((byte) '4');
			broadcastData[160] = (byte) 0x1F;
		}
	}

	/**
	 * Refreshes the link and device status on every broadcast request rather than on the updater's
	 * cycle.
	 */
	public static byte[] setBroadcastData(int device) {
		ArrayUtils.arraycopy(NetMan.comstatus, 0, broadcastData, 200, NetMan.comstatus.length);
		ArrayUtils.arraycopy(NetMan.status, 0, broadcastData, 230, NetMan.status.length);
		return broadcastData;

	}

	static byte[] OSINFO;

	public static void setIdentData(int device) {
		// Only the first 12 bytes of dataUPSConf[0] are copied, filling offsets 123 to 134.
		ArrayUtils.arraycopy(Configuration.dataUPSConf[0], 0, identData, 123, 12);
		ArrayUtils.arraycopy(OSINFO, 0, identData, 59, OSINFO.length);
		ArrayUtils.arraycopy(Slush.APP_VERSION, 0, identData, 93, Slush.APP_VERSION.length);

		// Placed after the copy above so the override of its sixth byte is not overwritten.
		if (NetMan.isGPSER3() && NetMan.u.UPSTYPE == '7') {
			identData[128] = ((byte) '4');
		}
		ArrayUtils.arraycopy(Configuration.dataUPSConf[1], 0, identData, 16, Configuration.dataUPSConf[1].length);
		ArrayUtils.arraycopy(ipaddress, 0, identData, 36, ipaddress.length);
		identData[56] = (byte) 0x01; // soft watchdog enable = 1 always
		identData[58] = (byte) 0x01; // maxTrappers = 1 always
		// Same selection chain as the static block, except that GPSER3 with UPSTYPE '7' gives 0x1F
		// instead of 0x1E.
		if (NetMan.isGPSER1())
			identData[89] = (byte) 0x15;
		else if (NetMan.isIRSER()) {
			if (NetMan.isSensors())
				identData[89] = (byte) 0x08;
			else
				identData[89] = (byte) 0x07;
		} else if (NetMan.isSISER())
			identData[89] = (byte) 0x16;
		else if (NetMan.isGPSER3()) {
			if (NetMan.u.UPSTYPE == '7')
				identData[89] = (byte) 0x1F;
			else
				identData[89] = (byte) 0x1E;
		} else
			identData[89] = (byte) 0x0e;
		identData[108] = (byte) 0xFF;
		identData[107] = (byte) 0xFF;
		identData[0] = (byte) 0x01;
		identData[2] = (byte) 0x01;
		identData[6] = (byte) 0x01;
		identData[8] = (byte) 0x8f;
		identData[14] = (byte) 0x01;
	}

	/**
	 * Prints bytes 122 to 134 of the last received buffer, end exclusive.
	 */
	void getIdentData(int device) {
		System.out.println("name:" + getString(b, 122, 135));
	}

	public static void setStatusData(int device) {
		statusData[0] = (byte) 0x03;
		statusData[2] = (byte) 0x01;
		statusData[6] = (byte) 0x01;
		statusData[8] = (byte) 0x4f;
		statusData[14] = (byte) 0x01;
	}

	void getStatusData(int device) {
	}

	/**
	 * Clears the whole frame first so a flag or value set on an earlier pass cannot linger; the
	 * updater calls it under the devData lock.
	 */
	public static void setDevData(int device) {
		ArrayUtils.arrayFill(devData, 0, devData.length, (byte) 0);
		if (NetMan.commLost)
			devData[16] = (byte) 0xfe; // on/off status
		// Byte 17 collects alarm bits; on battery with low battery it is 0x04 | 0x02 = 0x06.
		if (!NetMan.u.OUTPUTPOWERED)
			devData[17] |= (byte) 0x20;
		if (NetMan.u.BATTERYWORK)
			devData[17] |= (byte) 0x04;
		if (NetMan.u.BATTERYLOW)
			devData[17] |= (byte) 0x02;
		if (NetMan.u.ONBYPASS)
			devData[17] |= (byte) 0x08;
		if (NetMan.u.ALARMOVERLOAD)
			devData[17] |= (byte) 0x01;
		if (NetMan.u.ALARMTEMPERATUR)
			devData[17] |= (byte) 0x40;
		if (NetMan.u.UPSFAILURE)
			devData[17] |= (byte) 0x10;

		// Each value takes two little-endian bytes, so offsets advance in steps of two.
		valueCodeInt(devData, NetMan.u.MODELSENTR, 232);
		valueCodeInt(devData, NetMan.u.UPSSWINT, 262);
		valueCodeInt(devData, NetMan.u.INPUTVOLTAGE, 266);
		valueCodeInt(devData, NetMan.u.INPUTVOLTAGE2, 268);
		valueCodeInt(devData, NetMan.u.INPUTVOLTAGE3, 270);
		valueCodeInt(devData, NetMan.u.INPUTCURRENT, 272);
		valueCodeInt(devData, NetMan.u.INPUTCURRENT2, 274);
		valueCodeInt(devData, NetMan.u.INPUTCURRENT3, 276);
		valueCodeInt(devData, (int) NetMan.u.INPUTFREQUENCY, 278);
		valueCodeInt(devData, NetMan.u.OUTPUTVOLTAGE, 280);
		valueCodeInt(devData, NetMan.u.OUTPUTVOLTAGE2, 282);
		// ATS/STS units report BYPASSVOLTAGE2 where other units report output phase 3.
		if (NetMan.isATSSTS())
			valueCodeInt(devData, NetMan.u.BYPASSVOLTAGE2, 284);
		else
			valueCodeInt(devData, NetMan.u.OUTPUTVOLTAGE3, 284);
		// PDUs report eight outlet currents in place of the output current, load and battery
		// fields.
		if (NetMan.isPDU()) {
			valueCodeInt(devData, NetMan.u.INPUTCURRENT, 272);
			valueCodeInt(devData, NetMan.u.IOUT[0], 286);
			valueCodeInt(devData, NetMan.u.IOUT[1], 288);
			valueCodeInt(devData, NetMan.u.IOUT[2], 290);
			valueCodeInt(devData, NetMan.u.IOUT[3], 298);
			valueCodeInt(devData, NetMan.u.IOUT[4], 300);
			valueCodeInt(devData, NetMan.u.IOUT[5], 302);
			valueCodeInt(devData, NetMan.u.IOUT[6], 310);
			valueCodeInt(devData, NetMan.u.IOUT[7], 312);
		} else {
			valueCodeInt(devData, NetMan.u.OUTPUTCURRENT, 286);
			valueCodeInt(devData, NetMan.u.OUTPUTCURRENT2, 288);
			valueCodeInt(devData, NetMan.u.OUTPUTCURRENT3, 290);
			valueCodeInt(devData, NetMan.u.OUTPUTLOAD, 292);
			valueCodeInt(devData, NetMan.u.OUTPUTLOAD2, 294);
			valueCodeInt(devData, NetMan.u.OUTPUTLOAD3, 296);
			valueCodeInt(devData, NetMan.u.OUTPUTCURRENTP1, 298);
			valueCodeInt(devData, NetMan.u.OUTPUTCURRENTP2, 300);
			valueCodeInt(devData, NetMan.u.OUTPUTCURRENTP3, 302);
			valueCodeInt(devData, (int) NetMan.u.OUTPUTFREQUENCY, 304);
			valueCodeInt(devData, NetMan.u.BATTERYESTTIME, 306);
			valueCodeInt(devData, NetMan.u.BATTERYESTCHARG, 308);
			// GPSER1 battery voltage is sent unscaled; others are divided by 10, so 2705 becomes
			// 270.
			if (NetMan.isGPSER1())
				valueCodeInt(devData, NetMan.u.BATTERYVOLTAGE, 310);
			else
				valueCodeInt(devData, NetMan.u.BATTERYVOLTAGE / 10, 310);
			if (!NetMan.isGPSER1())
				valueCodeInt(devData, NetMan.u.BATTERYCURRENT, 312);
		}
		ArrayUtils.arraycopy(st, 0, devData, 18, 2);
		ArrayUtils.arraycopy(NetMan.status, 0, devData, 82, NetMan.status.length);
		ArrayUtils.arraycopy(timet, 0, devData, 52, 24);
		ArrayUtils.arraycopy(NetMan.u.UPSSWVERSION, 0, devData, 540, NetMan.u.UPSSWVERSION.length);
		// The zeros are written first so offsets 504 to 511 keep zero padding when TESTNUMBER is
		// shorter than eight bytes.
		ArrayUtils.arraycopy(zeros, 0, devData, 504, 8);
		ArrayUtils.arraycopy(NetMan.u.TESTNUMBER, 0, devData, 504, NetMan.u.TESTNUMBER.length);
		ArrayUtils.arraycopy(NetMan.u.UPSMODEL, 0, devData, 522, NetMan.u.UPSMODEL.length);

		devData[0] = (byte) 0x04;
		devData[2] = (byte) 0x01;
		devData[6] = (byte) 0x01;
		devData[8] = (byte) 0xb2;
		devData[9] = (byte) 0x02;
		devData[14] = (byte) 0x01;

		devData[48] = (byte) 0xb3;
		devData[49] = (byte) 0x72;
		devData[50] = (byte) 0xea;
		devData[51] = (byte) 0x40;

		// Byte 314 is 1 when the battery is not charging.
		if (!NetMan.u.BATTERYCHARGING)
			devData[314] = (byte) 0x01;
		devData[316] = NetMan.u.B11;
		devData[318] = NetMan.u.B12;
		devData[319] = NetMan.u.B13;
		devData[320] = NetMan.u.B14;
		devData[321] = NetMan.u.B15;
		devData[322] = NetMan.u.B16;
		devData[323] = NetMan.u.B17;
		devData[344] = NetMan.u.INTERNALALARM;
		devData[346] = (byte) NetMan.u.SYSTEMTEMP;
		devData[348] = NetMan.u.RECTTEMP;
		devData[350] = NetMan.u.INVTEMP;
		valueCodeInt(devData, NetMan.u.NOMINALBATTCAP, 352);
		valueCodeInt(devData, NetMan.u.TEMPOAUTONRID, 356);
		valueCodeInt(devData, NetMan.u.HYSTORFUNZ, 366);
		valueCodeInt(devData, NetMan.u.HYSTORBAT, 368);
		valueCodeInt(devData, NetMan.u.HYSTNUMBAT, 370);
		valueCodeInt(devData, NetMan.u.HYSTNUMSHC, 372);
		ArrayUtils.arraycopy(NetMan.u.FIRSTACTIVATION, 0, devData, 374, 8);

		if (NetMan.isATSSTS()) {
			valueCodeInt(devData, NetMan.u.PHASEDIFF, 406);
			valueCodeInt(devData, NetMan.u.OUTPUTVOLTAGE3, 408);
		} else {
			valueCodeInt(devData, NetMan.u.BYPASSVOLTAGE, 406);
			valueCodeInt(devData, NetMan.u.BYPASSVOLTAGE2, 408);
		}

		valueCodeInt(devData, NetMan.u.BYPASSVOLTAGE3, 410);
		valueCodeInt(devData, (int) NetMan.u.BYPASSFREQUENCY, 412);
		devData[414] = NetMan.u.CONFIG1;
		devData[416] = NetMan.u.CONFIG2;
		devData[417] = NetMan.u.CONFIG3;
		devData[418] = NetMan.u.CONFIG4;
		// Byte 494 becomes 1 when any CONFIG byte is nonzero, or below when a non-GPSER1 unit's
		// output is unpowered.
		if (NetMan.u.CONFIG1 != 0 || NetMan.u.CONFIG2 != 0 || NetMan.u.CONFIG3 != 0 || NetMan.u.CONFIG4 != 0)
			devData[494] = (byte) 0x01;

		if (!(NetMan.isGPSER1() || NetMan.u.OUTPUTPOWERED))
			devData[494] = (byte) 0x01;

		ArrayUtils.arraycopy(NetMan.u.STATUSCODE, 0, devData, 432, 12);
		ArrayUtils.arraycopy(NetMan.u.STATUSCODETT2, 0, devData, 444, 22);
		if (NetMan.u.UPSLOCK)
			devData[558] = (byte) 0x01;
		// GPSER1 with IOCONFIGURATION '1' sends nominal power unscaled, other GPSER1 divide by
		// 100, all others by 1000; 10000 VA becomes 100 or 10.
		int npv = NetMan.u.NOMINALPOWERVA;
		if (NetMan.isGPSER1()) {
			if (NetMan.u.IOCONFIGURATION != '1')
				npv /= 100;
		} else
			npv /= 1000;

		valueCodeInt(devData, npv, 564);
		npv = NetMan.u.NOMINALPOWERW;
		if (NetMan.isGPSER1()) {
			if (NetMan.u.IOCONFIGURATION != '1')
				npv /= 100;
		} else
			npv /= 1000;
		valueCodeInt(devData, npv, 566);
		valueCodeInt(devData, NetMan.u.NOMINALBATTVOLT, 568);
		valueCodeInt(devData, NetMan.u.BATTERYNUMBER, 570);
		valueCodeInt(devData, NetMan.u.NOMINALOUTVOLT, 638);
		if (NetMan.u.BOOSTACT)
			devData[664] = (byte) 0x01;
		if (NetMan.u.BUCKACT)
			devData[666] = (byte) 0x01;
		devData[674] = (byte) NetMan.u.IOCONFIGURATION; // conf com
		devData[675] = (byte) NetMan.u.UPSTYPE; // type
		devData[676] = (byte) NetMan.u.BOOSTCONF;// iboost
		devData[677] = (byte) NetMan.u.BUCKCONF;// ibuck
		devData[678] = (byte) NetMan.u.ERRORCONTRL;// control
		devData[679] = (byte) NetMan.u.POWERSS;
		devData[680] = (byte) NetMan.u.BATTERYBENCHES;
		// The battery count is stored as an ASCII digit, so 3 becomes '3'.
		devData[681] = (byte) (NetMan.u.BATTERYNUMBER + '0');
		valueCodeInt(devData, NetMan.u.NOMINALOUTFREQ, 686);

		// Copies 103 bytes, filling offsets 112 to 214.
		System.arraycopy(SENTR.packCopy, 0, devData, 112, 103);
		// 1-wire start
		ArrayUtils.arraycopy(NetMan.u.ONEWIRE, 0, devData, 640, 24);
		ArrayUtils.arraycopy(NetMan.u.ONEWIRECOMM, 0, devData, 668, 6);
		// 1-wire end
	}

	public static void updateSISERBinary(byte[] resp) {
		// Byte 8 of resp gives the payload length, read unsigned, and the payload starts at byte
		// 9.
		ArrayUtils.arraycopy(resp, 9, devData, 112, resp[8] & 0xFF);
	}

	public static void updateSISERText(byte[] resp) {
		// Same layout as the binary update, landing at offset 572.
		ArrayUtils.arraycopy(resp, 9, devData, 572, resp[8]);
	}

	/**
	 * Unlike setDevData it does not clear the frame, so data written by the two SISER update
	 * methods stays in place.
	 */
	public static void setSISERDevData() {

		devData[0] = (byte) 0x04;
		devData[2] = (byte) 0x01;
		devData[6] = (byte) 0x01;
		devData[8] = (byte) 0xb2;
		devData[9] = (byte) 0x02;
		devData[14] = (byte) 0x01;

		if (NetMan.commLost)
			devData[16] = (byte) 0x7d; // on/off status SISER
		else
			devData[16] = (byte) 0x00; // on/off status SISER

	}

	/**
	 * sec and min come from request bytes 16-17 and 18-19; the sender is logged before the command
	 * is issued.
	 */
	static byte[] setShutdown(int device, int sec, int min, DatagramPacket p) {
		logger.warn("Shutdown/restore from {}", p.getAddress());

		NetMan.commandShutdownRestore(sec, min, (byte) 0x00);

		statusData[0] = (byte) 0x0e;
		statusData[2] = (byte) 0x01;
		statusData[6] = (byte) 0x01;
		statusData[8] = (byte) 0x4f;
		statusData[14] = (byte) 0x01;

		return statusData;
	}

	/**
	 * Sets command
	 */
	static byte[] setCommand(int device, int type, int delay) {

		// Unknown types run no command but still get the status reply.
		switch (type) {

		case 0x04: // Battery test
			NetMan.testBattery();
			break;
		case 0x05: // Panel test
			NetMan.testPanel();
			break;
		case 0x06:
			// Event life
			NetMan.commandDelete();
			break;
		case 0x0B: // on/off
			NetMan.commandOnBypass();
			break;
		case 0x0F: // delayed shut
			// The delay is split into its high and low bytes: 517 (0x0205) gives 2 and 5.
			NetMan.commandOutputSwitch((delay & 0xff00) >> 8, delay & 0xff);
			break;
		}

		statusData[0] = (byte) 0x0f;
		statusData[2] = (byte) 0x01;
		statusData[6] = (byte) 0x01;
		statusData[8] = (byte) 0x4f;
		statusData[14] = (byte) 0x01;

		return statusData;
	}

	/**
	 * volatile so the constructor's wait loop sees the updater thread's write.
	 */
	volatile boolean ready = false;
	class UPDater implements Runnable {
		public void run() {
			while (true) {
				try {

					setIdentData(0);
					setStatusData(0);

					if (NetMan.isSISER()) {

						synchronized (devData) {
							setSISERDevData();
							// Fills the same 1-wire offsets as setDevData does.
							ArrayUtils.arraycopy(NetMan.u.ONEWIRE, 0, devData, 640, 24);
							ArrayUtils.arraycopy(NetMan.u.ONEWIRECOMM, 0, devData, 668, 6);
						}
					} else {
						synchronized (devData) {
							setDevData(0);
						}
					}

					// Set only after a pass finishes without an exception.
					ready = true;

				} catch (Exception e) {
					logger.error(null, e);
				}

				try {
					// An interrupt is ignored and the loop keeps running.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Encodes a 2-byte little-endian integer into a byte array.
	 */
	static void valueCodeInt(byte[] b, int value, int pos) {
		// For 517 this writes 0x05 then 0x02; bits above 16 are dropped and -1 gives FF FF.
		b[pos] = (byte) ((value) & 0xff);
		b[++pos] = (byte) (value >>> 8);
	}

	/**
	 * Decodes a 2-byte little-endian integer from a byte array.
	 */
	static int intCodeValue(byte[] b, int pos) {
		// Reads the result unsigned, 0 to 65535, so 05 02 gives 517.
		return (b[pos] & 0xff) + ((b[pos + 1] & 0xff) * 256);

	}

	/**
	 * Each byte is cast straight to char, so bytes from 0x80 up become chars U+FF80 to U+FFFF; end
	 * is exclusive.
	 */
	String getString(byte[] b, int start, int end) {
		String s = "";

		for (int i = start; i < end; i++) {
			s += (char) b[i];
		}

		return s;
	}
}
