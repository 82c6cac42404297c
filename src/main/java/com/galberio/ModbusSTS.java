/*
 * Serves Modbus TCP, answering coil, input, holding-register and input-register reads from the
 * fields of a VirtualUps and turning register writes into commands run through NetMan.p. run
 * accepts connections and hands each to a ConnectionThread kept in a fixed-size slot array,
 * reclaiming slots whose thread has been silent longer than the timeout. Each ConnectionThread
 * reads a frame into its own buffer and then, holding the lock on the shared ModbusSTS instance,
 * copies the frame into the shared buffer b, decodes it, builds the reply in place in b and writes
 * it back. The coil and register helpers and writeRegister read and write b and the command fields
 * shared by all connections, so they rely on that lock.
 */
package com.galberio;

import com.galberio.setup.ConfigDB;
import com.fenlavan.slush.Slush;
import com.galberio.data.VirtualUps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusSTS implements Runnable
{
    final static Logger logger = LoggerFactory.getLogger(ModbusSTS.class);    
    ServerSocket server;
    VirtualUps vu;
    /**
     * Any failure reading either setting, such as a missing key, falls back to both defaults
     * together: 30 slots and 15000 ms. Binding port 502, the standard Modbus TCP port, can throw,
     * and that exception leaves the constructor.
     */
    ModbusSTS(VirtualUps _vu) throws Exception
    {
        try {
            Modbus.THREADPOOL_SIZE=ConfigDB.getInt("modbus_thread_pool_size");
            Modbus.MODBUS_TIMEOUT_MS=ConfigDB.getInt("modbus_timeout_ms");
        } catch(Exception e) {
            Modbus.THREADPOOL_SIZE=30;
            Modbus.MODBUS_TIMEOUT_MS=15000;
        }
        
        // the pool is sized after the settings are read
        threadPool = new ConnectionThread[Modbus.THREADPOOL_SIZE];
        server=new ServerSocket(502);
        vu=_vu;
    }
    /**
     * Shared request/response buffer used by every connection while it holds the instance lock;
     * the MBAP header sits in bytes 0-6, the function code in byte 7 and reply data starts at byte
     * 9.
     */
    byte [] b=new byte[1000];
    /**
     * One slot per live connection; a slot is only replaced when it is null or its thread's
     * lastComm is older than MODBUS_TIMEOUT_MS, so the entries of finished threads stay until they
     * time out.
     */
    private ConnectionThread[] threadPool;
    /**
     * Only element 1 is used, as the code passed to Modbus.refuseBusy when no slot is free.
     */
    byte [] busy={(byte)0x81, 6};
    @Override
    public void run()
    {
        // Runs forever; an exception while accepting or starting a thread is logged and the loop
        // goes on to the next accept.
        while(true)
        {
            try
            { 
                Socket s=server.accept();
                int attempt=-1;
                // The loop stops at the first empty slot, but every stale thread found before it
                // is killed, and attempt ends up as that empty slot or as the last stale one.
                // Example: slots 0 and 2 stale, slot 3 null gives kills on 0 and 2 and attempt 3.
                for (int i = 0; i < Modbus.THREADPOOL_SIZE; i++)
                    if(threadPool[i]==null)
                    {
                        attempt=i;
                        break;
                    }
                    else
                    {
                        if(threadPool[i].lastComm + Modbus.MODBUS_TIMEOUT_MS < System.currentTimeMillis())
                        {
                            threadPool[i].kill();
                            attempt=i;
                        }

                    }
                if(attempt==-1)
                {
                    logger.info("Ricevuta richiesta MODBus, rifiutata (pool pieno)");
                    Modbus.refuseBusy(s, busy[1]);
                }
                else
                {
                    logger.info("Ricevuta richiesta MODBus, partito il thread {}",attempt);
                    ConnectionThread t=new ConnectionThread(s);
                    t.start();
                    threadPool[attempt]= t;
                }
            }
            catch(Exception ex)
            {
                logger.error(null, ex);
            }
        }
    }

    /**
     * Command and diagnostic state, shared by all connections and read back through the holding
     * registers 112-119.
     */
    int sdDelay = 0;
    int resDelay = 0;
    int commandCode = 0;
    int cmdResult = 0;
    int counterCorrect = 0;
    int counterIncorrect = 0;
    int password = 0;    

    /**
     * Applies values in ascending address order, so in one preset-multiple write starting at
     * 0x0070 the command runs before a password at 0x0071 is stored.
     */
    void writeRegisters(int addr, int numReg, int[] values) {
        for (int i = 0; i < numReg; i++) {
            writeRegister(addr+i,values[i]);
        }
    }
    /**
     * Unknown addresses are logged and ignored without an error reply.
     */
    void writeRegister(int addr,int value) {
        logger.info("Ricevuta write addr {} value {}",addr,value);
        switch (addr) {

            // Command register: the value picks an action on NetMan.p, which is cast to GPSER3 and
            // queued with asyncExecute. The cast or the call can throw; that is logged and does
            // not stop the result below.
            case 0x0070:

                try {
                    switch (value) {
                        case 4:
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).beeper(false));
                            break;

                        case 5:
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).beeper(true));
                            break;

                        case 8:
                            // Uses the password stored earlier by a write to 0x0071, so the
                            // password must be written in an earlier request.
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).login(password));
                            break;

                        case 9:
                            NetMan.p.asyncExecute( ((com.galberio.nsio.GPSER3) NetMan.p).logout());
                            break;

                        case 17:
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).manualTransfer(false, false));
                            break;

                        case 18:
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).manualTransfer(true, true));
                            break;

                        case 19:
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).manualTransfer(true, false));
                            break;

                        //General test
                        case 21:
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).testGeneral());
                            break;
                        //Panel test
                        case 22:
                            NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).testPanel());
                            break;
                        //Cancel test
                        case 23:
                             NetMan.p.asyncExecute(((com.galberio.nsio.GPSER3) NetMan.p).testCancel());
                            break;

                        default:                          
                            break;
                    }
                } catch (Exception ex) {
                    logger.error(null,ex);
                }

                // Set for every write here, including unknown command values and failed commands;
                // clients read it back at register 116.
                cmdResult = 113;

                break;

            case 0x0071: 
                // The stored password is only used by command 8; register 113 on the read side
                // returns sdDelay, not this value.
                password = value;
                break;

            case 0x0076:
                // Writes to 0x0076 and 0x0077 overwrite the request counters, which the connection
                // threads keep incrementing.
                counterCorrect = value;
                break;

            case 0x0077:
                counterIncorrect = value;
                break;
        }

    }
    
    public static boolean logFailed=false;
    /**
     * Puts register x+i at bytes 9+2i and 10+2i of b and returns the byte count. Example: x=8,
     * num=2 puts INPUTVOLTAGE in b[9..10] and INPUTVOLTAGE2 in b[11..12] and returns 4.
     */
    int getRegisters(int x, int num) {
        for (int i = 0; i < num; i++) {
            getRegister(x + i, 9 + i * 2);
        }
        return num * 2;
    }
    void getRegister(int idxReg, int offsetByte) {
        // An index with no case keeps -1, so it is sent as 0xFFFF.
        int register = -1;
        switch (idxReg) {
            case 0:
                // Coils 0-7 go to the low byte and 8-15 to the high byte; the mask stops the sign
                // of the low byte from filling the upper bits, and only bits 0-15 are written out
                // below.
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
            case 8:
                register =vu.INPUTVOLTAGE;
                break;
            case 9:
                register =vu.INPUTVOLTAGE2;
                break;
            case 10:
                register =vu.INPUTVOLTAGE3;
                break;
            case 11:
                register = (int) vu.INPUTFREQUENCY;
                break;
            case 12:
                register =vu.OUTPUTVOLTAGE;
                break;
            case 13: 
                register = vu.OUTPUTVOLTAGE2;
                break;
            case 14:
                register =vu.OUTPUTVOLTAGE3;
                break;
            case 15:
                register = (int) vu.OUTPUTFREQUENCY;
                break;
            case 16:
                register =vu.OUTPUTLOAD;
                break;
            case 17:
                register =vu.OUTPUTLOAD2;
                break;
            case 18:
                register =vu.OUTPUTLOAD3;
                break;
            case 19:
                // Taken from BYPASSFREQUENCY and multiplied by 10 when UPSTYPE is the character
                // '6'.
                int outputCurrent = (int)vu.BYPASSFREQUENCY;
                if(vu.UPSTYPE=='6')
                    outputCurrent *=10;
                    
                register = outputCurrent;
                break;
            case 20:
                register =vu.OUTPUTVOLTAGE3;
                break;
            case 21:
                register =vu.BYPASSVOLTAGE3;
                break;
            case 22:
                register =vu.SYSTEMTEMP;
                break;
            case 23:
                register =vu.BYPASSVOLTAGE;
                break;

            case 72:
                register = vu.NOMINALBATTCAP;
                break;
            case 73:
                register = vu.NOMINALOUTVOLT;
                break;
            case 74:
                register = vu.NOMINALOUTFREQ;
                break;

            case 89:
                register = 0x4D53;
                break;
            case 90:
                register = 'W';
                break;

            //VERSIONE FW (parte intera.parte decimale)
            case 99:
                // Masking with 0x0F turns a digit character into its value: bytes '1' at index 7
                // and '2' at index 9 give 12.
                register = (vu.UPSSWVERSION[7] & 0x0F) * 10 + (vu.UPSSWVERSION[9] & 0x0F);
                break;
            case 100:
                register = vu.UPSSWVERSION[11] & 0x0F;
                break;
            case 103:
                // A leading zero makes these octal literals; for single digits 0-7 that is the
                // same as decimal.
                register = 01;
                break;
            case 104:
                register = 07;
                break;
            case 105:
                register = 02;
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
                // Builds four digits from characters 0, 1, 3 and 4, skipping index 2: characters
                // '1','2',x,'3','4' give 1234.
                register = (Slush.APP_VERSION[0] & 0x0F)*1000 + (Slush.APP_VERSION[1] & 0x0F)*100 + (Slush.APP_VERSION[3] & 0x0F)*10 + (Slush.APP_VERSION[4] & 0x0F);
                break;
        }
        
        // Big-endian: high byte first, and only the low 16 bits of register are sent.
        b[offsetByte] = (byte) (register >>> 8);
        b[offsetByte + 1] = (byte) (register & 0xFF);
        
    }

    /**
     * Writes one byte per started group of 8 coils from b[9] and returns the byte count. Example:
     * num=10 gives b[9] for coils x..x+7, b[10] for x+8 and x+9 in bits 0-1, and returns 2. With
     * num=0 integer division still gives 1 byte, set to 0.
     */
    byte getCoils(int x, int num) {
        for (int i = 0; i < ((num - 1) / 8 + 1); i++) {
            int currentX = x + i * 8;
            int currentNum = Math.min(8, num - i * 8);
            b[9 + i] = getCoilsByte(currentX, currentNum);
        }
        return (byte) ((num - 1) / 8 + 1);
    }

    /**
     * Walks from the highest coil down, shifting left each time, so coil x ends in bit 0 and coil
     * x+num-1 in bit num-1.
     */
    byte getCoilsByte(int x, int num) {
        byte bCoil = 0;
        for (int i = num - 1; i > -1; i--) {
            bCoil <<= 1;
            
                if(getCoil(x + i)) bCoil |= 0x01;            
        
        }
        return bCoil;
    }

    /**
     * Each group of four coils reads the low four bits of one STATUSCODE byte, taking the bytes of
     * each block of four in reverse: coils 0-3 from byte 3, coils 4-7 from byte 2, and so on. Coil
     * 63 reports NetMan.commLost, and every other index reads as false.
     */
    boolean getCoil(int x) {
        switch (x) {
            case 0:
            case 1:
            case 2:
            case 3:
                return ((vu.STATUSCODE[3] >>> x) & 0x01) == 1;
            case 4:
            case 5:
            case 6:
            case 7:
                return ((vu.STATUSCODE[2] >>> (x - 4)) & 0x01) == 1;
            case 8:
            case 9:
            case 10:
            case 11:
                return ((vu.STATUSCODE[1] >>> (x - 8)) & 0x01) == 1;
            case 12:
            case 13:
            case 14:
            case 15:
                return ((vu.STATUSCODE[0] >>> (x - 12)) & 0x01) == 1;
            case 16:
            case 17:
            case 18:
            case 19:
                return ((vu.STATUSCODE[7] >>> (x - 16)) & 0x01) == 1;
            case 20:
            case 21:
            case 22:
            case 23:
                return ((vu.STATUSCODE[6] >>> (x - 20)) & 0x01) == 1;
            case 24:
            case 25:
            case 26:
            case 27:
                return ((vu.STATUSCODE[5] >>> (x - 24)) & 0x01) == 1;
            case 28:
            case 29:
            case 30:
            case 31:
                return ((vu.STATUSCODE[4] >>> (x - 28)) & 0x01) == 1;
            case 32:
            case 33:
            case 34:
            case 35:
                return ((vu.STATUSCODE[11] >>> (x - 32)) & 0x01) == 1;
            case 36:
            case 37:
            case 38:
            case 39:
                return ((vu.STATUSCODE[10] >>> (x - 36)) & 0x01) == 1;
            case 40:
            case 41:
            case 42:
            case 43:
                return ((vu.STATUSCODE[9] >>> (x - 40)) & 0x01) == 1;
            case 44:
            case 45:
            case 46:
            case 47:
                return ((vu.STATUSCODE[8] >>> (x - 44)) & 0x01) == 1;
            case 63:
                return NetMan.commLost;
                
            default:
                return false;
        }
    }

    class ConnectionThread extends Thread
    {
        Socket s;
        InputStream in;
        OutputStream out;
        /**
         * Set at creation and after each frame; the accept loop compares it with the timeout to
         * decide if this slot can be reclaimed.
         */
        long lastComm=System.currentTimeMillis();
        /**
         * Private to this connection, so readFrame can block without holding the shared lock.
         */
        byte [] req=new byte[b.length];
        ConnectionThread(Socket _s) throws Exception
        {
            logger.debug("new connection from {}",_s.getInetAddress());
            s=_s;
            in=s.getInputStream();
            out=s.getOutputStream();
        }

        @Override
        public void run()
        {
            int counter = 0;
            
            try
            {
                while(true)
                {   counter = 0;
                    // Polls every 20 ms; after 3000 empty polls, about 60 s, urgent data is sent
                    // on every further poll until input arrives. If sending fails, the exception
                    // ends the loop and the socket is closed.
                    while(in.available()==0)
                    {                        
                        Thread.sleep(20);
                        counter++;
                        
                        if(counter > 3000) 
                            s.sendUrgentData(0);
                    }
                    
                    Thread.sleep(10);
                    int len=Modbus.readFrame(in, req);
                    // From here until the reply is written, b and the command fields belong to
                    // this connection alone.
                    synchronized (ModbusSTS.this) {
                    System.arraycopy(req, 0, b, 0, len);
                    lastComm=System.currentTimeMillis();
                    // Frames whose protocol id is not zero get no reply.
                    int proID = 256 * (b[2] & 0xFF) + (b[3] & 0xFF);
                    if (proID == 0x0000) {  //protocol id Modbus è zero
                        int fun = b[7] & 0xFF;
                        int ref = 256 * (b[8] & 0xFF) + (b[9] & 0xFF);
                        int wc = 256 * (b[10] & 0xFF) + (b[11] & 0xFF);
                        switch (fun) {
                            case 0x0001: //01: read coil status
                            case 0x0002: //02: read input status
                                // More than 125 items is answered with exception code 3 (illegal
                                // data value): length 3, function code with bit 0x80 set, code in
                                // byte 8. Unit id is always replaced with 1.
                                if (wc > 0x007D) {
                                    counterIncorrect++;
                                    b[5] = (byte) 3;
                                    b[6] = (byte) 1;
                                    b[7] |= 0x80;
                                    b[8] = (byte) 3;
                                    out.write(b, 0, 9);
                                    out.flush();
                                } else if (!NetMan.slave_bms_enable && ((ref + wc) > 0x0080))
                                {
                                    counterIncorrect++;
                                    b[5] = (byte) 3;
                                    b[6] = (byte) 1;
                                    b[7] |= 0x80;
                                    b[8] = (byte) 2;
                                    out.write(b, 0, 9);
                                    out.flush();
                                } else {
                                    counterCorrect++;
                                    byte lenCoil = getCoils(ref, wc);
                                    // Length field counts unit id, function code, byte count and
                                    // data; b[4] keeps the request's high byte.
                                    b[5] = (byte) (3 + lenCoil);
                                    b[6] = (byte) 1;
                                    b[8] = lenCoil;
                                    out.write(b, 0, 9 + lenCoil);
                                    out.flush();
                                }
                                break;
                            case 0x0003: //03: read holding register
                            case 0x0004: //04: read input registers
                                if (wc > 0x007D) {
                                    counterIncorrect++;
                                    b[5] = (byte) 3;
                                    b[6] = (byte) 1;
                                    b[7] |= 0x80;
                                    b[8] = (byte) 3;
                                    out.write(b, 0, 9);
                                    out.flush();
                                    break;
                                }
                                counterCorrect++;
                                // Registers have no address check; indexes without a case read as
                                // 0xFFFF. At most 125 registers give 250 data bytes, well inside
                                // b.
                                int lenRegister = getRegisters(ref, wc);
                                b[5] = (byte) (3 + lenRegister);
                                b[6] = (byte) 1;
                                b[8] = (byte) lenRegister;
                                out.write(b, 0, 9 + lenRegister);
                                out.flush();
                                break;  
                            case 0x0006: //06: preset single register
                                counterCorrect++;
                                // For function 6 the word at bytes 10-11 is the value, not a
                                // count; the reply is the first 12 request bytes echoed.
                                writeRegister(ref,wc);
                                out.write(b,0,12);
                                out.flush();
                                
                                break;                                
                            case 0x0010: //16: preset multiple register
                                // The limit is 123 here, against 125 for reads.
                                if (wc > 0x007B) {
                                    counterIncorrect++;
                                    b[5] = (byte) 3;
                                    b[6] = (byte) 1;
                                    b[7] |= 0x80;
                                    b[8] = (byte) 3;
                                    out.write(b, 0, 9);
                                    out.flush();
                                    break;
                                }
                                counterCorrect++;
                                int [] values=new int[wc];
                                for (int i = 0; i < wc; i++) {
                                    // Byte 12 holds the byte count and is skipped; value i is
                                    // big-endian at bytes 13+2i and 14+2i. Example: wc=2 reads
                                    // b[13..14] and b[15..16].
                                    values[i]= ((b[13+2*i] & 0xFF) << 8) + (b[14+2*i] & 0xFF);
                                }
                                writeRegisters(ref,wc,values);
                                // The reply echoes unit id, function code, address and count, so
                                // the length field is set to 6.
                                b[4] = (byte) 0;
                                b[5] = (byte) 6;
                                out.write(b,0,12);
                                out.flush();

                                break;                                
                            
                            default:
                                // Any other function code gets exception code 1 (illegal
                                // function).
                                counterIncorrect++;
                                b[5] = (byte) 3;
                                b[6] = (byte) 1;
                                b[7] |= 0x80;
                                b[8] = (byte) 1;
                                out.write(b, 0, 9);
                                out.flush();
                                break;
                        }
                    }
                    }
                }
            }
            catch(Exception e)
            {
                logger.error(null,e);
                try { s.close(); } catch (IOException ex) { }
            }
        }
        /**
         * Closes the socket, then stops the thread; the accept loop calls this only on a slot it
         * is about to replace.
         */
        private void kill() throws IOException 
        {
            s.close();
            stop();
        }
    }
    

}
