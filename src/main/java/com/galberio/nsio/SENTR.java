/*
 * Talks to a UPS over a serial line and turns its reply frames into fields of the shared
 * VirtualUps and into commStatus alarm calls. accept collects bytes into a frame, checkIntegrity
 * verifies its checksum, and decode or decodeComandoEsteso map the fields, chosen by the request
 * byte in data and a flag in the reply. Each decoded frame goes through model, which derives
 * nominal power, battery voltage and model bytes and queues the next request through asyncExecute.
 * Extended frames also keep 104-byte history records in the static Modbus.storico ring and mirror
 * them into a log file, which the constructor reads back to restore logPointer. A background
 * thread re-syncs the UPS clock whenever a marker file appears, using the static 0xB0 command
 * builders, which share a five-byte layout closed by a one-byte sum.
 */
package com.galberio.nsio;

import com.fenlavan.system.ArrayUtils;
import com.galberio.DownloadSENTR;
import com.galberio.Modbus;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.snmp.SNMPv3;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SENTR extends Protocol implements Synchable {

	/**
	 * Shared values object that every decode path writes into; updateValues is called only after
	 * all fields of a frame are set.
	 */
	private VirtualUps vu;

	/**
	 * Receive buffer; accept discards a frame once more than 206 bytes have gathered.
	 */
	byte[] rxBuffer = new byte[512];
	/**
	 * Static copy of the first 103 bytes of the last decoded standard or extended frame,
	 * overwritten by each one.
	 */
	public static byte[] packCopy = new byte[103];
	byte rxByte;
	/**
	 * Count of bytes gathered for the current frame; 0 means accept is waiting for a start byte.
	 */
	int rxPointer;

	/**
	 * Opened on the first extended frame and kept open for every later write.
	 */
	RandomAccessFile fout;

	/**
	 * Three-byte model codes; model picks one by index and updateUPSModel matches on the same
	 * prefixes.
	 */
	byte[][] UPS_MODELS = {
			{ (byte) 'M', (byte) 'P', (byte) 'S' }, { (byte) 'M', (byte) 'H', (byte) 'T' }, { (byte) 'M', (byte) 'H', (byte) 'E' },
			{ (byte) 'N', (byte) 'X', (byte) 'E' } };

	/**
	 * Restores the history write position from the log file, opens the serial port at speed*100
	 * baud (96 gives 9600), then starts the clock-sync thread.
	 */
	public SENTR(String port, PrintStream log, VirtualUps vu, int speed) {
		super();

		try {
			FileInputStream fin = new FileInputStream(new File("/var/log/ucom.log"));
			// The file's first 104 bytes are the current-status record written at offset 0 by
			// decodeComandoEsteso, so only the history that follows it is loaded into the ring.
			fin.skip(104);
			boolean exit = false;
			fin.read(Modbus.storico, 0, Modbus.storico.length);
			fin.close();

			// Walks 104-byte records from offset 104 and stops at the first whose byte 11 (the
			// record index the file writes keep) is zero. If none is zero before the end of the
			// array, writing wraps to 0 and logRotated is set. If the file can't be read, the
			// exception is logged and logPointer keeps its earlier value.
			logPointer = 104;
			while (!exit) {
				if (Modbus.storico[logPointer + 11] == 0) exit = true;
				else {
					logPointer += 104;
					if (logPointer >= Modbus.storico.length) {
						exit = true;
						logPointer = 0;
						logRotated = true;
					}
				}
			}
		}
		catch (Exception ex) {
			logger.error("", ex);
		}

		this.vu = vu;
		try {
			serial = new Serial(port, speed * 100, 8, 1, 0, false, this, log);
		}
		catch (Exception e) {
			logger.error("", e);
		}
		serial.setParams(20, 25, System.out, true);

		// Polls once a second, for as long as the process runs; every exception is logged and the
		// loop goes on.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Date d = new Date();
				File f = new File("/var/log/NTP_OK");

				while (true) {
					try {
						Thread.sleep(1000);
						if (f.exists()) {
							// One Date object is reused and set to the current time before each
							// sync.
							d.setTime(System.currentTimeMillis());
							logger.info("Synched Netman and UPS clocks");

							syncUpsClock(d);

							// Deleting the marker after the sync makes each marker trigger one
							// sync; if syncUpsClock throws, the delete is skipped and the sync is
							// tried again a second later.
							f.delete();
						}
					}

					catch (Exception ex) {
						logger.error("", ex);
					}

				}
			}
		});

		t.start();
	}

	boolean firstRun = true;

	/**
	 * Returns 1 while a frame is still incomplete or no start byte has been seen, 0 after a good
	 * frame has been decoded, and 2 on a checksum failure or any exception.
	 */
	@Override
	public int accept(byte[] data, InputStream buffer) {
		try {
			if (buffer.available() == 0) return 1;

			rxByte = (byte) buffer.read();

			// 0xC0, 0xB0, 0xF0 and 0xE0 start a frame only when none is in progress; inside a
			// frame the same values are ordinary payload.
			if (((rxByte & 0xFF) == 192 || (rxByte & 0xFF) == 176 || (rxByte & 0xFF) == 240 || (rxByte & 0xFF) == 224) && rxPointer == 0) {
				logger.trace(": stx {}", rxByte & 0xFF);
				rxBuffer[0] = rxByte;
				rxPointer = 1;
				return 1;
			}

			if (rxPointer > 0) {
				// Stores this byte, then drains every byte already available in one read and adds
				// the count read to rxPointer.
				rxBuffer[rxPointer++] = rxByte;
				rxPointer += buffer.read(rxBuffer, rxPointer, buffer.available());

				if (rxPointer > 206) {
					logger.trace("Troppo lungo, reset!");
					rxPointer = 0;
				}

				// Expected length is the length byte at index 1 or 103, whichever is larger: a
				// length byte of 42 waits for 103 bytes, one of 162 waits for 162. Completion
				// needs an exact match, so bytes beyond the target keep gathering until the
				// 206-byte reset.
				if (rxPointer == Math.max(rxBuffer[1] & 0xFF, 103)) {
					// Reset before decoding, so the next call starts a new frame even if decode
					// throws.
					rxPointer = 0;
					if (checkIntegrity(rxBuffer)) {
						logger.trace(": CMD OK!");
						decode(data, rxBuffer);
						commStatus.commResumed();
						// The 1500 ms pause holds the calling thread on both the good and the bad
						// path before the result is returned.
						Thread.sleep(1500);

						return 0;
					}
					else {
						logger.trace(": BAD CRC!");
						Thread.sleep(1500);
						return 2;
					}
				}
			}

			return 1;
		}
		catch (Exception e) {
			logger.error("", e);
		}

		return 2;
	}

	@Override
	public void resetComm() {
		rxPointer = 0;
		// Clears any partial frame so the next byte must be a start byte again.
		firstRun = true;
	}

	/**
	 * Five ASCII characters built from the firmware number and copied into vu.UPSSWVERSION.
	 */
	byte[] swversion = new byte[5];

	/**
	 * Scratch load readings reused by both decode paths and overwritten by each frame.
	 */
	int tempout1, tempout2, tempout3, tempout11, tempout22, tempout33;

	/**
	 * data is the request that was sent (data[0] is its command byte) and risposta is the received
	 * frame. A request byte of 0xE0 takes the history path, a reply flagged by bit 0 of byte 100
	 * to a request longer than one byte takes the extended path, and anything else is decoded
	 * here.
	 */
	private void decode(byte[] data, byte[] risposta) {

		// Byte 11 of the reply is the record index: an index outside DownloadSENTR.storico,
		// including any byte of 128 or more (negative as a Java byte), stops the download. Any
		// other nonzero index stores the record and asks for the next one, and index 0 stores the
		// record and ends the download.
		if ((data[0] & 0xff) == 0xE0) { // Comando download storico eventi
			System.out.println("Read record " + risposta[11]);
			int record = risposta[11];
			if (record < 0 || record >= DownloadSENTR.storico.length) {
				DownloadSENTR.downloading = false;
				return;
			}
			System.arraycopy(risposta, 0, DownloadSENTR.storico[record], 0, 103);
			if (risposta[11] != 0) {
				try {
					asyncExecute(readStorico());
				} catch (Exception ex) {
					Logger.getLogger(SENTR.class.getName()).log(Level.SEVERE, null, ex);
				}
			} else {
				DownloadSENTR.downloading = false;
			}
			return;
		}

		// The single-byte requests never reach this branch; only the multi-byte message from
		// binaryMessage3 can.
		if (data.length > 1 && (risposta[100] & 1) != 0) {
			decodeComandoEsteso(data, risposta);
			vu.updateValues();
			return;
		}

		// Little-endian 16-bit value with a signed high byte, e.g. bytes 4 = 0xE8 and 5 = 0x03
		// give 1000.
		int swvint = (risposta[5] * 256) + (risposta[4] & 255);

		vu.UPSSWINT = swvint;

		// model must run before the fields below, since it sets NOMINALPOWERVA, NOMINALPOWERW,
		// IOCONFIGURATION and isMultistandard. isMultistandard depends on the UPSSWINT set just
		// above.
		model((risposta[3] * 256) + (risposta[2] & 255), (risposta[100] & 0x80) != 0, (risposta[76] & 0x08) == 0, (risposta[100] & 1) != 0, (risposta[100] & 0x20) != 0, (risposta[80] & 0x40) != 0);
		// Digits are placed out of order around a dot: 1234 gives '3','4','.','1','2', that is
		// "34.12".
		swversion[3] = (byte) (48 + (swvint / 1000) % 10);
		swversion[4] = (byte) (48 + (swvint / 100) % 10);
		swversion[2] = (byte) ('.');
		swversion[0] = (byte) (48 + (swvint / 10) % 10);
		swversion[1] = (byte) (48 + swvint % 10);
		ArrayUtils.arraycopy(swversion, 0, vu.UPSSWVERSION, 0, 5);
		// Pads bytes 5 to 7 of the version with spaces after the five copied characters.
		vu.UPSSWVERSION[5] = (byte) (' ');
		vu.UPSSWVERSION[6] = (byte) (' ');
		vu.UPSSWVERSION[7] = (byte) (' ');

		vu.BATTERYESTTIME = (risposta[7] * 256) + (risposta[6] & 255);
		vu.BATTERYESTCHARG = risposta[8] & 255;
		// Charged when the estimate is above 95: 96 gives true, 95 gives false.
		vu.BATTERYCHARGED = vu.BATTERYESTCHARG > 95 ? true : false;

		vu.B11 = risposta[11];
		vu.B12 = risposta[12];
		vu.B13 = risposta[13];
		vu.B14 = risposta[14];
		vu.B15 = risposta[15];
		vu.B16 = risposta[16];
		vu.B17 = risposta[17];

		vu.INTERNALALARM = risposta[18];
		vu.TESTINPROGRESS = (risposta[20] & 0x40) != 0 ? true : false;

		// Any of these bits sets UPSFAILURE; the same masks, without byte 31 bit 0x40, decide
		// failure against warning below.
		vu.UPSFAILURE = (risposta[32] & 0xFC) != 0 || (risposta[33] & 0x0F) != 0 || (risposta[34] & 0x40) != 0 || (risposta[31] & 0x40) != 0;

		if ((risposta[31] & 0x80) == 0x80) commStatus.upsOverload();
		else commStatus.upsNorload();

		// A frame whose four bytes are not all zero but set none of the failure masks counts as a
		// warning, e.g. byte 31 = 0x08 alone gives 3.
		if (risposta[31] == 0 && risposta[32] == 0 && risposta[33] == 0 && risposta[34] == 0) vu.SENTRALARM = 0; // No Alarm
		else if ((risposta[32] & 0xFC) == 0 && (risposta[33] & 0x0F) == 0 && (risposta[34] & 0x40) == 0) vu.SENTRALARM = 3; // Alarm Warning
		else vu.SENTRALARM = 2; // Alarm Failure

		// Each set call is paired with its end call on every frame, so the commStatus state
		// follows the latest frame.
		if (vu.SENTRALARM == 3) commStatus.alarmSENTR();
		else commStatus.endalarmSENTR();

		if (vu.SENTRALARM == 2) commStatus.internalalarmSENTR();
		else commStatus.endinternalalarmSENTR();

		// Byte 31 bit 0x08 clears LINEPRESENT here and also sets BATTERYWORK and the SWIN_OPEN
		// event below.
		vu.LINEPRESENT = (risposta[31] & 0x08) == 0x08 ? false : true;
		vu.BOOSTPFC_ON = (risposta[26] & 0x80) == 0x80 ? false : true;
		vu.LINEINTERACTIVE = (risposta[28] & 0x40) != 0 ? true : false;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.ECO_MODE, (risposta[28] & 0x40) != 0);

		vu.REPLACEBATTERY = (risposta[31] & 0x40) != 0 ? true : false;
		if (vu.REPLACEBATTERY) commStatus.batteryDepleted();
		else commStatus.batteryNormal();

		vu.INVERTERON = (risposta[30] & 0x08) == 0x08 ? false : true;
		vu.UPSLOCK = (risposta[32] & 0x08) != 0 ? true : false;
		vu.ALARMOVERLOAD = (risposta[31] & 0x80) == 0x80 ? true : false;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, (risposta[31] & 0x04) == 0x04);

		vu.BATTERYWORK = (risposta[31] & 0x08) == 0x08 ? true : false;
		if (vu.BATTERYWORK) commStatus.onBattery();
		else commStatus.onLine();

		vu.BATTERYLOW = (risposta[31] & 0x10) == 0x10 ? true : false;
		if (vu.BATTERYLOW) commStatus.batteryLow();
		else commStatus.batteryNotLow();

		// Any bypass bit in bytes 31 to 33 marks bypass unless byte 34 bit 0x08 is set.
		vu.ONBYPASS = ((risposta[31] & 0x02) != 0 || (risposta[32] & 0x01) != 0 || (risposta[33] & 0x70) != 0) && (risposta[34] & 0x08) == 0;
		if (vu.ONBYPASS) commStatus.bypass();
		else commStatus.inverter();

		// STATUSCODE takes the 12 bytes 19 to 30.
		ArrayUtils.arraycopy(risposta, 19, vu.STATUSCODE, 0, 12);

		vu.CONFIG1 = risposta[31];
		vu.CONFIG2 = risposta[32];
		vu.CONFIG3 = risposta[33];
		vu.CONFIG4 = risposta[34];

		commStatus.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_UPS, (risposta[31] & 0x02) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, (risposta[31] & 0x40) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, (risposta[31] & 0x08) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBYP_OPEN, (risposta[31] & 0x04) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, (risposta[22] & 0x02) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_OPEN, (risposta[31] & 0x40) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, (risposta[34] & 0x10) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_COMMAND_ACTIVE, (risposta[33] & 0x20) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, (risposta[32] & 0x40) != 0);
		vu.REMOTEBYPASS = (risposta[33] & 0x60) != 0;

		vu.ALARMTEMPERATUR = (risposta[34] & 0x01) == 0x01 ? true : false;
		if (vu.ALARMTEMPERATUR) commStatus.overtemperature();
		else commStatus.normaltemperature();

		// Any of bits 0x10, 0x08 or 0x80 in byte 34 marks a shutdown as active.
		vu.SHUTDOWNACTIVE = (risposta[34] & (0x10 | 0x08 | 0x80)) != 0 ? true : false;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_ACTIVE_UPS, vu.SHUTDOWNACTIVE);

		vu.OUTPUTPOWERED = (risposta[22] & 0x02) == 0 && (risposta[34] & 0x0C) == 0;
		if (!vu.OUTPUTPOWERED) {
			commStatus.powerOFF();
		}
		else commStatus.powerON();

		// Needs both 0x10 and 0x08 in byte 31 together with 0x80 in byte 34.
		vu.SHUTDOWNIMMIN = (risposta[31] & 0x18) == 0x18 && (risposta[34] & 0x80) == 0x80;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS, vu.SHUTDOWNIMMIN);

		// Scaled as 230 * byte / 100 with integer division, e.g. 100 gives 230.
		vu.INPUTVOLTAGE = (230 * (risposta[35] & 255)) / 100;
		vu.INPUTVOLTAGE2 = (230 * (risposta[36] & 255)) / 100;
		vu.INPUTVOLTAGE3 = (230 * (risposta[37] & 255)) / 100;
		vu.NOMINALOUTVOLT = risposta[73] & 0xFF;
		// A byte below 60 gets 256 added, e.g. 14 becomes 270. This keeps the divisors below at 60
		// * 30 or more.
		if (vu.NOMINALOUTVOLT < 60) vu.NOMINALOUTVOLT += 0x100;

		// Integer arithmetic: 10000 VA, byte 90 and 230 V give 900000 / 6900 = 130.
		vu.INPUTCURRENT = (vu.NOMINALPOWERVA * (risposta[38] & 0xFF)) / (vu.NOMINALOUTVOLT * 30);
		vu.INPUTCURRENT2 = (vu.NOMINALPOWERVA * (risposta[39] & 0xFF)) / (vu.NOMINALOUTVOLT * 30);
		vu.INPUTCURRENT3 = (vu.NOMINALPOWERVA * (risposta[40] & 0xFF)) / (vu.NOMINALOUTVOLT * 30);

		vu.INPUTFREQUENCY = (risposta[42] * 256) + (risposta[41] & 255);

		// On a multistandard unit answering 0xF0, the smaller of the two bytes times 20 is used
		// (0x14 and 0x15 give 400). Otherwise the 16-bit value times 10 is used.
		if (isMultistandard && (data[0] & 0xff) == 0xF0) {
			vu.BATTERYVOLTAGE = Math.min(risposta[44] & 0xFF, risposta[43] & 0xFF) * 20;
		}
		else {
			vu.BATTERYVOLTAGE = ((risposta[44] * 256) + (risposta[43] & 255)) * 10;
		}

		vu.BATTERYCURRENT = (risposta[46] * 256) + (risposta[45] & 255);

		// Only a byte value of exactly 1 means not charging.
		vu.BATTERYCHARGING = (risposta[47] == 1 ? false : true);

		vu.SYSTEMTEMP = risposta[48] & 255;
		vu.RECTTEMP = risposta[49];
		vu.INVTEMP = risposta[50];

		// For 0xF0 replies, bypass voltage is a single byte doubled (115 gives 230), and bytes 52,
		// 54 and 56 are read below as a second load reading.
		if ((data[0] & 0xff) != 0xF0) {
			vu.BYPASSVOLTAGE = (risposta[52] * 256) + (risposta[51] & 255);
			vu.BYPASSVOLTAGE2 = (risposta[54] * 256) + (risposta[53] & 255);
			vu.BYPASSVOLTAGE3 = (risposta[56] * 256) + (risposta[55] & 255);
		}
		else {
			vu.BYPASSVOLTAGE = (risposta[51] & 0xFF) * 2;
			vu.BYPASSVOLTAGE2 = (risposta[53] & 0xFF) * 2;
			vu.BYPASSVOLTAGE3 = (risposta[55] & 0xFF) * 2;
		}

		vu.BYPASSFREQUENCY = (risposta[58] * 256) + (risposta[57] & 255);

		boolean doubleOutVolt = (risposta[79] & 0x80) != 0;
		vu.OUTPUTVOLTAGE = risposta[59] & 255;
		vu.OUTPUTVOLTAGE2 = risposta[60] & 255;
		vu.OUTPUTVOLTAGE3 = risposta[61] & 255;
		// Bit 0x80 of byte 79 doubles all three output voltages.
		if (doubleOutVolt) {
			vu.OUTPUTVOLTAGE *= 2;
			vu.OUTPUTVOLTAGE2 *= 2;
			vu.OUTPUTVOLTAGE3 *= 2;
		}

		if ((data[0] & 0xff) != 0xF0) {
			vu.OUTPUTLOAD = risposta[62] & 255;
			vu.OUTPUTLOAD2 = risposta[63] & 255;
			vu.OUTPUTLOAD3 = risposta[64] & 255;
		}
		else {
			tempout11 = risposta[62] & 255;
			tempout22 = risposta[63] & 255;
			tempout33 = risposta[64] & 255;
			tempout1 = risposta[52] & 0xFF;
			tempout2 = risposta[54] & 0xFF;
			tempout3 = risposta[56] & 0xFF;

			// The 0xF0 load per phase is the larger of the two readings.
			vu.OUTPUTLOAD = Math.max(tempout1, tempout11);
			vu.OUTPUTLOAD2 = Math.max(tempout2, tempout22);
			vu.OUTPUTLOAD3 = Math.max(tempout3, tempout33);
		}

		// IOCONFIGURATION is '4' when model saw a code above 3000, and phase 1 then uses the /30
		// and /300 scaling that phases 2 and 3 always use. Example: 8000 W and load 60 give 1600 W
		// with '4' and 4800 W otherwise.
		if (vu.IOCONFIGURATION == '4') {
			vu.OUTPUTCURRENT = (vu.OUTPUTLOAD * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 30);
			vu.OUTPUTPOWER = (vu.NOMINALPOWERW * vu.OUTPUTLOAD) / 300;
		}
		else {
			vu.OUTPUTCURRENT = (vu.OUTPUTLOAD * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 10);
			vu.OUTPUTPOWER = (vu.NOMINALPOWERW * vu.OUTPUTLOAD) / 100;
		}

		vu.OUTPUTCURRENT2 = (vu.OUTPUTLOAD2 * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 30);
		vu.OUTPUTPOWER2 = (vu.NOMINALPOWERW * vu.OUTPUTLOAD2) / 300;

		vu.OUTPUTCURRENT3 = (vu.OUTPUTLOAD3 * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 30);
		vu.OUTPUTPOWER3 = (vu.NOMINALPOWERW * vu.OUTPUTLOAD3) / 300;

		// The VA/V ratio is truncated first: 10000 / 230 = 43, so a byte of 50 gives 215.
		vu.OUTPUTCURRENTP1 = ((risposta[65] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
		vu.OUTPUTCURRENTP2 = ((risposta[66] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
		vu.OUTPUTCURRENTP3 = ((risposta[67] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;

		vu.OUTPUTFREQUENCY = (risposta[69] * 256) + (risposta[68] & 255);
		vu.NOMINALBATTCAP = (risposta[75] * 256) + (risposta[74] & 255);
		vu.TEMPOAUTONRID = risposta[77] & 255;

		vu.HYSTORFUNZ = (risposta[84] * 256) + (risposta[83] & 255);
		vu.HYSTORBAT = (risposta[86] * 256) + (risposta[85] & 255);
		vu.HYSTNUMBAT = (risposta[88] * 256) + (risposta[87] & 255);
		vu.HYSTNUMSHC = (risposta[90] * 256) + (risposta[89] & 255);
		vu.FIRSTACTIVATION[0] = risposta[91];
		vu.FIRSTACTIVATION[1] = risposta[92];
		vu.FIRSTACTIVATION[2] = risposta[93];
		vu.FIRSTACTIVATION[3] = risposta[94];
		// FIRSTACTIVATION skips bytes 95 and 98.
		vu.FIRSTACTIVATION[4] = risposta[96];
		vu.FIRSTACTIVATION[5] = risposta[97];
		vu.FIRSTACTIVATION[6] = risposta[99];
		vu.FIRSTACTIVATION[7] = risposta[100];

		System.arraycopy(risposta, 0, packCopy, 0, 103);

		vu.updateValues();
	}

	/**
	 * Shares the flag, alarm and model handling of decode. Voltages and currents come from 16-bit
	 * values at offsets 117 to 146, and the frame is also stored in the history ring and log file.
	 */
	private void decodeComandoEsteso(byte[] data, byte[] risposta) {
		int swvint = (risposta[5] * 256) + (risposta[4] & 255);

		vu.UPSSWINT = swvint;

		model((risposta[3] * 256) + (risposta[2] & 255), (risposta[100] & 0x80) != 0, (risposta[76] & 0x08) == 0, (risposta[100] & 1) != 0, (risposta[100] & 0x20) != 0, (risposta[80] & 0x40) != 0);
		// Four digits most significant first (1234 gives "1234"). swversion[4] isn't written here,
		// so it keeps what an earlier decode left.
		swversion[0] = (byte) (48 + (swvint / 1000) % 10);
		swversion[1] = (byte) (48 + (swvint / 100) % 10);
		swversion[2] = (byte) (48 + (swvint / 10) % 10);
		swversion[3] = (byte) (48 + swvint % 10);
		ArrayUtils.arraycopy(swversion, 0, vu.UPSSWVERSION, 0, 5);
		vu.UPSSWVERSION[5] = (byte) (' ');
		vu.UPSSWVERSION[6] = (byte) (' ');
		vu.UPSSWVERSION[7] = (byte) (' ');

		vu.BATTERYESTTIME = (risposta[7] * 256) + (risposta[6] & 255);
		vu.BATTERYESTCHARG = risposta[8] & 255;
		vu.BATTERYCHARGED = vu.BATTERYESTCHARG > 95 ? true : false;

		vu.B11 = risposta[11];
		vu.B12 = risposta[12];
		vu.B13 = risposta[13];
		vu.B14 = risposta[14];
		vu.B15 = risposta[15];
		vu.B16 = risposta[16];
		vu.B17 = risposta[17];

		vu.INTERNALALARM = risposta[18];
		vu.TESTINPROGRESS = (risposta[20] & 0x40) != 0;

		vu.UPSFAILURE = (risposta[32] & 0xFC) != 0 || (risposta[33] & 0x0F) != 0 || (risposta[34] & 0x40) != 0 || (risposta[31] & 0x40) != 0;

		if ((risposta[31] & 0x80) == 0x80) commStatus.upsOverload();
		else commStatus.upsNorload();

		if (risposta[31] == 0 && risposta[32] == 0 && risposta[33] == 0 && risposta[34] == 0) vu.SENTRALARM = 0; // No Alarm
		else if ((risposta[32] & 0xFC) == 0 && (risposta[33] & 0x0F) == 0 && (risposta[34] & 0x40) == 0) vu.SENTRALARM = 3; // Alarm Warning
		else vu.SENTRALARM = 2; // Alarm Failure

		if (vu.SENTRALARM == 3) commStatus.alarmSENTR();
		else commStatus.endalarmSENTR();

		if (vu.SENTRALARM == 2) commStatus.internalalarmSENTR();
		else commStatus.endinternalalarmSENTR();

		vu.LINEPRESENT = (risposta[31] & 0x08) == 0x08 ? false : true;
		vu.BOOSTPFC_ON = (risposta[26] & 0x80) == 0x80 ? false : true;
		vu.LINEINTERACTIVE = (risposta[28] & 0x40) != 0 ? true : false;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.ECO_MODE, (risposta[28] & 0x40) != 0);

		vu.REPLACEBATTERY = (risposta[31] & 0x40) != 0 ? true : false;
		if (vu.REPLACEBATTERY) commStatus.batteryDepleted();
		else commStatus.batteryNormal();

		vu.INVERTERON = (risposta[30] & 0x08) == 0x08 ? false : true;
		vu.UPSLOCK = (risposta[32] & 0x08) != 0 ? true : false;
		vu.ALARMOVERLOAD = (risposta[31] & 0x80) == 0x80 ? true : false;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, (risposta[31] & 0x04) == 0x04);

		vu.BATTERYWORK = (risposta[31] & 0x08) == 0x08 ? true : false;
		if (vu.BATTERYWORK) commStatus.onBattery();
		else commStatus.onLine();

		vu.BATTERYLOW = (risposta[31] & 0x10) == 0x10 ? true : false;
		if (vu.BATTERYLOW) commStatus.batteryLow();
		else commStatus.batteryNotLow();

		vu.ONBYPASS = ((risposta[31] & 0x02) != 0 || (risposta[32] & 0x01) != 0 || (risposta[33] & 0x70) != 0) && (risposta[34] & 0x08) == 0;
		if (vu.ONBYPASS) commStatus.bypass();
		else commStatus.inverter();

		ArrayUtils.arraycopy(risposta, 19, vu.STATUSCODE, 0, 12);

		vu.CONFIG1 = risposta[31];
		vu.CONFIG2 = risposta[32];
		vu.CONFIG3 = risposta[33];
		vu.CONFIG4 = risposta[34];

		commStatus.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_UPS, (risposta[31] & 0x02) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, (risposta[31] & 0x40) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, (risposta[31] & 0x08) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBYP_OPEN, (risposta[31] & 0x04) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, (risposta[22] & 0x02) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_OPEN, (risposta[31] & 0x40) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, (risposta[34] & 0x10) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_COMMAND_ACTIVE, (risposta[33] & 0x20) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, (risposta[32] & 0x40) != 0);

		// These events come from bytes past 103, which only extended frames carry; byte 108 bit
		// 0x20 drives two events.
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_EXT_OPEN, (risposta[108] & 0x02) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_OVERTEMP, (risposta[106] & 0x04) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.LOAD_THRESHOLD_EXCEEDED, (risposta[108] & 0x80) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_UPS, (risposta[108] & 0x20) != 0);
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_BATTERY, (risposta[108] & 0x20) != 0);

		vu.REMOTEBYPASS = (risposta[33] & 0x60) != 0;

		vu.ALARMTEMPERATUR = (risposta[34] & 0x01) == 0x01 ? true : false;
		if (vu.ALARMTEMPERATUR) commStatus.overtemperature();
		else commStatus.normaltemperature();

		vu.SHUTDOWNACTIVE = (risposta[34] & (0x10 | 0x08 | 0x80)) != 0 ? true : false;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_ACTIVE_UPS, vu.SHUTDOWNACTIVE);

		vu.OUTPUTPOWERED = (risposta[22] & 0x02) == 0 && (risposta[34] & 0x0C) == 0;
		if (!vu.OUTPUTPOWERED) {
			commStatus.powerOFF();
		}
		else commStatus.powerON();

		vu.SHUTDOWNIMMIN = (risposta[31] & 0x18) == 0x18 && (risposta[34] & 0x80) == 0x80;
		commStatus.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS, vu.SHUTDOWNIMMIN);

		vu.INPUTFREQUENCY = (risposta[42] * 256) + (risposta[41] & 255);

		// Unlike decode, this choice depends only on isMultistandard and not on the request byte.
		if (isMultistandard) {
			vu.BATTERYVOLTAGE = Math.min(risposta[44] & 0xFF, risposta[43] & 0xFF) * 20;
		}
		else {
			vu.BATTERYVOLTAGE = ((risposta[44] * 256) + (risposta[43] & 255)) * 10;
		}

		// Both bytes are unsigned here, so 0xFF 0xFF gives 65535, where decode would give -1.
		vu.BATTERYCURRENT = ((risposta[46] & 0xFF) * 256) + (risposta[45] & 255);

		vu.BATTERYCHARGING = (risposta[47] == 1 ? false : true);

		vu.SYSTEMTEMP = risposta[48] & 255;
		vu.RECTTEMP = risposta[49];
		vu.INVTEMP = risposta[50];

		vu.BYPASSFREQUENCY = (risposta[58] * 256) + (risposta[57] & 255);

		tempout1 = (risposta[52] & 0xFF);
		tempout2 = (risposta[54] & 0xFF);
		tempout3 = (risposta[56] & 0xFF);
		tempout11 = risposta[62] & 255;
		tempout22 = risposta[63] & 255;
		tempout33 = risposta[64] & 255;

		// signed load values: the sign is kept on the resulting load
		if ((risposta[100] & 0x10) != 0) {
			tempout1 = risposta[52];
			tempout2 = risposta[54];
			tempout3 = risposta[56];
			tempout11 = risposta[62];
			tempout22 = risposta[63];
			tempout33 = risposta[64];
			vu.OUTPUTLOAD = Math.max(Math.abs(tempout1), Math.abs(tempout11));
			vu.OUTPUTLOAD2 = Math.max(Math.abs(tempout2), Math.abs(tempout22));
			vu.OUTPUTLOAD3 = Math.max(Math.abs(tempout3), Math.abs(tempout33));
			if (tempout1 < 0) vu.OUTPUTLOAD *= -1;
			if (tempout2 < 0) vu.OUTPUTLOAD2 *= -1;
			if (tempout3 < 0) vu.OUTPUTLOAD3 *= -1;
			vu.ACTPOWER = (risposta[152] * 256) + (risposta[151] & 255);
		}
		else {
			vu.OUTPUTLOAD = Math.max(tempout1, tempout11);
			vu.OUTPUTLOAD2 = Math.max(tempout2, tempout22);
			vu.OUTPUTLOAD3 = Math.max(tempout3, tempout33);
			vu.ACTPOWER = (risposta[152] * 256) + (risposta[151] & 255);
		}

		// Power uses only the first reading in tempout1, signed when the flag above is set: 9000 W
		// and 50 give 4500, or 1500 with configuration '4'.
		vu.OUTPUTPOWER = (vu.NOMINALPOWERW * tempout1) / 100;
		if (vu.IOCONFIGURATION == '4') vu.OUTPUTPOWER /= 3;
		vu.OUTPUTPOWER2 = (vu.NOMINALPOWERW * tempout2) / 300;
		vu.OUTPUTPOWER3 = (vu.NOMINALPOWERW * tempout3) / 300;

		vu.OUTPUTFREQUENCY = (risposta[69] * 256) + (risposta[68] & 255);
		vu.NOMINALBATTCAP = (risposta[75] * 256) + (risposta[74] & 255);
		// Nominal frequency is held in tenths, and the battery count is the low three bits of byte
		// 76.
		vu.NOMINALOUTFREQ = (risposta[76] & 0x80) != 0 ? 50 * 10 : 60 * 10;
		vu.BATTERYNUMBER = risposta[76] & 7;
		vu.TEMPOAUTONRID = risposta[77] & 255;

		vu.HYSTORFUNZ = (risposta[84] * 256) + (risposta[83] & 255);
		vu.HYSTORBAT = (risposta[86] * 256) + (risposta[85] & 255);
		vu.HYSTNUMBAT = (risposta[88] * 256) + (risposta[87] & 255);
		vu.HYSTNUMSHC = (risposta[90] * 256) + (risposta[89] & 255);
		vu.FIRSTACTIVATION[0] = risposta[91];
		vu.FIRSTACTIVATION[1] = risposta[92];
		vu.FIRSTACTIVATION[2] = risposta[93];
		vu.FIRSTACTIVATION[3] = risposta[94];
		vu.FIRSTACTIVATION[4] = risposta[96];
		vu.FIRSTACTIVATION[5] = risposta[97];
		vu.FIRSTACTIVATION[6] = risposta[99];
		vu.FIRSTACTIVATION[7] = risposta[100];

		vu.CHAR103 = risposta[103];
		vu.CHAR104 = risposta[104];
		vu.CHAR105 = risposta[105];
		vu.CHAR106 = risposta[106];
		vu.CHAR107 = risposta[107];
		vu.CHAR108 = risposta[108];
		vu.CHAR109 = risposta[109];
		vu.CHAR110 = risposta[110];

		vu.AVGLOAD = risposta[150] & 0xff;

		vu.RECTVOLTAGE = (risposta[157] * 256) + (risposta[156] & 255);
		vu.CHAR112 = (risposta[112] * 256) + (risposta[111] & 255);
		vu.CHAR161 = (risposta[161] * 256) + (risposta[160] & 255);
		vu.CHAR116 = (risposta[116] * 256) + (risposta[115] & 255);
		vu.CHAR113 = risposta[113] & 255;
		vu.CHAR114 = risposta[114] & 255;

		vu.SENTRFLAGS1 = (risposta[19] * 256) + (risposta[20] & 255);
		vu.SENTRFLAGS2 = (risposta[21] * 256) + (risposta[22] & 255);
		vu.SENTRFLAGS3 = (risposta[23] * 256) + (risposta[24] & 255);
		vu.SENTRFLAGS4 = (risposta[25] * 256) + (risposta[26] & 255);
		vu.SENTRFLAGS5 = (risposta[27] * 256) + (risposta[28] & 255);
		vu.SENTRFLAGS6 = (risposta[29] * 256) + (risposta[30] & 255);
		vu.SENTRFLAGS7 = (risposta[31] * 256) + (risposta[32] & 255);
		vu.SENTRFLAGS8 = (risposta[33] * 256) + (risposta[34] & 255);

		// 16-bit values in tenths, e.g. bytes 0xFA and 0x08 give 2298, stored as 229.
		vu.INPUTVOLTAGE = (((risposta[118] & 0xFF) * 256) + (risposta[117] & 255)) / 10;
		vu.INPUTVOLTAGE2 = ((risposta[120] * 256) + (risposta[119] & 255)) / 10;
		vu.INPUTVOLTAGE3 = ((risposta[122] * 256) + (risposta[121] & 255)) / 10;

		vu.INPUTCURRENT = ((risposta[124] * 256) + (risposta[123] & 255));
		vu.INPUTCURRENT2 = ((risposta[126] * 256) + (risposta[125] & 255));
		vu.INPUTCURRENT3 = ((risposta[128] * 256) + (risposta[127] & 255));

		vu.BYPASSVOLTAGE = ((risposta[130] * 256) + (risposta[129] & 255)) / 10;
		vu.BYPASSVOLTAGE2 = ((risposta[132] * 256) + (risposta[131] & 255)) / 10;
		vu.BYPASSVOLTAGE3 = ((risposta[134] * 256) + (risposta[133] & 255)) / 10;

		vu.OUTPUTVOLTAGE = ((risposta[136] * 256) + (risposta[135] & 255)) / 10;
		vu.OUTPUTVOLTAGE2 = ((risposta[138] * 256) + (risposta[137] & 255)) / 10;
		vu.OUTPUTVOLTAGE3 = ((risposta[140] * 256) + (risposta[139] & 255)) / 10;

		vu.OUTPUTCURRENT = ((risposta[142] * 256) + (risposta[141] & 255));
		vu.OUTPUTCURRENT2 = ((risposta[144] * 256) + (risposta[143] & 255));
		vu.OUTPUTCURRENT3 = ((risposta[146] * 256) + (risposta[145] & 255));

		vu.TEMP3 = risposta[153];
		vu.TEMP4 = risposta[154];
		vu.TEMP1 = risposta[155] & 255;
		vu.NOMINALOUTVOLT = (risposta[159] * 256) + (risposta[158] & 255);

		// Must follow the line above, which replaces NOMINALOUTVOLT with the value carried in this
		// frame.
		vu.OUTPUTCURRENTP1 = ((risposta[65] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
		vu.OUTPUTCURRENTP2 = ((risposta[66] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
		vu.OUTPUTCURRENTP3 = ((risposta[67] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;

		System.arraycopy(risposta, 0, packCopy, 0, 103);

		// The current frame overwrites the ring slot at logPointer on each frame until byte 98 bit
		// 0x80 moves the pointer on.
		System.arraycopy(risposta, 0, Modbus.storico, logPointer, 103);
		try {
			// On first use the whole ring is rewritten into the file from offset 104. Once
			// rotated, the part from logPointer to the end goes first and then the part before it.
			// Byte 11 of every 104-byte file record is then set to that record's position.
			if (fout == null) {
				fout = new RandomAccessFile(new File("/var/log/ucom.log"), "rw");
				if (logPointer >= Modbus.storico.length) {
					logPointer = 0;
					logRotated = true;
				}

				fout.seek(104);
				if (logRotated) {
					fout.write(Modbus.storico, logPointer, 12479 - logPointer);
					fout.write(0x20);
					fout.write(Modbus.storico, 0, logPointer);
					for (int i = 0; i < 12688; i += 104) {
						fout.seek(i + 11);
						fout.write(i / 104);
					}
				}
				else {

					fout.write(Modbus.storico, 0, logPointer - 1);
					fout.write(0x20);
					for (int i = logPointer + 104; i < 12688; i++) {
						fout.write(0);
					}

					for (int i = 0; i < logPointer + 104; i += 104) {
						fout.seek(i + 11);
						fout.write(i / 104);
					}
				}
			}

			// current status record at the start of the file, with record index 0
			fout.seek(0);
			fout.write(risposta, 0, 103);
			fout.write(0x20);

			fout.seek(11);
			fout.write(0);

			// Once rotated, the frame goes to a fixed file offset. Otherwise it goes to the slot
			// after the ring position, with byte 11 set first: logPointer 208 gives index 3
			// written at offset 312. The copies in packCopy and the ring keep the original byte
			// 11.
			if (logRotated) fout.seek(12584);
			else {
				fout.seek(logPointer + 104);
				risposta[11] = (byte) (logPointer / 104 + 1);
			}

			fout.write(risposta, 0, 103);
			fout.write(0x20);
		}
		catch (Exception ex) {
			Logger.getLogger(SENTR.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Byte 95 bit 0x80 reports a finished test, passed on only when the SNMP agent is an
		// SNMPv3 instance.
		if ((risposta[95] & 0x80) != 0 && NetMan.snmp instanceof SNMPv3) {
			((SNMPv3) NetMan.snmp).testCompleted();
		}

		// Byte 98 bit 0x80 keeps the current record: the pointer moves one record on, byte 103 of
		// the kept record becomes 0x20, and the pointer wraps at the end of the ring. The whole
		// file is then rewritten in the same way as on first open.
		if ((risposta[98] & 0x80) != 0) {
			logPointer += 104;
			Modbus.storico[logPointer - 1] = (byte) 0x20;

			if (logPointer >= Modbus.storico.length) {
				logPointer = 0;
				logRotated = true;
			}
			try {
				fout.seek(104);
				if (logRotated) {
					fout.write(Modbus.storico, logPointer, 12479 - logPointer);
					fout.write(0x20);
					fout.write(Modbus.storico, 0, logPointer);
					for (int i = 0; i < 12688; i += 104) {
						fout.seek(i + 11);
						fout.write(i / 104);
					}
				}
				else {

					fout.write(Modbus.storico, 0, logPointer - 1);
					fout.write(0x20);
					for (int i = logPointer + 104; i < 12688; i++) {
						fout.write(0);
					}

					for (int i = 0; i < logPointer + 104; i += 104) {
						fout.seek(i + 11);
						fout.write(i / 104);
					}
				}
			}
			catch (Exception e) {
				logger.error("", e);
			}
		}

	}

	/**
	 * Set once the ring wraps; no code here clears it.
	 */
	boolean logRotated = false;
	/**
	 * Static byte offset of the next history slot in Modbus.storico, shared by every instance.
	 */
	public static int logPointer = 0;
	/**
	 * Sixteen spaces; the same array object is assigned to TESTNUMBER and FACTORY_SN.
	 */
	private byte[] blank = { 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20 };
	/**
	 * Recomputed by every model call from UPSSWINT.
	 */
	private boolean isMultistandard;

	/**
	 * Example: code 3100 is above 3000, so configuration '4', then 100 / 10 = 10 gives 10000 VA.
	 */
	private void model(int model, boolean plus, boolean powerFactor8, boolean pacchettoEsteso, boolean isMHT, boolean isNXE) {
		vu.MODELSENTR = model;

		// Both ranges are exclusive: 1001 to 1099 or 9001 to 9998.
		isMultistandard = (vu.UPSSWINT > 1000 && vu.UPSSWINT < 1100) || (vu.UPSSWINT > 9000 && vu.UPSSWINT < 9999);

		if (model > 3000) {
			vu.IOCONFIGURATION = '4';
			model -= 3000;
		}
		else {
			vu.IOCONFIGURATION = '3';
		}

		model /= 10;
		vu.NOMINALPOWERVA = model * 1000;

		// The NXE flag wins over the MHT flag. Watts are VA times 1, 0.9 or 0.8, in integer
		// arithmetic.
		if (isNXE) {
			vu.UPSMODEL = UPS_MODELS[3];
			vu.NOMINALPOWERW = vu.NOMINALPOWERVA;
		}
		else if (isMHT) {
			if (powerFactor8) {
				vu.UPSMODEL = UPS_MODELS[2];
				vu.NOMINALPOWERW = vu.NOMINALPOWERVA;
			}
			else {
				vu.UPSMODEL = UPS_MODELS[1];
				vu.NOMINALPOWERW = vu.NOMINALPOWERVA * 9 / 10;
			}
		}
		else {
			if (powerFactor8) {
				vu.UPSMODEL = UPS_MODELS[0];
				vu.NOMINALPOWERW = vu.NOMINALPOWERVA * 8 / 10;
			}
			else {
				vu.UPSMODEL = UPS_MODELS[0];
				vu.NOMINALPOWERW = vu.NOMINALPOWERVA * 9 / 10;
			}
		}

		vu.UPSTYPE = '3';

		// An override longer than 16 characters is cut to 16, and the shortened string is stored
		// back in NetMan.OVERRIDE_SERIAL.
		if (NetMan.OVERRIDE_SERIAL.length() > 0) {
			if (NetMan.OVERRIDE_SERIAL.length() > 16) NetMan.OVERRIDE_SERIAL = NetMan.OVERRIDE_SERIAL.substring(0, 16);
			vu.TESTNUMBER = NetMan.OVERRIDE_SERIAL.getBytes();
		}
		else vu.TESTNUMBER = blank;

		vu.FACTORY_SN = blank;
		vu.BOOSTCONF = '0';
		vu.BUCKCONF = '0';
		vu.POWERSS = '0';
		vu.BATTERYBENCHES = '1';

		// The last digit of the raw code chooses the path: 3102 ends in 2, so it gets the 0xC0
		// poll and a battery voltage chosen by power. Otherwise the next request is the extended
		// message or the 0xF0 poll.
		if (vu.MODELSENTR % 10 < 4) {

			if (vu.NOMINALPOWERVA <= 80000) vu.NOMINALBATTVOLT = 384;
			else if (vu.NOMINALPOWERVA == 100000) vu.NOMINALBATTVOLT = 432;
			else vu.NOMINALBATTVOLT = 480;

			try {
				// Exceptions from queueing the next request are dropped without logging.
				asyncExecute(binaryMessage());
			}
			catch (Exception e) {
			}
		}
		else {
			try {
				if (pacchettoEsteso) {
					asyncExecute(binaryMessage3());
				}
				else asyncExecute(binaryMessage2());
			}
			catch (Exception e) {
			}

			if (!isMultistandard) {
				if (isMHT) vu.NOMINALBATTVOLT = 480;
				else {
					if (vu.NOMINALPOWERVA < 100000) vu.NOMINALBATTVOLT = 384;
					else if (vu.NOMINALPOWERVA < 250000) vu.NOMINALBATTVOLT = 396;
					else vu.NOMINALBATTVOLT = 480;
				}
			}
			else {
				// Multistandard units report two battery benches.
				vu.BATTERYBENCHES = '2';
				if (vu.NOMINALPOWERVA < 15000) vu.NOMINALBATTVOLT = 384;
				else vu.NOMINALBATTVOLT = 576;
			}
		}

		// Runs last because it reads the UPSMODEL and NOMINALPOWERVA set above; every branch
		// assigns UPSMODEL from UPS_MODELS, so the name never builds up across calls.
		updateUPSModel();
	}

	/**
	 * Layout 0xB0, subcommand, delay low byte, delay high byte, then the low 8 bits of the sum of
	 * the first four. Example: 300 = 0x012C gives B0 01 2C 01 DE.
	 */
	public static byte[] commandRestore(int delay) {
		byte[] b = { (byte) 0xB0, (byte) 1, (byte) (delay & 0xFF), (byte) (delay >> 8), 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] setRestartDelay(int delay) {
		byte[] b = { (byte) 0xB0, (byte) 2, (byte) (delay & 0xFF), (byte) (delay >> 8), 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public byte[] commandOnBypass() {
		byte[] b = { (byte) 0xB0, (byte) 3, 0, 0, 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] testBattery() {
		byte[] b = { (byte) 0xB0, (byte) 4, 0, 0, 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] testBatteryIll() {
		byte[] b = { (byte) 0xB0, (byte) 7, 0, 0, 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] testBatteryIllStop() {
		byte[] b = { (byte) 0xB0, (byte) 8, 0, 0, 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] commandDelete() {
		byte[] b = { (byte) 0xB0, (byte) 5, 0, 0, 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] commandShutdown(int delay) {
		byte[] b = { (byte) 0xB0, (byte) 6, (byte) (delay & 0xFF), (byte) (delay >> 8), 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	/**
	 * 14-byte message reused and changed on each call; bytes 12 and 13 hold the 16-bit sum of
	 * bytes 0 to 11, low byte first.
	 */
	byte[] b_bms = { (byte) 0xBF, 14, 0x71, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00 };

	/**
	 * The default five-byte request carries a fixed checksum: 0xB0 + 103 + 1 + 0 = 280, whose low
	 * byte is 24. With the slave flag set, the shared b_bms array is returned instead.
	 */
	public byte[] binaryMessage3() {
		byte[] b = { (byte) 0xB0, 103, 1, 0, 24 };

		if (NetMan.slave_bms_enable) {
			// Byte 3 is 0x00 while the BMS link is up and 0x71 otherwise; bytes 4 to 11 are eight
			// chosen BMS.bmsVal bytes.
			b_bms[3] = (byte) (BMS.bmsCommOK ? 0x00 : 0x71);
			b_bms[4] = BMS.bmsVal[9];
			b_bms[5] = BMS.bmsVal[8];
			b_bms[6] = BMS.bmsVal[14];
			b_bms[7] = BMS.bmsVal[1];
			b_bms[8] = BMS.bmsVal[5];
			b_bms[9] = BMS.bmsVal[4];
			b_bms[10] = BMS.bmsVal[19];
			b_bms[11] = BMS.bmsVal[18];
			int cksum = 0;
			for (int i = 0; i < 12; i++)
				cksum += b_bms[i] & 0xff;
			b_bms[12] = (byte) (cksum & 0xff);
			b_bms[13] = (byte) (cksum >>> 8);
			return b_bms;
		}

		return b;
	}

	/**
	 * Single-byte request; decode branches on this byte, and its length of 1 keeps decode off the
	 * extended path.
	 */
	public byte[] binaryMessage2() {
		byte[] b = { (byte) 0xF0 };
		return b;
	}

	public byte[] binaryMessage() {
		byte[] b = { (byte) 0xC0 };
		return b;
	}

	/**
	 * Sent again by decode after each nonzero history record, until record 0 or an out-of-range
	 * index arrives.
	 */
	public byte[] readStorico() {
		byte[] b = { (byte) 0xE0 };
		return b;
	}

	@Override
	public void syncUpsClock(Date d) throws Exception {
		// getYear counts from 1900 and getMonth from 0, so these give a two-digit year counted
		// from 2000 and a month from 1 to 12. The three commands are queued in order: year and
		// month, day and hour, minutes and seconds.
		asyncExecute(commandSetAnnoMese(d.getYear() - 100, d.getMonth() + 1));
		asyncExecute(commandSetGiornoOra(d.getDate(), d.getHours()));
		asyncExecute(commandSetMinutiSecondi(d.getMinutes(), d.getSeconds()));
	}

	public static byte[] commandSetAnnoMese(int anno, int mese) {
		// The smaller unit goes first: month before year, hour before day and seconds before
		// minutes.
		byte[] b = { (byte) 0xB0, (byte) 100, toBCD(mese), toBCD(anno), 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] commandSetGiornoOra(int giorno, int ora) {
		byte[] b = { (byte) 0xB0, (byte) 101, toBCD(ora), toBCD(giorno), 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	public static byte[] commandSetMinutiSecondi(int minuti, int secondi) {
		byte[] b = { (byte) 0xB0, (byte) 102, toBCD(secondi), toBCD(minuti), 0 };
		b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);
		return b;
	}

	/**
	 * Packs two decimal digits into one byte: 47 gives 0x47. Only 0 to 99 fit.
	 */
	private static byte toBCD(int value) {
		return (byte) (((value / 10) << 4) + (value % 10));
	}

	/**
	 * Sums bytes 0 to n-3, where n is the length byte, then compares the low byte with b[n-2] and
	 * the high part with b[n-1]. For n = 5 it sums bytes 0 to 2 and checks bytes 3 and 4. A length
	 * byte below 2 fails.
	 */
	private boolean checkIntegrity(byte[] b) {
		int sum = 0;
		int len = (b[1] & 0xFF) - 2;

		if (len < 0) return false;

		// For length 103 the sum stops at byte 99 and leaves out byte 100.
		if (len == 101) len = 100; // esteso

		for (int i = 0; i < len; i++) {
			sum += (b[i] & 0xFF);
		}

		if ((b[(b[1] & 0xFF) - 2] & 0xFF) != (sum & 0xFF)) {
			return false;
		}

		if (b[(b[1] & 0xFF) - 1] != sum >> 8) return false;

		return true;
	}

	/**
	 * With the NetMan vendor flag set, the model text becomes the three-letter prefix plus the
	 * power in kVA (10000 VA gives a suffix of " 10"). SNMPv3.SYS_OBJECT_ID is set by prefix
	 * either way.
	 */
	private void updateUPSModel() {
		String model = new String(vu.UPSMODEL);
		int power = vu.NOMINALPOWERVA / 1000;
		if (model.startsWith("MPS")) {
			if (NetMan.isVendorRiello) model = "MPS " + power;
			SNMPv3.SYS_OBJECT_ID = 310;
		}
		if (model.startsWith("MHT")) {
			if (NetMan.isVendorRiello) model = "MHT " + power;
			SNMPv3.SYS_OBJECT_ID = 312;
		}
		if (model.startsWith("MHE")) {
			if (NetMan.isVendorRiello) model = "MHE " + power;
			SNMPv3.SYS_OBJECT_ID = 313;
		}
		if (model.startsWith("NXE")) {
			if (NetMan.isVendorRiello) model = "NXE " + power;
			SNMPv3.SYS_OBJECT_ID = 309;
		}
		vu.UPSMODEL = model.getBytes();
	}
}
