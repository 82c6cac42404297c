/*
 * Runs a Modbus TCP slave on port 502 that exposes the UPS state held in NetMan.u as coils and
 * holding/input registers, and accepts register writes that trigger UPS commands. The accept loop
 * in run hands each socket to a ConnectionThread from a fixed-size pool; when no slot is free or
 * stale, it answers with exception 06 and closes the socket. Each connection thread reads one
 * complete MBAP frame into its own buffer. It then copies the frame into the shared buffer b while
 * holding the Modbus instance's lock. Inside that lock, the function code is dispatched to
 * getCoils, getRegisters or writeRegister(s), which read and write b in place, so the reply is
 * built over the request bytes.
 */
package com.galberio;

import com.fenlavan.slush.Slush;
import com.galberio.nsio.BMS;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.SENTR;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor opens the listening socket, and run then loops forever, so run must be given its
 * own thread.
 */
public class Modbus implements Runnable
{
	final static Logger logger = LoggerFactory.getLogger(Modbus.class);

	/**
	 * Defaults for when the configuration cannot be read; the constructor overwrites these
	 * statics, so every instance shares them.
	 */
	public static int		THREADPOOL_SIZE = 30;
	public static int		MODBUS_TIMEOUT_MS = 15*1000;

	ServerSocket			server;

	/**
	 * If either configuration read throws, both values go back to their defaults, even one that
	 * was read successfully; binding port 502 can still throw out of the constructor.
	 */
	Modbus() throws Exception
	{
    try
    {
      THREADPOOL_SIZE = Expertsh.getInt("modbus_thread_pool_size");
      MODBUS_TIMEOUT_MS = Expertsh.getInt("modbus_timeout_ms");
    }
    catch(Exception e)
    {
      THREADPOOL_SIZE = 30;
      MODBUS_TIMEOUT_MS = 15*1000;
    }

    // il pool va dimensionato dopo aver letto la configurazione
    threadPool = new ConnectionThread[Math.max(THREADPOOL_SIZE, 0)];

    // porta standard Modbus TCP
		server = new ServerSocket(502);
	}

	/**
	 * Shared request/response buffer: each connection copies its frame here and the reply is built
	 * in place, so it may only be touched while holding the lock on this Modbus instance.
	 */
	byte[]					b = new byte[1000];

  /**
   * A slot is reusable when it is null or when its thread's lastComm is older than
   * MODBUS_TIMEOUT_MS.
   */
  private ConnectionThread[] threadPool;
  
  // Exception Code 06 - Modbus slave busy performing a command
  byte[] busy = {(byte)0x81, 0x06};

  /**
   * Any exception from accept or from the busy reply is logged, and the loop keeps accepting
   * connections.
   */
  public void run()
  {
    while (true)
    {
      try
      {
        Socket socket = server.accept();
        int attempt = -1;
        // Every stale thread met before the first null slot is killed. attempt ends at the first
        // null slot, or else at the last stale slot, so -1 means every slot holds a thread that
        // talked within the timeout.
        for(int i = 0; i < THREADPOOL_SIZE; i++)
        {
          if (threadPool[i] == null)
          {
            // posto libero nel pool mi va bene
            attempt = i;
            break;
          }
          else if (threadPool[i].lastComm + MODBUS_TIMEOUT_MS < System.currentTimeMillis())
          {
            // connection thread inattivo, ma ancora allocato
            // lo uccido e 'riciclo' il posto
            threadPool[i].kill();
            attempt = i;            
          }
        }
        // The busy reply keeps the request's transaction id, protocol id and unit id. It sets the
        // length to 3, sets the exception bit on the function code and appends exception code 06,
        // giving 9 bytes in total.
        if(attempt == -1)
        {
          logger.info("Ricevuta richiesta MODBus, rifiutata (pool pieno)");
          // leggo solo l'intestazione della richiesta: con il pool pieno evito
          // di allocare thread inutilmente
          try
          {
            socket.setSoTimeout(MODBUS_TIMEOUT_MS);
            byte[] h = new byte[9];
            // Only the 7-byte MBAP header and the function code are read; the rest of the request
            // is discarded when the socket closes.
            new DataInputStream(socket.getInputStream()).readFully(h, 0, 8);
            h[4] = 0;
            h[5] = 3; // lunghezza: unit id; function code; exception code;
            h[7] |= (byte) 0x80;
            h[8] = busy[1];
            socket.getOutputStream().write(h);
          }
          finally
          {
            socket.close();
          }
        }
        else
        {
          logger.info("Ricevuta richiesta MODBus, partito il thread {}", attempt);
          // The thread is stored only after start succeeds; if the constructor throws, the slot
          // keeps its old content and the exception reaches the outer catch.
          ConnectionThread t = new ConnectionThread(socket);
          t.start();
          threadPool[attempt] = t;
        }
      }
      catch(Exception ex)
      {
        // Any exception from accept, the busy reply or thread setup is logged here and the loop
        // continues.
        logger.error(null, ex);
      }
    }
  }

  /**
   * Serves one client connection until an I/O error or kill. Its frame is parsed in its own
   * request buffer and answered through the shared outer buffer b.
   */
  class ConnectionThread extends Thread
  {
		Socket						s;

    InputStream				in;
    OutputStream			out;

    /**
     * Set at creation and after each complete request, so an idle client loses its slot
     * MODBUS_TIMEOUT_MS after its last request.
     */
    long              lastComm = System.currentTimeMillis();
    /**
     * Same size as b, so a clamped frame always fits when it is copied into the shared buffer.
     */
    byte[]            request = new byte[b.length];
    
		ConnectionThread(Socket s) throws Exception
		{
			logger.debug("new connection from {}", s.getInetAddress());
			this.s = s;

			in = s.getInputStream();
			out = s.getOutputStream();
		}

    /**
     * Any exception ends the thread after the socket is closed. The pool slot keeps the dead
     * thread until its lastComm ages past the timeout and run recycles it.
     */
    public void run()		// gestione delle richieste Modbus TCP
    {
      int counter = 0;      
      while (true)
      {
        try
        {
          counter = 0;          
          // Polls every 20 ms. The counter is not reset inside this loop, so after 60 s of silence
          // the urgent-data probe is sent on every later poll until data arrives or the write
          // fails.
          while(in.available() == 0)
          {
            // attesa di input; dopo 60 secondi di inattivita' verifico la connessione
            Thread.sleep(20);
            // 60*1000/20 is 3000 polls of 20 ms, which is 60 seconds.
            if(++counter > (60*1000/20))
            {
              // se il client non c'e' piu' la scrittura fallisce e il thread termina
              s.sendUrgentData(0);
            }
          };

          // breve attesa per ricevere il resto della richiesta
          Thread.sleep(10);

          DataInputStream din = new DataInputStream(in);
          din.readFully(request, 0, 6);
          // The MBAP length field counts the bytes from the unit id onward, so the total is 6 plus
          // that value, clamped to 994 so the frame never exceeds 1000 bytes. For example, a read
          // request with length 6 gives len 12.
          int len = 6 + Math.min((request[4] & 0xff)*256+(request[5] & 0xff), request.length - 6);
          din.readFully(request, 6, len - 6);
          // Serializes all connections, because parsing, command execution and reply building all
          // use the shared buffer b and the counters.
          synchronized (Modbus.this)
          {
          System.arraycopy(request, 0, b, 0, len);
          lastComm = System.currentTimeMillis();

          // Only protocol id 0 (Modbus) is answered; any other frame gets no reply but still
          // refreshes lastComm.
          int proID = (b[2] & 0xff)*256+(b[3] & 0xff);
          if (proID == 0)
          {
            int fun = b[7] & 0xff;
            int ref = (b[8] & 0xff)*256+(b[9] & 0xff);
            // For reads this is the quantity of coils or registers; for function 6 it is the value
            // to write.
            int wc = (b[10] & 0xff)*256+(b[11] & 0xff);

            switch (fun)
            {
            case 1 :
            case 2 :
              // massimo 128 bit; wc non deve superare il limite
              if (wc > 125 || (!NetMan.slave_bms_enable && ref + wc > 128))
              {
                counterIncorrect ++;

                // The exception reply reuses the request header and forces the unit id to 1; byte
                // 4 keeps the request's high length byte.
                b[5] = 3; // lunghezza: unit id; function code; exception code;
                b[6] = 0x1;
                b[7] |= (byte) 0x80;
                // Exception code 3 (illegal data value) for a count above 125, otherwise 2
                // (illegal data address) for a range past coil 128.
                b[8] = (wc > 125) ? (byte) 0x3 : (byte) 0x2;
                out.write(b, 0, 9);                 
                out.flush();
              }
              else
              {
                counterCorrect ++;

                // For example, wc 16 gives 2 data bytes, length 5 and an 11-byte reply; wc 0 still
                // yields one zero byte because (0-1)/8+1 is 1 in integer division.
                byte lenCoil = getCoils(ref, wc);
                b[5] = (byte) (3 + lenCoil); // lunghezza: unit id; function code; count; più i coils;
                b[6] = 0x1;
                b[8] = lenCoil;
                out.write(b, 0, 9 + lenCoil);                                
                out.flush();
              }
              break;
            case 3 :
            case 4 :	
              // In the history window the register address minus 999 is used as a byte offset and
              // wc*2 bytes are read. For example, ref 999 with wc 2 reads bytes 0 to 3 of storico,
              // so the end must stay within its 12480 bytes.
              if (wc > 125 || (ref >= 999 && ref < 13480 && ref - 999 + wc*2 > storico.length))
              {
                counterIncorrect ++;

                b[5] = 3; // lunghezza: unit id; function code; exception code;
                b[6] = 0x1;
                b[7] |= (byte) 0x80;
                b[8] = (wc > 125) ? (byte) 0x3 : (byte) 0x2;
                out.write(b, 0, 9);
                out.flush();
                break;
              }
              counterCorrect ++;

              // The byte count is at most 250 when wc is at most 125, so it fits in the length
              // byte and the count byte.
              int lenRegister = getRegisters(ref, wc);
              b[5] = (byte) (3 + lenRegister); // lunghezza: unit id; function code; count; più i registri;
              b[6] = 0x1;
              b[8] = (byte) lenRegister;
              out.write(b, 0, 9 + lenRegister);
              out.flush();            
              break;
            case 6 :
              counterCorrect ++;
              // The 12-byte reply echoes the request unchanged, as Modbus requires for function 6.
              writeRegister(ref, wc, s);
              out.write(b, 0, 12);
              out.flush();            
              break;
            case 16 :
              counterCorrect ++;
              // i valori dei registri vengono letti dalla richiesta
              int[] regs = new int[wc];
              // Values start at byte 13 because byte 12 holds the byte count. Registers whose data
              // would lie past the buffer stay 0 and are still written.
              for (int k = 0; k < wc && 14+k*2 < b.length; k++)
                regs[k] = (b[13+k*2] & 0xff)*256+(b[14+k*2] & 0xff);
              writeRegisters(ref, wc, regs, s);
              // The reply is the header plus the function code, the start address and the
              // quantity, all left in place from the request.
              b[4] = 0;
              b[5] = 6; // lunghezza: unit id; function code; address; count;
              out.write(b, 0, 12);
              out.flush();            
              break;
            default :
              counterIncorrect ++;

              // Exception code 1 (illegal function) for any other function code.
              b[5] = 3; // lunghezza: unit id; function code; exception code;
              b[6] = 0x1;
              b[7] |= (byte) 0x80;
              b[8] = 0x1;         
              out.write(b, 0, 9);      
              out.flush();            
              break;
            }
          } // END if (proID == 0)
          }
        } // END TRY
        catch (Exception e)
        {
          // Closing the socket makes the client see the drop; the return ends the thread, while
          // its pool slot is reclaimed only after the timeout.
          logger.error(null, e);
          try
          {
            s.close();
          }
          catch (IOException ioe)
          {
            logger.debug(null, ioe);
          }
          System.gc();
          return;
        }
      }
    }
    
    /**
     * Closes the socket before stopping the thread, so a thread blocked in readFully also fails
     * out of its read.
     */
    private void kill() throws IOException
    {
      s.close();
      stop();
    }
  }


	/**
	 * Writes go in ascending address order, so in one request covering 112 to 114 the command at
	 * 112 runs with the old delays. The delays, cabinet and module must be written in an earlier
	 * request.
	 */
	void writeRegisters(int addr, int numReg, int[] reg, Socket s)
	{
		for (int i = 0; i < numReg; i++)
			writeRegister(addr+i, reg[i], s);
	}

  
	/**
	 * Delays passed to NetMan.commandShutdownRestore by commands 1 and 2; they are set through
	 * registers 113 and 114 and read back through them.
	 */
	int		sdDelay = 0;
	int		resDelay = 0;
	/**
	 * commandCode is the last value written to register 112; cmdResult is the result code read
	 * back through register 116.
	 */
	static public int		commandCode = 0;
	static public int		cmdResult = 0;


  static public byte lastCommand;
  static public byte lastCommandSHOW;
  static public byte cabinet;
  static public byte module;
  static public boolean filteredField = false;
  /**
   * History buffer served byte-for-byte through register addresses 999 to 13479; register 899
   * gives its log pointer.
   */
  static public byte[] storico = new byte[12480];
  
  
	/**
	 * Address 112 executes a command, addresses 113 to 115 store its parameters, and addresses 118
	 * and 119 overwrite the request counters; any other address is ignored.
	 */
	void writeRegister(int addr, int val, Socket s)
	{
		switch (addr)
		{
		case 112 :
			commandCode = val;
			lastCommandSHOW = lastCommand = (byte)commandCode;
			filteredField = false;
			switch (commandCode)
			{
			case 1 :
				logger.error("Exec shutdown from {}", s.getInetAddress().getHostAddress());
				// Command 1 is a shutdown with a restore delay of 0xffff; command 2 uses the
				// stored resDelay instead.
				NetMan.commandShutdownRestore(sdDelay, 0xffff, (byte)0);
				cmdResult = 1;
				break;
			case 2 :
				logger.error("Exec shutdown/restore from {}", s.getInetAddress().getHostAddress());
				NetMan.commandShutdownRestore(sdDelay, resDelay, (byte)0);
				cmdResult = 2;
				break;
			case 3 :
				logger.error("Exec delete command from {}", s.getInetAddress().getHostAddress());
				NetMan.commandDelete();
				cmdResult = 3;
				break;
			case 6 :
				// Commands 6 and 7 leave cmdResult unchanged; a rejected cabinet or module is
				// reported through commandStatus and register 117.
				if (isValidCabinet() && isValidModule())
					NetMan.commandOff((char)cabinet,(char)module);
				else
					commandStatus[6] = 3;
				break;
			case 7 :
				if (isValidCabinet() && isValidModule())
					NetMan.commandPower((char)cabinet,(char)module);
				else
					commandStatus[7] = 3;
				break;
			case 12 :
				// Commands 12 and 22 are executed only when UPSTYPE is below '4'; otherwise only
				// filteredField is set, which changes what register 117 returns.
				if (NetMan.u.UPSTYPE < '4')
				{
					NetMan.commandOnBypass();
          if(NetMan.isGPSER1())
            cmdResult = 112;
          else
            cmdResult = 12;
				}
				else filteredField = true;
				break;
			case 20 :
				NetMan.testBattery();
				cmdResult = 20;
				filteredField = true;
				break;
			case 22 :
				if (NetMan.u.UPSTYPE < '4')
				{
          if(NetMan.isGPSER1())
            cmdResult = 22;
          else
            cmdResult = 122;
          NetMan.testPanel();
				}
				else filteredField = true;
				break;
			case 23 :
				NetMan.commandTC();
				cmdResult = 23;
				break;
			case 24 :
				NetMan.commandTB();
				cmdResult = 24;
				break;
			default :
				cmdResult = 0;
			}
			break;
		case 113 :
			sdDelay = val;
			break;
		case 114 :
			resDelay = val;
			break;
		case 115 :
			// The high byte is the cabinet and the low byte is the module, so 0x4131 selects
			// cabinet 'A' and module '1'.
			cabinet = (byte)(val >>> 8);
			module = (byte)(val & 0xff);
			break;
		case 118 :
			// Writing 118 or 119 sets the success or error counter to any value, including 0 to
			// reset it.
			counterCorrect = val;
			break;
		case 119 :
			counterIncorrect = val;
			break;
		}
	}

	/**
	 * Accepts 'X', 'F' and 'A' to 'D'.
	 */
	public static boolean isValidCabinet()
	{
		if (cabinet == 0x58) return true; // X
		if (cabinet == 0x46) return true; // F
		if (cabinet < 0x41) return false;
		return (cabinet <= 0x44);
	}
	
	/**
	 * Accepts 'F' and '1' to '7'.
	 */
	public static boolean isValidModule()
	{
		if (module == 0x46) return true; // F
		if (module < 0x31) return false;
		return (module <= 0x37);
	}
	
  /**
   * Counted under the Modbus lock in the connection threads: counterCorrect rises for each
   * accepted request and counterIncorrect for each exception reply.
   */
  int counterCorrect = 0;
  int counterIncorrect = 0;
  /**
   * Indexed by command code; this class writes only entries 6 and 7, setting them to 3 on an
   * invalid cabinet or module.
   */
  static public int[] commandStatus = new int[25];
  

	/**
	 * Fills b from offset 9 and returns the byte count num*2. The history path copies raw bytes
	 * from storico, while every other address is encoded one register at a time.
	 */
	int getRegisters(int x, int num)
	{
        // i registri da 999 in poi vengono presi direttamente dallo storico
        if((x>=999)&&(x<13480))
        {
          System.arraycopy(storico, x-999, b, 9, num*2);
        }
        else
          for (int i = 0; i < num; i++)
            getRegister(x+i,9+i*2);

		return num*2;
	}

	void getRegister(int x, int n)
	{
		// Starting from -1 makes unmapped addresses, and mapped ones whose condition fails, read
		// as 0xFFFF.
		int		i = -1;

		switch(x)
		{
		case 0 :
			// Registers 0 to 3 pack coils 0 to 63: the low byte holds 8 coils and the high byte
			// the next 8. Only the low 16 bits of i are sent, so sign extension of the high byte
			// has no effect.
			i = (getCoilsByte(0, 8) & 0xff);
			i |= (getCoilsByte(8, 8) << 8);
			break;
		case 1 :
			i = (getCoilsByte(16, 8) & 0xff);
			i |= (getCoilsByte(24, 8) << 8);
			break;
		case 2 :
			i = (getCoilsByte(32, 8) & 0xff);
			i |= (getCoilsByte(40, 8) << 8);
			break;
		case 3 :
			i = (getCoilsByte(48, 8) & 0xff);
			i |= (getCoilsByte(56, 8) << 8);
			break;
		case 4 :
			// CHAR103 to CHAR110 are the same bytes exposed bit by bit as coils 64 to 127; the
			// higher-numbered byte goes in the high half.
			i = NetMan.u.CHAR104*256+(NetMan.u.CHAR103 & 0xff);
			break;
		case 5 :
			i = NetMan.u.CHAR106*256+(NetMan.u.CHAR105 & 0xff);
			break;
		case 6 :
			i = NetMan.u.CHAR108*256+(NetMan.u.CHAR107 & 0xff);
			break;
		case 7 :
			i = NetMan.u.CHAR110*256+(NetMan.u.CHAR109 & 0xff);
			break;
		case 11 :
			i = NetMan.u.INPUTVOLTAGE;
			break;
		case 12 :
			// Phases 2 and 3 of input and bypass are read unless IOCONFIGURATION is '1'; output
			// phases 2 and 3 are read only when it is '4'.
			if(NetMan.u.IOCONFIGURATION != '1')
			{
				i = NetMan.u.INPUTVOLTAGE2;
			}
			break;
		case 13 :
			if(NetMan.u.IOCONFIGURATION != '1')
			{
				i = NetMan.u.INPUTVOLTAGE3;
			}
			break;
		case 14 :
			i = NetMan.u.INPUTCURRENT;
			break;
		case 15 :
			i = NetMan.u.INPUTCURRENT2;
			break;
		case 16 :
			i = NetMan.u.INPUTCURRENT3;
			break;
		case 17 :
			i = (int)NetMan.u.INPUTFREQUENCY;
			break;
		case 21 :
			i = NetMan.u.BYPASSVOLTAGE;
			break;
		case 22 :
			if(NetMan.u.IOCONFIGURATION != '1')
			{
				i = NetMan.u.BYPASSVOLTAGE2;
			}
			break;
		case 23 :
			if(NetMan.u.IOCONFIGURATION != '1')
			{
				i = NetMan.u.BYPASSVOLTAGE3;
			}
			break;
		case 24 :
			i = (int)NetMan.u.BYPASSFREQUENCY;
			break;
		case 25 :
			i = NetMan.u.OUTPUTVOLTAGE;
			break;
		case 26 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTVOLTAGE2;
			}
			break;
		case 27 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTVOLTAGE3;
			}
			break;
		case 31 :
			i = NetMan.u.OUTPUTCURRENT;
			break;
		case 32 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTCURRENT2;
			}
			break;
		case 33 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTCURRENT3;
			}
			break;
		case 34 :
			i = NetMan.u.OUTPUTCURRENTP1;
			break;
		case 35 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTCURRENTP2;
			}
			break;
		case 36 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTCURRENTP3;
			}
			break;
		case 37 :
			i = NetMan.u.OUTPUTLOAD;
			break;
		case 38 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTLOAD2;
			}
			break;
		case 39 :
			if(NetMan.u.IOCONFIGURATION == '4')
			{
				i = NetMan.u.OUTPUTLOAD3;
			}
			break;
		case 40 :
			// Power values are divided by 100 so they fit in 16 bits; only the low 16 bits of any
			// value reach the reply.
			i = NetMan.u.OUTPUTPOWER/100;
			break;
		case 41 :
			i = NetMan.u.OUTPUTPOWER2/100;
			break;
		case 42 :
			i = NetMan.u.OUTPUTPOWER3/100;
			break;
		case 43 :
			i = (int)NetMan.u.OUTPUTFREQUENCY;
			break;
		case 44 :
			i = NetMan.u.AVGLOAD;
			break;
		case 45 :
			i = NetMan.u.ACTPOWER;
			break;
		case 46 :
			i = NetMan.u.RECTVOLTAGE;
      break;
		case 47 :
			i = NetMan.u.BATTERYVOLTAGE;
			break;
		case 48 :
			i = NetMan.u.VBATPLUS;
			break;
		case 49 :
			i = NetMan.u.VBATMINUS;
			break;
		case 50 :
			i = NetMan.u.BATTERYCURRENT;
			break;
		case 51 :
			i = NetMan.u.BATTERYESTCHARG;
			break;
		case 52 :
			i = NetMan.u.DISCHARGECHARGE;
			break;
		case 53 :
			i = NetMan.u.BATTERYESTTIME;
			break;
		case 54 :
			i = NetMan.u.IBATPLUS;
			break;
		case 55 :
			i = NetMan.u.IBATMINUS;
			break;
    case 58 :
      i = NetMan.u.CHAR112;
      break;
    case 59 :
      i = NetMan.u.CHAR161;
      break;
		case 60 :
			i = NetMan.u.CHAR116;
			break;
		case 61 :
			i = NetMan.u.SYSTEMTEMP;
			break;
		case 62 :
			i = NetMan.u.INVTEMP;
			break;
		case 63 :
			i = NetMan.u.RECTTEMP;
			break;
		case 64 :
			i = NetMan.u.TEMP1;
			break;
		case 65 :
			i = NetMan.u.TEMP2;
			break;
		case 66 :
			i = NetMan.u.TEMP3;
			break;
		case 67 :
			i = NetMan.u.TEMP4;
			break;
		case 68 :
			i = NetMan.u.SYSTEMHUMIDITY;
			break;
			// 69 a 76 non usati
		case 77 :
			i = NetMan.u.NOMINALOUTVOLT;
			break;
		case 78 :
			i = NetMan.u.NOMINALOUTFREQ;
			break;
		case 79 :
			i = NetMan.u.NOMINALPOWERVA/100;
			break;
		case 80 :
			i = NetMan.u.NOMINALPOWERW/100;
			break;
			// 81 non usato
		case 82 :
			i = NetMan.u.NOMINALBATTVOLT;
			break;
		case 83 :
			i = NetMan.u.NOMINALBATTCAP;
			break;
		case 84 :
			// A digit character becomes its number by subtracting '0', and '?' reads as 0.
			if(NetMan.u.BATTERYBENCHES == '?')
				i = 0;
			else			
				i = NetMan.u.BATTERYBENCHES-0x30;
			break;
		case 85 :
			i = NetMan.u.BATTERYNUMBER;
			break;
		case 112 :
			i = commandCode;
			break;
		case 113 :
			i = sdDelay;
			break;
		case 114 :
			i = resDelay;
			break;
		case 115 :
			i = (cabinet << 8)+module;
			break;
		case 116 :
			i = cmdResult;
		  break;
		// When filteredField is set, or for an unlisted command, the value is 0x100 plus the last
		// command. For 6 and 7 the status sits in the high byte; for example, an invalid cabinet
		// on command 6 gives 0x0306.
		case 117 :
      if (filteredField) i=0x100+lastCommandSHOW;
      else
      {
        switch(lastCommandSHOW)
        {
        case 0: // nessun comando
        case 1: // shutdown
        case 2: // shutdown/restore
        case 3: // delete
          i = 0; // nessun eco
          break;
        case 6: // off
        case 7: // on
          i = commandStatus[lastCommandSHOW]*256+lastCommandSHOW;
          break;
        default:
          i = 0x100+lastCommandSHOW;
        }
      }
      break;
		case 118 :
			i = counterCorrect;
			break;
		case 119 :
			i = counterIncorrect;
			break;
		case 120 :
			i = NetMan.u.SENTRFLAGS1;
			break;
		case 121 :
			i = NetMan.u.SENTRFLAGS2;
			break;
		case 122 :
			i = NetMan.u.SENTRFLAGS3;
			break;
		case 123 :
			i = NetMan.u.SENTRFLAGS4;
			break;
		case 124 :
			i = NetMan.u.SENTRFLAGS5;
			break;
		case 125 :
			i = NetMan.u.SENTRFLAGS6;
			break;
		case 126 :
			i = NetMan.u.SENTRFLAGS7;
			break;
		case 127 :
			i = NetMan.u.SENTRFLAGS8;
			break;
		case 128 : /* versione applicazione */
			{
				// Takes the low nibbles of characters 0, 1, 3 and 4 as decimal digits, skipping
				// index 2. For example, characters '1','2','.','3','4' give 1234.
				i = (Slush.APP_VERSION[0] & 0x0f)*1000+
          (Slush.APP_VERSION[1] & 0x0f)*100 +
          (Slush.APP_VERSION[3] & 0x0f)*10 +
          (Slush.APP_VERSION[4] & 0x0f)
          ;
			}
			break;
		case 149 :
		case 150 :
		case 151 :
		case 152 :
		case 153 :
		case 154 :
		case 155 :
		case 156 :
			{
				// Each register combines two PANELDATA characters, each minus '0', as high and low
				// nibble. For example, '3' and '7' give 0x37.
				int f = (x-149)*2;
				i = (((NetMan.u.PANELDATA[f]-48) << 4)+(NetMan.u.PANELDATA[f+1]-48));
			}
			break;
		case 157 :
			i = NetMan.u.STATUSREGISTER1C;
			break;
		case 158 :
			i = NetMan.u.STATUSREGISTER2C;
			break;
		case 159 :
			i = NetMan.u.STATUSREGISTER3C;
			break;
		case 167 :
		case 168 :
		case 169 :
		case 170 :
		case 171 :
		case 172 :
		case 173 :
		case 174 :
 	    case 175 :
    	case 176 :
    	case 177 :
			{
				// Each register takes a byte pair from STATUSCODETT2, with the second byte as the
				// high half.
				int f = (x-167)*2;
				i = ((NetMan.u.STATUSCODETT2[f+1] & 0xff) << 8) +
				(NetMan.u.STATUSCODETT2[f] & 0xff);
			}
			break;

		case 899 :
			i = SENTR.logPointer;                                    	// puntatore del buffer circolare dello storico
			break;
		case 40000 :
		case 40001 :
		case 40002 :
		case 40003 :
		case 40004 :
		case 40005 :
		case 40006 :
		case 40007 :
		case 40008 :
		case 40009 :
			// Without BMS slave mode, registers 40000 to 40009 read 0xFFFF.
			if (NetMan.slave_bms_enable)
				i = (((int)(BMS.bmsVal[(x-40000)*2]& 0xff) << 8) |
					 ((int)(BMS.bmsVal[(x-40000)*2+1] & 0xff)));
			break;
		}
		// Stored big-endian at b[n] and b[n+1], as Modbus registers require.
		b[n] = (byte)(i >>> 8);
		b[n+1] = (byte)(i & 0xff);
	}

	/**
	 * Clears the cabinet, module and lastCommand; lastCommandSHOW is left unchanged, so register
	 * 117 still reports the last command.
	 */
	public static void clearRegisters()
	{
		module = 0;
		cabinet = 0;
		
		lastCommand = 0;
	}

	/**
	 * Returns the number of data bytes, which is num divided by 8 rounded up. For example, num 10
	 * gives 2 bytes: coils x to x+7, then 2 coils in the low bits of the second byte.
	 */
	byte getCoils(int x, int num)
	{
		for (int i = 0; i < (num-1)/8+1; i++)
		{
			int currentX = x+i*8;
			int currentNum = Math.min(8, num-i*8);

			b[9+i] = getCoilsByte(currentX, currentNum);
		}
		return (byte)((num-1)/8+1);
	}

	/**
	 * Walks from the highest coil down while shifting left, so coil x ends in bit 0 and coil
	 * x+num-1 in bit num-1, the Modbus least-significant-first packing.
	 */
	byte getCoilsByte(int x, int num)
	{
		byte bCoil = 0;
		for (int i = num-1; i > -1; i--)
		{
			bCoil <<= 1;
			if (getCoil(x+i)) bCoil |= 1;
		}
		return bCoil;
	}

	/**
	 * Unlisted addresses, including 16 to 27 and 32 to 62, read as false.
	 */
	boolean getCoil(int x)
	{
		switch(x)
		{
		case 0 :
			return NetMan.u.BEEPERON;
		case 1 :
			return NetMan.u.TESTINPROGRESS;
		case 2 :
			return NetMan.u.SHUTDOWNIMMIN;
		case 3 :
			return NetMan.u.SHUTDOWNACTIVE;
		case 4 :
			return NetMan.u.REPLACEBATTERY;
		case 5 :
			return NetMan.u.BATTERYCHARGED;
		case 6 :
			return NetMan.u.BATTERYCHARGING;
		case 7 :
			return DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD);
		case 8 :
			return NetMan.u.BUCKACT;
		// The meaning of coil 9 depends on the device family: the GPSER1 family needs no alarm or
		// fault and a powered output, the MPW family uses bit 0x40 of SENTRFLAGS1, and others need
		// SENTRALARM to be 0.
		case 9 :
      if(NetMan.isGPSER1())
        return !NetMan.u.ALARMOVERLOAD &&
        !NetMan.u.ALARMTEMPERATUR &&
        !NetMan.u.UPSLOCK &&
        !NetMan.u.UPSFAILURE &&
        !NetMan.u.ONBYPASS &&
        !DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD) &&
        !DefaultCommStatus.hasFaultHighLevel() &&
        !DefaultCommStatus.hasAnomalyHighLevel() &&
        !NetMan.u.BATTERYWORK &&
        NetMan.u.OUTPUTPOWERED;
      else if(NetMan.isMPW())
        return (NetMan.u.SENTRFLAGS1 & 0x40)!=0;
      else
  			return NetMan.u.SENTRALARM==0;
		case 10 :
			return NetMan.u.LINEINTERACTIVE;
		case 11 :
			return NetMan.u.ONBYPASS;
		case 12 :
			return NetMan.u.BATTERYLOW;
		case 13 :
			return NetMan.u.BATTERYWORK;
		case 14 :
			return NetMan.u.UPSLOCK;
		case 15 :
			return NetMan.u.OUTPUTPOWERED;
        // 16 don't use
			// 17 don't use
			// 18 don't use
			// 19 don't use
			// 20 don't use
			// 21 don't use
			// 22 don't use
			// 23 don't use
			// 24 don't use
			// 25 don't use
			// 26 don't use
			// 27 don't use
		case 28 :
			return NetMan.u.LINEPRESENT;
		case 29 :
			return NetMan.u.ALARMTEMPERATUR;
		case 30 :
			return NetMan.u.ALARMOVERLOAD;
		case 31 :
			return NetMan.u.UPSFAILURE || DefaultCommStatus.hasFaultHighLevel() || DefaultCommStatus.hasAnomalyHighLevel();

		case 63 :
			return NetMan.commLost;
		case 64 :
		case 65 :
		case 66 :
		case 67 :
		case 68 :
		case 69 :
		case 70 :
		case 71 :
			// getBitByte reverses the position it is given, so coil 64+k is bit k of CHAR103. Each
			// later group of eight maps the next CHAR byte the same way.
			return (getBitByte(NetMan.u.CHAR103, 71-x));
		case 72 :
		case 73 :
		case 74 :
		case 75 :
		case 76 :
		case 77 :
		case 78 :
		case 79 :
			return (getBitByte(NetMan.u.CHAR104, 79-x));
		case 80 :
		case 81 :
		case 82 :
		case 83 :
		case 84 :
		case 85 :
		case 86 :
		case 87 :
			return (getBitByte(NetMan.u.CHAR105, 87-x));
		case 88 :
		case 89 :
		case 90 :
		case 91 :
		case 92 :
		case 93 :
		case 94 :
		case 95 :
			return (getBitByte(NetMan.u.CHAR106, 95-x));
		case 96 :
		case 97 :
		case 98 :
		case 99 :
		case 100 :
		case 101 :
		case 102 :
		case 103 :
			return (getBitByte(NetMan.u.CHAR107, 103-x));
		case 104 :
		case 105 :
		case 106 :
		case 107 :
		case 108 :
		case 109 :
		case 110 :
		case 111 :
			return (getBitByte(NetMan.u.CHAR108, 111-x));
		case 112 :
		case 113 :
		case 114 :
		case 115 :
		case 116 :
		case 117 :
		case 118 :
		case 119 :
			return (getBitByte(NetMan.u.CHAR109, 119-x));
		case 120 :
		case 121 :
		case 122 :
		case 123 :
		case 124 :
		case 125 :
		case 126 :
		case 127 :
			return (getBitByte(NetMan.u.CHAR110, 127-x));
		}
		return false;
	}

	/**
	 * Returns bit 7-pos of b. For example, pos 7 tests bit 0.
	 */
	boolean getBitByte(byte b, int pos)
	{
		pos = -(pos - 7);
		return ((b >>> pos & 1) == 1);
	}
}
