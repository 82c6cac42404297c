package com.galberio.nsio;

import com.fenlavan.system.ArrayUtils;
import com.galberio.Modbus;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.snmp.SNMPv3;

import java.io.InputStream;
import java.io.PrintStream;

public class GPSER extends Protocol {
	/**
	 * Receives every decoded value; the same instance is read back by the current estimates, the
	 * CRC choice and updateUPSModel, so values from earlier replies shape how later ones are
	 * decoded.
	 */
	protected VirtualUps vu;
	/**
	 * Holds one frame being assembled across calls to accept; decode reads it at fixed offsets up
	 * to about 65, well inside the 128 bytes.
	 */
	byte[] rxBuffer = new byte[128];
	byte rxByte;
	/**
	 * Next write position in rxBuffer; it survives between calls to accept so a frame may arrive
	 * over several reads, and only resetComm or a new 0x02 byte sets it back.
	 */
	int rxPointer;
	
	/**
	 * Opens the serial port with a speed of 100 times protocol, then sets link parameters on it; a
	 * failure while opening is only printed.
	 */
	public GPSER(String port, PrintStream ps, VirtualUps vu, int protocol) {
		this.vu = vu;
		try {
			// The speed is a plain multiple, for example protocol 96 gives 9600 and protocol 192
			// gives 19200.
			serial = new Serial(port, 100 * protocol, 8, 1, 0, true, this , ps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the Serial constructor threw, serial was never assigned here, and this check skips
		// setParams on it.
		if (serial != null) {
			serial.setParams(20, 5, System.out, true);
		}
	}

	/**
	 * Drops any partly received frame; the next byte that is not 0x02 is stored at index 0.
	 */
	@Override public void resetComm() {
		rxPointer = 0;
	}

	/**
	 * Reads every available byte and returns 1 when the input runs dry before a frame ends, so the
	 * caller polls again and assembly continues from rxPointer. When the first 0x03 ends a frame,
	 * it returns the result of decode if the integrity check passes, and 2 if it fails or any
	 * exception occurs. Only a passing frame calls commResumed.
	 */
	@Override public int accept(byte[] data, InputStream buffer) {
		while(true) {
			try {
				if (buffer.available() <=0)
					return 1;
				rxByte = (byte) buffer.read();
				logger.trace("received {}", rxByte);
				// A 0x02 byte always restarts the frame, discarding any unfinished one, so noise
				// before the start byte cannot shift the fixed offsets that decode uses.
				if (rxByte == 0x02) {
					rxBuffer[0] = rxByte;
					rxPointer = 1;
				} else {
					// When a frame runs past 128 bytes without an end byte, writing wraps to index
					// 10 instead of overflowing the array, so header bytes 0 to 9, which the
					// checks read, stay intact while later bytes are overwritten.
					if (rxPointer >= rxBuffer.length) { //overlap
						rxPointer = 10;
					}
					rxBuffer[rxPointer]=rxByte;
					rxPointer++;
				}
				// The 0x03 byte is stored before this test, so rxPointer counts the whole frame
				// including the end byte when it is passed as the size to the integrity routines.
				if (rxByte == 0x03) {
					if (checkIntegrity(rxBuffer)) {
						int res = decode(data, rxBuffer);
						commStatus.commResumed();
						return res;
					}
					// A failed check leaves rxPointer as it is; the next 0x02 starts over.
					return 2;						
				}
			} catch( Exception e) {
				logger.error("Comm error",e);
				return 2;
			}
		}

	}
	
	/**
	 * Rejects frames in two steps before any byte is decoded. The command byte at index 3 must lie
	 * from 0 to 'Z', which also excludes negative bytes. Then the serial init progress selects the
	 * rule: while it is 0, only an identification reply is accepted, checked by checksum.
	 * Afterwards the CRC or checksum is chosen by ERRORCONTRL.
	 */
	private boolean checkIntegrity(byte[] b) {
		if (b[3] > 'Z' || b[3] < 0) {
			logger.trace("CRC err 1");
			return false; //scarto comandi invalidi
		}
		// During init, ERRORCONTRL is not known yet, so the identification reply is always checked
		// with the checksum routine; its decode then sets the mode for everything later.
		switch (serial.getInitProgress()) {
			case 0 :
				if (b[3] == 'G' && b[4] == 'I')
					return Integrity.checkcheckSum(rxBuffer, rxPointer);
				return false;
			default :
				// NAK replies with a code byte above 50 are dropped here and never reach decode.
				// Only NAKs with codes up to 50 (as a signed byte) get through, which decode
				// treats as unsupported commands.
				if (b[3] == 0x15 && b[4] > 50) { //ignoro errori di comando
					logger.trace("CRC err NAK {}", b[4]);
					return false;
				} else
					return checkIntegrity(rxBuffer, rxPointer);
		}
	}

	 
	/**
	 * Uses the CRC check when ERRORCONTRL is the character '1', and the checksum for any other
	 * value, including the initial default before the identification reply.
	 */
	private boolean checkIntegrity(byte[] b, int size) {
		if (vu.ERRORCONTRL == '1')
			return Integrity.checkcrc_ccitt(b, size);
		return Integrity.checkcheckSum(b, size);
	}

	/**
	 * Mirrors checkIntegrity on the sending side: CRC-CCITT when ERRORCONTRL is '1', otherwise the
	 * checksum. It is used both on freshly built frames and on the shared static frames.
	 */
	private synchronized void integrity (byte[] b) {
		if (vu.ERRORCONTRL == '1')
			Integrity.crc_ccitt(b);
		else
			Integrity.checkSum(b);
	}


	/**
	 * Returns 0 for handled replies, for unknown command letters and for NAKs with codes above
	 * '2'. It returns 3 when a NAK marks the request as unsupported, except for a rejected status
	 * request, which returns 0. req is the frame that was sent; it is needed because NAKs and
	 * memory reads are interpreted by what was asked.
	 */
	private int decode(byte[] req, byte[] resp) {
		if (resp[3] == 0x15) {	//NAKs
			if ((char)resp[4] <= '2') {
				logger.debug("Command not supported! {}", new String(req));
				if (req[3] == 'R' && req[4] == 'S') {
					//TODO disabilitare TUTTI i comandi non supportati in questa versione di firmware
					logger.debug("R/S not supported!?! Ma che hai bevuto?");
					return 0;
				}
				// Once set, this flag is never cleared here, so every later status reply estimates
				// output current and power instead of waiting for extended data.
				if (req[3] == 'R' && req[4] == 'E')
					notSupportsCommandRE = true;
				return 3;
			} else {
				logger.debug("Ricevuto NAK {}, risposta completa: {}",(char)resp[4], new String(resp));
				return 0;
			}
		}
		
		switch (resp[3]) {
		case 'G': //getter
			switch (resp[4]) {
			case 'N' :	//nominal values
				// Each field is read at its own offset and width; for example, the VA rating
				// covers 5 bytes from offset 7 and the W rating the next 5 from 12.
				vu.NOMINALPOWERVA = decodeBinary(resp, 7, 5);
				vu.NOMINALPOWERW = decodeBinary(resp, 12, 5);
				vu.NOMINALBATTVOLT = decodeBinary(resp, 17, 3);
				// Gives a first battery count only when none is known; for example, 240 divided by
				// 12 gives 20. The identification reply later overwrites it from its own digit.
				if (vu.BATTERYNUMBER == 0)
					vu.BATTERYNUMBER = (vu.NOMINALBATTVOLT / 12);
				vu.NOMINALBATTCAP = decodeBinary(resp, 20, 3);
				vu.NOMINALOUTVOLT = decodeBinary(resp, 23, 3);
				vu.NOMINALOUTFREQ = decodeBinary(resp, 26, 3);
				// updateUPSModel also reads UPSMODEL and UPSTYPE, which only the identification
				// reply fills, so the model name and SNMP object id are right only if that reply
				// was decoded before this one.
				updateUPSModel();
				break;
			case 'I' : //identificazione (versione firmware, ecc...)
				// Fixed layout of the identification reply: 16-byte serial from 7, 16-byte model
				// from 23, 12-byte software version from 39, then one configuration character each
				// at 51 to 58 and 60.
				ArrayUtils.arraycopy(resp, 7, vu.FACTORY_SN, 0, 16);
				// A configured override serial is cut to 16 characters and stored back into
				// NetMan.OVERRIDE_SERIAL, so the shortened value persists for later replies.
				if (NetMan.OVERRIDE_SERIAL.length() > 0) {
					if (NetMan.OVERRIDE_SERIAL.length() > 16)
						NetMan.OVERRIDE_SERIAL = NetMan.OVERRIDE_SERIAL.substring(0, 16);
					vu.TESTNUMBER = NetMan.OVERRIDE_SERIAL.getBytes(); 
				} else {
					// This assigns the same array rather than a copy, so the printable-character
					// pass below also rewrites FACTORY_SN.
					vu.TESTNUMBER = vu.FACTORY_SN;
				}
				// solo caratteri ASCII stampabili
				for (int i = 0; i < vu.TESTNUMBER.length; i++) {
					if (vu.TESTNUMBER[i] < 0x20)
						vu.TESTNUMBER[i] = 0x20;
					if (vu.TESTNUMBER[i] > 0x7E)
						vu.TESTNUMBER[i] = 0x20;
				}
				ArrayUtils.arraycopy(resp, 23, vu.UPSMODEL, 0, 16);
				ArrayUtils.arraycopy(resp, 39, vu.UPSSWVERSION, 0, 12);
				vu.IOCONFIGURATION = (char) resp[51];
				vu.UPSTYPE = (char) resp[52];
				vu.BOOSTCONF = (char) resp[53];
				vu.BUCKCONF = (char) resp[54];
				vu.ERRORCONTRL = (char) resp[55]; //codifica! 1:crc-ccitt
				logger.trace("Error control is now {}",vu.ERRORCONTRL);
				// ERRORCONTRL may have just changed, so every static frame that the request
				// methods hand out is run through integrity again for the new mode.
				// getIdentification's GI frame is not in this list and is never passed to
				// integrity.
				integrity(GN);
				integrity(RS);
				integrity(RC);
				integrity(RK);
				integrity(RE);
				integrity(DE);
				integrity(DS);
				integrity(RM);
				integrity(RP);
				integrity(RU);
				integrity(TB);
				integrity(TC);
				
				
				vu.POWERSS = (char) resp[56];
				vu.BATTERYBENCHES = (char) resp[57];
				// Reads one ASCII digit, for example '4' gives 4; this overrides the estimate made
				// from the nominal battery voltage.
				vu.BATTERYNUMBER = resp[58] - '0';
				
				UPSSWVERSION = new String (vu.UPSSWVERSION);
				// UPSSWVERSION is kept as a String because the DS branch and supportsCommandDS
				// test its prefix on later replies.
				vu.isSWM038 = (UPSSWVERSION.startsWith("SWM038") || UPSSWVERSION.startsWith("SWM048"));
				// scopre se l'apparato supporta il comando 'DS'
				supportsCommandDS = !UPSSWVERSION.startsWith("SWM020");
				vu.GPSERFAMILY = (char) resp[60];
				// Returns directly, so the outer break is skipped; the result is the same 0.
				return 0;
			case 'M' :	//modular
				// The key is read from the request at offset 8, where getMemory's addressMap
				// writes a '0' followed by the two address nibbles, so each case is the memory
				// address that was requested.
				switch (decodeBinary(req, 8, 3)) {
				case 0x1C : //booleans
						// The reply carries the four configuration bytes in the order 2, 1, 4, 3,
						// which is why the offsets do not follow the variable numbers.
						byte config2 = (byte) decodeBinary(resp, 7, 2);
						byte config1 = (byte) decodeBinary(resp, 9, 2);
						byte config4 = (byte) decodeBinary(resp, 11, 2);
						byte config3 = (byte) decodeBinary(resp, 13, 2);
						vu.CONFIG1 = config1;
						vu.CONFIG2 = config2;
						vu.CONFIG3 = config3;
						vu.CONFIG4 = config4;
						vu.CONFIGSENSINT = (config2 & 0xC0) >> 6;
						vu.CONFIGBUZZERRID = ((config2 & 0x06) == 0x02);
						vu.CONFIGBATTESTAU = ((config2 & 0x01) == 0x01);
						vu.CONFIGPWRSHRBW = ((config1 & 0x01) == 0x01);
						vu.CONFIGPWRSHRBL = ((config1 & 0x02) == 0x02);
						vu.CONFIGAUTOREST = ((config1 & 0x40) == 0x40);
						vu.CONFIGAUTOPWROF = ((config1 & 0x80) == 0x80);
						// Bit 0x08 takes precedence. For example, config4 0x28 gives 2, 0x20 gives
						// 1, and 0x00 gives 0.
						if ((config4 & 0x08) == 0x08)
							vu.CONFIGBYPASS = 2;
						else
							vu.CONFIGBYPASS = (config4 & 0x20) >> 5;
					break;
				case 0x1E : // tempobat/memdin
					// Splits one 16-bit value into its low and high bytes; for example, 0x1234
					// gives TEMPOBL 0x34 and MEMDIN 0x12. The same split is used at 0x23, 0x2F and
					// 0x30.
					vu.TEMPOBL = decodeBinary(resp, 7, 4) & 0xFF;
					vu.MEMDIN = (byte) (decodeBinary(resp, 7, 4) >> 8);
					break;				
				case 0x23 : //soft IR OffSetBILFine/CoeffLuminosita
					vu.OFFSETBILFINE = decodeBinary(resp, 7, 4) & 0xFF;
					vu.COEFFLUMINOSITA = (byte) (decodeBinary(resp, 7, 4) >> 8);
					break;				
				case 0x27 : //soft IR VbatAutoOn
					// Scaled by 100 in floating point; for example, 2730 gives 27.3.
					vu.VBATAUTOON = (float)decodeBinary(resp, 7, 4) / 100;
					break;				
				case 0x29 : //soft IR Tempo autonridbilancio
					vu.TEMPOAUTONRID = decodeBinary(resp, 7, 4);
					break;				
				case 0x2A : //soft SOGLIAMINBYPASS
					vu.SOGLIAMINBYPASS = decodeBinary(resp, 7, 4);
					break;
				case 0x2B : //soft SOGLIAMAXBYPASS
					vu.SOGLIAMAXBYPASS = decodeBinary(resp, 7, 4);
					break;			
				case 0x2C : //soft RITSTDBYOFF
					vu.RITSTDBYOFF = decodeBinary(resp, 7, 4);
					break;
				case 0x2D : //soft SOGLIAMINECO
					vu.SOGLIAMINECO = decodeBinary(resp, 7, 4);
					break;			
				case 0x2E : //soft SOGLIAMAXECO
					vu.SOGLIAMAXECO = decodeBinary(resp, 7, 4);
					break;				
				case 0x2F : //soft TOLLFREQ
					vu.TOLLFREQAGGANCIO = decodeBinary(resp, 7, 4) & 0xFF;
					vu.TOLLFREQBYPASSOK = (byte) (decodeBinary(resp, 7, 4) >> 8);
					break;
				case 0x30 : //soft ATTRIACCRITORNORETE
					vu.ATTRIACCRITORNORETE = decodeBinary(resp, 7, 4) & 0xFF;
					vu.SOGLIACARICO = (byte) (decodeBinary(resp, 7, 4) >> 8);
					break;
				case 0x31 : //soft INTERVTESTBATTERIA
					vu.INTERVTESTBATTERIA = decodeBinary(resp, 7, 4);
					break;
				case 0x32 : //soft RINCONF
					vu.RINCONF = (byte) decodeBinary(resp, 7, 2);
					vu.ROUTCONF = (byte) decodeBinary(resp, 9, 2);
					break;
				case 0x40 : //hystNumBat hystNumByp di soft BC
					vu.HYSTNUMBAT = decodeBinary(resp, 7, 4);
					vu.HYSTNUMBYP = decodeBinary(resp, 11, 4);
					break;
				case 0x42: //hystNumShc hystNumOvrl di soft BC
					vu.HYSTNUMSHC = decodeBinary(resp, 7, 4);
					vu.HYSTNUMOVRL = decodeBinary(resp, 11, 4);
					break;
				case 0x44: //2 soft successivi
					vu.HYSTNUMOTH = decodeBinary(resp, 7, 4);
					vu.HYSTNUMOVRT = decodeBinary(resp, 11, 4);
					break;
				case 0x48: //3 soft successivi
					vu.HYSTORFUNZ = decodeTripleBinary(resp, 7);
					break;
				case 0x4A://hystOrBat
					vu.HYSTORBAT = decodeTripleBinary(resp, 7);;
					break;
				case 0x4C://hystOROL
					vu.HYSTOROL = decodeTripleBinary(resp, 7);;
					break;		
				case 0x50 : //tel sms di soft IR: 1,2 e 3
					// A number arrives over consecutive addresses: 0x50 starts temp, 0x52 to 0x56
					// append, and 0x58 appends the last part and stores TELEFON1. The reads must
					// come in this order; an append before any start concatenates onto whatever
					// temp holds, including the text "null" when it was never set.
					temp = decodeASCII(resp, 2);
					break;
				case 0x52 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x54 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x56 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x58 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 1);
					vu.TELEFON1 = temp;
					break;
				case 0x59 : //tel sms di soft IR: 1,2 e 3
					// Starts the second number and discards whatever temp held, so an unfinished
					// first sequence is lost; the third number, the init string and the call
					// string follow the same pattern.
					temp= decodeASCII(resp, 2);
					break;
				case 0x5B : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x5D : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x5F : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x61 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 1);
					vu.TELEFON2 = temp;
					break;
				case 0x62 : //tel sms di soft IR: 1,2 e 3
					temp= decodeASCII(resp, 2);
					break;
				case 0x64 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x66 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x68 : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 2);
					break;
				case 0x6A : //tel sms di soft IR: 1,2 e 3
					temp += decodeASCII(resp, 1);
					vu.TELEFON3 = temp;
					break;
				case 0x6B : //init modem
					temp= decodeASCII(resp, 2);
					break;
				case 0x6D : //init modem
					temp += decodeASCII(resp, 2);
					break;
				case 0x6F : //init modem
					temp += decodeASCII(resp, 2);
					break;
				case 0x71 : //init modem
					temp += decodeASCII(resp, 1);
					vu.TELINITMODEM = temp;
					break;
				case 0x72 : //call modem
					temp= decodeASCII(resp, 2);
					break;
				case 0x74: //call modem
					temp += decodeASCII(resp, 1);
					vu.TELCALLMODEM = temp;
					break;
				case 0x75 : //2 soft successivi
					vu.TELNUMTENTRICH = decodeBinary(resp, 7, 2);
					vu.TELTEMPATTRICH = decodeBinary(resp, 9, 2);
					break;
				case 0x76 : //4 soft successivi
					vu.TELEVENTTEL1 = decodeBinary(resp, 7, 2);
					vu.TELEVENTTEL2 = decodeBinary(resp, 9, 2);
					vu.TELEVENTTEL3 = decodeBinary(resp, 11, 2);
					vu.TELEVENTLOGIC = decodeBinary(resp, 13, 2);
					break;
				case 0x78 : //2 soft successivi
					vu.TELOLDMODEM2 = (byte) decodeBinary(resp, 7, 2);
					vu.TELOLDMODEM = (byte) decodeBinary(resp, 9, 2);;
					break;	
				case 0x79: //telpin
					vu.TELPIN = decodeBinary(resp, 7, 4);
					break;
				// This address is accepted but nothing is stored.
				case 0x3B:
					break;
				}
				break;
			}
			break;
		case 'R' : //requests
			switch (resp[4]) {
			case 'S' : //status
				// The five raw status bytes are kept as received, apart from the charging bit,
				// which is cleared below while on battery. Each byte is then tested bit by bit,
				// from the high bit 0x08 down to 0x01.
				vu.STATUSCODE[0] = resp[7];
				vu.STATUSCODE[1] = resp[8];
				vu.STATUSCODE[2] = resp[9];
				vu.STATUSCODE[3] = resp[10];
				vu.STATUSCODE[4] = resp[11];
				byte b = resp[7];
				// A clear 0x08 bit reports power off; each flag below calls its matching
				// commStatus method in both directions, so a cleared bit also clears the state.
				if ((b & 0x08) != 0x08 )
					commStatus.powerOFF();
				else
					commStatus.powerON();
				
				vu.UPSLOCK = ((b & 0x04) == 0x04);
				if (vu.UPSLOCK)
					commStatus.upsLock();
				else
					commStatus.upsSBlock();	//= not locked
				
				// Line present and battery work are always opposite, both taken from bit 0x02.
				vu.LINEPRESENT      = ((b & 0x02) != 0x02);
				vu.BATTERYWORK      = ((b & 0x02) == 0x02);
				// Kept in a local variable because b is reused for the next status byte and
				// INPUT_BAD needs this bit together with bit 0x08 of that byte.
				boolean BATTERYWORK = ((b & 0x02) == 0x02);
				if ((b & 0x02) == 0x02)
					commStatus.onBattery();
				else
					commStatus.onLine();
				vu.BATTERYLOW       = ((b & 0x01) == 0x01);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_LOW, ((b & 0x01) == 0x01));
				if (vu.BATTERYLOW)
					commStatus.batteryLow();
				else
					commStatus.batteryNotLow();
				
				b = resp[8];
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.INPUT_BAD, (BATTERYWORK && ((b & 0x08) != 0)));
				// The two bits 0x0C are read as one value: 0x0C means eco mode, 0x08 means bypass,
				// and 0x04 or 0x00 mean inverter. LINEINTERACTIVE then tests 0x04 alone, so it is
				// also true in eco mode.
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.ECO_MODE, ((b & 0x0C) == 0x0C));
				vu.ONBYPASS        	= ((b & 0x0C) == 0x08);
				if ((b & 0x0C) == 0x08)
					commStatus.bypass();
				else
					commStatus.inverter();
				vu.LINEINTERACTIVE 	= ((b & 0x04) == 0x04);
				vu.BOOSTACT        	= ((b & 0x02) == 0x02);
				vu.BUCKACT         	= ((b & 0x01) == 0x01);
				
				b = resp[9];
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, ((b & 0x08) == 0x08));
				vu.BATTERYCHARGING  = ((b & 0x04) == 0x04);
				//in battery work la batteria non può essere in carica
				if (vu.BATTERYWORK) {
					vu.BATTERYCHARGING = false;
					vu.STATUSCODE[2] &= ~0x04;
				}
				vu.BATTERYCHARGED   = ((b & 0x02) == 0x02);
				vu.REPLACEBATTERY   = ((b & 0x01) == 0x01);
				if (vu.REPLACEBATTERY)
					commStatus.batteryDepleted();
				else
					commStatus.batteryNormal();

				b = resp[10];
				vu.SHUTDOWNACTIVE   = ((b & 0x08) == 0x08);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_ACTIVE_UPS, vu.SHUTDOWNACTIVE);
				vu.SHUTDOWNIMMIN    = ((b & 0x04) == 0x04);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS, vu.SHUTDOWNIMMIN);
				vu.TESTINPROGRESS   = ((b & 0x02) == 0x02);
				vu.BEEPERON         = ((b & 0x01) == 0x01);
				
				b = resp[11];
				// faultBattNotPresent comes from the last debug status reply, so a missing battery
				// shows up as an UPS failure only at the first status reply after that.
				vu.UPSFAILURE       = ((b & 0x08) == 0x08) || faultBattNotPresent;
				if (vu.UPSFAILURE)
					commStatus.upsFail();
				else
					commStatus.upsSuccess();
				vu.ALARMOVERLOAD    = ((b & 0x04) == 0x04);
				if ((b & 0x04) == 0x04)
					commStatus.upsOverload();
				else
					commStatus.upsNorload();
				vu.ALARMTEMPERATUR  = ((b & 0x02) == 0x02);
				if (vu.ALARMTEMPERATUR)
					commStatus.overtemperature();
				else
					commStatus.normaltemperature();
				vu.INPUTFREQUENCY   = decodeBinary(resp, 12 , 3);
				vu.INPUTVOLTAGE     = decodeBinary(resp, 15, 3);
				
				vu.OUTPUTFREQUENCY  = decodeBinary(resp, 18, 3);
				vu.OUTPUTVOLTAGE    = decodeBinary(resp, 21, 3);
				vu.OUTPUTLOAD       = decodeBinary(resp, 24, 2);
				// Without extended data, current comes from load and rating, multiplied before the
				// integer division; for example, 3000 VA at load 50 gives 3000*50/2300 = 65. With
				// IOCONFIGURATION '4' the divisor is 6900, giving 21. Power is the rated W scaled
				// by load percent: 2700 at 50 gives 1350.
				if (notSupportsCommandRE) {
					// i modelli che non supportano RE ricavano corrente e potenza dal carico e dalla potenza nominale
					vu.OUTPUTCURRENT    = (vu.NOMINALPOWERVA * vu.OUTPUTLOAD / 2300); // in A
					if (vu.IOCONFIGURATION == '4')
						vu.OUTPUTCURRENT    =  (vu.NOMINALPOWERVA * vu.OUTPUTLOAD / 6900);
					vu.OUTPUTPOWER      = (vu.NOMINALPOWERW * vu.OUTPUTLOAD / 100);
				}
				vu.BYPASSFREQUENCY  = decodeBinary(resp, 26, 3);
				vu.BYPASSVOLTAGE    = decodeBinary(resp, 29, 3);
				vu.BATTERYVOLTAGE   = decodeBinary(resp, 32, 4);
				vu.BATTERYESTCHARG  = decodeBinary(resp, 36, 2);
				vu.BATTERYESTTIME   = decodeBinary(resp, 38, 3);
				vu.SYSTEMTEMP       = decodeBinary(resp, 41, 2);

				// The extra input voltages are read for every configuration except '1', and the
				// per-phase output fields only for '4'. For other configurations these fields keep
				// their previous values.
				if (vu.IOCONFIGURATION != '1') {
					vu.INPUTVOLTAGE2    = decodeBinary(resp, 43, 3);
					vu.INPUTVOLTAGE3    = decodeBinary(resp, 46, 3);
					if (vu.IOCONFIGURATION == '4') {
						vu.OUTPUTVOLTAGE2   = decodeBinary(resp, 49, 3);
						vu.OUTPUTLOAD2		= decodeBinary(resp, 52, 2);
						vu.BYPASSVOLTAGE2   = decodeBinary(resp, 54, 3);
						vu.OUTPUTVOLTAGE3   = decodeBinary(resp, 57, 3);
						vu.OUTPUTLOAD3		= decodeBinary(resp, 60, 2);
						vu.BYPASSVOLTAGE3   = decodeBinary(resp, 62, 3);
						if (notSupportsCommandRE) {
							vu.OUTPUTCURRENT2    = (vu.NOMINALPOWERVA * vu.OUTPUTLOAD2 / 6900);
							vu.OUTPUTPOWER2      = (vu.NOMINALPOWERW * vu.OUTPUTLOAD2 / 100);
							vu.OUTPUTCURRENT3    = (vu.NOMINALPOWERVA * vu.OUTPUTLOAD3 / 6900);
							vu.OUTPUTPOWER3      = (vu.NOMINALPOWERW * vu.OUTPUTLOAD3 / 100);
						}
					}
				}

				// Called only after every field of this reply is stored, so anything it derives
				// sees one consistent status.
				vu.updateValues();

				return 0;
			case 'C' : //code
				// 22 bytes are read from consecutive pairs starting at 7, the last pair at 49 and
				// 50; the alarms below test bits of these decoded bytes.
				for(int i=0; i<22; i++)
					vu.STATUSCODETT2[i] = (byte) decodeBinary(resp, 7 + i*2, 2);
				
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, ((vu.STATUSCODETT2[3] & 0x08) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBYP_OPEN, ((vu.STATUSCODETT2[4] & 0x01) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, ((vu.STATUSCODETT2[5] & 0x01) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_OPEN, ((vu.STATUSCODETT2[7] & 0x02) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, ((vu.STATUSCODETT2[0] & 0x20) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.LOAD_THRESHOLD_EXCEEDED, ((vu.STATUSCODETT2[4] & 0xe0) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_OVERTEMP, ((vu.STATUSCODETT2[6] & 0x28) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_COMMAND_ACTIVE, ((vu.STATUSCODETT2[0] & 0x82) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, ((vu.STATUSCODETT2[5] & 0x06) != 0));

				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_UPS, ((vu.STATUSCODETT2[1] & 0x40) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_BATTERY, ((vu.STATUSCODETT2[1] & 0x80) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, ((vu.STATUSCODETT2[15] & 0x02) != 0)); 
				
				// Raised when any listed bit is set, including any bit at all in byte 2.
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SYSTEM_ANOMALY, 
						(vu.STATUSCODETT2[2] != 0)
						|| ((vu.STATUSCODETT2[3] & 0x07) != 0)
						|| ((vu.STATUSCODETT2[4] & 0x1c) != 0)
						|| ((vu.STATUSCODETT2[5] & 0xf4) != 0)
						|| ((vu.STATUSCODETT2[6] & 0x17) != 0)
						|| ((vu.STATUSCODETT2[7] & 0xfc) != 0)
						);
				break;
			case 'U' : //unit
				// The first register mixes a raw byte with its top bit cleared and a decoded pair
				// shifted up by 8; for example, raw 0xB1 and a pair decoding to 0x12 give 0x1231.
				// The modular reply uses the same layout for SENTRFLAGS.
				vu.STATUSREGISTER1C = (resp[7] & 0x7F) + (decodeBinary(resp, 8, 2) << 8);
				vu.STATUSREGISTER2C = decodeBinary(resp, 10, 2) + (decodeBinary(resp, 12, 2) << 8);
				vu.STATUSREGISTER3C = decodeBinary(resp, 14, 2) + (decodeBinary(resp, 16, 2) << 8);
				break;
			case 'K' : //peak
				vu.OUTPUTCURRENTP1 = decodeBinary(resp, 41, 4);
				vu.OUTPUTCURRENTP2 = decodeBinary(resp, 45, 4);
				vu.OUTPUTCURRENTP3 = decodeBinary(resp, 49, 4);
				vu.INVTEMP = (byte) decodeBinary(resp, 53, 2);
				vu.RECTTEMP = (byte) decodeBinary(resp, 55, 2);
				vu.TEMP1 = (byte) decodeBinary(resp, 57, 2);
				vu.TEMP2 = (byte) decodeBinary(resp, 59, 2);
				vu.TEMP3 = (byte) decodeBinary(resp, 61, 2);
				vu.TEMP4 = (byte) decodeBinary(resp, 63, 2);
				// The maximum is taken on the decoded values before any byte cast, so it is not
				// limited to the signed byte range used by INVTEMP and RECTTEMP.
				vu.INVERTERTEMP = Math.max(Math.max(
						decodeBinary(resp, 53, 2),
						decodeBinary(resp, 55, 2)),
						decodeBinary(resp, 57, 2));
				break;
			case 'M' : //modular
				// The switch alarms are inverted: SWIN_OPEN is raised when bit 0x04 of byte 15 is
				// clear, and the same holds for the other four switches, while the later alarms
				// are raised when their bits are set.
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, ((resp[15] & 0x04) == 0x00));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBYP_OPEN, ((resp[14] & 0x01) == 0x00));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, ((resp[12] & 0x04) == 0x00));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_OPEN, ((resp[9] & 0x08) == 0x00));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SWBAT_EXT_OPEN, ((resp[14] & 0x04) == 0x00));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.EPO_COMMAND_ACTIVE, ((resp[14] & 0x08) != 0x00));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_UPS, ((resp[7] & 0x01) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SERVICE_BATTERY, ((resp[7] & 0x02) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.LOW_REDUNDANCY, ((resp[7] & 0x08) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.LOST_REDUNDANCY, ((resp[7] & 0x04) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.SYSTEM_ANOMALY, ((resp[8] & 0x04) != 0));
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.POWER_SUPPLY_PSU_FAIL, ((resp[15] & 0x03) != 0));
				
				vu.SENTRFLAGS1 = (resp[7] & 0x7F) + (decodeBinary(resp, 8, 2) << 8);
				vu.SENTRFLAGS2 = decodeBinary(resp, 10, 2) + (decodeBinary(resp, 12, 2) << 8);
				vu.SENTRFLAGS3 = decodeBinary(resp, 14, 2) + (decodeBinary(resp, 16, 2) << 8);
				vu.SYSTEMHUMIDITY = decodeBinary(resp, 18, 2);
				vu.INPUTCURRENT = decodeBinary(resp, 20, 4);
				vu.INPUTCURRENT2 = decodeBinary(resp, 24, 4);
				vu.INPUTCURRENT3 = decodeBinary(resp, 28, 4);
				vu.DISCHARGECHARGE = resp[32];
				vu.IBATPLUS = decodeBinary(resp, 33, 4);
				vu.IBATMINUS = decodeBinary(resp, 37, 4);
				// The battery current is the larger of the plus and minus branch currents; the
				// debug status reply recomputes it the same way.
				vu.BATTERYCURRENT = Math.max (vu.IBATPLUS, vu.IBATMINUS);
				vu.OUTPUTCURRENTP1 = decodeBinary(resp, 41, 4);
				vu.OUTPUTCURRENTP2 = decodeBinary(resp, 45, 4);
				vu.OUTPUTCURRENTP3 = decodeBinary(resp, 49, 4);
				vu.TEMP2 = decodeBinary(resp, 53, 2);
				vu.TEMP3 = decodeBinary(resp, 55, 2);
				vu.TEMP4 = decodeBinary(resp, 57, 2);
				vu.VBATPLUS = decodeBinary(resp, 59, 3);
				vu.VBATMINUS = decodeBinary(resp, 62, 3);
				break;
			case 'E' : //extended
				// These direct readings replace the estimates that the status reply makes only
				// while notSupportsCommandRE is set; the per-phase fields are read only with
				// IOCONFIGURATION '4'.
				vu.OUTPUTCURRENT = decodeBinary(resp, 23, 4);
				if (vu.IOCONFIGURATION == '4') {
					vu.OUTPUTCURRENT2 = decodeBinary(resp, 27, 4);
					vu.OUTPUTCURRENT3 = decodeBinary(resp, 31, 4);
					vu.OUTPUTPOWER2 = decodeBinary(resp, 40, 5);
					vu.OUTPUTPOWER3 = decodeBinary(resp, 45, 5);
					vu.OUTPUTPOWERVA2 = decodeBinary(resp, 55, 5);
					vu.OUTPUTPOWERVA3 = decodeBinary(resp, 60, 5);
				}
				vu.OUTPUTPOWER = decodeBinary(resp, 35, 5);
				vu.OUTPUTPOWERVA1 = decodeBinary(resp, 50, 5);
				break;
			case 'P' : //panel
				// PANELDATA index i is resp index i+7, so resp[23] through resp[37], tested below,
				// are PANELDATA[16] through PANELDATA[30], the same bytes that give CHAR103
				// through CHAR110 before their top bit is cleared.
				System.arraycopy(resp, 7, vu.PANELDATA, 0, 32);
				vu.CHAR103 = (byte) (vu.PANELDATA[16] & 0x7F);
				vu.CHAR104 = (byte) (vu.PANELDATA[18] & 0x7F);
				vu.CHAR105 = (byte) (vu.PANELDATA[20] & 0x7F);
				vu.CHAR106 = (byte) (vu.PANELDATA[22] & 0x7F);
				vu.CHAR107 = (byte) (vu.PANELDATA[24] & 0x7F);
				vu.CHAR108 = (byte) (vu.PANELDATA[26] & 0x7F);
				vu.CHAR109 = (byte) (vu.PANELDATA[28] & 0x7F);
				vu.CHAR110 = (byte) (vu.PANELDATA[30] & 0x7F);
				// Byte 23 carries two alarms: bit 0x40 for backfeed and the bits 0x0C for
				// BM_FAULT_LOCK at the end.
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, (resp[23] & 0x40) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.PM1_FAULT_LOCK, (resp[25] & 0x0c) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.PM2_FAULT_LOCK, (resp[27] & 0x0c) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.PM3_FAULT_LOCK, (resp[29] & 0x0c) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.PM4_FAULT_LOCK, (resp[31] & 0x0c) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.PM5_FAULT_LOCK, (resp[33] & 0x0c) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.PM6_FAULT_LOCK, (resp[35] & 0x0c) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.PM7_FAULT_LOCK, (resp[37] & 0x0c) != 0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.BM_FAULT_LOCK, (resp[23] & 0x0c) != 0);
				break;
			}
			break;
		case 'C': //conferma comando
			logger.info("Accepted command {}", new String(req));
			switch (resp[4]) {
			// Only the 'O' and 'P' confirmations update Modbus; they set slot 6 or 7 of
			// commandStatus to 14 and clear the registers. Every confirmation returns 0.
			case 'O' :
				Modbus.commandStatus[6] = 14;
				Modbus.clearRegisters();
				break;
			case 'P' :
				Modbus.commandStatus[7] = 14;
				Modbus.clearRegisters();
				break;
			}
			return 0;
		case 'D': //debug
			switch (resp[4]) {
			case 'E' :
				// Input currents are taken only when the header bytes at 5 and 6, which getMemory
				// and setMemory fill with the length, read '3' and ':'.
				if (resp[5] == '3' && resp[6] == ':') {
					vu.INPUTCURRENT = decodeBinary(resp, 50, 4);
					vu.INPUTCURRENT2 = decodeBinary(resp, 54, 4);
					vu.INPUTCURRENT3 = decodeBinary(resp, 58, 4);
				}
				break;
			case 'S' :
				// UPSSWVERSION is set only by the identification reply, so this branch relies on
				// that reply having been decoded first.
				if (UPSSWVERSION.startsWith("SWM049"))
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_UPS, (resp[11] & 0x01) != 0);
				// The flag stored here is read by the next status reply and ORed into UPSFAILURE.
				if (supportsCommandDS) {
					faultBattNotPresent = (resp[14] & 0x08) != 0;
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.BATTERY_NOT_PRESENT_A62, (resp[14] & 0x08) != 0);
				}
				// Families '2' and '3' add two further current fields to each branch when bit 0x08
				// of byte 10 is set. Outside these families, branch currents are updated only with
				// two battery benches; otherwise IBATPLUS and IBATMINUS keep earlier values, such
				// as those from the modular reply, for the maximum below.
				if (isS3()) {
					boolean bwc = (resp[10] & 0x08) != 0;
					if (bwc) {
						vu.IBATPLUS = decodeBinary(resp, 59, 3) + decodeBinary(resp, 53, 3);
						vu.IBATMINUS = decodeBinary(resp, 62, 3) + decodeBinary(resp, 56, 3);
					} else {
						vu.IBATPLUS = decodeBinary(resp, 59, 3);
						vu.IBATMINUS = decodeBinary(resp, 62, 3);
					}
					if (vu.BATTERYBENCHES == '2')
						vu.VBATMINUS = decodeBinary(resp, 23, 3) * vu.BATTERYNUMBER / 10;
				} else if (vu.BATTERYBENCHES == '2') {
					vu.VBATMINUS = decodeBinary(resp, 23, 3) * vu.BATTERYNUMBER / 10;
					vu.IBATPLUS = decodeBinary(resp, 59, 3);
					vu.IBATMINUS = decodeBinary(resp, 62, 3);
				}
				// The decoded value is scaled by the battery count and divided by 10 in integers;
				// for example, 136 with 20 batteries gives 136*20/10 = 272.
				vu.VBATPLUS = decodeBinary(resp, 20, 3) * vu.BATTERYNUMBER / 10;
				vu.BATTERYCURRENT = Math.max (vu.IBATPLUS, vu.IBATMINUS);
				break;
			}
			break;
		}
		return 0;
	}

	/**
	 * Shared by all instances of this class. Each frame has four zero bytes before the final 0x03,
	 * and each is passed to integrity before it is sent or when the identification reply changes
	 * ERRORCONTRL.
	 */
	static byte[] DS = {0x02, 0x20, 0x21, 0x44, 0x53, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	static byte[] DE = {0x02, 0x20, 0x21, 0x44, 0x45, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	
	/**
	 * Unlike the others, this frame has fixed bytes at 7 to 10 and is never passed to integrity,
	 * matching the checksum-only handling of its reply during init.
	 */
	static byte[] GI = {0x02, 0x20, 0x21, 0x47, 0x49, 0x30, 0x30, 0x30, 0x31, 0x33, 0x31, 0x03};
	static byte[] GN = {0x02, 0x20, 0x21, 0x47, 0x4E, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	static byte[] RS = {0x02, 0x20, 0x21, 0x52, 0x53, 0x30, 0x30, 0, 0, 0, 0, 0x03}; 
	static byte[] RC = {0x02, 0x20, 0x21, 0x52, 0x43, 0x30, 0x30, 0, 0, 0, 0, 0x03}; 
	static byte[] RE = {0x02, 0x20, 0x21, 0x52, 0x45, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	static byte[] RK = {0x02, 0x20, 0x21, 0x52, 0x4B, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	static byte[] RM = {0x02, 0x20, 0x21, 0x52, 0x4D, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	static byte[] RP = {0x02, 0x20, 0x21, 0x52, 0x50, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	static byte[] RU = {0x02, 0x20, 0x21, 0x52, 0x55, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	/**
	 * Uses the long frame layout that testBattery also builds, with three fixed bytes at 7 to 9
	 * instead of a caller's number.
	 */
	static byte[] TB = { 0x02, 0x20, 0x21, 0x54, 0x42, 0x30, 0x33, 0x3F, 0x3F, 0x3F, 0x00, 0x00, 0x00, 0x00, 0x03 };
	static byte[] TC = {0x02, 0x20, 0x21, 0x54, 0x43, 0x30, 0x30, 0, 0, 0, 0, 0x03};
	/**
	 * Capability flags learned from replies: the first is set by an RE NAK, the second by the
	 * software version prefix, and the third by the debug status reply.
	 */
	boolean notSupportsCommandRE = false;
	boolean supportsCommandDS = false;
	boolean faultBattNotPresent = false;
	String UPSSWVERSION;
	/**
	 * Accumulates one string across consecutive memory reads in decode; it holds a value only
	 * between the first and the last read of a sequence.
	 */
	private String temp;

	/**
	 * Returns the shared GI frame itself, so a caller that changes the array changes it for every
	 * later request.
	 */
	public byte[] getIdentification() {
		return GI;
	}

	public byte[] getNominal() {
		return GN;
	}

	/**
	 * Builds a memory read frame of 16 bytes: the header, the length pair at 5 and 6, the four
	 * bytes from addressMap at 7 to 10, then four zero bytes before the final 0x03, which
	 * integrity receives.
	 */
	public byte[] getMemory(int addr, int num) {
		byte[] data = addressMap(addr, num);
		byte b[] = new byte[data.length + 12];
		ArrayUtils.arraycopy(data, 0, b, 7, data.length);
		b[0] = 2;
		b[1] = 0x20;
		b[2] = 0x21;
		b[3] = 'G';
		b[4] = 'M';
		b[5] = 48;
		// The length byte is 48 plus the payload count; for a read that is always 48 + 4 = 52.
		b[6] = (byte) (48 + (byte) data.length);
		b[b.length-1] = 3;
		integrity(b);
		return b;
	}

    /**
     * Encodes the word as four bytes of 48 plus each nibble, high nibble first; for example,
     * 0x1A2B gives 49, 58, 50, 59. It then writes it as one word at addr.
     */
    public byte[] writeNum(int addr, int word) {
		byte[] b = new byte[4];
		b[0] = (byte) (48 + word / 4096);
    	b[1] = (byte) (48 + (word & 0xF00) / 256);
		b[2] = (byte) (48 + (word & 0x0F0) / 16);
		b[3] = (byte) (48 + (word & 0x00F));
		return setMemory(addr, 1, b);
    }

	/**
	 * The count passed to setMemory is in two-byte words, the byte count halved with truncation,
	 * so a 7-byte string is sent with a count of 3. Strings over 10 bytes are sent as two frames:
	 * the first 10 bytes at addr as 5 words, and the rest at addr + 5.
	 */
	public byte[][] writeString(int addr, String value) {
		byte[] val = value.getBytes();
		byte[][] commands;
		//divide in due blocchi, il secondo deve avere indirizzo +5
		if (val.length > 10) {
			byte[] val1 = value.substring(0, 10).getBytes();
			byte[] val2 = value.substring(10).getBytes();
			commands = new byte[2][];
			commands[0] = setMemory(addr, 5, val1);
			// For a 16-byte string the second frame starts at addr + 5 with (16 >>> 1) - 5 = 3
			// words.
			commands[1] = setMemory(addr + 5, (val.length >>> 1) - 5, val2);
		} else {
			commands = new byte[1][];
			commands[0] = setMemory(addr, val.length >>> 1, val);
		}
		return commands;
	}

	/**
	 * Same layout as getMemory, with the value bytes placed after the address bytes. The length
	 * byte counts both, so writeNum's 4 + 4 bytes give 56, and the frame grows by the value
	 * length.
	 */
	private byte[] setMemory(int addr, int num, byte[] value) {
		byte[] data = addressMap(addr, num);
		byte b[] = new byte[data.length + value.length + 12];
		ArrayUtils.arraycopy(data, 0, b, 7, data.length);
		ArrayUtils.arraycopy(value, 0, b, 7 + data.length, value.length);
		b[0] = 2;
		b[1] = 0x20;
		b[2] = 0x21;
		b[3] = 'S';
		b[4] = 'M';
		b[5] = 48;
		b[6] = (byte) (48 + data.length + value.length);
		b[b.length-1] = 3;
		integrity(b);
		return b;
	}

	/**
	 * Places the low 12 bits of num as three nibbles ORed with 0x30 at 7 to 9; for example, 0x123
	 * gives 0x31, 0x32, 0x33. Higher bits are dropped.
	 */
	public byte[] testBattery(int num) {
		byte b[] = { 0x02, 0x20, 0x21, 0x54, 0x42, 0x30, 0x33, 0, 0, 0, 0, 0, 0, 0, 0x03 };
		b[7] = (byte) (0x30 | (num >>> 8) & 0xF);
		b[8] = (byte) (0x30 | (num >>> 4) & 0xF);
		b[9] = (byte) (0x30 | num & 0xF);
		integrity(b);
		return b;
	}
	
	/**
	 * Returns the shared TB frame without calling integrity; it carries the mode set at the last
	 * identification reply.
	 */
	public byte[] testB() {
		return TB;
	}

	public byte[] testC() {
		return TC;
	}
	
	/**
	 * Fresh frames are built on each call, and integrity is applied using the current ERRORCONTRL.
	 */
	public byte[] testPanel() {
		byte b[] = { 0x02, 0x20, 0x21, 0x54, 0x50, 0x30, 0x30, 0, 0, 0, 0, 0x03};
		integrity(b);
		return b;
	}

	public byte[] testGeneral() {
		byte b[] = { 0x02, 0x20, 0x21, 0x54, 0x47, 0x30, 0x30, 0, 0, 0, 0, 0x03};
		integrity(b);
		return b;
	}

	/**
	 * The number and module characters go unchanged into bytes 7 and 8, followed by fixed bytes
	 * and four zero bytes for integrity.
	 */
	public byte[] commandOff(char number, char module) {
		byte b[] = { 0x02, 0x20, 0x21, 0x43, 0x4F, 0x30, 0x35, (byte) number, (byte) module, '=', '9',
			0x30, 0x00, 0x00, 0x00, 0x00, 0x03 };
		integrity(b);
		return b;
	}

	public byte[] commandPower(char number, char module) {
		byte b[] = { 0x02, 0x20, 0x21, 0x43, 0x50, 0x30, 0x35, (byte) number, (byte) module, '>', '0', '8', 0x00, 0x00, 0x00, 0x00, 0x03 };
		integrity(b);
		return b;
	}
	
	/**
	 * The two-argument version sends a payload of two characters, and the module overload adds one
	 * more byte and uses a different length byte.
	 */
	public byte[] commandMode(char high, char low) {
		byte b[] = { 0x02, 0x20, 0x21, 0x43, 0x4D, 0x30, 0x32, (byte) high, (byte) low, 0x00, 0x00, 0x00, 0x00, 0x03 };
		integrity(b);
		return b;
	}

	public byte[] commandMode(char high, char low, int module) {
		byte b[] = { 0x02, 0x20, 0x21, 0x43, 0x4D, 0x30, 0x33, (byte) high, (byte) low, (byte) module, 0x00, 0x00, 0x00, 0x00, 0x03 };
		integrity(b);
		return b;
	}

	//comando shutdown: 4 cifre esadecimali, secondi allo shutdown
	public byte[] commandShutdown(int sec) {
		byte[] b = { 0x02, 0x20, 0x21, 0x43, 0x53, 0x30, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0x03 };
		// Each 4-bit group becomes 48 plus its value, high nibble first; for example, 300 seconds,
		// which is 0x012C, gives 48, 49, 50, 60.
		b[7] = (byte) (48 + ((sec / 4096) & 0x0F));
		b[8] = (byte) (48 + ((sec / 256) & 0x0F));
		b[9] = (byte) (48 + ((sec / 16) & 0x0F));
		b[10] = (byte) (48 + (sec & 0x0F));
		integrity(b);
		return b;
	}
	//comando restore: 4 cifre esadecimali secondi allo shutdown, 4 cifre esadecimali minuti al restore
	public byte[] commandRestore(int secShutdown, int minRestore) {
		byte[] b = { 0x02, 0x20, 0x21, 0x43, 0x52, 0x30, 0x38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x03 };
		
		// Both times use the same four-nibble encoding as commandShutdown: shutdown seconds at 7
		// to 10 and restore minutes at 11 to 14.
		b[7] = (byte) (48 + ((secShutdown / 4096) & 0x0F));
		b[8] = (byte) (48 + ((secShutdown / 256) & 0x0F));
		b[9] = (byte) (48 + ((secShutdown / 16) & 0x0F));
		b[10] = (byte) (48 + (secShutdown & 0x0F));
		b[11] = (byte) (48 + ((minRestore / 4096) & 0x0F));
		b[12] = (byte) (48 + ((minRestore / 256) & 0x0F));
		b[13] = (byte) (48 + ((minRestore / 16) & 0x0F));
		b[14] = (byte) (48 + (minRestore & 0x0F));
		
		integrity(b);
		return b;
	}
	
	public byte[] commandDelete() {
		byte b[] = { 0x02, 0x20, 0x21, 0x43, 0x44, 0x30, 0x30, 0, 0, 0, 0, 0x03};
		integrity(b);
		return b;
	}
	
	/**
	 * Calls integrity on each request, so the shared frame matches the current ERRORCONTRL even
	 * when it was never refreshed by an identification reply.
	 */
	public byte[] requestStatus() {
		integrity(RS);
		return RS;
	}

	public byte[] requestCode() {
		integrity(RC);
		return RC;
	}

	public byte[] requestExtended() {
		integrity(RE);
		return RE;
	}

	public byte[] requestPeak() {
		integrity(RK);
		return RK;
	}

	/**
	 * These three return their shared frames without calling integrity; they are updated only in
	 * the loop of the identification reply.
	 */
	public byte[] requestModular() {
		return RM;
	}

	public byte[] requestUnit() {
		return RU;
	}

	public byte[] requestPanel() {
		return RP;
	}

	public byte[] debugExtended() {
		integrity(DE);
		return DE;
	}

	public byte[] debugStatus() {
		integrity(DS);
		return DS;
	}

	/**
	 * Only the low nibble of num is kept, and the address is split into two nibbles after a fixed
	 * '0'; for example, address 0x1C with num 1 gives 49, 48, 49, 60.
	 */
	private byte[] addressMap(int addr, int num) {
		byte[] b = new byte[4];
		b[0] = (byte) (48 + (num & 0x0F));
		b[1] = 48;
		b[2] = (byte) (48 + (addr >>> 4));
		b[3] = (byte) (48 + (addr & 0x0F));
		return b;
	}
	
	/**
	 * Based on the family character read at offset 60 of the identification reply; before that
	 * reply it reflects whatever the VirtualUps default is.
	 */
	public boolean isS3() {
		return (vu.GPSERFAMILY == '2' || vu.GPSERFAMILY == '3');
	}

	/**
	 * Matches the model text and UPSTYPE against a chain of independent tests, with no else, so a
	 * later match overrides the SNMP object id and name set by an earlier one. Some tests use a
	 * prefix and some search anywhere in the string, and each test sees the name as rewritten by
	 * earlier ones. The result is written back to UPSMODEL, so a later call starts from the
	 * rewritten name unless an identification reply copies a new one in.
	 */
	private void updateUPSModel() {
		String model = new String (vu.UPSMODEL);
		// The rating in kVA as a float: 6000 VA gives 6.0, and names with (int)(power*1000) give
		// back 6000.
		float power = (float) vu.NOMINALPOWERVA / 1000;
		if (model.startsWith("UIDR")) 
			SNMPv3.SYS_OBJECT_ID = 104;
		if (model.startsWith("ULC2")) {
			if (NetMan.isVendorRiello)
				model = "VST "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 202;
		}
		if (model.startsWith("ULC5")) {
			if (NetMan.isVendorRiello)
				model = "VSR "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 203;
		}
		if (model.startsWith("ULC3")) {
			if (NetMan.isVendorRiello)
				model = "VSD "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 204;
		}
		if (model.startsWith("UOD1")) {
			if (NetMan.isVendorRiello)
				model = "SEP "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 301;
		}
		if (model.startsWith("UOD2")) {
			if (NetMan.isVendorRiello)
				model = "SEP "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 301;
		}
		if (model.startsWith("UMO3")) {
			if (NetMan.isVendorRiello)
				model = "SDH "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 302;
		}
		if (model.startsWith("UOD3")) {
			if (NetMan.isVendorRiello)
				model = "SDH "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 302;
		}
		if (model.startsWith("USDU")) {
			if (NetMan.isVendorRiello)
				model = "SDU "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 303;
		}
		if (model.startsWith("UMO4")) {
			if (NetMan.isVendorRiello)
				model = "SDL "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 304;
		}
		if (model.startsWith("UM6K")) {
			if (NetMan.isVendorRiello)
				model = "SDL "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 304;
		}
		if (model.startsWith("UTM3")) {
			if (NetMan.isVendorRiello)
				model = "SDL "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 304;
		}
		// For an SPH model at 6.0, vendor Riello renames it "SPM 6", so the next test no longer
		// matches; without that vendor the next test also matches, and the object id is 306 in
		// both cases.
		if (model.startsWith("SPH") && power == 6) {
			if (NetMan.isVendorRiello)
				model = "SPM 6";
			SNMPv3.SYS_OBJECT_ID = 306;
		}
		if (model.startsWith("SPH")) {
			if (NetMan.isVendorRiello)
				model = "SPH "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 306;
		}
		// The same override pattern as SPH: below 6.5 a Riello name becomes "SPW ...", which the
		// next test no longer matches; otherwise both tests run and the object id is 307 either
		// way.
		if (model.startsWith("UTM4") && power < 6.5) {
			if (NetMan.isVendorRiello)
				model = "SPW "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 307;
		}
		if (model.startsWith("UTM4")) {
			if (NetMan.isVendorRiello)
				model = "SPT "+(int)(power*1000);
			SNMPv3.SYS_OBJECT_ID = 307;
		}
		if (model.contains("MST")) {
			if (NetMan.isVendorRiello)
				model = "MST "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 308;
		}
		if (model.contains("MSM")) {
			if (NetMan.isVendorRiello)
				model = "MSM "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 308;
		}
		if (model.contains("MCM")) {
			if (NetMan.isVendorRiello)
				model = "MCM "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 308;
		}
		if (model.contains("MCT")) {
			if (NetMan.isVendorRiello)
				model = "MCT "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 308;
		}
		// The variant letter is the character six positions after the match: 'B', 'C' or 'J'
		// choose the name, any other letter keeps the name, and the object id is 317 in every
		// case.
		if (model.contains("S3M")) {
			int pos = model.indexOf("S3M");
			switch(model.charAt(pos+6)) {
			case 'B': if (NetMan.isVendorRiello)
					model = "S3M ACT "+(int)(power);
				break;
			case 'C': if (NetMan.isVendorRiello)
					model = "S3M CPT "+(int)(power);
				break;
			case 'J': if (NetMan.isVendorRiello)
					model = "S3M XTD "+(int)(power);
				break;
			}
			SNMPv3.SYS_OBJECT_ID = 317;
		}
		if (model.contains("S3T")) {
			int pos = model.indexOf("S3T");
			switch(model.charAt(pos+6)) {
			case 'B': if (NetMan.isVendorRiello)
					model = "S3T ACT "+(int)(power);
				break;
			case 'C': if (NetMan.isVendorRiello)
					model = "S3T CPT "+(int)(power);
				break;
			case 'J': if (NetMan.isVendorRiello)
					model = "S3T XTD "+(int)(power);
				break;
			}
			SNMPv3.SYS_OBJECT_ID = 317;
		}
		if (model.contains("S3U")) {
			int pos = model.indexOf("S3U");
			switch(model.charAt(pos+6)) {
			case 'B': if (NetMan.isVendorRiello)
					model = "S3U ACT "+(int)(power);
				break;
			case 'C': if (NetMan.isVendorRiello)
					model = "S3U CPT "+(int)(power);
				break;
			case 'J': if (NetMan.isVendorRiello)
					model = "S3U XTD "+(int)(power);
				break;
			}
			SNMPv3.SYS_OBJECT_ID = 318;
		}
		if (model.startsWith("STW")) {
			if (NetMan.isVendorRiello)
				model = "STW "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 311;
		}
		// Tests on UPSTYPE come after most of the name tests, so a matching type overrides any
		// earlier object id, for example 314 for 'C', 'P' or 'V'.
		if (vu.UPSTYPE == 'C') {
			if (NetMan.isVendorRiello)
				model = "MPW "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 314;
		}
		if (vu.UPSTYPE == 'P') {
			if (NetMan.isVendorRiello)
				model = "MPW "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 314;
		}
		if (vu.UPSTYPE == 'V') {
			if (NetMan.isVendorRiello)
				model = "MPW "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 314;
		}
		if (model.contains("GMI")) {
			if (NetMan.isVendorRiello)
				model = "GMI "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 315;
		}
		if (vu.UPSTYPE == 'A') {
			if (NetMan.isVendorRiello)
				model = "MPX "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 316;
		}
		if (vu.UPSTYPE == 'B') {
			if (NetMan.isVendorRiello)
				model = "MPX "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 316;
		}
		if (model.contains("C1M")) {
			if (NetMan.isVendorRiello)
				model = "C1M "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 501;
		}
		if (model.contains("C1T")) {
			if (NetMan.isVendorRiello)
				model = "C1T "+(int)(power);
			SNMPv3.SYS_OBJECT_ID = 502;
		}
		// Only the name is stored here; SNMPv3.SYS_OBJECT_ID was already set by the last test that
		// matched, and it keeps its previous value when none did.
		vu.UPSMODEL = model.getBytes();
	}
}
