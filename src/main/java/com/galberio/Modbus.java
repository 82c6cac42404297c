/*
 * Serves a Modbus TCP slave on port 502: an accept loop hands each connection to a
 * ConnectionThread kept in a fixed-size slot array, or answers with exception code 6 and closes it
 * when no slot is free or stale. Each thread reads one MBAP frame at a time with readFrame and
 * copies it into the shared buffer b. While holding the Modbus instance lock, it builds the reply
 * in place in that same buffer. Reads go through getCoils, getRegisters and getRegister, which map
 * addresses to fields of NetMan.u, DefaultCommStatus, BMS and storico. Writes go through
 * writeRegister, which stores parameters or runs NetMan commands whose state the register reads
 * report back.
 */
package com.galberio;

import com.fenlavan.slush.Slush;
import com.galberio.nsio.BMS;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.galberio.nsio.SENTR;
import com.galberio.setup.ConfigDB;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The static command fields are shared by every instance, while b, the delays and the counters
 * belong to one instance and are shared by all its connection threads.
 */
public class Modbus implements Runnable {

	final static Logger logger = LoggerFactory.getLogger(Modbus.class);
	public static int THREADPOOL_SIZE = 30;
	public static int MODBUS_TIMEOUT_MS = 15000;

	/**
	 * If either setting can't be read, both fall back to 30 and 15000, so a readable pool size is
	 * replaced too when only the timeout read fails.
	 */
	Modbus() throws Exception {
		try {
			THREADPOOL_SIZE = ConfigDB.getInt("modbus_thread_pool_size");
			MODBUS_TIMEOUT_MS = ConfigDB.getInt("modbus_timeout_ms");
		} catch (Exception e) {
			THREADPOOL_SIZE = 30;
			MODBUS_TIMEOUT_MS = 15000;
		}
		// the pool is sized after the settings are read
		threadPool = new ConnectionThread[THREADPOOL_SIZE];
		// Port 502 is the standard Modbus TCP port; a bind failure propagates out of the
		// constructor.
		server = new ServerSocket(502);
	}
	ServerSocket server;
	/**
	 * Shared request/response frame: ConnectionThread copies each request here and the read
	 * helpers write reply data from index 9 on. ConnectionThread touches it only inside
	 * synchronized (Modbus.this).
	 */
	byte b[] = new byte[1000];
	/**
	 * Slot i holds the thread last started there; entries are never set back to null, so a
	 * finished thread stays until its lastComm ages past MODBUS_TIMEOUT_MS and the slot is reused.
	 */
	private ConnectionThread[] threadPool;
	/**
	 * Only busy[1] is read: it is passed to refuseBusy as exception code 6, the Modbus server-busy
	 * code.
	 */
	byte busy[] = new byte[] { (byte) 0x81, 0x06 };

	@Override
	public void run() {
		// Exceptions from accept or from setting up one connection are logged and the loop goes
		// on, so the server keeps listening.
		while (true)
			try {
				Socket socket = server.accept();
				int attempt = -1;

				// The scan stops at the first empty slot. Each stale thread met before it is
				// killed, and the chosen slot is that empty one or, if there is none, the last
				// stale one. An idle client counts as stale once the timeout passes without a
				// frame, even while still connected.
				for (int i = 0; i < THREADPOOL_SIZE; i++) {
					if (threadPool[i] == null) {
						attempt = i;
						break;
					} else {
						if (threadPool[i].lastComm + MODBUS_TIMEOUT_MS < System.currentTimeMillis()) {
							threadPool[i].kill();
							attempt = i;
						}
					}
				}
				// refuseBusy runs on this accepting thread, so new connections wait while it reads
				// the refused client's request head, for up to MODBUS_TIMEOUT_MS.
				if (attempt == -1) {
					logger.info("Ricevuta richiesta MODBus, rifiutata (pool pieno)");
					refuseBusy(socket, busy[1]);
				} else {
					logger.info("Ricevuta richiesta MODBus, partito il thread {}", attempt);
					// lastComm starts at creation time, which gives the new thread a full timeout
					// before the scan may reclaim its slot.
					ConnectionThread t = new ConnectionThread(socket);
					t.start();
					threadPool[attempt] = t;
				}
			} catch (Exception ex) {
				logger.error(null, ex);
			}
	}
	/**
	 * Reads the request's 8-byte head, waiting at most MODBUS_TIMEOUT_MS, answers it with the
	 * exception code given (busy) and closes the socket.
	 */
	static void refuseBusy(Socket socket, byte code) throws IOException {
		try {
			socket.setSoTimeout(MODBUS_TIMEOUT_MS);
			// Nine bytes: the seven-byte MBAP header, the function code, and the exception code
			// appended at index 8.
			byte[] h = new byte[9];
			new DataInputStream(socket.getInputStream()).readFully(h, 0, 8);
			// The length field becomes 3 (unit id, function code, exception code), while the
			// transaction id, protocol id and unit id are echoed from the request. For example, a
			// function 3 request is answered with function 0x83 and the given code.
			h[4] = 0;
			h[5] = 3;
			h[7] |= 0x80;
			h[8] = code;
			socket.getOutputStream().write(h);
		} finally {
			socket.close();
		}
	}

	/**
	 * Reads one whole request: the MBAP header, then the length it declares, cut to the buffer.
	 * Returns the bytes read.
	 */
	static int readFrame(InputStream in, byte[] request) throws IOException {
		DataInputStream din = new DataInputStream(in);
		din.readFully(request, 0, 6);
		// The MBAP length at bytes 4-5 counts everything after byte 5, so a declared 6 reads 6
		// more bytes for a 12-byte frame. A declared 2000 with a 1000-byte buffer is cut to 994,
		// leaving the rest in the stream. readFully throws EOFException if the peer closes
		// mid-frame.
		int len = 6 + Math.min((request[4] & 0xFF) * 256 + (request[5] & 0xFF), request.length - 6);
		din.readFully(request, 6, len - 6);
		return len;
	}

	/**
	 * Delays from registers 113 and 114, passed to NetMan.commandShutdownRestore and kept until
	 * overwritten.
	 */
	int sdDelay = 0, resDelay = 0;
	/**
	 * commandCode and cmdResult are read back by registers 0x70 and 0x74.
	 */
	public static int commandCode = 0;
	public static int cmdResult = 0;
	int counterCorrect = 0, counterIncorrect = 0;
	/**
	 * Indexed by command code. Here only entries 6 and 7 are set, to 3 when the cabinet or module
	 * is invalid, and register 0x75 reads them.
	 */
	public static int commandStatus[] = new int[25];
	/**
	 * cabinet and module come from register 115 and are checked by isValidCabinet and
	 * isValidModule; lastCommandSHOW feeds register 0x75.
	 */
	public static byte lastCommand, lastCommandSHOW, cabinet, module;
	/**
	 * When set, register 0x75 reports 256 plus the command. Every command write clears it, and
	 * commands 12, 20 and 22 set it as shown below.
	 */
	public static boolean filteredField = false;

	/**
	 * Registers are written one by one in address order, so in a single write starting at 112 the
	 * command runs before 113-115 of the same request are stored. Its parameters must come from an
	 * earlier request.
	 */
	void writeRegisters(int addr, int num, int values[], Socket s) {
		for (int i = 0; i < num; i++) {
			this.writeRegister(addr + i, values[i], s);
		}
	}

	/**
	 * Addresses other than 112-115, 118 and 119 are ignored without error.
	 */
	void writeRegister(int addr, int value, Socket s) {
		switch (addr) {
		// Every write to 112 records the command, even an unknown one. lastCommand and
		// lastCommandSHOW keep only the low byte, so 0x3130 is stored as 0x30.
		case 112:
			commandCode = value;
			lastCommandSHOW = lastCommand = (byte) value;
			filteredField = false;
			switch (value) {
			case 1:
				Modbus.logger.error("Exec shutdown from {}", s.getInetAddress().getHostAddress());
				// Command 1 passes 0xFFFF where command 2 passes the stored resDelay; both use
				// sdDelay from register 113.
				NetMan.commandShutdownRestore(sdDelay, 0xFFFF, (byte) 0);
				cmdResult = 1;
				break;
			case 2:
				Modbus.logger.error("Exec shutdown/restore from {}", s.getInetAddress().getHostAddress());
				NetMan.commandShutdownRestore(sdDelay, resDelay, (byte) 0);
				cmdResult = 2;
				break;
			case 3:
				Modbus.logger.error("Exec delete command from {}", s.getInetAddress().getHostAddress());
				NetMan.commandDelete();
				cmdResult = 3;
				break;
			case 6:
				// Commands 6 and 7 need a cabinet and module from an earlier write to 115. If
				// either is invalid, nothing is sent and commandStatus records 3, which register
				// 0x75 shows as 3*256+6 = 774 for command 6. cmdResult is left unchanged.
				if (isValidCabinet() && isValidModule()) {
					NetMan.commandOff((char) cabinet, (char) module);
				} else {
					commandStatus[6] = 3;
				}
				break;
			case 7:
				if (isValidCabinet() && isValidModule()) {
					NetMan.commandPower((char) cabinet, (char) module);
				} else {
					commandStatus[7] = 3;
				}
				break;
			case 12:
				// The command runs only when UPSTYPE is below the character '4'; otherwise it is
				// marked filtered. cmdResult becomes 112 when isGPSER1 holds, else 12.
				if (NetMan.u.UPSTYPE < '4') {
					NetMan.commandOnBypass();
					if (NetMan.isGPSER1())
						cmdResult = 112;
					else
						cmdResult = 12;
				} else
					filteredField = true;
				break;
			case 20:
				NetMan.testBattery();
				cmdResult = 20;
				filteredField = true;
				break;
			case 22:
				// Same UPSTYPE gate as command 12, but the cmdResult choice is reversed: 22 when
				// isGPSER1 holds, else 122.
				if (NetMan.u.UPSTYPE < '4') {
					if (NetMan.isGPSER1())
						cmdResult = 22;
					else
						cmdResult = 122;
					NetMan.testPanel();
				} else
					filteredField = true;

				break;
			case 23:
				NetMan.commandTC();
				cmdResult = 23;
				break;
			case 24:
				NetMan.commandTB();
				cmdResult = 24;
				break;
			case 0x28:
				NetMan.testBatteryIll();
				break;
			case 0x29:
				NetMan.testBatteryIllStop();
				break;
			// Each value is two ASCII characters, high byte first: 0x3130 calls commandMode('1',
			// '0'). These cases leave cmdResult unchanged.
			case 0x3030:
				NetMan.commandMode('0', '0');
				break;
			case 0x3031:
				NetMan.commandMode('0', '1');
				break;
			case 0x3130:
				NetMan.commandMode('1', '0');
				break;
			case 0x3131:
				NetMan.commandMode('1', '1');
				break;
			case 0x3230:
				NetMan.commandMode('2', '0');
				break;
			case 0x3231:
				NetMan.commandMode('2', '1');
				break;
			case 0x3330:
				NetMan.commandMode('3', '0');
				break;
			case 0x3331:
				NetMan.commandMode('3', '1');
				break;
			case 0x3430:
				NetMan.commandMode('4', '0');
				break;
			case 0x3431:
				NetMan.commandMode('4', '1');
				break;
			case 0x3530:
				NetMan.commandMode('5', '0');
				break;
			case 0x3531:
				NetMan.commandMode('5', '1');
				break;
			case 0x3630:
				NetMan.commandMode('6', '0');
				break;
			case 0x3631:
				NetMan.commandMode('6', '1');
				break;
			case 0x3730:
				NetMan.commandMode('7', '0');
				break;
			case 0x3731:
				NetMan.commandMode('7', '1');
				break;
			case 0x3830:
				NetMan.commandMode('8', '0');
				break;
			case 0x3831:
				NetMan.commandMode('8', '1');
				break;
			case 0x3930:
				NetMan.commandMode('9', '0');
				break;
			case 0x3931:
				NetMan.commandMode('9', '1');
				break;
			// From ':' to '?' the stored module is passed as a third argument and then reset to 0,
			// so a module written to register 115 serves one such command only.
			case 0x3A30:
				NetMan.commandMode(':', '0', module);
				module = 0;
				break;
			case 0x3A31:
				NetMan.commandMode(':', '1', module);
				module = 0;
				break;
			case 0x3B30:
				NetMan.commandMode(';', '0', module);
				module = 0;
				break;
			case 0x3B31:
				NetMan.commandMode(';', '1', module);
				module = 0;
				break;
			case 0x3C30:
				NetMan.commandMode('<', '0', module);
				module = 0;
				break;
			case 0x3C31:
				NetMan.commandMode('<', '1', module);
				module = 0;
				break;
			case 0x3D30:
				NetMan.commandMode('=', '0', module);
				module = 0;
				break;
			case 0x3D31:
				NetMan.commandMode('=', '1', module);
				module = 0;
				break;
			case 0x3E30:
				NetMan.commandMode('>', '0', module);
				module = 0;
				break;
			case 0x3E31:
				NetMan.commandMode('>', '1', module);
				module = 0;
				break;
			case 0x3F30:
				NetMan.commandMode('?', '0', module);
				module = 0;
				break;
			case 0x3F31:
				NetMan.commandMode('?', '1', module);
				module = 0;
				break;
			// Unknown command codes set cmdResult to 0 but are still stored in commandCode and
			// lastCommand.
			default:
				cmdResult = 0;
				break;

			}
			break;
		case 113:
			sdDelay = value;
			break;
		case 114:
			resDelay = value;
			break;
		case 115:
			// The high byte is the cabinet and the low byte the module: 0x4131 gives cabinet 'A'
			// and module '1'.
			cabinet = (byte) (value >>> 8);
			module = (byte) (value & 0xFF);
			break;
		case 118:
			// 118 and 119 overwrite the counters that ConnectionThread increments per request.
			counterCorrect = value;
			break;
		case 119:
			counterIncorrect = value;
			break;
		default:
			break;
		}
	}

	/**
	 * Accepts 'X', 'F' and 'A' to 'D'; 'E', for example, fails the upper check. A cabinet of 0, as
	 * after clearRegisters, is invalid.
	 */
	public static boolean isValidCabinet() {
		if (cabinet == 'X')
			return true;
		if (cabinet == 'F')
			return true;
		if (cabinet < 'A')
			return false;
		if (cabinet > 'D')
			return false;
		return true;
	}

	/**
	 * Accepts 'F' and '1' to '7'; 0 and '8' are rejected.
	 */
	public static boolean isValidModule() {
		if (module == 'F')
			return true;
		if (module < '1')
			return false;
		if (module > '7')
			return false;
		return true;
	}

	/**
	 * Byte table served raw by register addresses 999 to 13479; 13 * 960 = 12480 bytes.
	 */
	public static byte storico[] = new byte[13 * 960];

	int getRegisters(int x, int num) {
		// This block uses the address minus 999 as a byte offset and copies num*2 bytes. Reading 2
		// registers at 1000 copies storico[1..4] to b[9..12]. A request that would pass the end
		// returns -1, and the caller answers it with exception code 2.
		if (x >= 999 && x < 13480) {
			if (x - 999 + num * 2 > storico.length)
				return -1;
			System.arraycopy(storico, x - 999, b, 9, num * 2);
			return num * 2;
		}
		// Other addresses are filled register by register, each at b[9 + 2i]; any exception turns
		// the whole read into -1.
		try {
			for (int i = 0; i < num; i++) {
				this.getRegister(x + i, 9 + i * 2);
			}
		} catch (Exception e) {
			Modbus.logger.error(null, e);
			return -1;
		}
		return num * 2;
	}

	void getRegister(int idxReg, int offsetByte) {
		// Starts at -1, so an address not handled below, or one whose condition fails, reads as
		// 0xFFFF; register 12 does this when IOCONFIGURATION is '1'. Values wider than 16 bits
		// keep only their low 16.
		int register = -1;
		switch (idxReg) {
		case 0:
			// Registers 0-3 pack 16 coils each: for register 0, coils 0-7 go in the low byte and
			// 8-15 in the high byte, and so on by 16. The low byte is masked because getCoilsByte
			// returns a signed byte; sign bits in the high part are cut off by the final 16-bit
			// store.
			register = this.getCoilsByte(0, 8) & 0xFF;
			register |= this.getCoilsByte(8, 8) << 8;
			break;
		case 1:
			register = this.getCoilsByte(16, 8) & 0xFF;
			register |= this.getCoilsByte(24, 8) << 8;
			break;
		case 2:
			register = this.getCoilsByte(32, 8) & 0xFF;
			register |= this.getCoilsByte(40, 8) << 8;
			break;
		case 3:
			register = this.getCoilsByte(48, 8) & 0xFF;
			register |= this.getCoilsByte(56, 8) << 8;
			break;
		case 4:
			// The even-numbered field goes in the high byte and the odd one in the low byte.
			register = (NetMan.u.CHAR104 << 8) + (NetMan.u.CHAR103 & 0xFF);
			break;
		case 5:
			register = (NetMan.u.CHAR106 << 8) + (NetMan.u.CHAR105 & 0xFF);
			break;
		case 6:
			register = (NetMan.u.CHAR108 << 8) + (NetMan.u.CHAR107 & 0xFF);
			break;
		case 7:
			register = (NetMan.u.CHAR110 << 8) + (NetMan.u.CHAR109 & 0xFF);
			break;
		case 11:
			register = NetMan.u.INPUTVOLTAGE;
			break;
		case 12:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.INPUTVOLTAGE2;
			break;
		case 13:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.INPUTVOLTAGE3;
			break;
		case 14:
			register = NetMan.u.INPUTCURRENT;
			break;
		case 15:
			register = NetMan.u.INPUTCURRENT2;
			break;
		case 16:
			register = NetMan.u.INPUTCURRENT3;
			break;
		case 17:
			register = (int) NetMan.u.INPUTFREQUENCY;
			break;
		case 21:
			register = NetMan.u.BYPASSVOLTAGE;
			break;
		case 22:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.BYPASSVOLTAGE2;
			break;
		case 23:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.BYPASSVOLTAGE3;
			break;
		case 24:
			register = (int) NetMan.u.BYPASSFREQUENCY;
			break;
		case 25:
			register = NetMan.u.OUTPUTVOLTAGE;
			break;
		case 26:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTVOLTAGE2;
			break;
		case 27:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTVOLTAGE3;
			break;
		case 31:
			register = NetMan.u.OUTPUTCURRENT;
			break;
		case 32:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTCURRENT2;
			break;
		case 33:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTCURRENT3;
			break;
		case 34:
			register = NetMan.u.OUTPUTCURRENTP1;
			break;
		case 35:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTCURRENTP2;
			break;
		case 36:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTCURRENTP3;
			break;
		case 37:
			register = NetMan.u.OUTPUTLOAD;
			break;
		case 38:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTLOAD2;
			break;
		case 39:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTLOAD3;
			break;

		case 40:
			// Power fields are divided by 100, truncating, before being served.
			register = NetMan.u.OUTPUTPOWER / 100;
			break;
		case 41:
			register = NetMan.u.OUTPUTPOWER2 / 100;
			break;
		case 42:
			register = NetMan.u.OUTPUTPOWER3 / 100;
			break;
		case 43:
			register = (int) NetMan.u.OUTPUTFREQUENCY;
			break;

		case 44:
			register = NetMan.u.AVGLOAD;
			break;
		case 45:
			register = NetMan.u.ACTPOWER;
			break;
		case 46:
			register = NetMan.u.RECTVOLTAGE;
			break;
		case 47:
			register = NetMan.u.BATTERYVOLTAGE;
			break;
		case 48:
			register = NetMan.u.VBATPLUS;
			break;
		case 49:
			register = NetMan.u.VBATMINUS;
			break;
		case 50:
			register = NetMan.u.BATTERYCURRENT;
			break;
		case 51:
			register = NetMan.u.BATTERYESTCHARG;
			break;
		case 52:
			register = NetMan.u.DISCHARGECHARGE;
			break;
		case 53:
			register = NetMan.u.BATTERYESTTIME;
			break;
		case 54:
			register = NetMan.u.IBATPLUS;
			break;
		case 55:
			register = NetMan.u.IBATMINUS;
			break;
		case 58:
			register = NetMan.u.CHAR112;
			break;
		case 59:
			register = NetMan.u.CHAR161;
			break;
		case 60:
			register = NetMan.u.CHAR116;
			break;
		case 61:
			register = NetMan.u.SYSTEMTEMP;
			break;
		case 62:
			register = NetMan.u.INVTEMP;
			break;
		case 63:
			register = NetMan.u.RECTTEMP;
			break;
		case 64:
			register = NetMan.u.TEMP1;
			break;
		case 65:
			register = NetMan.u.TEMP2;
			break;
		case 66:
			register = NetMan.u.TEMP3;
			break;
		case 67:
			register = NetMan.u.TEMP4;
			break;
		case 68:
			register = NetMan.u.SYSTEMHUMIDITY;
			break;
		case 77:
			register = NetMan.u.NOMINALOUTVOLT;
			break;
		case 78:
			register = NetMan.u.NOMINALOUTFREQ;
			break;
		case 79:
			register = NetMan.u.NOMINALPOWERVA / 100;
			break;
		case 80:
			register = NetMan.u.NOMINALPOWERW / 100;
			break;
		case 82:
			register = NetMan.u.NOMINALBATTVOLT;
			break;
		case 83:
			register = NetMan.u.NOMINALBATTCAP;
			break;
		case 84:
			// '?' reads as 0; otherwise the digit character gives its value, so '3' gives 3.
			if (NetMan.u.BATTERYBENCHES == (byte) '?')
				register = 0;
			else
				register = NetMan.u.BATTERYBENCHES - (byte) '0';
			break;
		case 85:
			register = NetMan.u.BATTERYNUMBER;
			break;

		case 0x70:// -- output: LAST COMMAND
			register = commandCode;
			break;
		case 0x71:// -- output: SHUTDOWN DELAY
			register = sdDelay;
			break;
		case 0x72:// -- output: RESTORE DELAY
			register = resDelay;
			break;
		case 0x73:// -- output: CABINET/MODULE
			// Inverse of the write to 115: cabinet 'A' and module '1' read as 0x4131.
			register = (cabinet << 8) + module;
			break;
		case 0x74:// -- output: Comando ultimo eseguito
			register = cmdResult;
			break;
		case 0x75:// -- output: Status ultimo comando
			// filteredField overrides the per-command rules. Commands 0-3 read 0, and 6 and 7 put
			// commandStatus in the high byte. Any other command gives 256 plus the command, so
			// mode 0x3130, stored as 0x30, gives 304.
			if (filteredField) {
				register = 256 + lastCommandSHOW;
				break;
			}
			switch (lastCommandSHOW) {
			case 0:
			case 1:
			case 2:
			case 3:
				register = 0;
				break;
			case 6:
			case 7:
				register = 256 * commandStatus[lastCommandSHOW] + lastCommandSHOW;
				break;
			default:
				register = 256 + lastCommandSHOW;
				break;
			}
			break;
		case 0x76:// -- output: Comandi passati
			register = counterCorrect;
			break;
		case 0x77:// -- output: Comandi con errore
			register = counterIncorrect;
			break;
		case 0x78:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS1;
			break;
		case 0x79:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS2;
			break;
		case 0x7A:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS3;
			break;
		case 0x7B:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS4;
			break;
		case 0x7C:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS5;
			break;
		case 0x7D:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS6;
			break;
		case 0x7E:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS7;
			break;
		case 0x7F:// -- output: Sentr status
			register = NetMan.u.SENTRFLAGS8;
			break;
		case 0x80:// -- output: application version
			// Uses the low nibbles of APP_VERSION bytes 0, 1, 3 and 4, skipping byte 2. ASCII
			// digits '1', '2', '3', '4' at those places give 1234.
			register = (Slush.APP_VERSION[0] & 0xF) * 1000 + (Slush.APP_VERSION[1] & 0xF) * 100
					+ (Slush.APP_VERSION[3] & 0xF) * 10 + (Slush.APP_VERSION[4] & 0xF);
			break;

		case 0x95:// -- output: PANEL DATA
		case 0x96:// -- output: PANEL DATA
		case 0x97:// -- output: PANEL DATA
		case 0x98:// -- output: PANEL DATA
		case 0x99:// -- output: PANEL DATA
		case 0x9A:// -- output: PANEL DATA
		case 0x9B:// -- output: PANEL DATA
		case 0x9C:// -- output: PANEL DATA
			// Each register takes two PANELDATA characters, less 0x30, as its high and low
			// nibbles: '1','2' gives 0x12. Register 0x95 uses indices 0-1 and 0x9C uses 14-15.
			int point = (idxReg - 0x95) * 2;
			register = ((NetMan.u.PANELDATA[point] - 0x30) << 4) + (NetMan.u.PANELDATA[point + 1] - 0x30);
			break;
		case 0x9D:// -- output: STATUS REGISTER 1
			register = NetMan.u.STATUSREGISTER1C;
			break;
		case 0x9E:// -- output: STATUS REGISTER 2
			register = NetMan.u.STATUSREGISTER2C;
			break;
		case 0x9F:// -- output: STATUS REGISTER 3
			register = NetMan.u.STATUSREGISTER3C;
			break;
		case 0xA7:// -- output: STATUSCODETT2 words, little-endian
		case 0xA8:
		case 0xA9:
		case 0xAA:
		case 0xAB:
		case 0xAC:
		case 0xAD:
		case 0xAE:
		case 0xAF:
		case 0xB0:
		case 0xB1:
			// Register 0xA7 + k reads STATUSCODETT2[2k] as its low byte and [2k+1] as its high
			// byte: 0xA8 uses indices 2 and 3.
			point = (idxReg - 0xA7) * 2;
			register = ((NetMan.u.STATUSCODETT2[point + 1] & 0xFF) << 8) + (NetMan.u.STATUSCODETT2[point] & 0xFF);
			break;
		case 200:
			// Packs twelve coils with the first listed in bit 0: coil 2 in bit 0, coil 3 in bit 1,
			// up to coil 63 in bit 11.
			register = this.getCoilsInt(2, 3, 4, 7, 11, 12, 13, 14, 29, 30, 31, 63);
			break;
		case 201:
			register = NetMan.u.INPUTVOLTAGE;
			break;
		case 202:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.INPUTVOLTAGE2;
			break;
		case 203:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.INPUTVOLTAGE3;
			break;
		case 204:
			register = NetMan.u.BYPASSVOLTAGE;
			break;
		case 205:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.BYPASSVOLTAGE2;
			break;
		case 206:
			if (NetMan.u.IOCONFIGURATION != (byte) '1')
				register = NetMan.u.BYPASSVOLTAGE3;
			break;
		case 207:
			register = NetMan.u.OUTPUTVOLTAGE;
			break;
		case 208:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTVOLTAGE2;
			break;
		case 209:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTVOLTAGE3;
			break;
		case 210:
			register = NetMan.u.OUTPUTCURRENT;
			break;
		case 211:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTCURRENT2;
			break;
		case 212:
			if (NetMan.u.IOCONFIGURATION == (byte) '4')
				register = NetMan.u.OUTPUTCURRENT3;
			break;
		case 213:
			register = NetMan.u.IBATPLUS;
			break;
		case 214:
			register = NetMan.u.IBATMINUS;
			break;
		case 220:
		case 224:
		case 228:
			// Three groups of four registers from 220. The first of each group gives a sensor type
			// (index 0, 4 or 8) and the next three give values: 221-223 read values 0-2, 225-227
			// values 3-5 and 229-231 values 6-8.
			register = NetMan.u.getSensorType(idxReg - 220);
			break;
		case 0xDD:
		case 0xDE:
		case 0xDF:
			register = NetMan.u.getSensorValue(idxReg - 221);
			break;
		case 0xE1:
		case 0xE2:
		case 0xE3:
			register = NetMan.u.getSensorValue(idxReg - 222);
			break;
		case 0xE5:
		case 0xE6:
		case 0xE7:
			register = NetMan.u.getSensorValue(idxReg - 223);
			break;
		case 899:
			register = SENTR.logPointer;
			break;
		case 40000:
		case 40001:
		case 40002:
		case 40003:
		case 40004:
		case 40005:
		case 40006:
		case 40007:
		case 40008:
		case 40009:
			// Ten registers from 40000, each made of two BMS.bmsVal bytes, high byte first; 40003
			// reads indices 6 and 7. Without slave_bms_enable they read 0xFFFF.
			if (NetMan.slave_bms_enable)
				register = (BMS.bmsVal[(idxReg - 40000) * 2] & 0xFF) << 8 | (BMS.bmsVal[(idxReg - 40000) * 2 + 1] & 0xFF);
			break;

		}
		// Stored big-endian at the given offset in b.
		b[offsetByte] = (byte) (register >>> 8);
		b[offsetByte + 1] = (byte) (register & 0xFF);
	}

	/**
	 * Clears cabinet, module and lastCommand; lastCommandSHOW, commandCode and cmdResult keep
	 * their values.
	 */
	public static void clearRegisters() {
		module = cabinet = lastCommand = 0;
	}

	/**
	 * The byte count is (num - 1) / 8 + 1, so 10 coils fill two bytes, the second holding coils
	 * x+8 and x+9 in bits 0 and 1. A count of 0 still yields one zero byte, since Java division
	 * truncates toward zero.
	 */
	byte getCoils(int x, int num) {
		for (int i = 0; i < ((num - 1) / 8) + 1; i++) {
			int currentX = x + i * (8);
			int currentNum = Math.min(8, num - i * 8);
			b[9 + i] = this.getCoilsByte(currentX, currentNum);
		}
		return (byte) (((num - 1) / 8) + 1);
	}

	/**
	 * Loops from the highest coil down, shifting left each time, so coil x ends in bit 0 and coil
	 * x+num-1 in bit num-1, the Modbus coil order. With x 0 and num 3 the result is coil0 |
	 * coil1<<1 | coil2<<2.
	 */
	byte getCoilsByte(int x, int num) {
		byte bCoil = 0;
		for (int i = num - 1; i > -1; i--) {
			bCoil <<= 1;
			if (this.getCoil(x + i))
				bCoil |= 1;
		}
		return bCoil;
	}

	/**
	 * Same bit order as getCoilsByte, but over an arbitrary list of coil numbers.
	 */
	int getCoilsInt(Integer... values) {
		int retVal = 0;
		for (int i = values.length - 1; i > -1; i--) {
			retVal <<= 1;
			if (this.getCoil(values[i]))
				retVal |= 1;
		}
		return retVal;
	}

	/**
	 * Coil numbers not listed read false, so coils beyond 127, reachable when slave_bms_enable is
	 * set, return zero bits.
	 */
	boolean getCoil(int x) {
		switch (x) {
		case 0:
			return NetMan.u.BEEPERON;
		case 1:
			return NetMan.u.TESTINPROGRESS;
		case 2:
			return NetMan.u.SHUTDOWNIMMIN;
		case 3:
			return NetMan.u.SHUTDOWNACTIVE;
		case 4:
			return NetMan.u.REPLACEBATTERY;
		case 5:
			return NetMan.u.BATTERYCHARGED;
		case 6:
			return NetMan.u.BATTERYCHARGING;
		case 7:
			return DefaultCommStatus.hasAlarm(VUEvent.BYPASS_BAD);
		case 8:
			return NetMan.u.BUCKACT;
		case 9:// -- UPS ALL OK (bit)
			// The all-OK bit depends on the device family. For isGPSER1 it combines flags and
			// high-level alarms; for isMPW it is bit 64 of SENTRFLAGS1; otherwise it holds when
			// SENTRALARM is 0.
			if (NetMan.isGPSER1())
				return !NetMan.u.ALARMOVERLOAD && !NetMan.u.ALARMTEMPERATUR && !NetMan.u.UPSLOCK && !NetMan.u.UPSFAILURE
						&& !DefaultCommStatus.hasAlarm(VUEvent.ON_BYPASS) && !DefaultCommStatus.hasAlarm(VUEvent.BYPASS_BAD)
						&& !DefaultCommStatus.hasFaultHighLevel() && !DefaultCommStatus.hasAnomalyHighLevel()
						&& !NetMan.u.BATTERYWORK && NetMan.u.OUTPUTPOWERED;
			else if (NetMan.isMPW())
				return (NetMan.u.SENTRFLAGS1 & 64) != 0;
			else
				return NetMan.u.SENTRALARM == 0 ? true : false;
		case 10:
			return NetMan.u.LINEINTERACTIVE;
		case 11:// -- INPUT ON BYPASS (bit)
			return DefaultCommStatus.hasAlarm(VUEvent.ON_BYPASS);
		case 12:// -- BATTERY LOW (bit)
			return NetMan.u.BATTERYLOW;
		case 13:// -- BATTERY WORK (bit)
			return NetMan.u.BATTERYWORK;
		case 14:// -- UPS LOCK (bit)
			return NetMan.u.UPSLOCK;
		case 15:// -- LOAD POWERED (bit)
			return NetMan.u.OUTPUTPOWERED;
		case 28:
			return NetMan.u.LINEPRESENT;
		case 29:// -- FLAG TEMPERATURE ALARM (bit)
			return NetMan.u.ALARMTEMPERATUR;
		case 30:// -- FLAG OVERLOAD ALARM (bit)
			return NetMan.u.ALARMOVERLOAD;
		case 31:
			// Set by the failure flag or by either high-level check in DefaultCommStatus.
			return NetMan.u.UPSFAILURE || DefaultCommStatus.hasFaultHighLevel() || DefaultCommStatus.hasAnomalyHighLevel();
		case 63:
			return NetMan.commLost;
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
			// Coils 64-127 expose CHAR103..CHAR110 bit by bit: coil 64+k reads bit k of CHAR103,
			// since coil 64 calls getBitByte(CHAR103, 7), which shifts by 0.
			return getBitByte(NetMan.u.CHAR103, 71 - x);
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
			return getBitByte(NetMan.u.CHAR104, 79 - x);
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
			return getBitByte(NetMan.u.CHAR105, 87 - x);
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
			return getBitByte(NetMan.u.CHAR106, 95 - x);
		case 96:
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
			return getBitByte(NetMan.u.CHAR107, 103 - x);
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
			return getBitByte(NetMan.u.CHAR108, 111 - x);
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
			return getBitByte(NetMan.u.CHAR109, 119 - x);
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
			return getBitByte(NetMan.u.CHAR110, 127 - x);
		}
		return false;
	}

	boolean getBitByte(byte b, int pos) {
		// pos becomes 7 - pos, so pos 7 tests bit 0 and pos 0 tests bit 7. The parameter b hides
		// the shared buffer field.
		pos = -(pos - 7);
		return (b >>> pos & 1) == 1;
	}

	/**
	 * Serves one client connection; the accept loop reads its lastComm to decide when the slot may
	 * be reclaimed.
	 */
	class ConnectionThread extends Thread {

		Socket s;
		InputStream in;
		OutputStream out;
		long lastComm = System.currentTimeMillis();
		/**
		 * Private receive buffer the same size as b, so a frame read outside the lock fits when
		 * copied into b.
		 */
		byte[] request = new byte[b.length];

		ConnectionThread(Socket s) throws Exception {
			Modbus.logger.debug("new connection from {}", s.getInetAddress());
			this.s = s;
			this.in = s.getInputStream();
			this.out = s.getOutputStream();
		}

		@Override
		public void run() {
			int counter = 0;
			try {
				while (true) {
					counter = 0;
					// Polls every 20 ms. After 3000 empty polls, about a minute, one urgent byte
					// probes the peer, and an error from that ends the thread through the catch
					// below.
					while (in.available() == 0) {
						Thread.sleep(20);
						if (++counter > 3000) {
							Modbus.logger.debug("Send urgent data");
							s.sendUrgentData(0);
							counter = 0;
						}
					}
					Modbus.logger.debug("new packet received");
					// The pause gives the rest of the frame time to arrive; readFrame still blocks
					// until the declared length is read.
					Thread.sleep(10);
					int len = readFrame(in, request);
					// Everything from the copy into b until the reply is flushed holds the Modbus
					// instance lock, so connections are answered one at a time and b and the
					// counters are not interleaved.
					synchronized (Modbus.this) {
					System.arraycopy(request, 0, b, 0, len);
					// Only complete frames refresh lastComm, so a client that sends nothing
					// becomes reclaimable after MODBUS_TIMEOUT_MS.
					lastComm = System.currentTimeMillis();
					int proID = (b[2] & 0xFF) * 256 + (b[3] & 0xFF);
					// Frames with a non-zero protocol id get no reply at all.
					if (proID != 0)
						continue;
					// ref is the start address at bytes 8-9, and wc is the quantity at 10-11, or
					// the value itself for function 6.
					int fun = b[7] & 0xFF, ref = (b[8] & 0xFF) * 256 + (b[9] & 0xFF), wc = (b[10] & 0xFF) * 256
							+ (b[11] & 0xFF);
					switch (fun) {
					case 3:
					case 4:
						// Functions 3 and 4 share one register map. More than 125 registers gets
						// exception 3, and an address that getRegisters rejects gets exception 2.
						int lenRegister = wc > 0x7D ? -1 : getRegisters(ref, wc);
						if (lenRegister < 0) {
							counterIncorrect++;
							// Exception replies reuse the request header: length 3, unit id set to
							// 1, the function code with bit 0x80 set and the exception code at
							// byte 8, 9 bytes in all.
							b[5] = 3;
							b[6] = 1;
							b[7] |= 0x80;
							b[8] = (byte) (wc > 0x7D ? 3 : 2);
							out.write(b, 0, 9);
							out.flush();
							continue;
						}
						counterCorrect++;
						// The length covers unit id, function code, byte count and data: two
						// registers give 4 data bytes, b[5] = 7 and a 13-byte reply. b[4] is kept
						// from the request.
						b[5] = (byte) (3 + lenRegister);
						b[6] = 1;
						b[8] = (byte) lenRegister;
						out.write(b, 0, 9 + lenRegister);
						out.flush();
						continue;
					case 1:
					case 2:
						if (wc > 0x7D) {
							counterIncorrect++;
							b[5] = 3;
							b[6] = 1;
							b[7] |= 0x80;
							b[8] = 3;
							out.write(b, 0, 9);
							out.flush();
							continue;
						}
						// Without slave_bms_enable a coil read must end at or below coil 128; ref
						// 120 with wc 10 gets exception 2.
						if (!NetMan.slave_bms_enable && ref + wc > 128) {
							counterIncorrect++;
							b[5] = 3;
							b[6] = 1;
							b[7] |= 0x80;
							b[8] = 2;
							out.write(b, 0, 9);
							out.flush();
							continue;
						}
						counterCorrect++;
						byte lenCoil = getCoils(ref, wc);
						b[5] = (byte) (3 + lenCoil);
						b[6] = 1;
						b[8] = lenCoil;
						out.write(b, 0, 9 + lenCoil);
						out.flush();
						continue;
					case 6:
						counterCorrect++;
						// Function 6 is acknowledged by echoing the first 12 bytes of the request,
						// which already hold the address and value.
						writeRegister(ref, wc, s);
						out.write(b, 0, 12);
						out.flush();
						continue;
					case 16:
						counterCorrect++;
						// Values start at byte 13, after the byte count at 12; entries whose bytes
						// would lie past the buffer end stay 0.
						int[] values = new int[wc];
						// each register is two bytes, big-endian, starting at byte 13
						for (int i = 0; i < wc && 14 + i * 2 < b.length; i++)
							values[i] = ((b[13 + i * 2] & 0xFF) << 8) | (b[14 + i * 2] & 0xFF);
						writeRegisters(ref, wc, values, s);
						// Length 6 covers the unit id, function code and the start address and
						// quantity echoed at bytes 8-11. The unit id at byte 6 is echoed here,
						// unlike in the read replies.
						b[4] = 0;
						b[5] = 6;
						out.write(b, 0, 12);
						out.flush();
						continue;
					default:
						// Any other function code gets exception 1.
						counterIncorrect++;
						b[5] = 3;
						b[6] = 1;
						b[7] |= 0x80;
						b[8] = 1;
						out.write(b, 0, 9);
						out.flush();
						continue;
					}
					}
				}
			} catch (Exception e) {
				// Any exception, including EOF when the peer closes, ends this thread after
				// closing the socket; its slot is reclaimed only once lastComm ages out.
				Modbus.logger.error(null, e);
				try {
					s.close();
				} catch (IOException ioe) {
					Modbus.logger.debug(null, ioe);
				}
				System.gc();
			}
		}

		/**
		 * Closes the socket, so any read blocked in run fails, then calls Thread.stop on this
		 * thread.
		 */
		private void kill() throws IOException {
			s.close();
			stop();
		}
	}
}
