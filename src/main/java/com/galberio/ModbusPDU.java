/*
 * Runs a Modbus TCP slave on port 502 that exposes a UPS's readings as coils and registers and
 * takes command writes. The accept loop in run gives each socket a slot in a fixed-size
 * ConnectionThread array, reusing an empty slot or one idle past the timeout, and otherwise
 * refuses with a busy reply. Each connection thread reads a frame, then, while holding the
 * ModbusPDU monitor, copies it into the one shared buffer, decodes the function code and builds
 * the reply in place in that same buffer. Reads fill the buffer from byte 9 through getCoils or
 * getRegisters, and writes go through writeRegister, which stores delays and the output selector
 * and starts NetMan commands.
 */
package com.galberio;

import com.galberio.setup.ConfigDB;
import com.fenlavan.slush.Slush;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.GPSER3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusPDU implements Runnable {

	final static Logger logger = LoggerFactory.getLogger(ModbusPDU.class);
	
	ServerSocket server;
	VirtualUps vu;

	/**
	 * If either settings lookup throws, both values fall back together to 30 threads and 15000 ms,
	 * even when the first lookup worked; binding port 502 fails construction if the port is taken.
	 */
	ModbusPDU(VirtualUps vu) throws Exception {
		// pool size and timeout come from the settings, with defaults as fallback
		try {
			Modbus.THREADPOOL_SIZE = ConfigDB.getInt("modbus_thread_pool_size");
			Modbus.MODBUS_TIMEOUT_MS = ConfigDB.getInt("modbus_timeout_ms");
		} catch(Exception e) {
			Modbus.THREADPOOL_SIZE = 30;
			Modbus.MODBUS_TIMEOUT_MS = 15000;
		}
		// the pool is sized after the settings are read
		threadPool = new ConnectionThread[Modbus.THREADPOOL_SIZE];
		server = new ServerSocket(502);
		this.vu = vu;
	}

	/**
	 * Request and reply frame shared by every connection: bytes 0-1 transaction, 2-3 protocol id,
	 * 4-5 length, 6 unit id, 7 function, data from 8; connection threads use it only inside
	 * synchronized(ModbusPDU.this).
	 */
	byte[] buffer = new byte[1000];

	private ConnectionThread[] threadPool;
	/**
	 * Only busy[1] is passed to refuseBusy.
	 */
	byte[] busy = {(byte)0x81, 6};
	// server loop: accepts connections and hands each one to a pooled thread
	public void run() {
		while(true) {
			try {
				Socket s = server.accept();
				// The scan stops at the first null slot; a slot counts as stale when lastComm +
				// timeout is before now, e.g. lastComm 1000, timeout 15000, now 16001, and each
				// stale slot seen is killed and recorded.
				int i = -1;
				for(int j = 0; j < Modbus.THREADPOOL_SIZE; j++) {
					if(threadPool[j] == null) {
						i = j;
						break;
					} else if(threadPool[j].lastComm + Modbus.MODBUS_TIMEOUT_MS < System.currentTimeMillis()) {
						threadPool[j].kill();
						i = j;
					}
				}
				if(i == -1) {
					logger.info("Ricevuta richiesta MODBus, rifiutata (pool pieno)");
					Modbus.refuseBusy(s, busy[1]);
				} else {
					logger.info("Ricevuta richiesta MODBus, partito il thread {}", i);
					ConnectionThread t = new ConnectionThread(s);
					t.start();
					threadPool[i] = t;
				}
			} catch (Exception ex) {
				// Failures while accepting or starting a thread are logged and the loop keeps
				// accepting.
				logger.error(null, ex);
			}
		}
	}

	/**
	 * sdDelay and resDelay keep the last values written to registers 113 and 114 and are used only
	 * when command 1 or 2 is written to 112, so a client must write the delays first.
	 */
	int sdDelay = 0;
	int resDelay = 0;
	int commandCode = 0;
	public static int cmdResult = 0;

	int counterCorrect = 0;
	int counterIncorrect = 0;
	byte output;
	/**
	 * Indexed directly by command code (1, 2, 3, 22), hence 23 entries; 3 marks a command refused
	 * for bad parameters and becomes the high byte of register 117.
	 */
	public static int[] commandStatus = new int[23];
	public static byte lastCommand;
	/**
	 * values must hold at least numReg entries.
	 */
	void writeRegisters(int addr, int numReg, int[] values) {
		for(int i=0; i<numReg; i++) {
			writeRegister(addr + i, values[i]);
		}
	}

	void writeRegister(int addr, int value) {
		logger.info("Received write address: {} value: {}", addr, value);
		switch(addr) {
		case 112: // comando. Registro N° 40113
			switch(value) {
			case 1:
				/**
				 * SHUTDOWN COMMAND
				 */
				// here we have to do shutdown only
				lastCommand = 1;
				try {
					// A delay above 65535 or output 32 (an unknown selector written to register
					// 115) only sets status 3; command 1 sends 65535 as the restore delay.
					if((sdDelay > 65535) ||(output == 32)) {
						commandStatus[1] = 3;
					} else {
						NetMan.commandShutdownRestore(sdDelay, 65535, output);
					}
				} catch(Exception e) { logger.error(null, e); }
				break;
			case 2:
				/**
				 * SHUTDOWN COMMAND WITH RESTORE
				 */
				// call Shutdown/Restore
				lastCommand = 2;
				try {
					if((sdDelay > 65535) || (resDelay > 65535) || (output == 32)) {
						commandStatus[2] = 3;
					} else {
						NetMan.commandShutdownRestore(sdDelay, resDelay, output);
					}
				} catch(Exception e) { logger.error(null, e); }
				break;
			case 3:
				/**
				 * CANCEL ALL CONFIGURED COMMANDS
				 */
				// call CancelAll
				lastCommand = 3;
				try {
					if(output == 32) {
						commandStatus[3] = 3;
					} else {
						// If NetMan.p is not a GPSER3 the cast throws and the catch logs it.
						NetMan.p.asyncExecute(((GPSER3)(NetMan.p)).commandDelete(output));
					}
				} catch(Exception e) { logger.error(null, e); }
				break;
			case 22:
				/**
				 * TEST PANEL
				 */
				lastCommand=22;
				// call TestPanel
				try {
					NetMan.p.asyncExecute(((GPSER3) NetMan.p).testPanel());
				} catch(Exception e) { logger.error(null, e); }
				break;
			default:
				// Any other value is kept truncated to a byte, e.g. 300 becomes 44.
				lastCommand = (byte) value;
				cmdResult = 0;
			}
			// Runs after every command value, so the 0 set in the default branch is always
			// replaced by 114.
			cmdResult = 114;
			break;
		case 113: // shutdown delay. Registro N° 40114
			sdDelay = value;
			break;
		case 114: // restore delay. Registro N° 40115
			resDelay  = value;
			break;
		case 115: // output
			// 0 selects 'A', 1 to 8 their digit characters, anything else 32, which the command
			// cases refuse; before any write here output is 0 and is not refused.
			switch(value) {
			case 0:
				output = 'A';
				break;
			case 1:
				output = '1';
				break;
			case 2:
				output = '2';
				break;
			case 3:
				output = '3';
				break;
			case 4:
				output = '4';
				break;
			case 5:
				output = '5';
				break;
			case 6:
				output = '6';
				break;
			case 7:
				output = '7';
				break;
			case 8:
				output = '8';
				break;
			default:
				output = 32;
			}
			break;
		// Writing these overwrites the counts the connection threads keep.
		case 118: // correct frames Registro N° 40119
			counterCorrect = value;
			break;
		case 119: // incorrect frames Registro N° 40120
			counterIncorrect = value;
			
		}
		
	}


	/**
	 * Register i goes to bytes 9+2i and 10+2i, high byte first, after the byte count at 8; returns
	 * the byte count, e.g. num 3 fills bytes 9 to 14 and returns 6.
	 */
	int getRegisters(int x, int num) {
		// here we get registers
		for(int i=0; i<num; i++) {
			getRegister(x + i, 9 + i * 2);
		}
		return num * 2;
	}

	void getRegister(int idxReg, int offsetByte) {
		// An address with no case keeps -1 and is sent as 0xFFFF.
		int register = -1;

		switch(idxReg) {
		case 0:
			// Registers 0 to 3 pack 16 coils each, first 8 in the low byte; & 0xFF stops a
			// negative low byte from filling the high bits, and only the low 16 bits are written
			// out.
			register = getCoilsByte(0, 8) & 0xFF;
			register |= getCoilsByte(8, 8) << 8;
			break;
		case 1:
			register = getCoilsByte(16, 8) & 0xFF;
			register |= getCoilsByte(24, 8) << 8;
			break;
		case 2:
			register = getCoilsByte(32, 8) & 0xFF;
			register |= getCoilsByte(40, 8) << 8;
			break;
		case 3:
			register = getCoilsByte(48, 8) & 0xFF;
			register |= getCoilsByte(56, 8) << 8;
			break;
			
			
			
			
		case 10: // Register 30011 : INPUT VOLTAGE
			register = vu.INPUTVOLTAGE;
			break;
		case 11: // Register 30012
			register = (int)vu.INPUTFREQUENCY;
			break;
		case 12: // Register 30013 : INPUT CURRENT
			register = vu.INPUTCURRENT;
			break;
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20: 
			register = vu.IOUT[idxReg - 13]; // output currents
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
			// Index is idxReg - 17, so 21 reads STATUSCODE[4] and 28 reads STATUSCODE[11].
			register = vu.STATUSCODE[idxReg - 17];
			break;
		case 29: // Register 30030 :SYSTEM TEMP
			register = vu.SYSTEMTEMP;
			break;
		case 72: // Register 30073 faultpschbatt fissere valore da RC della batteria 
			register = 16;
			break;
		case 73: // Register 30074: Vnom
			register = 230;
			break;
		case 74: // Register 30075: Pnom
			register = 500;
			break;
		case 89: // Register 30090: UPSModel
			// The low nibble of each byte is one decimal digit, e.g. ASCII '4' and '2' give 4 * 10
			// + 2 = 42.
			register = (vu.UPSMODEL[0] & 0xF) * 10 + (vu.UPSMODEL[1] & 0xF);
			break;
		case 90: // Register 30091: UPSModel
			register = (vu.UPSMODEL[2] & 0xF) * 10 + (vu.UPSMODEL[3] & 0xF);
			break;

		case 91: // Register 30092: UPSModel
			register = (vu.UPSMODEL[4] & 0xF) * 10 + (vu.UPSMODEL[5] & 0xF);
			break;
		case 99: // Register 30100: UPSswVersion
			register = (vu.UPSSWVERSION[7] & 0xF) * 10 + (vu.UPSSWVERSION[8] & 0xF);
			break;
		case 100: // Register 30101: UPSswVersion
			register = (vu.UPSSWVERSION[10] & 0xF) * 10 + (vu.UPSSWVERSION[11] & 0xF);
			break;			
		case 103: // Register 30104:IOCONFIGURATION
			register = vu.IOCONFIGURATION;
			break;
		case 104: // Register 30105: UPSTYPE
			register = vu.UPSTYPE;
			break;
		case 105: // Register 30106: BOOSTCONF
			register = vu.BOOSTCONF;
			break;
		case 106: // Register 30107: BUCKCONF
			register = vu.BUCKCONF;
			break;
		case 112:
			register = commandCode; // no command
			break;
		case 113:
			register = sdDelay; // shutdown delay 
			break;
		case 114:
			register = resDelay; // restore delay
			break;
		case 115:
			register = output; //output
			break;
		case 116:
			register = cmdResult; // result
			break;
		case 117:
			// Register 40118
			// lastcommand result
			switch(lastCommand) {
			case 1:
			case 2:
			case 3:
			case 22:
				// High byte status, low byte command, e.g. status 3 after command 2 gives 3 * 256
				// + 2 = 770.
				register = commandStatus[lastCommand] * 256 + lastCommand;
				break;
			default:
				register = 256 + lastCommand;
			}
			// Stores the value here and returns, bypassing the shared store at the end.
			buffer[offsetByte] = (byte) (register >>> 8);
			buffer[offsetByte + 1] = (byte) (register & 0XFF);
			return;
		case 118:
			// correct frames counter
			register = counterCorrect;
			break;
		case 119:
			// incorrect frames counter
			register = counterIncorrect;
			break;
		case 128: // Register 40129 softwareversion
			// Low nibbles of bytes 0, 1, 3 and 4 form a four-digit number, e.g. 1, 2, 3, 4 give
			// 1234.
			register = (Slush.APP_VERSION[0] & 0xF) * 1000 + (Slush.APP_VERSION[1] & 0xF) * 100 + (Slush.APP_VERSION[3] & 0xF) * 10 + (Slush.APP_VERSION[4] & 0xF);
			break;
		default:
			break;
		}
		buffer[offsetByte] = (byte) (register >>> 8);
		buffer[offsetByte + 1] = (byte) (register & 0XFF);
	}

	/**
	 * Packs num coils into (num - 1) / 8 + 1 bytes from byte 9 and returns that count, e.g. num 10
	 * gives two bytes, the second holding 2 coils.
	 */
	byte getCoils(int x, int num) {
		for(int i=0; i<((num - 1) / 8 + 1); i++) {
			int currentX = x + i * 8;
			int currentNum = Math.min(8, num - i * 8);
			buffer[9 + i] = getCoilsByte(currentX, currentNum);
		}
		return (byte) ((num - 1) / 8 + 1);
	}

	/**
	 * Walks from the highest coil down, shifting left, so coil x lands in bit 0 and x + num - 1 in
	 * bit num - 1; unused high bits stay zero.
	 */
	byte getCoilsByte(int x, int num) {
		byte bCoil = 0;
		for(int i=num - 1; i>-1; i--) {
			bCoil = (byte) (bCoil << 1);
			if(getCoil(x + i)) {
				bCoil = (byte) (bCoil | 0x01);
			}
		}
		return bCoil;
	}

	boolean getCoil(int x) {
		// Addresses without a case read as false.
		switch(x) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7: //Register 10001-10008: COILS
			return vu.OUTNOTACTIVE[x];
		case 63: // Register 10064
			// communication error
			return NetMan.commLost;
		case 48 : // Register 10049
			// battery low
			return ((vu.STATUSCODE[0] >>> 3) & 0x01) == 1;
		case 49: // Register 10050
			// on battery
			return ((vu.STATUSCODE[0] >>> 2) & 0x01) == 1;
		case 50: // Register 10051
			// bypass
			return ((vu.STATUSCODE[0] >>> 1) & 0x01) == 1;
		case 51: // Register 10052
			// utility fail
			return (vu.STATUSCODE[0] & 0x01) == 1;						
		case 32 : // Register 10033-10040
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			return vu.OVERLOADI[x - 32]; 
		case 52: //Registro N° 10053
			// over temp
			return ((vu.STATUSCODE[1] >>> 3) & 0x01) == 1;
		case 53: //Registro N° 10054
			// overload
			return ((vu.STATUSCODE[1] >>> 2) & 0x01) == 1;
		case 54: //Registro N° 10055
			// battery breaker open
			return ((vu.STATUSCODE[1] >>> 1) & 0x01) == 1;
		default:
			return false;
		}
	}


	/**
	 * lastComm starts at creation so a new connection is not stale at once, and is renewed on
	 * every frame under the lock.
	 */
	class ConnectionThread extends Thread {
		Socket s;
		InputStream in;
		OutputStream out;
		long lastComm= System.currentTimeMillis();
		/**
		 * Same size as buffer so the copy of len bytes fits.
		 */
		byte[] request = new byte[buffer.length];
		
		ConnectionThread(Socket s) throws Exception{
			logger.debug("new connection from {}", s.getInetAddress());
			this.s = s;
			in = s.getInputStream();
			out = s.getOutputStream();
		}
		
		public void run(){
			try {
				int counter = 0;
				while(true) {
					counter = 0;
					// Polls every 20 ms; after 3000 empty polls, about 60 s, each further poll
					// sends an urgent byte, and if that throws the thread ends and the socket is
					// closed.
					while(in.available() == 0) {
						Thread.sleep(20);
						if(++counter > 3000) s.sendUrgentData(0);
					}
					Thread.sleep(10);
					// the whole frame is read, then copied into the buffer shared by all connections
					int len = Modbus.readFrame(in, request);
					// Serializes all use of the shared buffer and register fields across
					// connections.
					synchronized(ModbusPDU.this) {
					System.arraycopy(request, 0, buffer, 0, len);
					lastComm = System.currentTimeMillis();
					int proID = (buffer[2] & 0xFF) * 256 + (buffer[3] &0xFF);
					// A frame with nonzero protocol id gets no reply at all.
					if(proID != 0) continue;
					int fun = buffer[7] & 0xFF;
					int ref = (buffer[8] & 0xFF) * 256 + (buffer[9] &0xFF);
					// For function 6 these two bytes carry the value to write, not a count.
					int wc = (buffer[10] & 0xFF) * 256 + (buffer[11] &0xFF);

					int lenCoil,lenRegister;
					switch(fun) {
					case 1:
					case 2:
						// More than 125 items gets exception 3: a 9-byte reply with length 3,
						// function | 0x80 and the code.
						if(wc > 125){
							counterIncorrect++;
							buffer[5] = 3;
							buffer[6] = 1;
							buffer[7] = (byte) (buffer[7] | 0x80);
							buffer[8] = 0x03;
							out.write(buffer, 0, 9);
							out.flush();
							continue;
						}
						// only 128 coils unless the BMS slave mode is enabled
						if(!com.galberio.NetMan.slave_bms_enable && (ref + wc) > 128) {
							counterIncorrect++;
							buffer[5] = 0x03; // length
							buffer[6] = 0x01; // unit id
							buffer[7] = (byte) (buffer[7] | 0x80);
							buffer[8] = 0x02;
							out.write(buffer, 0, 9);
							out.flush();
							continue;
						}
						counterCorrect++;
						lenCoil = getCoils(ref, wc);
						// Length counts unit id, function, byte count and data, so 3 + lenCoil;
						// byte 4 is left as received.
						buffer[5] = (byte) (3 + lenCoil);
						buffer[6] = 1;
						buffer[8] = (byte) lenCoil;
						out.write(buffer, 0, 9 + lenCoil);
						out.flush();
						break;
					case 3:
					case 4:
						if(wc > 125){
							counterIncorrect++;
							buffer[5] = 3;
							buffer[6] = 1;
							buffer[7] = (byte) (buffer[7] | 0x80);
							buffer[8] = 0x03;
							out.write(buffer, 0, 9);
							out.flush();
							continue;
						}
						counterCorrect++;
						lenRegister = getRegisters(ref, wc);
						buffer[5] = (byte) (3 + lenRegister);
						buffer[6] = 1;
						buffer[8] = (byte) lenRegister;
						out.write(buffer, 0, 9 + lenRegister);
						out.flush();
						break;
					case 6:
						counterCorrect++;
						// The reply echoes the first 12 bytes of the request unchanged.
						writeRegister(ref, wc);
						out.write(buffer, 0, 12);
						out.flush();
						break;
					case 16:
						counterCorrect++;
						int[] values = new int[wc];
						// each register value takes two bytes, high byte first
						for(int i=0; i<wc && 14 + i * 2 < buffer.length; i++) {
							values[i] = ((buffer[13 + i * 2] & 0xFF) << 8) + (buffer[14 + i * 2] & 0xFF);
						}
						writeRegisters(ref, wc, values);
						buffer[4] = 0;
						buffer[5] = 6;
						out.write(buffer, 0, 12);
						out.flush();
						break;
					default:
						counterIncorrect++;
						buffer[5] = 3;
						buffer[6] = 1;
						buffer[7] = (byte) (buffer[7] | 0x80);
						// Any other function gets exception 1.
						buffer[8] = 1; // ILLEGAL FUNCTION
						out.write(buffer, 0, 9);
						out.flush();
					}
					}
					
				}
			} catch (Exception e) {
				logger.error(null,e);
			} finally {
				// Reached whenever the loop ends by an exception, so the socket is always closed.
				try { s.close(); } catch (IOException ex) { logger.error(null, ex); }
			}
		}
		
		/**
		 * Called from the accept loop for a stale slot: closes the socket, then stops the thread.
		 */
		private void kill() throws IOException{
			s.close();
			this.stop();
		}
		
	}

}
