/*
 * Runs a Modbus TCP server on port 502 that shows the state of a VirtualUps as coils and
 * registers, and turns register writes into socket commands on NetMan.p. The accept loop in run
 * hands each connection to a ConnectionThread in a fixed-size pool, and refuses with a busy
 * exception when no slot is free or stale. Each thread parses its frames and builds every reply in
 * the one shared buffer, so parsing, the get and write helpers and the reply write all run while
 * holding the lock on the ModbusIRMS instance. Request counters and the last command result are
 * shared across connections and can be read back over Modbus.
 */
package com.galberio;

import com.galberio.setup.ConfigDB;
import com.fenlavan.slush.Slush;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.IRSER;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that starts a Modbus server and starts dedicated threads
 */
public class ModbusIRMS implements Runnable {

	final static Logger logger = LoggerFactory.getLogger(ModbusIRMS.class);
	ServerSocket server;
	VirtualUps vu;

	/**
	 * Any exception while reading either setting resets both to 30 threads and 15000 ms. The
	 * server socket is bound here, so construction throws if port 502 cannot be opened.
	 */
	ModbusIRMS(VirtualUps vu) throws Exception {
		try {
			Modbus.THREADPOOL_SIZE = ConfigDB.getInt("modbus_thread_pool_size");
			Modbus.MODBUS_TIMEOUT_MS = ConfigDB.getInt("modbus_timeout_ms");
		} catch (Exception e) {
			Modbus.THREADPOOL_SIZE = 30;
			Modbus.MODBUS_TIMEOUT_MS = 15000;
		}
		// the pool is sized after the settings are read
		threadPool = new ConnectionThread[Modbus.THREADPOOL_SIZE];
		server = new ServerSocket(502);
		this.vu = vu;
	}

	/**
	 * Shared by every ConnectionThread as the request and response frame, so it is only touched
	 * while synchronized on this instance; its length also sizes each thread's request array.
	 */
	byte[] buffer = new byte[1000];
	private ConnectionThread[] threadPool;
	/**
	 * Modbus exception reply for function 1 (0x80 bit set) with exception code 6, server device
	 * busy; only the code at index 1 is passed on.
	 */
	byte[] busy = { (byte) 0x81, (byte) 0x6 };

	public void run() {
		int attempt;
		while (true) {
			Socket s;
			try {
				s = server.accept();
				attempt = -1;
				// Takes the first empty slot. A thread silent for longer than MODBUS_TIMEOUT_MS is
				// killed and its slot taken, but the scan goes on, so every stale thread before
				// the first empty slot is killed, and the last of them gives the slot if no empty
				// one follows.
				for (int i = 0; i < Modbus.THREADPOOL_SIZE; i++)
					if (threadPool[i] == null) {
						attempt = i;
						break;
					} else if (threadPool[i].lastComm + Modbus.MODBUS_TIMEOUT_MS < System.currentTimeMillis()) {
						threadPool[i].kill();
						attempt = i;
					}
				if (attempt == -1) { // THREADPOOL FULL
					logger.info("Ricevuta richiesta MODBus, rifiutata (pool pieno)");
					Modbus.refuseBusy(s, busy[1]);
				} else {
					logger.info("Ricevuta richiesta MODBus, partito il thread {}", attempt);
					ConnectionThread t = new ConnectionThread(s);
					t.start();
					threadPool[attempt] = t;
				}
			} catch (Exception ex) {
				logger.error(null, ex);
			}
		}
	}

	/**
	 * Serves one client socket until an exception ends it; the accept loop compares lastComm, the
	 * time of the last handled frame, against the timeout to reclaim the slot.
	 */
	class ConnectionThread extends Thread {

		Socket socket;
		InputStream in;
		OutputStream out;
		long lastComm = System.currentTimeMillis();
		byte[] request = new byte[buffer.length];

		ConnectionThread(Socket socket) throws Exception {
			logger.debug("new connection from {}", socket.getInetAddress());
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		public void run() {
			int lenCoil, lenRegister;
			int fun;
			int ref;
			int wc;
			int proID;
			int counter = 0;
			try {
				while (true) {
					counter = 0;
					// Polls every 20 ms. After about 60 s of silence (3000 polls) it sends urgent
					// data on each further poll, which can throw on a broken connection and so end
					// the thread through the catch below.
					while (in.available() == 0) {
						Thread.sleep(20);
						counter++;
						if (counter > 3000)
							socket.sendUrgentData(0);
					}
					Thread.sleep(10);
					int len = Modbus.readFrame(in, request);
					// Copying, handling and replying happen under one lock because the buffer and
					// counters are shared. The frame is copied first because replies are built in
					// place over the request bytes.
					synchronized (ModbusIRMS.this) {
					System.arraycopy(request, 0, buffer, 0, len);
					lastComm = System.currentTimeMillis();
					// MBAP header: bytes 0-1 transaction id, 2-3 protocol id (0 for Modbus), 4-5
					// length, 6 unit id; frames with any other protocol id get no reply.
					proID = (buffer[2] & 0xFF) * 256 + (buffer[3] & 0xFF);
					if (proID == 0) {
						// Function code is at byte 7 and the start address at 8-9; bytes 10-11
						// hold the quantity, or the value itself for function 6.
						fun = buffer[7] & 0xFF;
						ref = (buffer[8] & 0xFF) * 256 + (buffer[9] & 0xFF);
						wc = (buffer[10] & 0xFF) * 256 + (buffer[11] & 0xFF);

						// 1, 2: read coils / discrete inputs (response header is 9 bytes)
						// 3, 4: read registers (response header is 9 bytes + 2 bytes * numreg)
						// 6: write single register
						// 16 (0x10): write multiple registers

						switch (fun) {
						case 1:
						case 2:

							// Exception reply: length 3 (unit id, function, code), unit id set to
							// 1, function with 0x80 set and code 3, illegal data value; 9 bytes
							// are sent.
							if (wc > 125) {
								counterIncorrect++;
								buffer[5] = 3;
								buffer[6] = 1;
								buffer[7] |= 0x80;
								buffer[8] = 3;
								out.write(buffer, 0, 9);
								out.flush();
								break;
							}

							// Unless slave_bms_enable is set, coils end at address 128, so ref 120
							// with wc 10 is refused with code 2, illegal data address.
							if ((!NetMan.slave_bms_enable) && ((ref + wc) > 128)) {
								counterIncorrect++;
								buffer[5] = 3;
								buffer[6] = 1;
								buffer[7] |= 0x80;
								buffer[8] = 2;
								out.write(buffer, 0, 9);
								out.flush();
								break;
							}

							counterCorrect++;
							// Example: ref 0 with wc 10 packs into 2 bytes at buffer[9..10], so
							// the length field is 5 and 11 bytes are sent.
							lenCoil = getCoils(ref, wc);
							buffer[5] = (byte) (3 + lenCoil);
							buffer[6] = 1;
							buffer[8] = (byte) (lenCoil);
							out.write(buffer, 0, 9 + lenCoil);
							out.flush();
							break;
						case 3:
						case 4:
							if (wc > 125) {
								counterIncorrect++;
								buffer[5] = 3;
								buffer[6] = 1;
								buffer[7] |= 0x80;
								buffer[8] = 3;
								out.write(buffer, 0, 9);
								out.flush();
								break;
							}

							counterCorrect++;
							// Each register adds 2 bytes from offset 9: wc 3 gives 6 data bytes,
							// length field 9 and a 15-byte reply.
							lenRegister = getRegisters(ref, wc);
							buffer[5] = (byte) (3 + lenRegister);
							buffer[6] = 1;
							buffer[8] = (byte) lenRegister;
							out.write(buffer, 0, 9 + lenRegister);
							out.flush();
							break;
						case 6:
							counterCorrect++;
							// For function 6, wc holds the value. The reply echoes the 12-byte
							// request whatever writeRegister did with the address.
							writeRegister(ref, wc);
							out.write(buffer, 0, 12);
							out.flush();
							break;
						case 16: {
							if (wc > 125) {
								counterIncorrect++;
								buffer[5] = 3;
								buffer[6] = 1;
								buffer[7] |= 0x80;
								buffer[8] = 3;
								out.write(buffer, 0, 9);
								out.flush();
								break;
							}
							counterCorrect++;
							// Byte 12, the byte count, is skipped. The bound keeps reads inside
							// the 1000-byte buffer and leaves 0 for registers past it.
							int[] values = new int[wc];
							// each register is two bytes, big-endian, starting at byte 13
							for (int i = 0; i < wc && 14 + i * 2 < buffer.length; i++)
								values[i] = ((buffer[13 + i * 2] & 0xFF) << 8) | (buffer[14 + i * 2] & 0xFF);
							writeRegisters(ref, wc, values);
							// Function, address and quantity are already in bytes 7-11, so the
							// length is 6 and 12 bytes are echoed.
							buffer[4] = 0;
							buffer[5] = 6;
							out.write(buffer, 0, 12);
							out.flush();
							break;
						}
						default:
							// Any other function code gets exception code 1, illegal function.
							counterIncorrect++;
							buffer[5] = 3;
							buffer[6] = 1;
							buffer[7] |= 0x80;
							buffer[8] = 1;
							out.write(buffer, 0, 9);
							out.flush();
							break;
						} // end switch
					}
					} // end synchronized
				} // end while
			} catch (Exception e) {
				// Any failure, a closed peer included, closes the socket and ends the thread; its
				// slot stays taken until lastComm is older than the timeout.
				logger.error(null, e);
				try {
					socket.close();
				} catch (IOException ex) {
					logger.error(null, ex);
				}
				return;
			}
		} // end run

		/**
		 * Used by the accept loop to reclaim a stale slot. Closing the socket makes blocked reads
		 * fail, then Thread.stop ends the thread.
		 */
		private void kill() throws IOException {
			socket.close();
			stop();
		}

	} // end connectionThread

	/**
	 * Read back at registers 113, 114 and 112; writes to those addresses never change them.
	 */
	int sdDelay = 0;
	int resDelay = 0;
	int commandCode = 0;
	/**
	 * Read at register 116: 114 after a socket command that succeeded, 0 when one was rejected or
	 * failed, 113 after any atomic write.
	 */
	int cmdResult = 0;
	/**
	 * Counted for each request under the shared lock; read at registers 118 and 119 and
	 * overwritten by writes there, for example to reset them.
	 */
	int counterCorrect = 0;
	int counterIncorrect = 0;

	void writeRegisters(int addr, int numReg, int[] values) {
		for (int i = 0; i < numReg; i++)
			writeRegister(addr + i, values[i]);
	}

	void writeRegister(int addr, int value) {
		byte pos;
		logger.info("Ricevuta write addr: {} value: {}", addr, value);
		// Addresses other than 113, 114, 118 and 119 are ignored.
		switch (addr) {
			case 114:
				// The high byte is the command type and the low byte a socket number 1-8. Example:
				// 0x3103 gives type 0x31 and pos 2, so changeSocket(2, 1, 0). Any low byte outside
				// 1-8, 0 included, lands outside 0-7 once cast to byte and is rejected.
				int cmdtype = value >>> 8;
				pos = (byte) ((value & 0xff) - 1);
				logger.info("CMD {} {}", cmdtype, pos);
				if ((pos < 0) || (pos > 7)) {
					cmdResult = 0;
					break;
				}
				cmdResult = 114;
				// 0x30, 0x31, 0x41 and 0x42 choose the two flag arguments of changeSocket, and
				// 0x52 resets the socket. Any other type, or an exception such as NetMan.p not
				// being an IRSER, leaves cmdResult at 0.
				switch (cmdtype) {
					case 0x30:
						try {
							((IRSER) NetMan.p).changeSocket(pos, (byte) 0, (byte) 0);
						} catch (Exception ex) {
							logger.error(null, ex);
							cmdResult = 0;
						}
						break;
					case 0x31:
						try {
							((IRSER) NetMan.p).changeSocket(pos, (byte) 1, (byte) 0);
						} catch (Exception ex) {
							logger.error(null, ex);
							cmdResult = 0;
						}
						break;
					case 0x41:
						try {
							((IRSER) NetMan.p).changeSocket(pos, (byte) 0, (byte) 1);
						} catch (Exception ex) {
							logger.error(null, ex);
							cmdResult = 0;
						}
						break;
					case 0x42:
						try {
							((IRSER) NetMan.p).changeSocket(pos, (byte) 1, (byte) 1);
						} catch (Exception ex) {
							logger.error(null, ex);
							cmdResult = 0;
						}
						break;
					case 0x52: // reset
						try {
							((IRSER) NetMan.p).resetSocket(pos);
						} catch (Exception ex) {
							logger.error(null, ex);
							cmdResult = 0;
						}
						break;
					default:
						cmdResult = 0;
						break;
				}
				break;
			case 113: //atomic
				logger.info("MODBUS atomic write {}", value);
				// cmdResult becomes 113 even when changeAtomic throws.
				try {
					((IRSER) NetMan.p).changeAtomic((byte) (value >>> 8), (byte) (value & 0xff));
				} catch (Exception ex) {
					logger.error(null, ex);
				}
				cmdResult = 113;
				break;
			case 118:
				counterCorrect = value;
				break;
			case 119:
				counterIncorrect = value;
				break;
		}
	}

	/**
	 * Writes 2 bytes per register from buffer[9] and returns the number of data bytes.
	 */
	int getRegisters(int x, int num) {

		for (int i = 0; i < num; i++) {
			getRegister(x + i, 9 + i * 2);
		}
		return num * 2;
	}

	void getRegister(int idxReg, int offsetByte) {
		// Unmapped addresses keep -1 and are sent as 0xFFFF.
		int register = -1;

		switch (idxReg) {

			case 0:
				// Registers 0-3 each pack 16 coils: the low byte holds coils 16n to 16n+7 and the
				// high byte the next 8. Only the low 16 bits are sent, so the sign extension of
				// the shifted high byte is dropped.
				register = getCoilsByte(0, 8) & 0x00FF;
				register |= getCoilsByte(8, 8) << 8;
				break;
			case 1:
				register = getCoilsByte(16, 8) & 0x00FF;
				register |= getCoilsByte(24, 8) << 8;
				break;
			case 2:
				register = getCoilsByte(32, 8) & 0x00FF;
				register |= getCoilsByte(40, 8) << 8;
				break;
			case 3:
				register = getCoilsByte(48, 8) & 0x00FF;
				register |= getCoilsByte(56, 8) << 8;
				break;
			case 8:
				register = vu.OUTPUTVOLTAGE;
				break;
			case 9:
				register = (int) (vu.INPUTFREQUENCY);
				break;
			case 10:
				register = vu.OUTPUTVOLTAGE2;
				break;
			case 11:
				register = (int) (vu.INPUTFREQUENCY2);
				break;
			case 12:
				register = vu.PHASEDIFF;
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				register = vu.IOUT[idxReg - 13];
				break;
			case 72:
				register = 16;
				break;
			case 73:
				register = 230;
				break;
			case 74:
				register = 500;
				break;
			case 89:
				register = 19795;
				break;
			case 90:
				register = 87;
				break;
			case 99:
				// Two-digit number from the low nibbles of two version characters; ASCII digits
				// '1' and '2' give 12.
				register = (vu.UPSSWVERSION[7] & 0xF) * 10 + (vu.UPSSWVERSION[9] & 0xF);
				break;
			case 100:
				register = vu.UPSSWVERSION[11] & 0xF;
				break;
			case 103:
				register = 1;
				break;
			case 104:
				register = 7;
				break;
			case 105:
				register = 2;
				break;
			case 106:
				register = 8;
				break;
			case 112:
				register = commandCode;
				break;
			case 113:
				register = sdDelay;
				break;
			case 114:
				register = resDelay;
				break;
			case 116:
				register = cmdResult;
				break;
			case 118:
				register = counterCorrect;
				break;
			case 119:
				register = counterIncorrect;
				break;
			case 128:
				// Four-digit number from the low nibbles of version bytes 0, 1, 3 and 4; ASCII
				// digits '1', '2', '3', '4' there give 1234.
				register = (Slush.APP_VERSION[0] & 0x0F) * 1000 + (Slush.APP_VERSION[1] & 0x0F) * 100
						+ (Slush.APP_VERSION[3] & 0x0F) * 10 + (Slush.APP_VERSION[4] & 0x0F);
				break;
		}
		buffer[offsetByte] = (byte) (register >>> 8);
		buffer[offsetByte + 1] = (byte) (register & 0x00FF);
	}

	byte getCoils(int x, int num) {
		int currentNum, currentX;
		// (num - 1) / 8 + 1 rounds up to whole bytes: 10 coils need 2 bytes, the second holding 2
		// coils. For num 0, truncating division still gives 1 byte, filled with 0.
		for (int i = 0; i < ((num - 1) / 8 + 1); i++) {
			currentX = x + i * 8;
			currentNum = Math.min(8, num - i * 8);
			buffer[9 + i] = getCoilsByte(currentX, currentNum);
		}
		return (byte) ((num - 1) / 8 + 1);
	}

	/**
	 * Coil x lands in bit 0 and coil x+num-1 in bit num-1, the Modbus bit order, because each pass
	 * shifts the earlier bits up before adding the next lower coil; num 3 with only coil x+2 on
	 * gives 0b100.
	 */
	byte getCoilsByte(int x, int num) {
		byte bCoil = 0;
		for (int i = num - 1; i > -1; i--) { // crea il byte a partire dal bit piu significativo (invertito)
			bCoil = (byte) (bCoil << 1);
			if (getCoil(x + i))
				bCoil |= (byte) 0x01;
		}
		return bCoil;
	}

	/**
	 * Maps 8-coil blocks starting at 0, 16 and 32 to VirtualUps flag arrays, plus single coils 48,
	 * 49 and 63; every other address reads as off.
	 */
	boolean getCoil(int x) {
		switch (x) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				return vu.OUTNOTACTIVE[x];
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				return vu.ONB[x - 16];
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
				return vu.OVERLOADI[x - 32];
			case 48:
				return vu.BLACKA;
			case 49:
				return vu.BLACKB;
			case 63:
				return NetMan.commLost;
			default:
				return false;
		}
	}
}
