/*
 * Drives a request/response protocol over one serial port while relaying traffic to and from a
 * second port. The constructor opens both ports and starts the Scheduler thread at once. Until
 * startComm runs, that thread only executes commands handed to it through preInitExecute. Callers
 * queue init and scheduled commands with scheduleCommand before startComm. Once startComm has run,
 * the thread loops: it runs the init list, then any sync or async command, otherwise the next
 * scheduled command in round-robin order. Each command passes through execCommand, which writes
 * the bytes and polls the Protocol until it gives a result.
 */
package com.galberio.nsio;

import com.fenlavan.system.TINIOS;
import com.galberio.NetMan;
import com.galberio.setup.Configuration;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Serial {

    static final Logger logger = LoggerFactory.getLogger(Serial.class);
    public static final int INIT_COMMAND = 0;
    public static final int SCHEDULED_COMMAND = 1;
    /**
     * COMMAND_TIMEOUT and COMMAND_WAITING share the value 1, so a Protocol that returns 1 from
     * accept keeps execCommand polling; the timeout code only comes back from execCommand's own
     * counter.
     */
    public static final int COMMAND_EXECUTED = 0;
    public static final int COMMAND_TIMEOUT = 1;
    public static final int COMMAND_WAITING = 1;
    public static final int COMMAND_ERROR = 2;
    public static final int COMMAND_NOTSUPPORTED = 3;
    public static final int MODEM_NOANSWER = 0;
    public static final int MODEM_ERROR = 1;
    public static final int MODEM_CONNECT = 2;
    public static final int TIMEOUT_INFINITE = 9999;
    /**
     * Set by startComm and cleared by endComm; scheduleCommand accepts commands only while it is
     * false, and asyncExecute and syncExecute only while it is true.
     */
    boolean protocolStarted = false;
    boolean protocolRunning = false;
    Vector initCommand = new Vector();
    /**
     * the vector container for all the scheduled commands
     */
    Vector standardCommand = new Vector();
    /**
     * One flag per scheduled command, set when that command answers COMMAND_NOTSUPPORTED so the
     * round-robin skips it; rebuilt all false on every init pass, so a restart unmasks everything.
     */
    private boolean[] maskCommand;
    /**
     * Volatile because the Scheduler thread polls it; while true the thread stays in the pre-init
     * phase.
     */
    volatile boolean preInit = true;
    /**
     * Index of the init command being run, read by getInitProgress from other threads; it is
     * briefly -1 while a failed init sequence restarts.
     */
    int initProgress;
    /**
     * False only while the scheduler is executing an async command, which lets getAsyncProgress
     * count the command in flight.
     */
    boolean asyncNotWorking = true;
    int msDelayTime = 2000;
    int secondsTimeout = 5;
    boolean notifyOptionalTimeout = false;
    public boolean finishedInit = false;
    Protocol protocol;
    Serial0Interface serialTrans;
    Terminal terminal;
    private Scheduler scheduler;
    SerialPort serialPort;
    InputStream inputStream;
    OutputStream outputStream;

    /**
     * The rts argument is not applied here.
     */
    public Serial(String port, int bps, int databit, int stop, int parity, boolean rts,
            Protocol protocol, PrintStream log) throws Exception {
        this.protocol = protocol;

        log.print("[  Initializing serial port " + port + "...  ]\r\n");
        // The first port carries the protocol; its streams feed the Scheduler and are shared with
        // the relay and with Terminal.
        SerialPort serialPort = new SerialPort(port);
        this.serialPort = serialPort;
        System.out.println("Port opened: " + serialPort.openPort());
        System.out.println("Params setted: " + serialPort.setParams(bps, databit, stop, parity));
        this.inputStream = new SerialLowInput(serialPort);
        this.outputStream = new SerialLowOutput(serialPort);
        // The thread starts at once and waits in its pre-init loop, so preInitExecute works before
        // startComm.
        scheduler = new Scheduler(inputStream, outputStream, log);
        scheduler.start();

        // The local variable is reused for the second port, NetMan.serial2, fixed at 9600 baud;
        // the serialPort field keeps the first port, which setRTS, setDTR and endComm act on.
        serialPort = new SerialPort(NetMan.serial2);
        System.out.println("Port opened: " + serialPort.openPort());
        System.out.println("Params setted: " + serialPort.setParams(9600, databit, stop, parity));

        InputStream inputStream0 = new SerialLowInput(serialPort);
        OutputStream outputStream0 = new SerialLowOutput(serialPort);
        // The relay takes both stream pairs, and the scheduler calls its serialTrans on every loop
        // pass and before each init command.
        if (Configuration.isEnabledModemTransmit()) {
            log.print("[    Starting modem port serial0...     ]");
            serialTrans = new SerialModem3(inputStream, outputStream, inputStream0, outputStream0);
        } else {
            log.print("[ Starting translucent port serial0...  ]");
            serialTrans = new SerialTrans(inputStream, outputStream, inputStream0, outputStream0);
        }
        // When serialN is enabled, this replaces the relay chosen above with a SerialTrans and
        // hands it to a SerialNetwork running on its own thread.
        if (Configuration.isEnabledSerialN()) {
            log.print("\r\n[ Starting translucent port serialN...  ]");
            serialTrans = new SerialTrans(inputStream, outputStream, inputStream0, outputStream0);
            Serial0Interface.startSerialNetwork(new SerialNetwork(serialTrans));
        }
    }

    public void setRTS(boolean rts) throws SerialPortException {
        serialPort.setRTS(rts);
    }

    public void setDTR(boolean dtr) throws SerialPortException {
        serialPort.setDTR(dtr);
    }

    /**
     * Blocks until the scheduler thread runs cmd and gets COMMAND_EXECUTED; a command that keeps
     * failing keeps the caller waiting.
     */
    public void preInitExecute(byte[] cmd) throws Exception {
        scheduler.preInit(cmd);
    }

    /**
     * Adds a command to serial's internal command vector for later execution
     *
     * @param cmd the command bytes
     * @param cmdtype INIT_COMMAND or SCHEDULED_COMMAND
     */
    public void scheduleCommand(byte[] cmd, int cmdtype) throws Exception {
        // Any cmdtype other than the two constants is silently ignored.
        switch (cmdtype) {
            case INIT_COMMAND:
                if (protocolStarted) {
                    throw new Exception("Cannot add init command after protocol start.");
                }
                initCommand.addElement(cmd);
                break;
            case SCHEDULED_COMMAND:
                if (protocolStarted) {
                    throw new Exception("Cannot add scheduled command after protocol start.");
                }
                standardCommand.addElement(cmd);
                break;
        }
    }

    /**
     * Queues cmd at the tail of the async queue and returns without waiting for a result.
     */
    public void asyncExecute(byte[] cmd) throws Exception {
        if (!protocolStarted) {
            throw new Exception("Cannot execute unscheduled command before protocol start!");
        }
        scheduler.addAsyncCommand(cmd);
    }

    /**
     * Blocks, polling every 100 ms, until the scheduler gets COMMAND_EXECUTED for cmd; it is
     * retried on each loop pass until it succeeds.
     */
    public void syncExecute(byte[] cmd) throws Exception {
        if (!protocolStarted) {
            throw new Exception("Cannot execute unscheduled command before protocol start!");
        }
        scheduler.syncExecute(cmd);
    }

    /**
     * Sets the scheduler parameters
     *
     * @param msDelayTime ignored
     * @param secondsTimeout the timeout time (in seconds) for one command
     * @param log ignored
     * @param notifyOptionalTimeout if TRUE, a comm error will be sent if any scheduled command
     * times out
     */
    public void setParams(int msDelayTime, int secondsTimeout, PrintStream log, boolean notifyOptionalTimeout) {
        this.secondsTimeout = secondsTimeout;
        this.notifyOptionalTimeout = notifyOptionalTimeout;
    }

    public int getInitProgress() {
        return initProgress;
    }

    /**
     * The number of queued async commands plus one if an async command is running; for example,
     * two queued while one executes gives 3.
     */
    public int getAsyncProgress() {
        int progress = 1;
        if (asyncNotWorking) {
            progress--;
        }
        return progress + scheduler.asyncCmd.size();
    }

    /**
     * Starts communication for this serial port, handing the init and scheduled commands
     * to the scheduler.
     */
    public void startComm() {
        NetMan.commLost = false;
        finishedInit = false;
        System.out.print("    [Done]\r\n");
        // Must be set before scheduler.startComm clears preInit; otherwise the thread would leave
        // the pre-init loop, find protocolStarted false and end.
        protocolStarted = true;
        // The vectors are copied into arrays for the scheduler; they cannot change afterwards,
        // because scheduleCommand refuses additions once protocolStarted is true.
        byte[][] initCmd = new byte[initCommand.size()][];
        byte[][] stdCmd = new byte[standardCommand.size()][];
        Enumeration e = initCommand.elements();
        int i = 0;
        while (e.hasMoreElements()) {
            initCmd[i] = (byte[]) e.nextElement();
            i++;
        }

        e = standardCommand.elements();
        i = 0;
        while (e.hasMoreElements()) {
            stdCmd[i] = (byte[]) e.nextElement();
            i++;
        }
        // Thread of the scheduler for the commands
        scheduler.startComm(initCmd, stdCmd, msDelayTime, secondsTimeout, notifyOptionalTimeout);
    }

    /**
     * Stops communication previously established by startComm and closes the port.
     */
    public void endComm() {
        // Clearing protocolStarted ends the scheduler's main loop after the current pass; clearing
        // protocolRunning makes it return from the middle of an init sequence.
        protocolStarted = false;
        protocolRunning = false;
        // A timeout of 0 is passed here, the counterpart of the 30-second value set in
        // Scheduler.startComm.
        TINIOS.setWatchdogTimeout(0);
        try {
            serialPort.closePort();
        } catch (SerialPortException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * The single worker thread that owns the protocol port's input and output; every command goes
     * through its execCommand, so only one command is on the wire at a time.
     */
    private class Scheduler extends Thread {

        private byte[][] initCommand;
        private byte[][] scheduledCommand;
        private Vector asyncCmd = new Vector();
        private InputStream input;
        private OutputStream output;
        private volatile boolean syncPending = false;
        private volatile boolean preInitPending = false;
        private final Object syncLock = new Object();
        private byte[] syncCmd;
        private byte[] preInitCmd;
        private PrintStream log;
        private boolean notifyOptionalTimeout;
        private int i, count, result;
        byte[] cmd;

        /**
         * Marks the protocol as running at construction, so the init loop does not return before
         * endComm clears the flag.
         */
        private Scheduler(InputStream input, OutputStream output, PrintStream log) {
            this.input = input;
            this.output = output;
            this.log = log;
            protocolRunning = true;
        }

        /**
         * Arms the 30-second device watchdog, which execCommand feeds after each finished
         * exchange; clearing preInit moves run() from the pre-init phase to the main loop.
         */
        public void startComm(byte[][] initCommand, byte[][] scheduledCommand,
                int delayTime, int secondsTimeout, boolean notifyOptionalTimeout) {
            TINIOS.setWatchdogTimeout(30 * 1000);
            this.initCommand = initCommand;
            this.scheduledCommand = scheduledCommand;
            this.notifyOptionalTimeout = notifyOptionalTimeout;

            preInit = false;
        }

        /**
         * Synchronized so a second caller waits until the first command is done; the scheduler
         * clears preInitPending only when the command succeeds.
         */
        public synchronized void preInit(byte[] cmd) throws InterruptedException {
            preInitPending = true;
            preInitCmd = cmd;

            while (preInitPending) {
                Thread.sleep(100);
            }
        }

        public void addAsyncCommand(byte[] cmd) {
            updateAsync(cmd);
        }

        /**
         * One synchronized method both takes and adds, so the queue is changed under a single
         * lock. A null argument removes and returns the head; any other value is appended and null
         * is returned.
         */
        private synchronized byte[] updateAsync(byte[] cmd) {
            if (cmd == null) {
                byte[] nextCmd = (byte[]) asyncCmd.elementAt(0);
                asyncCmd.removeElementAt(0);
                return nextCmd;
            } else {
                asyncCmd.addElement(cmd);
                return null;
            }
        }

        /**
         * The lock serialises callers, because only one sync command slot exists.
         */
        public void syncExecute(byte[] cmd) throws InterruptedException {
            synchronized (syncLock) {
                syncPending = true;
                syncCmd = cmd;

                while (syncPending) {
                    Thread.sleep(100);
                }
            }
        }
        /**
         * Counts 20 ms polls for the current command; execCommand resets it on each call.
         */
        int toCounter = 0;

        public void run() {
            try {
                // Waits 600 ms after start, then copies any bytes already waiting on the port to
                // the log as 7-bit characters, repeating every 600 ms until the input stays empty.
                Thread.sleep(600);
                if (input.available() != 0) {
                    do {
                        for (i = 0; i < input.available(); i++) {
                            log.print((char) (input.read() & 0x7F));
                        }
                        Thread.sleep(600);
                    } while (input.available() > 0);
                }
            } catch (Exception e) {
            };

            // Pre-init phase: waits for a preInitCmd and retries it every 100 ms until it returns
            // 0, then releases the blocked preInit caller.
            while (preInit) {
                result = 1;
                while (result != 0 && preInit) {
                    while (preInitCmd == null && preInit) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    result = execCommand(preInitCmd);
                    if (result == 0) {
                        preInitCmd = null;
                        preInitPending = false;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            count = 0;
            while (protocolStarted) {
                if (serialTrans != null) {
                    serialTrans.serialTrans();
                }
                // --- CHECK and ENABLE init Command send
                if (NetMan.restartComm) {
                    // On a restart request, queued async commands are dropped before init runs
                    // again.
                    asyncCmd.removeAllElements();
                }
                // Init runs once after startComm and again whenever NetMan.restartComm is set.
                if (!finishedInit || NetMan.restartComm) {

                    // --- Mask command if NOT_SUPPORTED is come
                    maskCommand = new boolean[standardCommand.size()];

                    // When an init command fails, initProgress is set to -1 and the loop increment
                    // brings it to 0, so the sequence starts again from the first command; for
                    // example, a failure at index 2 restarts at index 0.
                    for (initProgress = 0; initProgress < initCommand.length; initProgress++) {
                        if (serialTrans != null) {
                            serialTrans.serialTrans();
                        }
                        if (execCommand(initCommand[initProgress]) != COMMAND_EXECUTED) {
                            initProgress = -1;
                            protocol.commTimeout();
                            NetMan.sstring();
                        }
                        // endComm clears protocolRunning, which ends the thread here even
                        // mid-sequence.
                        if (!protocolRunning) {
                            return;
                        }
                    }
                    // Only reached after every init command has succeeded in one pass.
                    finishedInit = true;
                }

                // --- Start sync command
                if (syncPending) {
                    // A failed sync command stays pending and is retried on the next pass, after
                    // init and the relay have run again.
                    if (execCommand(syncCmd) != COMMAND_EXECUTED) {
                        protocol.commTimeout();
                        logger.debug("Unscheduled sync command error, retrying");
                    } else {
                        syncPending = false;
                    }
                }

                int resCommand;
                // With no async work and no scheduled commands, execCommand(null) sends nothing
                // and just lets the protocol read what arrives.
                if (asyncCmd.isEmpty() && scheduledCommand.length == 0) {
                    logger.debug("Passive waiting...");
                    execCommand(null);
                } else if (asyncCmd.isEmpty()) {
                    // The skipped counter stops the search after one full cycle; if every command
                    // is masked (say 3 of 3), count goes back to its start and a masked command is
                    // sent anyway.
                    int skipped = 0;
                    while (maskCommand[count] && skipped++ < scheduledCommand.length) {
                        count = (count + 1) % scheduledCommand.length;
                    }
                    resCommand = execCommand(scheduledCommand[count]);
                    // A NOTSUPPORTED answer masks the command until the next init; the protocol's
                    // commTimeout is called only when notifyOptionalTimeout is set.
                    if (resCommand != COMMAND_EXECUTED) {
                        if (resCommand == COMMAND_NOTSUPPORTED) {
                            maskCommand[count] = true;
                        }
                        if (notifyOptionalTimeout) {
                            protocol.commTimeout();
                        }
                    }
                    // Advances whether or not the command succeeded, so one failing command does
                    // not hold up the rest.
                    count = (count + 1) % scheduledCommand.length;

                } else {
                    // Async commands take priority over scheduled ones: one is taken from the head
                    // of the queue on each pass.
                    asyncNotWorking = false;
                    cmd = updateAsync(null);
                    if (execCommand(cmd) != COMMAND_EXECUTED) {
                        protocol.commTimeout();

                        logger.debug("Unscheduled async command error, retrying");
                        // A failed async command is put back at the tail of the queue, behind
                        // anything queued since.
                        updateAsync(cmd);
                    }
                    asyncNotWorking = true;
                }
                // NetMan.sstring runs once per pass, as it does after each failed init command.
                NetMan.sstring();
            }
        }

        /**
         * Returns a COMMAND_ code: the Protocol's status, or COMMAND_TIMEOUT if no result comes
         * within about 5 s or an exception is thrown.
         */
        private int execCommand(byte[] cmd) {
            try {
                toCounter = 0;
                logger.trace("{}", cmd);

                // TODO: WARNING!!!!!!!!!! Tento skip globalne zahadzuje vsetko co sa doteraz prijalo.
                // Cize z hladiska casovania a oneskoreni v priebehu prijimania moze nastat masovny vzkladam v tahu na UART vacsi jak 1K.
                // TODO: Mozno bolo by potrebne je nejak vyfiltrovat...
                protocol.resetComm();
                // Bytes already waiting are discarded before sending, so the protocol only parses
                // input that arrives after this command.
                input.skip(input.available()); // Skip the unwanted input bytes
                if (cmd != null) {
                    output.write(cmd);
                }
                int status;
                do {
                    try {
                        toCounter++;
                        toCounter %= 300;
                        Thread.sleep(20);
                    } catch (Exception e) {
                        logger.error(null, e);
                    }

                    // Each poll sleeps 20 ms, so the limit of 250 gives 251 polls, about 5.02 s;
                    // the modulo 300 is never reached.
                    if (toCounter > 250) {
                        logger.warn("TIMEOUT");
                        return COMMAND_TIMEOUT;
                    }
                    // The Protocol reads from the raw input and reports WAITING until it has a
                    // full answer.
                    status = protocol.accept(cmd, input);
                } while (status == COMMAND_WAITING);
                // Any non-executed result starts or keeps the failure timer; after 5 minutes
                // (300000 ms) with no success the device reboots.
                if (status != COMMAND_EXECUTED) {
                    if (garbageTS == -1) {
                        garbageTS = System.currentTimeMillis();
                    }
//                 if serial communication error is less than 5 minutes nothing will happend
//                 When serial communication error is more than 5 minutes system will reboot
                    if (System.currentTimeMillis() - garbageTS > (1000 * 60) * 5) {
                        TINIOS.reboot();
                    }
                } else {
                    // A successful command clears the timer, so only an unbroken run of failures
                    // leads to the reboot.
                    garbageTS = -1;
                }
                // The watchdog is fed only when the exchange reaches a result; a timeout or
                // exception skips it.
                TINIOS.feedDeviceCommWatchdog();
                logger.trace("Res: {}", status);
                return status;
            } catch (Exception e) {
                logger.error("", e);
            }
            logger.debug("TIMEOUT EOE");
            return COMMAND_TIMEOUT;
        }
    }
    /**
     * timestamp of the first failed command since the last successful one, -1 if none.
     */
    long garbageTS = -1;
    long timer = 0;

    /**
     * Sends a command like a typist, writing bytes straight to the protocol port's streams outside
     * the Scheduler.
     */
    class Terminal {
        private static final int TIMEOUT = 10000;
        private static final int TYPEDELAY = 100;

        /**
         * Returns the received bytes once a read ends with etx, or null after 10 s; cmd must not
         * be null.
         */
        public byte[] terminalSend(byte[] cmd, String etx) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < cmd.length; i++) {
                try {
                    Thread.sleep(TYPEDELAY);
                    try {
                        outputStream.write(cmd[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (InterruptedException e) {
                }
            }
            // The buffered wrapper is local to each call, so bytes it has buffered but not
            // returned are lost when the call ends.
            BufferedInputStream buf = new BufferedInputStream(inputStream);
            buf.mark(500);
            long deadline = System.currentTimeMillis() + TIMEOUT;
            while (System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(20);
                    if (buf.available() > 0) {
                        byte[] bb = new byte[buf.available()];
                        buf.read(bb);
                        String s = new String(bb);
                        // The received bytes are decoded with the platform default charset only
                        // for the etx test; the raw bytes are returned.
                        if (s.endsWith(etx)) {
                            return bb;
                        } else {
                            // Rewinding to the mark means the next read returns the earlier bytes
                            // again plus anything new, so the suffix test sees the whole reply so
                            // far, as long as it stays within the 500-byte mark limit.
                            buf.reset();
                            buf.mark(500);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("Terminal timeout");
            // Bytes that arrived without etx are dropped on timeout.
            return null;
        }
    }
}
