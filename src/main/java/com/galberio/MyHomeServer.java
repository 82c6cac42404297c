/*
 * Serves a byte-based protocol on TCP port 20000 that reports readings and flags from a shared
 * VirtualUps and passes a few commands on to NetMan. run accepts sockets and starts one
 * MyHomeConnection thread for each. Each thread counts itself in the static connections counter,
 * checks the limit and NetMan.grantAccessFor, and sends ACK. It then reads an opening message that
 * selects command mode (repeated decodeMessage) or monitor mode (sendStatus every 5 s). Every
 * message passes through the connection's 200-byte buffer: readMessage fills it, and the helpers
 * parse it and then overwrite it from index 10 to build the reply, so the request header in bytes
 * 0–9 is echoed back. Values go out as a byte 42 followed by ASCII decimal digits, and every frame
 * ends with two bytes 35.
 */
package com.galberio;

import com.fenlavan.system.ArrayUtils;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyHome protocol server socket
 */
public class MyHomeServer implements Runnable {

    final static Logger logger = LoggerFactory.getLogger(MyHomeServer.class);

    public static final int port = 20000;
    public static final int MAX_CONNECTIONS = 2;
    /**
     * Starts at -1, so the first thread's pre-increment yields count 0. With MAX_CONNECTIONS 2,
     * counts 0 and 1 are admitted and a third concurrent connection (count 2) is refused. It is
     * shared by every connection thread and changed only under the MyHomeServer.class lock.
     */
    static int connections = -1;
 
    /**
     * Sent after access is granted, after a recognised opening message, after each handled command
     * and after each request reply.
     */
    public static final byte[] ACK = new byte[] {
         (byte) 42, (byte) 35, (byte) 42, (byte) 49, (byte) 35, (byte) 35
    };
    /**
     * Sent when a connection is refused and for messages decodeMessage does not handle.
     */
    public static final byte[] NACK = new byte[] {
         (byte) 42, (byte) 35, (byte) 42, (byte) 48, (byte) 35, (byte) 35
    };
    /**
     * Compared against the start of the first message to enter command mode; OPENMON below selects
     * monitor mode instead.
     */
    public static final byte[] OPENCOM = new byte[] {
         (byte) 42, (byte) 57, (byte) 57, (byte) 42, (byte) 48, (byte) 35, (byte) 35
    };
    public static final byte[] OPENMON = new byte[] {
         (byte) 42, (byte) 57, (byte) 57, (byte) 42, (byte) 49, (byte) 35, (byte) 35
    };
    /**
     * Prefix of a command message; the byte at index 6, just after it, holds the command code read
     * by decodeMessage and testEndCommand.
     */
    public static final byte[] PRECMD = new byte[] {
         (byte) 42, (byte) 49, (byte) 56, (byte) 42, (byte) 51, (byte) 48
    };
    /**
     * A command must end with one of these two tails. The tail begins at index 7 for command code
     * 48, otherwise at the first byte 42 found from index 6 on.
     */
    public static final byte[] ENDCMD0 = new byte[] {
         (byte) 42, (byte) 48, (byte) 35, (byte) 35
    };
    public static final byte[] ENDCMD1 = new byte[] {
         (byte) 42, (byte) 49, (byte) 35, (byte) 35
    };
    /**
     * Prefix of a data request; bytes 8 and 9 pick the category and the item. sendStatus writes
     * these same eight bytes as its frame header.
     */
    public static final byte[] PREREQ = new byte[] {
         (byte) 42, (byte) 35, (byte) 49, (byte) 56, (byte) 42, (byte) 49, (byte) 42, (byte) 51
    };

    /**
     * Static, so each new MyHomeServer replaces the source seen by every connection thread,
     * including ones already running. Fields are read when a reply is built, so each reply carries
     * the values current at that moment.
     */
    private static VirtualUps vu;

    public MyHomeServer(VirtualUps vu){
        MyHomeServer.vu = vu;
    }

    
    /**
     * The connection limit and access check run inside each connection thread, not here, so every
     * accepted socket gets its own thread. The loop ends only when accept or thread setup throws;
     * the exception is logged and try-with-resources closes the listening socket, after which no
     * new clients are accepted.
     */
    @Override
    public void run() {
        try (ServerSocket ss = new ServerSocket(port)) {
            while(true){
                Socket s = ss.accept();
                // With a 30 s read timeout, a read on a silent client throws
                // SocketTimeoutException, which ends that connection's thread through its catch
                // block.
                s.setSoTimeout(30000);
                Thread t = new Thread(new MyHomeConnection(s));
                t.start();
            }
        } catch (Exception e){
            logger.error(null, e);
        }
    }

    /**
     * Per-socket handler. in and out are set at the start of run, and buffer holds both the
     * current incoming message and the reply being built from it, so a reply has to be written out
     * before the next readMessage clears it.
     */
    class MyHomeConnection implements Runnable{
        Socket s;
        InputStream in;
        OutputStream out;
        byte[] buffer = new byte[200];

        MyHomeConnection(Socket s){
            this.s = s;
        }

        @Override
        public void run() {
            int count;
            // Pre-increment under the class lock gives each thread its own count. The counter is
            // raised before the limit check, so refused clients also hold a slot until they reach
            // the decrement at the end.
            synchronized (MyHomeServer.class) {
                count = ++connections;
            }
            try {
                in = s.getInputStream();
                out = s.getOutputStream();
                // Both conditions must hold, and the client address is passed as raw bytes (4 for
                // IPv4, 16 for IPv6). If either fails, no ACK is sent and control goes straight to
                // NACK and close.
                if((count < MAX_CONNECTIONS) && (NetMan.grantAccessFor(s.getInetAddress().getAddress()))) {
                    out.write(ACK);
                    // communication established
                    readMessage();
                    // Only the first message chooses the mode. If it matches neither prefix,
                    // control falls through to the NACK and close below, after the first ACK has
                    // already gone out.
                    if(ArrayUtils.arrayComp(buffer,0,OPENCOM,0,OPENCOM.length)){
                        out.write(ACK);
                        // Command mode keeps handling messages until an exception (end of stream,
                        // read timeout, write failure) escapes decodeMessage and lands in the
                        // catch below.
                        while(true){
                            // read an incomming message
                            // decode message
                            decodeMessage();
                        }
                    } else if(ArrayUtils.arrayComp(buffer,0,OPENMON,0,OPENMON.length)){
                        out.write(ACK);
                        // Monitor mode never reads input; it pushes two status frames every 5 s
                        // until a write or the sleep throws.
                        while(true){
                            sendStatus();
                            // sleep
                            Thread.sleep(5000);
                        }
                    }
                }
                // otherwise refuse connection
                out.write(NACK);
                // Reached on refusal or on an unrecognised opening message, after NACK has been
                // written.
                s.close();
            } catch (Exception e){
                // Any failure closes the socket, ignoring errors from close itself, so execution
                // still reaches the decrement below.
                try {
                    s.close();
                } catch (Exception ignored){
                }
            }
            // Both the normal and the exception paths end here, so connections drops once for
            // every thread that raised it.
            synchronized (MyHomeServer.class) {
                connections--;
            }
        }

        /**
         * Clears the buffer first, so bytes left from an earlier, longer message cannot make a
         * shorter one match a prefix. It polls every 100 ms until at least 3 bytes are available,
         * then reads one byte at a time until two consecutive bytes 35 arrive or the 200 bytes are
         * filled. Bytes after that stay in the stream for the next call.
         */
        private void readMessage() throws Exception {
            Arrays.fill(buffer, (byte) 0);
            long time = System.currentTimeMillis();
            while(in.available() < 3){
                // Waiting longer than 30 s for the first 3 bytes closes the socket from this side.
                if(System.currentTimeMillis() - time > 30000){
                    s.close();
                }
                Thread.sleep(100);
            }
            int i = 0;
            while(i < buffer.length){
                int b = in.read();
                // End of stream throws EOFException, so run's catch closes the socket and the slot
                // is released.
                if(b < 0){
                    throw new java.io.EOFException();
                }
                buffer[i] = (byte) b;
                i++;
                // i counts the bytes stored, so buffer[i-1] and buffer[i-2] are the last two read;
                // for a 5-byte message ending 35, 35 the loop stops with i = 5.
                if(i >= 2 && buffer[i - 1] == (byte) 35 && buffer[i - 2] == (byte) 35){
                    break;
                }
            }
        }

        /**
         * Reads one message and answers it. A PRECMD message has its tail checked and is
         * dispatched to NetMan. A PREREQ message is answered by writing values into the buffer
         * after its 10-byte header. Anything else gets NACK.
         */
        private void decodeMessage() throws Exception{
            readMessage();
            if(ArrayUtils.arrayComp(buffer,0,PRECMD,0,PRECMD.length)){
                // command
                if(testEndCommand()){
                    // The command code at index 6 selects the action. Each handled case sends ACK
                    // only after the NetMan call returns; unlisted codes get NACK.
                    switch(buffer[6]){
                        case (byte) 49:
                            // battery test command
                            NetMan.testBattery();
                            out.write(ACK);
                            break;
                        // getParam(0) is the first number after a byte 35 in the message; -257 and
                        // 0 are passed on as given.
                        case (byte) 50:
                            // hibernation command
                            NetMan.commandShutdownRestore(getParam(0), -257, (byte)0);
                            out.write(ACK);
                            break;
                        // Restoration takes two numeric parameters, and getParam returns -1 for a
                        // parameter that is absent.
                        case (byte) 51:
                            // restoration command
                            NetMan.commandShutdownRestore(getParam(0), getParam(1), (byte)0);
                            out.write(ACK);
                            break;
                        default:
                            out.write(NACK);
                            break;
                    }
                } else {
                    out.write(NACK);
                    return;
                }

            } else if(ArrayUtils.arrayComp(buffer,0,PREREQ,0,PREREQ.length)){
                // request
                int pos = 0;
                // Category at index 8, item at index 9. For categories 48, 49 and 53, an item that
                // matches no case returns with no reply at all. For 50 and 54, an unmatched item
                // breaks out to the NACK below, and unlisted categories also reach that NACK.
                switch(buffer[8]){
                    case (byte) 48:
                        // global data
                        switch(buffer[9]){
                            // Full dump of the same 22 values, in the same order, as the first
                            // frame of sendStatus; each setVal appends one value and returns the
                            // next free index, which is carried forward in pos.
                            case (byte) 48:
                                // all
                                pos = setVal(10, vu.INPUTVOLTAGE); // in V
                                pos = setVal(pos, vu.INPUTVOLTAGE2);
                                pos = setVal(pos, vu.INPUTVOLTAGE3);
                                // The cast narrows to int before encoding; for a floating value
                                // the fraction is cut toward zero, so 49.9 becomes 49.
                                pos = setVal(pos, (int)vu.INPUTFREQUENCY); // in HZ
                                pos = setVal(pos, vu.BYPASSVOLTAGE);
                                pos = setVal(pos, vu.BYPASSVOLTAGE2);
                                pos = setVal(pos, vu.BYPASSVOLTAGE3);
                                pos = setVal(pos, (int)vu.BYPASSFREQUENCY);// in HZ
                                pos = setVal(pos, vu.OUTPUTVOLTAGE);// in V
                                pos = setVal(pos, vu.OUTPUTVOLTAGE2);
                                pos = setVal(pos, vu.OUTPUTVOLTAGE3);
                                pos = setVal(pos, vu.OUTPUTLOAD);// in %
                                pos = setVal(pos, vu.OUTPUTLOAD2); // in Watt
                                pos = setVal(pos, vu.OUTPUTLOAD3); // in R%
                                pos = setVal(pos, (int)vu.OUTPUTFREQUENCY); // in Hz
                                pos = setVal(pos, vu.BATTERYVOLTAGE); // in V
                                pos = setVal(pos, vu.NOMINALBATTCAP); // in Ah
                                pos = setVal(pos, vu.BATTERYESTCHARG); // in %
                                pos = setVal(pos, vu.BATTERYESTTIME);// in s
                                pos = setVal(pos, vu.NOMINALPOWERVA); // in VA
                                pos = setVal(pos, vu.NOMINALPOWERW);// in Watt
                                pos = setVal(pos, vu.NOMINALBATTCAP); // in Ah
                                // endOpenReq closes the frame and then writes ACK, so the client
                                // receives the data frame followed by ACK.
                                endOpenReq(pos);
                                break;
                            case (byte) 49:
                                // INPUT_VOLTAGE
                                pos = setVal(10, vu.INPUTVOLTAGE); // in V
                                endOpenReq(pos);
                                break;
                            case (byte) 50:
                                // INPUT_VOLTAGE2
                                pos = setVal(10, vu.INPUTVOLTAGE2);
                                endOpenReq(pos);
                                break;
                            case (byte) 51:
                                // INPUT_VOLTAGE3
                                pos = setVal(10, vu.INPUTVOLTAGE3);
                                endOpenReq(pos);
                                break;
                            case (byte) 52:
                                // INPUT_FREQUENCY
                                pos = setVal(10, (int)vu.INPUTFREQUENCY); // in HZ
                                endOpenReq(pos);
                                break;
                            case (byte) 53:
                                // BYPASS_VOLTAGE
                                pos = setVal(10, vu.BYPASSVOLTAGE);
                                endOpenReq(pos);
                                break;
                            case (byte) 54:
                                // BYPASS_VOLTAGE2
                                pos = setVal(10, vu.BYPASSVOLTAGE2);
                                endOpenReq(pos);
                                break;
                            case (byte) 55:
                                // BYPASS_VOLTAGE3
                                pos = setVal(10, vu.BYPASSVOLTAGE3);
                                endOpenReq(pos);
                                break;
                            case (byte) 56:
                                // BYPASS_FREQUENCY
                                pos = setVal(10, (int)vu.BYPASSFREQUENCY);// in HZ
                                endOpenReq(pos);
                                break;
                            case (byte) 57:
                                // OUTPUT_VOLTAGE
                                pos = setVal(10, vu.OUTPUTVOLTAGE);// in V
                                endOpenReq(pos);
                                break;
                        }
                        // Returning here skips the shared NACK whether or not an item matched.
                        return;
                    case (byte) 49:
                        // global data
                        switch(buffer[9]){
                            case (byte) 48:
                                // OUTPUT_VOLTAGE2
                                pos = setVal(10, vu.OUTPUTVOLTAGE2);
                                endOpenReq(pos);
                                break;
                            case (byte) 49:
                                // OUTPUT_VOLTAGE3
                                pos = setVal(10, vu.OUTPUTVOLTAGE3);
                                endOpenReq(pos);
                                break;
                            case (byte) 50:
                                // OUTPUT_LOAD
                                pos = setVal(10, vu.OUTPUTLOAD);// in %
                                endOpenReq(pos);
                                break;
                            case (byte) 51:
                                // OUTPUT_LOAD2
                                pos = setVal(10, vu.OUTPUTLOAD2); // in Watt
                                endOpenReq(pos);
                                break;
                            case (byte) 52:
                                // OUTPUT_LOAD3
                                pos = setVal(10, vu.OUTPUTLOAD3); // in R%
                                endOpenReq(pos);
                                break;
                            case (byte) 53:
                                // OUTPUT_FREQUENCY
                                pos = setVal(10, (int)vu.OUTPUTFREQUENCY); // in Hz
                                endOpenReq(pos);
                                break;
                            case (byte) 54:
                                // BATTERY_VOLTAGE
                                pos = setVal(10, vu.BATTERYVOLTAGE); // in V
                                endOpenReq(pos);
                                break;
                            case (byte) 55:
                                // BATTERY_CAPACITY
                                pos = setVal(10, vu.NOMINALBATTCAP); // in Ah
                                endOpenReq(pos);
                                break;
                            case (byte) 56:
                                // BATTERY_ESTIMATED_CHARGE
                                pos = setVal(10, vu.BATTERYESTCHARG); // in %
                                endOpenReq(pos);
                                break;
                            case (byte) 57:
                                // BATTERY_ESTIMATED_TIME
                                pos = setVal(10, vu.BATTERYESTTIME);// in s
                                endOpenReq(pos);
                                break;
                        }
                        return;
                    case (byte) 50:
                        // global data
                        switch(buffer[9]){
                            case (byte) 48:
                                // NOMINAL_POWER_VA
                                pos = setVal(10, vu.NOMINALPOWERVA); // in VA
                                endOpenReq(pos);
                                return;
                            case (byte) 49:
                                // NOMINAL_POWER_W
                                pos = setVal(10, vu.NOMINALPOWERW);// in Watt
                                endOpenReq(pos);
                                return;
                            case (byte) 50:
                                // NOMINAL_POWER_Ah
                                pos = setVal(10, vu.NOMINALBATTCAP); // in Ah
                                endOpenReq(pos);
                                return;
                        }
                        // Reached only when no item matched, which leads to NACK.
                        break;
                    case (byte) 53:
                        // service mode
                        switch(buffer[9]){
                            // The same 15 values, in the same order, as the second frame of
                            // sendStatus.
                            case (byte) 48:
                                // all
                                pos = setVal(10, vu.TESTINPROGRESS);
                                pos = setVal(pos, vu.SHUTDOWNACTIVE);
                                pos = setVal(pos, vu.REPLACEBATTERY);
                                pos = setVal(pos, vu.BATTERYCHARGED);
                                pos = setVal(pos, vu.BATTERYCHARGING);
                                // This flag is queried from DefaultCommStatus, unlike the others,
                                // which are read from vu.
                                pos = setVal(pos, DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD));
                                pos = setVal(pos, vu.ONBYPASS);
                                pos = setVal(pos, vu.BATTERYLOW);
                                pos = setVal(pos, vu.BATTERYWORK);
                                pos = setVal(pos, vu.UPSLOCK);
                                pos = setVal(pos, vu.OUTPUTPOWERED);
                                pos = setVal(pos, vu.LINEPRESENT);
                                pos = setVal(pos, vu.ALARMTEMPERATUR);
                                pos = setVal(pos, vu.ALARMOVERLOAD);
                                pos = setVal(pos, vu.UPSFAILURE);
                                endOpenReq(pos);
                                break;
                            case (byte) 49:
                                // TEST_IN_PROGRESS
                                pos = setVal(10, vu.TESTINPROGRESS);
                                endOpenReq(pos);
                                break;
                            case (byte) 50:
                                // SHUTDOWD_ACTIVE
                                pos = setVal(10, vu.SHUTDOWNACTIVE);
                                endOpenReq(pos);
                                break;
		            case (byte) 51:
                                // REPLACE_BATTERY
                                pos = setVal(10, vu.REPLACEBATTERY);
                                endOpenReq(pos);
                                break;
		            case (byte) 52:
                                // BATTERY_CHARGED
                                pos = setVal(10, vu.BATTERYCHARGED);
                                endOpenReq(pos);
                                break;
		            case (byte) 53:
                                // BATTERY_CHARGING
                                pos = setVal(10, vu.BATTERYCHARGING);
                                endOpenReq(pos);
                                break;
                            case (byte) 54:
                                // BYPASS_BAD
                                pos = setVal(10, DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD));
                                endOpenReq(pos);
                                break;
		            case (byte) 55:
                                // ONBYPASS
                                pos = setVal(10, vu.ONBYPASS);
                                endOpenReq(pos);
                                break;
		            case (byte) 56:
                                // BATTERYLOW
                                pos = setVal(10, vu.BATTERYLOW);
                                endOpenReq(pos);
                                break;
                            case (byte) 57:
                                // BATTERYWORK
                                pos = setVal(10, vu.BATTERYWORK);
                                endOpenReq(pos);
                                break;
                        }
                        return;
                    case (byte) 54:
                        // warnings
                        switch(buffer[9]){
                            case (byte) 48:
                                // UPSLOCK
                                pos = setVal(10, vu.UPSLOCK);
                                endOpenReq(pos);
                                return;
                            case (byte) 49:
                            // OUTPUTPOWERED
                                pos = setVal(10, vu.OUTPUTPOWERED);
                                endOpenReq(pos);
                                return;
                            case (byte) 50:
                                // LINEPRESENT
                                pos = setVal(10, vu.LINEPRESENT);
                                endOpenReq(pos);
                                return;
                            case (byte) 51:
                                // ALARMTEMPERATURE
                                pos = setVal(10, vu.ALARMTEMPERATUR);
                                endOpenReq(pos);
                                return;
                            case (byte) 52:
                                // ALARMOVERLOAD
                                pos = setVal(10, vu.ALARMOVERLOAD);
                                endOpenReq(pos);
                                return;
                            case (byte) 53:
                                // ALARMUPSFAILUE
                                pos = setVal(10, vu.UPSFAILURE);
                                endOpenReq(pos);
                                return;
                        }
                        // Reached only when no item matched, which leads to NACK.
                        break;
                }
                // other commands are ignored
                out.write(NACK);
            } else {
                // unrecognized message or no message received...
                out.write(NACK);
            }
        }

        /**
         * Builds two unsolicited frames in the shared buffer. Bytes 0–7 match PREREQ and bytes 8–9
         * are 48, 48, so the first frame is shaped like the reply to a category 48, item 48
         * request. Only byte 8 is then changed to 53 and the values from index 10 are rewritten,
         * giving a frame shaped like the category 53, item 48 reply. Nothing is read here, so
         * input sent in monitor mode stays unread.
         */
        private void sendStatus() throws Exception{
            // send quasi-periodic status
            buffer[0] = (byte) 42;
            buffer[1] = (byte) 35;
            buffer[2] = (byte) 49;
            buffer[3] = (byte) 56;
            buffer[4] = (byte) 42;
            buffer[5] = (byte) 49;
            buffer[6] = (byte) 42;
            buffer[7] = (byte) 51;
            buffer[8] = (byte) 48;
            buffer[9] = (byte) 48;
            int pos = setVal(10, vu.INPUTVOLTAGE); // in V
            pos = setVal(pos, vu.INPUTVOLTAGE2);
            pos = setVal(pos, vu.INPUTVOLTAGE3);
            pos = setVal(pos, (int)vu.INPUTFREQUENCY); // in HZ
            pos = setVal(pos, vu.BYPASSVOLTAGE);
            pos = setVal(pos, vu.BYPASSVOLTAGE2);
            pos = setVal(pos, vu.BYPASSVOLTAGE3);
            pos = setVal(pos, (int)vu.BYPASSFREQUENCY);// in HZ
            pos = setVal(pos, vu.OUTPUTVOLTAGE);// in V
            pos = setVal(pos, vu.OUTPUTVOLTAGE2);
            pos = setVal(pos, vu.OUTPUTVOLTAGE3);
            pos = setVal(pos, vu.OUTPUTLOAD);// in %
            pos = setVal(pos, vu.OUTPUTLOAD2); // in Watt
            pos = setVal(pos, vu.OUTPUTLOAD3); // in R%
            pos = setVal(pos, (int)vu.OUTPUTFREQUENCY); // in Hz
            pos = setVal(pos, vu.BATTERYVOLTAGE); // in V
            pos = setVal(pos, vu.NOMINALBATTCAP); // in Ah
            pos = setVal(pos, vu.BATTERYESTCHARG); // in %
            pos = setVal(pos, vu.BATTERYESTTIME);// in s
            pos = setVal(pos, vu.NOMINALPOWERVA); // in VA
            pos = setVal(pos, vu.NOMINALPOWERW);// in Watt
            pos = setVal(pos, vu.NOMINALBATTCAP); // in Ah
            // pos is the first free index, so after these two closing bytes pos + 2 is the frame's
            // total length.
            buffer[pos] = (byte)35;
            buffer[pos + 1] = (byte)35;
            out.write(buffer, 0, pos + 2);

            // send alarm status
            buffer[8] = (byte) 53;
            // Bytes 0–7 and 9 are kept from the first frame and the values from index 10 overwrite
            // the old ones. The length sent comes from the new pos, so stale bytes beyond it are
            // not written.
            pos = setVal(10, vu.TESTINPROGRESS);
            pos = setVal(pos, vu.SHUTDOWNACTIVE);
            pos = setVal(pos, vu.REPLACEBATTERY);
            pos = setVal(pos, vu.BATTERYCHARGED);
            pos = setVal(pos, vu.BATTERYCHARGING);
            pos = setVal(pos, DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD));
            pos = setVal(pos, vu.ONBYPASS);
            pos = setVal(pos, vu.BATTERYLOW);
            pos = setVal(pos, vu.BATTERYWORK);
            pos = setVal(pos, vu.UPSLOCK);
            pos = setVal(pos, vu.OUTPUTPOWERED);
            pos = setVal(pos, vu.LINEPRESENT);
            pos = setVal(pos, vu.ALARMTEMPERATUR);
            pos = setVal(pos, vu.ALARMOVERLOAD);
            pos = setVal(pos, vu.UPSFAILURE);
            buffer[pos] = (byte )35;
            buffer[pos + 1] = (byte)35;
            out.write(buffer, 0, pos + 2);
        }

        /**
         * pos must be the index returned by the last setVal. Example: one value 230 written at 10
         * gives pos 14, so bytes 14 and 15 become 35, 16 bytes are written, and then ACK.
         */
        private void endOpenReq(int pos) throws Exception {
            buffer[pos] = (byte) 35;
            buffer[pos + 1] = (byte) 35;
            out.write(buffer, 0, pos + 2);
            out.write(ACK);
            return;
        }

        /**
         * Checks that a command ends with ENDCMD0 or ENDCMD1. Code 48 takes no parameters, so its
         * tail must start right at index 7. Other codes may carry parameters, so their tail must
         * start at the first byte 42 found from index 6 on, and false is returned if there is
         * none.
         */
        private boolean testEndCommand() {
            switch (buffer[6]){
                case (byte)48:
                    // no parameters
                    return (ArrayUtils.arrayComp(buffer,7,ENDCMD0,0,ENDCMD0.length)
                            || ArrayUtils.arrayComp(buffer,7,ENDCMD1,0,ENDCMD1.length));
                default:
                    // 1 or two parameters
                    for(int i=6; i<buffer.length; i++){
                        // Example: with 51 at index 6 followed by 35 49 50 35 51 42 48 35 35, the
                        // first 42 is at index 12, and the four bytes from there (42 48 35 35)
                        // match ENDCMD0.
                        if(buffer[i]==(byte)42){
                            return (ArrayUtils.arrayComp(buffer,i,ENDCMD0,0,ENDCMD0.length)
                                    || ArrayUtils.arrayComp(buffer,i,ENDCMD1,0,ENDCMD1.length));
                        }
                    }
                    return false;
            }
        }

        /**
         * Returns parameter number address (counting from 0) as an integer. Each byte 35 marks
         * where a parameter starts; the first address of them are skipped, and the digits run from
         * the byte after the chosen 35 to the next 35 or 42. With the sequence above, getParam(0)
         * reads indices 8–9 and returns 12, and getParam(1) reads index 11 and returns 3. Returns
         * -1 when there are fewer than address + 1 bytes 35.
         */
        private int getParam(int address){
            // find the starting pos
            for(int i=0; i< buffer.length; i++){
                if(buffer[i] == (byte)35){
                    if(address > 0){
                        // decrement param number
                        address--;
                    } else {
                        // we have the starting position now find the end.
                        i++;
                        for(int j = i; j<buffer.length; j++){
                            if(buffer[j]==(byte)35 || buffer[j]==(byte) 42){
                                return parPos(i,j);
                            }
                        }
                    }
                }
            }
            // parameter not found
            return -1;
        }

        /**
         * Accumulates the bytes in [start, end) as decimal digits, most significant first, each
         * taken as byte minus 48; start == end yields 0. Example: bytes 49, 50 give 1 * 10 + 2 =
         * 12.
         */
        private int parPos(int start, int end){
            int val = 0;
            for(;start<end; start++){
                val*=10;
                val+=buffer[start] - 48;
            }
            return val;
        }

        /**
         * Writes byte 42 at address, then value as ASCII decimal digits, and returns the next free
         * index. digits counts the decimal places, and the loop fills them from the last one back.
         * Example: setVal(10, 230) writes 42 at 10 and 50, 51, 48 at 11–13, then returns 14. A
         * negative value gets no digits: only the 42 is written and address + 1 is returned.
         */
        private int setVal(int address, int value){
            buffer[address] = (byte) 42;
            int digits = 0;
            // The counting loop below gives zero no digits, so zero is set to one digit here and
            // is written as the single byte 48.
            if(value == 0){
                digits = 1;
            }
            int valcopy = value;
            while(valcopy>0){
                digits++;
                valcopy/=10;
            }
            for(int i=digits; i>0; i--){
                buffer[address + i] = (byte)(48 + (value % 10));
                value/=10;
            }
            return address + digits + 1;
        }

        /**
         * Writes exactly two bytes, 42 and then 49 for true or 48 for false, and returns address +
         * 2.
         */
        private int setVal(int address, boolean value){
            buffer[address] = (byte) 42;
            buffer[address + 1] = (value?(byte)49:(byte)48);
            return address + 2;
        }
    }

}
