package com.galberio.nsio;

import com.fenlavan.system.ArrayUtils;
import com.galberio.ModbusPDU;
import com.galberio.ModbusSTS;
import com.galberio.NetMan;
import com.galberio.UdpLegacyServer;
import com.galberio.data.VirtualUps;
import com.galberio.snmp.SNMPv3;

import java.io.InputStream;
import java.io.PrintStream;

/** Code for communication with the UPS.<br>
 * This is the protocol to communicate with "GPSER 3" family UPS. */
public class GPSER3 extends Protocol {
protected VirtualUps vu;
/** Reception buffer. */
byte rxBuffer[]=new byte[128];
/** A byte received. */
byte rxByte;
/** Pointer in the reception buffer. */
int rxPointer;
private String temp;

/** Prepare for communication with the UPS.<br>
 * @param port Serial port name - Ex: COM1 or ttyS1.
 * @param log Log stream for the serial port.
 * @param vu Virtual UPS holding the decoded data.
 * @param speed Serial speed, in hundreds of baud.*/
public GPSER3(String port, PrintStream log, VirtualUps vu,int speed){
	super();
	this.vu=vu;
	try{
		// speed is in hundreds of baud, so 96 gives 9600.
		serial=new Serial(port,speed*100, 8, 1, 0,true,this,log);
	}
	catch(Exception e){
		logger.error(null, e);
	}
	if(serial!=null)serial.setParams(20,5,System.out,true);
	return;
}

/**
 * Returns 1 while no full frame has been received, and 2 when a frame fails checkIntegrity or
 * reading throws. Otherwise it returns the result of decode: 0, or 3 for an unsupported command.
 */
@Override
public int accept(byte[]data,InputStream buffer) {
	try {
		if(buffer.available()==0)return 1;	//no data, nothing to do!
		while ((buffer.available() > 0)) {
			rxByte = (byte) buffer.read();
			// 0x02 starts a frame and discards any partial one.
			if (rxByte == 0x02) {
				rxBuffer[0] = rxByte;
				rxPointer = 1;
			}
			else {
				// When a frame outgrows the 128-byte buffer, bytes 0-9 are kept and writing
				// restarts at index 10. rxPointer persists between calls, so one frame may arrive
				// over several calls.
				if (rxPointer >= rxBuffer.length) rxPointer=10;
				rxBuffer[rxPointer] = rxByte;
				rxPointer++;
			}
			if (rxByte == 0x03) {
				if (checkIntegrity(rxBuffer)) {
					int res = decode(data, rxBuffer);
					commStatus.commResumed();
					return res;
				}
				else return 2;
			}
		}
		return 1;	//frame not complete yet
	}
	catch (Exception e) {e.printStackTrace();}
	return 2;	//try again...
}
private boolean checkIntegrity(byte[] b){
	// Byte 3 is the command letter or 0x15 (NAK), and anything outside 0..90 rejects the frame.
	// While init progress is 0, only a checksummed "GI" answer passes, because ERRORCONTRL is only
	// known from it. Later, only this range check applies.
	if((b[3]>90)||(b[3]<0))return false;
	switch(serial.getInitProgress()){
	default:return true;
	case 0:
		if(b[3] != ('G'))return false;
		if(b[4]!='I')return false;
		return Integrity.checkcheckSum(rxBuffer, rxPointer);
	}
}

private boolean checkIntegrity(byte[] b,int size) {
 if (vu.ERRORCONTRL=='1') return Integrity.checkcrc_ccitt(b,size);
 else return Integrity.checkcheckSum(b,size);
}

private synchronized void integrity(byte[] b) {
	if (vu.ERRORCONTRL=='1') {
		// With ERRORCONTRL '1', the four trailer bytes before the closing 0x03 are set to 0xFF.
		// Otherwise Integrity.checkSum handles the frame.
		b[b.length-5]=(byte) (-1);
		b[b.length-4]=(byte) (-1);
		b[b.length-3]=(byte) (-1);
		b[b.length-2]=(byte) (-1);
	}
	else Integrity.checkSum(b);
}

/** Decode the answer message received from the UPS.
 * @param req Original request.
 * @param resp Answer from ups.
 * @return 3 if the command is not supported, 0 otherwise */
private int decode(byte[] req,byte[] resp) {
	if(resp[3]==0x15){		//NAK
		// The NAK code is in byte 4. '5' or above flags a failed login, and '2' or below returns
		// 3. '3' and '4' are only logged.
		if(((char)resp[4])>='5'){
			logger.info("Login/logout failed!");
			ModbusSTS.logFailed=true;
		}
		if(((char)resp[4])<='2'){
			logger.info("Command not supported!");
			return 3;
		}
		logger.debug("Ricevuto NAK {}, risposta completa: {}", (char)resp[4], new String(resp));
		return 0;
	}
	switch(resp[3]){
		case 'C':		//command accepted
			logger.info("Accepted command");
			switch(resp[4]){
				case 'D':		//shutdown aborted
					ModbusPDU.commandStatus[3]=15;
					break;
				case 'R':
					ModbusPDU.commandStatus[2]=15;
					break;
				case 'S':
					ModbusPDU.commandStatus[1]=15;
					break;
				default:break;
			}
			//falls through
		case 'T':
			// 'C' falls through to 'T', so every accepted command also sets commandStatus[22] to
			// 15. The command builders set their own slot to 14 when the frame is built.
			ModbusPDU.commandStatus[22]=15;
			return 0;
		case 'D':
			switch(resp[4]){
				case 'E':
					// Input currents are decoded only from the answer whose bytes 5 and 6 are '3'
					// and ':'.
					if(resp[5]=='3' && resp[6]==':'){
						vu.INPUTCURRENT=decodeBinary(resp,50,4);
						vu.INPUTCURRENT2=decodeBinary(resp,54,4);
						vu.INPUTCURRENT3=decodeBinary(resp,58,4);
					}
					return 0;
				default:return 0;
			}
		case 'G':
			switch(resp[4]){
				case 'N':									//read nominal values
					// For UPSTYPE '7' the nominal values are not read from this answer; the GI
					// branch sets fixed ones.
					if(vu.UPSTYPE!='7'){
						vu.NOMINALBATTCAP=decodeBinary(resp, 20, 3);
						vu.NOMINALOUTVOLT=decodeBinary(resp, 23, 3);
						vu.NOMINALOUTFREQ=decodeBinary(resp, 26, 3);
					}
					updateDeviceModel();
					return 0;
				case 'I'://read indentification code
					ArrayUtils.arraycopy(resp,7,vu.FACTORY_SN,0,16);
					if(NetMan.OVERRIDE_SERIAL.length()>0){		//nuovo serial number
						// The override is cut to 16 characters.
						if(NetMan.OVERRIDE_SERIAL.length()>16)NetMan.OVERRIDE_SERIAL=NetMan.OVERRIDE_SERIAL.substring(0,16);	//fix max length
						vu.TESTNUMBER=NetMan.OVERRIDE_SERIAL.getBytes();
					}
					else
					vu.TESTNUMBER=vu.FACTORY_SN;
					// Without an override, TESTNUMBER is the same array as FACTORY_SN, so this
					// cleanup also alters FACTORY_SN. Bytes outside printable ASCII become spaces.
					for(int i=0;i<vu.TESTNUMBER.length;i++){
						if(vu.TESTNUMBER[i]<0x20)vu.TESTNUMBER[i]=0x20;
						if(vu.TESTNUMBER[i]>0x7e)vu.TESTNUMBER[i]=0x20;
					}
					ArrayUtils.arraycopy(resp,23,vu.UPSMODEL,0,16);
					ArrayUtils.arraycopy(resp,39,vu.UPSSWVERSION,0,12);
					vu.IOCONFIGURATION=(char)resp[51];
					vu.UPSTYPE=(char)resp[52];
					vu.BOOSTCONF=(char)resp[53];
					vu.BUCKCONF=(char)resp[54];
					vu.ERRORCONTRL=(char)resp[55];
					// The trailer of the stored request frames depends on ERRORCONTRL, so they are
					// rewritten here, only after byte 55 has been read into it.
					integrity(GN);
					integrity(RS);
					integrity(RC);
					integrity(RK);
					integrity(RE);
					integrity(DE);
					if (vu.UPSTYPE=='7') {
						vu.NOMINALBATTCAP=16;
						vu.NOMINALOUTVOLT=230;
						vu.NOMINALOUTFREQ=500;
					}
					UdpLegacyServer.fixIdentification();
					return 0;
				case 'M'://memory read, not decoded
					switch(decodeBinary(req, 8, 3)){
						default:break;
					}
					return 0;
				default:return 0;
			}
		case 'L':		//login accepted
			ModbusSTS.logFailed=false;
			return 0;
		case 'R':
			switch(resp[4]) {
			default:return 0;
			case 'C':
				// 22 two-character values are read from offset 7, ending at offset 50.
				for(int i=0;i<22;i++) {
					vu.STATUSCODETT2[i]=(byte)decodeBinary(resp, 7+2*i, 2);
				}
				return 0;
			case 'K':
				vu.OUTPUTCURRENTP1=decodeBinary(resp,41,4);
				vu.OUTPUTCURRENTP2=decodeBinary(resp,45,4);
				vu.OUTPUTCURRENTP3=decodeBinary(resp,49,4);
				// The highest of three 2-character readings at offsets 53, 55 and 57.
				vu.INVERTERTEMP=Math.max(Math.max(decodeBinary(resp,53,2),decodeBinary(resp,55,2)),decodeBinary(resp,57,2));
				return 0;
			case 'S':							//Status request
				vu.STATUSCODE[0]=resp[7];
				vu.STATUSCODE[1]=resp[8];
				vu.STATUSCODE[2]=resp[9];
				vu.STATUSCODE[3]=resp[10];
				vu.STATUSCODE[4]=resp[11];
				vu.STATUSCODE[5]=resp[12];
				vu.STATUSCODE[6]=resp[13];
				vu.STATUSCODE[7]=resp[14];
				vu.STATUSCODE[8]=resp[15];
				vu.STATUSCODE[9]=resp[16];
				vu.STATUSCODE[10]=resp[17];
				vu.STATUSCODE[11]=resp[18];
				if(vu.UPSTYPE=='7'){
					for(int i=0;i<8;i++){
						// resp[11..18] are the same bytes as STATUSCODE[4..11], one per output.
						// Codes outside '0'..'6' leave that output's flags unchanged.
						switch(resp[i+11]){
							case '0':
								vu.OUTNOTACTIVE[i]=true;vu.OVERLOADI[i]=false;
								break;
							case '1':
								vu.OUTNOTACTIVE[i]=false;vu.OVERLOADI[i]=false;
								break;
							case '2':
								vu.OUTNOTACTIVE[i]=false;vu.OVERLOADI[i]=false;
								break;
							case '3':
								vu.OUTNOTACTIVE[i]=false;vu.OVERLOADI[i]=true;
								break;
							case '4':
								vu.OUTNOTACTIVE[i]=true;vu.OVERLOADI[i]=false;
								break;
							case '5':
								vu.OUTNOTACTIVE[i]=false;vu.OVERLOADI[i]=true;
								break;
							case '6':
								vu.OUTNOTACTIVE[i]=true;vu.OVERLOADI[i]=true;
								break;
						}
					}
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01,(vu.STATUSCODE[0] & 8)!=0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_VOLTAGE_A02,(vu.STATUSCODE[0] & 4)!=0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_CURRENT_F09,(vu.STATUSCODE[0] & 2)!=0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_CURRENT_F10,(vu.STATUSCODE[0] & 1)!=0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX1_F11,(vu.STATUSCODE[1] & 8)!=0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX2_F12,(vu.STATUSCODE[1] & 4)!=0);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01,(vu.STATUSCODE[1] & 2)!=0);
				// 53 is '5' and 54 is '6', giving overload and overload lock per output. Below, 51
				// is '3' and 50 is '2'.
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD1_F01,vu.STATUSCODE[4]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD2_F02,vu.STATUSCODE[5]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD3_F03,vu.STATUSCODE[6]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD4_F04,vu.STATUSCODE[7]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD5_F05,vu.STATUSCODE[8]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD6_F06,vu.STATUSCODE[9]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD7_F07,vu.STATUSCODE[10]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD8_F08,vu.STATUSCODE[11]==53);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK1_L01,vu.STATUSCODE[4]==54);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK2_L02,vu.STATUSCODE[5]==54);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK3_L03,vu.STATUSCODE[6]==54);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK4_L04,vu.STATUSCODE[7]==54);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK5_L05,vu.STATUSCODE[8]==54);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK6_L06,vu.STATUSCODE[9]==54);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK7_L07,vu.STATUSCODE[10]==54);
				commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK8_L08,vu.STATUSCODE[11]==54);
				if((vu.STATUSCODE[1] & 12)==0)commStatus.endirmsBlackout();else commStatus.irmsBlackout();
				boolean sdImm=false;
				boolean sdAct=false;
				for(int i=0;i<8;i++){
					sdImm=sdImm||(vu.STATUSCODE[4+i]==51);
					sdAct=sdAct||(vu.STATUSCODE[4+i]==50);
				}
				vu.SHUTDOWNIMMIN=sdImm;
				vu.SHUTDOWNACTIVE=sdAct;
				}
				else{
					byte b=resp[7];		//primo byte parte comune
					if((vu.STATUSCODE[2] & 4)==0)commStatus.syncroGood();else commStatus.syncroBad();
					vu.PREFERREDSOURCES2=(vu.STATUSCODE[2] & 8)!=0;
					vu.ONSOURCES1=((vu.STATUSCODE[0] & 1)==0);				//prevalently S1 (MSB) or S2 (LSB) power supplied
					//può essere bypass mancante, system1 fail, system2 fail,gruppi int difettosi (chiedo non più di uno, if < 2)
					vu.STS_SYSTEM1FAIL=(vu.STATUSCODE[2] & 2)!=0 || (vu.STATUSCODE[0] & 4)!=0 || (vu.STATUSCODE[4] & 8)!=0 || (vu.STATUSCODE[10] & 8)!=0;
					vu.STS_SYSTEM2FAIL=(vu.STATUSCODE[2] & 1)!=0  || (vu.STATUSCODE[0] & 4)!=0  || (vu.STATUSCODE[4] & 8)!=0 || (vu.STATUSCODE[10] & 8)!=0;
					vu.STS_SWITCHINPUT1=(vu.STATUSCODE[6] & 2)==0;
					vu.STS_SWITCHINPUT2=(vu.STATUSCODE[8] & 2)==0;
					vu.STS_SWITCHBYPASS1=(vu.STATUSCODE[9] & 2)!=0;
					vu.STS_SWITCHBYPASS2=(vu.STATUSCODE[9] & 1)!=0;
					vu.STS_SWITCHOUTPUT=(vu.STATUSCODE[0] & 8)==0;
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03,(vu.STATUSCODE[2] & 4)!=0);
					if((vu.STATUSCODE[4] & 6)==0)commStatus.loadnormalT();else commStatus.overloadT();
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.OVERLOAD_A04,(vu.STATUSCODE[4] & 6)!=0);
					if((vu.STATUSCODE[4] & 8 | vu.STATUSCODE[0] & 4)==0)commStatus.xtsGood();else commStatus.xtsFail();
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.MISFUNCTION_A28,(vu.STATUSCODE[4] & 8 | vu.STATUSCODE[0] & 4)!=0);
					// Transfer is active when S1 is preferred (STATUSCODE[2] & 8 clear) and
					// STATUSCODE[0] & 1 is set, or when S2 is preferred and STATUSCODE[0] & 2 is
					// set.
					if(((vu.STATUSCODE[2] & 8)==0 & (vu.STATUSCODE[0] & 1)!=0) == false &															//Bit5: finchè S1 è presente e Prefered S1, stasta 0, quindi false, che deve restare
							((vu.STATUSCODE[2] & 8)!=0 & (vu.STATUSCODE[0] & 2)!=0)== false)commStatus.transNotActive();else commStatus.transActive();

					// Inhibit is raised when S2 is preferred and STATUSCODE[0] & 1 is clear, or
					// when S1 is preferred and STATUSCODE[0] & 2 is clear.
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.XFER_INHIBIT_A06,
							(
									((vu.STATUSCODE[2] & 8)!=0 & (vu.STATUSCODE[0] & 1) ==0 )== true | 				//pref=S2 (true) e S1 present (false) = PREFERRED SUPPLY OUT OF LIMITS
									((vu.STATUSCODE[2] & 8)==0 & (vu.STATUSCODE[0] & 2)==0) == true) != false);			//pref=S1 (false) e S1 fault (false)=2 Alternative Supply OUT OF LIMITS

					if((vu.STATUSCODE[1] & 8 | vu.STATUSCODE[5] & 0x0D | vu.STATUSCODE[6] & 0x04)==0)commStatus.source1Good();else commStatus.source1Bad();
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.S1_NOT_OK_A01,(vu.STATUSCODE[1] & 8 | vu.STATUSCODE[5] & 0x0D | vu.STATUSCODE[6] & 0x0C)!=0);
					if((vu.STATUSCODE[1] & 4 | vu.STATUSCODE[7] & 0x0D | vu.STATUSCODE[8] & 0x04)==0)commStatus.source2Good();else commStatus.source2Bad();
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.S2_NOT_OK_A02,(vu.STATUSCODE[1] & 4 | vu.STATUSCODE[7] & 0x0D | vu.STATUSCODE[8] & 0x0C)!=0);
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.SOUND_OFF,(vu.STATUSCODE[3] & 1)!=0);
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.LOGIN_ACTIVE,(vu.STATUSCODE[4] & 1)!=0);
					commStatus.manageAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01,(vu.STATUSCODE[9] & 0x0F)!=0);
				}
				vu.INPUTFREQUENCY=decodeBinary(resp,19,3);
				vu.INPUTVOLTAGE=decodeBinary(resp,22,3);
				// UPSTYPE '7' frames carry input current, eight output currents and temperature
				// instead of output and bypass values, and decoding stops here.
				if(vu.UPSTYPE=='7'){
					vu.INPUTCURRENT=decodeBinary(resp,25,3);
					vu.IOUT[0]=decodeBinary(resp,28,3);
					vu.IOUT[1]=decodeBinary(resp,31,3);
					vu.IOUT[2]=decodeBinary(resp,34,3);
					vu.IOUT[3]=decodeBinary(resp,37,3);
					vu.IOUT[4]=decodeBinary(resp,40,3);
					vu.IOUT[5]=decodeBinary(resp,43,3);
					vu.IOUT[6]=decodeBinary(resp,46,3);
					vu.IOUT[7]=decodeBinary(resp,49,3);
					vu.SYSTEMTEMP=decodeBinary(resp,52,2);
					return 0;
				}
				vu.OUTPUTFREQUENCY=decodeBinary(resp,25,3);
				vu.OUTPUTVOLTAGE=decodeBinary(resp,28,3);
				vu.OUTPUTLOAD=decodeBinary(resp,31,2);
				vu.BYPASSFREQUENCY=decodeBinary(resp,33,3);
				vu.PHASEDIFF=decodeBinary(resp,36,3);
				vu.SYSTEMTEMP=decodeBinary(resp,41,2);
				// Phase 2 and 3 values are read only when IOCONFIGURATION is not '1'.
				if(vu.IOCONFIGURATION!='1'){
					vu.INPUTVOLTAGE2=decodeBinary(resp,43,3);
					vu.INPUTVOLTAGE3=decodeBinary(resp,46,3);
					vu.OUTPUTVOLTAGE2=decodeBinary(resp,49,3);
					vu.OUTPUTLOAD2=decodeBinary(resp,52,2);
					vu.OUTPUTVOLTAGE3=decodeBinary(resp,54,3);
					vu.BYPASSVOLTAGE2=decodeBinary(resp,57,3);
					vu.OUTPUTLOAD3=decodeBinary(resp,60,2);
					vu.BYPASSVOLTAGE3=decodeBinary(resp,62,3);
				}
				return 0;
			}
		default:break;
		} //end of switch
	return 0;

}
/** Retrive device identification.*/
static byte[] GI={0x02,0x20,0x21,0x47,0x49,0x30,0x30,0x30,0x31,0x33,0x31,0x03};	//"Generic identification" command.
/** Retrive nominal values.*/
static byte[] GN={0x02,0x20,0x21,0x47,0x4e,0x30,0x30,0x00,0x00,0x00,0x00,0x03};	//"Generic nominal values" command.
/** Requests status codes.*/
static byte[] RS={0x02,0x20,0x21,0x52,0x53,0x30,0x30,0x00,0x00,0x00,0x00,0x03};	//"Request sysyem status codes" command.
/** Requests status codes (usually empty).*/
static byte[] RC={0x02,0x20,0x21,0x52,0x43,0x30,0x30,0x00,0x00,0x00,0x00,0x03};	//"Request status code (Acc)" command.
/** Request extended data. */
static byte[] RE={0x02,0x20,0x21,0x52,0x45,0x30,0x30,0x00,0x00,0x00,0x00,0x03};	//"Request extended data" command.
/** Requests peak data.*/
static byte[] RK={0x02,0x20,0x21,0x52,0x4b,0x30,0x30,0x00,0x00,0x00,0x00,0x03};	//"Peak values request" command.
/** Retrieve main data.*/
static byte[] DE={0x02,0x20,0x21,0x44,0x45,0x30,0x30,0x00,0x00,0x00,0x00,0x03};

public byte[] getIdentification(){
	// GI is returned as stored and never passes through integrity.
	return GI;
}
public byte[] getNominal(){
	// GN is not rewritten here; its trailer is set when a GI answer is decoded.
	return GN;
}
public byte[] getMemory(int addr,int num){
	byte[] data=addressMap(addr,num);
	// Frame layout is 0x02, then 0x20 0x21, two command letters, two length characters, the
	// payload from index 7, four trailer bytes and 0x03. That makes 12 bytes beyond the payload.
	byte[] b=new byte[data.length+12];
	ArrayUtils.arraycopy(data,0,b,7,data.length);
	b[0]=0x02;			//command
	b[1]=0x20;
	b[2]=0x21;
	b[3]=0x47;
	b[4]=0x4d;
	b[5]=0x30;
	b[6]=0x30;
	// The payload length is added to the '0' in byte 6. A 4-byte address gives '4', and lengths
	// above 9 give characters past '9'.
	b[6]+=(byte)data.length;
	b[b.length-1]=0x03;
	integrity(b);
	return b;
}
public byte[] writeNum(int addr,int word){										//return a word to be written in memory, respect memory; input word in integer
	byte[] b=new byte[4];
	// Each hex nibble becomes '0' plus its value, so digits 10-15 map to ':' through '?'. For
	// example, 0x12AB gives "12:;". word is expected in 0..0xFFFF, since the top digit is not
	// masked.
	b[0]=(byte)(0x30+word/4096);
	b[1]=(byte)(0x30+(word & 0xF00)/256);
	b[2]=(byte)(0x30+(word & 0xF0)/16);
	b[3]=(byte)(0x30+(word & 0xF));
	return setMemory(addr,1,b);
}
/**
 * Builds the memory write commands for a string value.
 * Values longer than 10 bytes are split after 10 characters into two commands.
 * @param addr start address
 * @param value value to be written
 * @return the commands to be sent to the UPS
 */
public byte[][] writeString(int addr,String value){
	byte[] val=value.getBytes();
	// A word is two bytes. Above 10 bytes, the first 10 characters go as 5 words at addr and the
	// rest at addr+5, so a 14-byte value gives 5 words plus 2. An odd trailing byte is not counted
	// in num.
	if(val.length>10){
		byte[] val1=value.substring(0, 10).getBytes();
		byte[] val2=value.substring(10).getBytes();
		byte[][] b=new byte[2][];
		b[0]=setMemory(addr, 5, val1);
		b[1]=setMemory(addr+5, (val.length>>>1)-5, val2);
		return b;
	}
	else {
		byte[][] b=new byte[1][];
		b[0]=setMemory(addr, val.length>>>1, val);
		return b;
	}
}
private byte[] setMemory(int addr,int num,byte[] value){
	byte[] data=addressMap(addr,num);
	byte[] b=new byte[data.length+value.length+12];
	ArrayUtils.arraycopy(data,0,b,7,data.length);
	ArrayUtils.arraycopy(value,0,b,7+data.length,value.length);
	b[0]=0x02;			//comando *
	b[1]=0x20;
	b[2]=0x21;
	b[3]=0x53;
	b[4]=0x4d;
	b[5]=0x30;
	b[6]=0x30;
	b[6]+=(byte)(data.length+value.length);
	b[b.length-1]=0x03;
	integrity(b);
	return b;
}
public byte[] beeper(boolean enable){
	byte[] b=new byte[]{0x02,0x20,0x21,0x43,0x41,0x30,0x31,enable ? (byte)0x31 :(byte)0x30,0x00,0x00,0x00,0x00,0x03};
	integrity(b);
	return b;
}

public byte[] manualTransfer(boolean enable,boolean on1){
	byte b=0x44;
	// When disabled the payload is 'D'. When enabled it is '1' for source 1 and '2' otherwise.
	if(enable)b=on1?(byte)0x31:(byte)0x32;
	byte[] bb=new byte[]{0x02,0x20,0x21,0x43,0x54,0x30,0x31,b,0x00,0x00,0x00,0x00,0x03};
	integrity(bb);
	return bb;

}
public byte[] testBattery(int num){
	byte[] b=new byte[]{0x02,0x20,0x21,0x54,0x42,0x30,0x33,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x03};
	// There are three nibbles, so num ranges 0..0xFFF. OR with 0x30 equals adding it for a single
	// nibble.
	b[7]=(byte)(0x30 | (num & 0xf00)>>>8);
	b[8]=(byte)(0x30 | (num & 0x0f0)>>>4);
	b[9]=(byte)(0x30 | num & 0x00f);
	integrity(b);
	return b;
}
public byte[] testPanel(){
	ModbusPDU.commandStatus[22]=14;
	byte[] b=new byte[]{0x02,0x20,0x21,0x54,0x50,0x30,0x30,0x00,0x00,0x00,0x00,0x03};
	integrity(b);
	return b;
}
public byte[] testGeneral(){
	byte[] b=new byte[]{0x02,0x20,0x21,0x54,0x47,0x30,0x30,0x00,0x00,0x00,0x00,0x03};
	integrity(b);
	return b;
}
public byte[] testCancel(){
	byte[] b=new byte[]{0x02,0x20,0x21,0x54,0x43,0x30,0x30,0x00,0x00,0x00,0x00,0x03};
	integrity(b);
	return b;
}

/**shutdown commands
 * @param port output port
 * @param sec delay before shutdown, in seconds
 * @return the command
 */
public byte[] commandShutdown(byte port,int sec){
	ModbusPDU.commandStatus[1]=14;
	byte[] b=new byte[]{0x02,0x20,0x21,0x43,0x53,0x30,0x35,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x03};
	b[7]=port;		//PORT zone
	// The delay is four hex nibbles, each coded as '0' plus its value: 300 s = 0x12C gives "012<".
	// Values above 0xFFFF wrap.
	b[8]=(byte) ('0'+(sec/(16*16*16)&15));
	b[9]=(byte) ('0'+(sec/(16*16)&15));
	b[10]=(byte) ('0'+(sec/(16)&15));
	b[11]=(byte) ('0'+(sec&15));
	integrity(b);
	return b;
}
public byte[] commandRestore(byte port,int secShutdown,int minRestore){
	ModbusPDU.commandStatus[2]=14;
	byte[] b=new byte[]{0x02,0x20,0x21,0x43,0x52,0x30,0x39,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x03};
	b[7]=port;	//PORT zone
	// Both delays use the same four-nibble coding.
	b[8]=(byte) ('0'+((secShutdown/(16*16*16))&15));
	b[9]=(byte) ('0'+((secShutdown/(16*16))&15));
	b[10]=(byte) ('0'+((secShutdown/(16))&15));
	b[11]=(byte) ('0'+((secShutdown)&15));

	b[12]=(byte) ('0'+((minRestore/(16*16*16))&15));
	b[13]=(byte) ('0'+((minRestore/(16*16))&15));
	b[14]=(byte) ('0'+((minRestore/(16))&15));
	b[15]=(byte) ('0'+((minRestore)&15));
	integrity(b);
	return b;
}
public byte[] commandDelete(byte value){
	ModbusPDU.commandStatus[3]=14;
	byte[] b=new byte[]{0x02,0x20,0x21,0x43,0x44,0x30,0x31,0x00,0x00,0x00,0x00,0x00,0x03};
	b[7]=value;
	integrity(b);
	return b;
}
/** Logout request.*/
public byte[] logout(){
	byte[] b=new byte[]{0x02,0x20,0x21,0x4c,0x4f,0x30,0x30,0x00,0x00,0x00,0x00,0x03};
	integrity(b);
	return b;
}
/** Login request.*/
public byte[] login(int passwd){
	byte[] b=new byte[]{0x02,0x20,0x21,0x4c,0x49,0x30,0x34,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x03};
	// The password goes as four decimal digits and only the last four are kept: 1234 gives "1234",
	// and so does 51234.
	b[7]=(byte) ('0'+passwd/1000%10);
	b[8]=(byte) ('0'+passwd/100%10);
	b[9]=(byte) ('0'+passwd/10%10);
	b[10]=(byte) ('0'+passwd%10f);
	integrity(b);
	return b;
}
/**Restore command.
 * @param secShutdown Seconds to wait before shutdown.
 * @param minRestore Minutes to wait before restoring.
 * @return the command
 */
public byte[] commandRestore(int secShutdown,int minRestore){
	byte[] b=new byte[]{0x02,0x20,0x21,0x43,0x52,0x30,0x38,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x03};
	b[7]=(byte) ('0'+((secShutdown/(16*16*16))&15));
	b[8]=(byte) ('0'+((secShutdown/(16*16))&15));
	b[9]=(byte) ('0'+((secShutdown/(16))&15));
	b[10]=(byte) ('0'+((secShutdown)&15));

	b[11]=(byte) ('0'+((minRestore/(16*16*16))&15));
	b[12]=(byte) ('0'+((minRestore/(16*16))&15));
	b[13]=(byte) ('0'+((minRestore/(16))&15));
	b[14]=(byte) ('0'+((minRestore)&15));
	integrity(b);
	return b;
}
/**
 * This command will cancel any shutdown command previously sent.
 */
public byte[] commandDelete(){
	byte[] b=new byte[]{0x02,0x20,0x21,0x43,0x44,0x30,0x30,0x00,0x00,0x00,0x00,0x03};
	integrity(b);
	return b;
}
/**
 * Requests status codes.
 * */
public byte[] requestStatus(){
	// RS is rewritten in place and returned, so every caller shares the same array.
	integrity(RS);
	return RS;
}
/**
 * Requests status codes.
 * */
public byte[] requestCode(){
	integrity(RC);
	return RC;
}
/**
 * Requests extended data.
 * */
public byte[] requestExtended(){
	integrity(RE);
	return RE;
}
/**
 * Requests peak values.
 * */
public byte[] requestPeak(){
	integrity(RK);
	return RK;
}

/**
 * Requests extended debug data.
 * */
public byte[] debugExtended(){
	integrity(DE);
	return DE;
}

/**
 * Generic status request.
 * */
public byte[] debugStatus(){
	byte[] b=new byte[]{0x02,0x20,0x21,0x44,0x53,0x30,0x30,0x00,0x00,0x00,0x00,0x03};
	integrity(b);
	return b;
}

private byte[] addressMap(int addr,int num){
	byte[] b=new byte[4];
	// Only the low nibble of num and the low byte of addr are encoded: addr 0x25 with num 2 gives
	// "2025".
	b[0]=(byte)(0x30+(num & 0xF));												//prima cifra nybble in Hex
	b[1]=0x30;																	//zeri delle centinaia (3zone) e migliaia (4zone)
	b[2]=(byte)(0x30+((addr & 0xF0)>>>4));										//prima cifra dopo il nybble nel hex
	b[3]=(byte)(0x30+(addr & 0xF));												//ultima cifra nybble
	return b;
}
private void updateDeviceModel(){
	String model=new String(vu.UPSMODEL);
	String firmware=new String(vu.UPSSWVERSION);
	int current=vu.NOMINALBATTCAP;
 // The model name is rewritten from its prefix, using NOMINALBATTCAP as the rating: "WMTS..." with
 // 16 gives "MTS 16 A". The firmware rule runs last among the name rules, and a PDU always ends
 // with 403. The rewritten name no longer starts with "WMTS" or "WMMS", so later calls keep it
 // unless the firmware rule matches.
 if(model.startsWith("WMTS")){
	model="MTS "+current+" A";
	SNMPv3.SYS_OBJECT_ID=402;
 }
 if(model.startsWith("WMMS")){
	 model="MMS "+current+" A";
	 SNMPv3.SYS_OBJECT_ID=402;
 }
 if(firmware.startsWith("SWM040")||firmware.startsWith("SWM080")) {
	 model="MTA "+current+" A";
	 SNMPv3.SYS_OBJECT_ID=401;
 }
if(NetMan.isPDU())SNMPv3.SYS_OBJECT_ID=403;
 vu.UPSMODEL=model.getBytes();
}

}
