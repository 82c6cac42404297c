/*
 * Program entry point for a device-monitoring daemon. main sets up remote syslog from Expertsh
 * settings and reads the serial device paths from the arguments, then loads the flash setup. run()
 * creates the shared VirtualUps and EventLog, starts the device driver through serial(), and
 * starts each enabled service either on its own thread or by adding it to the servers list. The
 * driver chosen in serial() is kept in the static field p, and every command method casts p to a
 * concrete driver type before sending to it. sstring() and getStatusColor() build a status line
 * and a colour from u, the active alarms and commLost. After startup, main polls a lock file once
 * a second and exits the process when the file appears.
 */
package com.galberio;

import static com.galberio.nsio.DefaultCommStatus.hasAlarm;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SyslogAppender;

import com.fenlavan.slush.Slush;
import com.fenlavan.system.DaemonPlus;
import com.galberio.OneWire.DriverOneWire;
import com.galberio.bacnet.Bacnet;
import com.galberio.data.VirtualUps;
import com.galberio.esxi.ESXiClient;
import com.galberio.esxi.ESXiPeriodicTestLogin;
import com.galberio.http.JSONwriter;
import com.galberio.jsontrap.JSONTrapPusher;
import com.galberio.nsio.BMS;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.galberio.nsio.GPSER;
import com.galberio.nsio.GPSER3;
import com.galberio.nsio.IRSER;
import com.galberio.nsio.Protocol;
import com.galberio.nsio.SENTR;
import com.galberio.nsio.SISER;
import com.galberio.nsio.SharedMemoryConsumer;
import com.galberio.nsio.VirtualGPSER;
import com.galberio.setup.Configuration;
import com.galberio.setup.Setup;
import com.galberio.sms.SmsMessager;
import com.galberio.snmp.SNMPv3;
import com.galberio.sshclient.SshClient;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is held in static fields, so drivers, servers and command handlers reach the same
 * VirtualUps, Protocol and EventLog; an instance is created only to call run.
 */
public class NetMan {

	/**
	 * Compile-time switches, all false; within this class only ETERNAL_DEBUG is read, in main.
	 */
	public static final boolean DEBUG = false;
	public static final boolean ENABLE_LOGMEM = false;
	public static final boolean ETERNAL_DEBUG = false;
	public static final boolean DEBUG_COMM = false;
	public static final boolean DEBUGPIN = false;
	public static final boolean ENABLE_VIRTUALGPSER = false;
	public static final boolean ENABLE_TEST1W = false;  //Test 1W
	public static final boolean ENABLE_MYHOME = false;
	public static final boolean DISABLE_WATCHDOG = false;
	public static final boolean HTTP_LOGIN_SKODA = false;
	public static final boolean CAGLIA_TCPSTRETTO = false;
	public static final boolean SIEMENS_PING = false;
	/**
	 * Default device path for the driver; main replaces it with args[0] only when that argument
	 * begins with "/dev", and serial() passes it to each driver constructor.
	 */
	public static String serial = "/dev/ttyAPP2";
	/**
	 * Overwritten by main with args[1] without any check on its form.
	 */
	public static String serial2 = "/dev/ttyAPP1";
	public static PrintStream debugOut;
	public static RandomAccessFile eternalDebugOut;
	/**
	 * Set from the "slave_bms_enable" setting in main; when true, run() starts a BMS thread.
	 */
	public static boolean slave_bms_enable = false;
	public static boolean email_event_send_ucom = false;
	/**
	 * True when the file /root/vendor exists at startup.
	 */
	public static boolean isVendorRiello = false;
	/**
	 * Read from the "override_serial" setting in run(), just before serial() is called.
	 */
	public static String OVERRIDE_SERIAL;
	/**
	 * When true, sstring forces the status to "Unknown" and the communication status to "Lost",
	 * overriding every other branch.
	 */
	public static boolean commLost = false;

	/**
	 * Drops the text silently while debugOut is null; nothing in this class assigns debugOut.
	 */
	public static void debugPrint(String val) {
		if (debugOut == null)
			return;
		debugOut.println(val);
	}
	public static boolean restartComm = false;
	/**
	 * Driver chosen by serial(); it is not assigned in device_json mode, and in that case the
	 * instanceof tests in the command methods all fail.
	 */
	public static Protocol p;
	/**
	 * Shared device data created in run() and handed to the drivers, Viewer, JSONwriter and the
	 * Modbus servers.
	 */
	public static VirtualUps u;
	/**
	 * First configuration record, kept after serial() has read the protocol name and speed from
	 * it.
	 */
	public static byte[] prtkBytes;
	public static Thread udp;
	/**
	 * A copy-on-write list, so the SNMP start thread can add to it while the main thread is also
	 * adding services, without explicit locking.
	 */
	public static CopyOnWriteArrayList<RielloServer> servers = new CopyOnWriteArrayList<>();
	public static RielloServer snmp;
	public static EventLog eventlog;
	public static LEDDriver ledDriver;
	static VirtualGPSER gs;
	/**
	 * Wall-clock start time in milliseconds, captured when the class is initialised.
	 */
	public static final long startTime = System.currentTimeMillis();
	public static final Logger logger = LoggerFactory.getLogger(NetMan.class);

	public static void main(String[] args) {
		logger.info("Netman started");
		
		// Requires Logback as the SLF4J binding and an appender named "SYSLOG" on the root logger;
		// otherwise the cast or the stop call throws before startup continues.
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		ch.qos.logback.classic.Logger rootLogger = lc.getLogger("root");
		SyslogAppender syslogAppender = (SyslogAppender) rootLogger.getAppender("SYSLOG");
        
        // Stopped first, so remote logging stays off unless the settings below supply a usable
        // host and port and start the appender again.
        syslogAppender.stop();
        
        if(Expertsh.getBool("syslog_enable")) {
	        try {
	        	String syslogHost = Expertsh.get("syslog_server");
	        	int syslogPort = Expertsh.getInt("syslog_port");
	        	// A non-empty host with port 514 starts the appender; an empty or null host, or
	        	// any port below 5 such as 3, logs an error and leaves it stopped.
	        	if (syslogHost == null || syslogHost.length()<1 || syslogPort<5) 
	        		logger.error("Remote syslog server or port invalid, service disabled");
	        	else {
	        		syslogAppender.setSyslogHost(syslogHost);
		        	syslogAppender.setPort(syslogPort);
		        	syslogAppender.start();
		        	logger.info("SYSLOG started");	
	        	}
			} catch (Exception e) {
				logger.error(null, e);
			}
        }
		
		// Checked once, at startup.
		NetMan.isVendorRiello = new File("/root/vendor").exists();
		try {
			// With ETERNAL_DEBUG set, this exception skips reading both settings and both
			// arguments, so the defaults above stay in force.
			if (ETERNAL_DEBUG) {
				throw new IOException();
			}
			NetMan.slave_bms_enable = Expertsh.getBool("slave_bms_enable");
			NetMan.email_event_send_ucom = Expertsh.getBool("email_event_send_ucom");
		
			// Needs at least two arguments; with fewer, ArrayIndexOutOfBoundsException is raised,
			// which the IOException handler does not catch, so main ends before load and run.
			if (args[0].startsWith("/dev")) {
				serial = args[0];
			}
			serial2 = args[1];
		} catch (IOException e) {
			logger.error(null, e);
		}
		try {
			// Called before load(); its return value is not used.
			Slush.getSystemVersion();
			// Flash setup must be read before run(), because run, serial and the is* predicates
			// all read Configuration.
			load();
			NetMan n = new NetMan();
			n.run();
			// Polled once a second forever; this loop is what keeps main alive after run returns.
			File restartLock = new File("/var/lock/RESTART_NETMAN_NOW");
			for (;;) {
				try {
					Thread.sleep(1000);
					// When the lock file appears, both lock files are deleted and a CHANGE_CONFIG
					// event is logged before the process exits, so a later start does not see the
					// same lock again.
					if (restartLock.exists()) {
						restartLock.delete();
						(new File("/var/lock/RESTART_NETMAN")).delete();
						eventlog.processEvent(VUEvent.CHANGE_CONFIG, true);
						end();
					}
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Always ends the JVM with exit status 1.
	 */
	public static void end() {
		System.exit(1);
	}

	public static void load() {
		Setup.readFlash(true);
	}

	/**
	 * u and eventlog are created first, because the driver and services started afterwards are
	 * given u and the command methods write to eventlog. An exception at any step is only logged,
	 * and every service after that step is left unstarted.
	 */
	public void run() {
		try {
			u = new VirtualUps();
			// start eventlog archiver///////////////////////
			eventlog = new EventLog();
			servers.add(eventlog);
			logger.info("EventLog started");
			// if 1W is enabled, start 1W thread
			if (Configuration.isEnabled1Wire()) {
				// 1-Wire sensors and device_json mode are mutually exclusive; with device_json
				// set, only an error is logged.
				if (Expertsh.getBool("device_json") == false) {
					logger.info("Starting sensors...");
					DriverOneWire d = new DriverOneWire(u);
					new Thread(d).start();
				} else {
					logger.error("1-Wire sensors inhibited because GMI mode is enabled!");
				}
			}
			OVERRIDE_SERIAL = Expertsh.get("override_serial");
			// serial() runs before the service checks, so p and the driver threads exist when
			// Modbus picks its variant.
			serial();
			Thread t = new Thread(new LEDDriver());
			t.start();
			Thread t2 = new Thread(new DaemonPlus());
			t2.start();
			Slush.initializeNetwork();
			checkEnableSNMP();
			// UDP and email are both skipped when isMPW() is true.
			if (!isMPW())
				checkEnableUDP();
			checkEnableHTTP();
			if (!isMPW())
				checkEnableEmail();
			checkEnableMODBus();
			checkEnableBacnet();
			checkEnableSMS();
			checkEnableJSONTrap();
			checkEnableSSHClient();
			checkEnableESXiClient();
			if(NetMan.slave_bms_enable == true) {
				Thread tbms = new Thread(new BMS());
				tbms.start();
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * In device_json mode, device data comes from a SharedMemoryConsumer thread and no driver is
	 * created. Otherwise the protocol name and speed are read from the first configuration record.
	 */
	public static void serial() throws Exception {
		if (Expertsh.getBool("device_json") == true) {
			new Thread(new SharedMemoryConsumer()).start();
		} else {
			prtkBytes = Configuration.dataUPSConf[0];// when netman starts
			// Bytes 6 and 7 are read as two ASCII digits; for example, a record beginning
			// "GPSER196" gives (57-48)*10 + (54-48) = 96.
			int speed = (prtkBytes[6] - '0') * 10 + (prtkBytes[7] - '0');
			// Upper-casing makes the prefix tests below case-insensitive.
			String prtk = new String(prtkBytes).toUpperCase();
			if (prtk.startsWith("GPSER1")) {
				// Each branch follows the same pattern: build the driver on serial and u, attach a
				// new DefaultCommStatus, and schedule its command set with a second argument of 0
				// or 1 before startComm is called.
				GPSER g = new GPSER(serial, System.out, u, speed);
				DefaultCommStatus commstatus = new DefaultCommStatus(u);
				g.setCommStatus(commstatus);
				g.scheduleCommand(g.getIdentification(), 0);
				g.scheduleCommand(g.getNominal(), 0);
				g.scheduleCommand(g.requestCode(), 1);
				g.scheduleCommand(g.requestPeak(), 1);
				g.scheduleCommand(g.requestExtended(), 1);
				g.scheduleCommand(g.debugStatus(), 1);
				g.scheduleCommand(g.debugExtended(), 1);
				g.scheduleCommand(g.requestStatus(), 1);
				g.scheduleCommand(g.requestModular(), 1);
				g.scheduleCommand(g.requestPanel(), 1);
				p = g;
			}else if (prtk.startsWith("GPSER5")) {
				GPSER g = new GPSER(serial, System.out, u, speed);
				DefaultCommStatus commstatus = new DefaultCommStatus(u);
				g.setCommStatus(commstatus);
				g.scheduleCommand(g.getIdentification(), 0);
				g.scheduleCommand(g.getNominal(), 0);
				g.scheduleCommand(g.requestExtended(), 1);
				g.scheduleCommand(g.requestStatus(), 1);
				g.scheduleCommand(g.requestModular(), 1);			
				g.scheduleCommand(g.requestUnit(), 1);
				g.scheduleCommand(g.requestPanel(), 1);
				p = g;
			}else if (prtk.startsWith("GPSER3")) {
				GPSER3 g = new GPSER3(serial, System.out,u,speed);
				DefaultCommStatus commstatus = new DefaultCommStatus(u);
				g.setCommStatus(commstatus);
				g.scheduleCommand(g.getIdentification(), 0);
				g.scheduleCommand(g.getNominal(), 0);
				g.scheduleCommand(g.requestStatus(), 1);
				p = g;
			} else if (prtk.startsWith("SENTR")) {
				SENTR s = new SENTR(serial, System.out,u,speed);
				DefaultCommStatus commstatus = new DefaultCommStatus(u);
				s.setCommStatus(commstatus);
				s.scheduleCommand(s.binaryMessage(), 0);
				p = s;
			} else if (prtk.startsWith("IRSER")) {
				IRSER i = new IRSER(serial, System.out,u,speed);
				DefaultCommStatus commstatus = new DefaultCommStatus(u);
				i.setCommStatus(commstatus);
				i.scheduleCommand(i.releaseVersion(0), 0);
				i.scheduleCommand(i.realTime(0), 1);
				i.scheduleCommand(i.status(0), 1);
				p = i;
			} else if(prtk.startsWith("SISER")) {
				SISER siser = new SISER(serial,System.out,u,speed);
				DefaultCommStatus commstatus = new DefaultCommStatus(u);
				siser.setCommStatus(commstatus);
				siser.scheduleCommand(siser.reRegistration(), 0);
				siser.scheduleCommand(siser.offlineEnquiry(), 0);
				siser.scheduleCommand(siser.sendAddress(), 0);
				siser.scheduleCommand(siser.readOnlyDescription(), 1);
				siser.scheduleCommand(siser.readID(), 1);
				p = siser;
				// SISER fills the software version with twelve spaces instead of querying it here.
				u.UPSSWVERSION = "            ".getBytes();
			}
			// Communication starts only after all commands are scheduled; PRTK then holds the
			// upper-cased record, and a Viewer thread is started on u.
			p.startComm();
			u.PRTK = prtk;
			Thread tv = new Thread(new Viewer(u));
			tv.start();
		}
	}

	public static void checkEnableSNMP() {
		if (Configuration.isEnabledSNMP())
			enableSNMP();
	}

	/**
	 * SNMP needs both Configuration.isEnabledSNMP() and the "snmp_enable" setting. SNMPv3 is
	 * constructed on its own thread, so its constructor does not hold up the rest of run().
	 */
	public static void enableSNMP() {
		if (Expertsh.getBool("snmp_enable") == true) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					SNMPv3 snmpv = new SNMPv3();
					servers.add(snmpv);
				}
			});
			t.start();
		}
	}

	public static void checkEnableUDP() {
		if (Configuration.isEnabledUDP())
			enableUDP();
	}

	public static void enableUDP() {
		// The thread is named "UDP", and the field keeps it so isEnabledUDP can check it.
		udp = new Thread(new Runnable() {
			@Override
			public void run() {
				logger.info("Starting UDP server");
				UdpLegacyServer uls = new UdpLegacyServer();
				uls.startserver();
			}
		}, "UDP");
		udp.start();
	}

	public static boolean isEnabledUDP() {
		// False both before enableUDP is called and after the server thread has ended.
		return udp != null && udp.isAlive();
	}

	public static void checkEnableHTTP() {
		if (Configuration.isEnabledHTTP())
			enableHTTP();
	}

	public static void enableHTTP() {
		System.out.print("[        Starting HTTP server...        ]" + "\r\n");
		boolean httpenabled = false;
		// Retries with no delay until creating and starting the JSONwriter thread throws no
		// exception.
		while (!httpenabled) {
			try {
				(new Thread(new JSONwriter(u))).start();
				httpenabled = true;
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		try {
			// The script is launched without waiting for it to finish; only a launch failure is
			// logged.
			Runtime.getRuntime().exec("/root/netman/extra/script/starthttp.sh");
		} catch (IOException ex) {
			logger.error("", ex);
		}
		logger.info("HTTP server started");
	}

	public static void checkEnableMODBus() {
		try {
			// The Modbus variant is chosen in order: IRSER first, then GPSER3 with UPSTYPE other
			// than '7', then GPSER3 with '7', and otherwise the generic Modbus, which is not given
			// u.
			if (Expertsh.getBool("modbus_enable") == true) {
				if (isIRSER()) {
					Thread t = new Thread(new ModbusIRMS(u));
					t.start();
				} else {
					if (isATSSTS()) {
						Thread t = new Thread(new ModbusSTS(u));
						t.start();
					} else {
						if (isPDU()) {
							Thread t = new Thread(new ModbusPDU(u));
							t.start();
						} else {
							Thread t = new Thread(new Modbus());
							t.start();
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void checkEnableBacnet() {
		if (Expertsh.getBool("bacnet_enable") == true) {
			try {
				logger.info("Starting BACNET");
				Thread t = new Thread(new Bacnet());
				t.start();
			} catch (Exception ex) {
				logger.error("", ex);
			}
		}
	}

	public static void checkEnableJSONTrap() {
		if (Expertsh.getBool("jsontrap_enable") == true) {
			logger.info("Starting JSONTrap");
			// Only registered in servers; no thread is started for it here.
			servers.add(new JSONTrapPusher());
		}
	}

	public static void checkEnableSSHClient() {
		if (Expertsh.getBool("ssh_client_enable") == true) {
			logger.info("Starting SSH client");
			// The same object is run on its own thread and also registered in servers.
			SshClient service = new SshClient();
			new Thread(service).start();
			servers.add(service);
		}
	}

	public static void checkEnableESXiClient() {
		if (Expertsh.getBool("esxi_client_enable") == true) {
			logger.info("Starting ESXi client");
			ESXiClient service = new ESXiClient();
			new Thread(service).start();
			servers.add(service);
			// A second thread, separate from the client, runs the periodic test login.
			ESXiPeriodicTestLogin test = new ESXiPeriodicTestLogin();
			new Thread(test).start();
		}
	}

	public static void checkEnableSMS() {
		if (Configuration.isEnabledSMS())
			enableSMS();
	}

	public static void enableSMS() {
		logger.info("Starting SMS service");
		// Registered in servers only.
		servers.add(new SmsMessager());
	}

	public static void checkEnableEmail() {
		if (Configuration.isEnabledEmail())
			enableEmail();
	}

	public static void enableEmail() {
		logger.info("Starting Email service");
		// The flag from Configuration.isEnabledSPAMmail() is passed to the constructor.
		servers.add(new Emailer2(Configuration.isEnabledSPAMmail()));
	}

	public static void enableMyHome() {
		// Not called from run().
		System.out.print("[      Starting MyHome service...       ]" + "\r\n");
		Thread t = new Thread(new MyHomeServer(u));
		t.start();
	}

	/**
	 * Captured once when NetMan is initialised, so a later replacement of accessMask with an array
	 * of different length is not reflected here.
	 */
	static int fireSize = com.galberio.setup.Configuration.accessMask.length;

	/**
	 * Check if "address" can be granted to have access.
	 */
	public static boolean grantAccessFor(byte[] address) {
		// Access is granted as soon as any mask matches. An exception, such as an address shorter
		// than four bytes, is printed and the result is false.
		try {
			for (int i = 0; i < fireSize; i++) {
				if (isAccessListGranted(address, Configuration.accessMask[i])) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean isAccessListGranted(byte[] address, byte[] access) {
		// an access byte of -1 (255) matches any value in that position
		if (((address[0] == access[0]) || (access[0]) == -1) && ((address[1] == (access[1]) || access[1] == -1)) && ((address[2] == (access[2]) || access[2] == -1)) && ((address[3] == (access[3]) || access[3] == -1)))
			return true;
		return false;
	}

	public static void commandShutdownRestore(int secShutdown, int minRestore, byte port) {
		// This uses its own "ups_shutdown_disable" switch rather than "ups_commands_disable".
		if (Expertsh.getBool("ups_shutdown_disable") == true) {
			return;
		}
		try {
			// A minRestore of 0xFFFF means shutdown only. The loop body runs once and then breaks.
			// The test is made before any clamping, so 0xFFFF never reaches the restore path.
			if (minRestore == 0xFFFF) {
				while (minRestore == 0xFFFF) {
					if (p instanceof GPSER) {
						GPSER g = (GPSER) p;
						eventlog.commandShutdownOutput(1);
						g.asyncExecute(g.commandShutdown(secShutdown));
					}
					if (p instanceof SENTR) {
						SENTR s = (SENTR) p;
						eventlog.commandShutdownOutput(1);
						s.asyncExecute(SENTR.commandShutdown(secShutdown));
					}
					if (p instanceof GPSER3) {
						GPSER3 g = (GPSER3) p;
						// A port of 65 ('A') is logged as output 9; any other port is logged as
						// port-48, so '3' (51) becomes 3.
						eventlog.commandShutdownOutput((port == 65 ? 9 : port - 48));
						g.asyncExecute(g.commandShutdown(port, secShutdown));
					}
					if (p instanceof IRSER) {
						IRSER i = (IRSER) p;
						// The low nibble gives the output number, so '3' (0x33) gives 3. It is
						// logged as 3, and then the zero-based socket 2 is switched.
						port &= 0xF;
						eventlog.commandShutdownOutput(port);
						port = (byte) (port - 1);
						i.changeSocket(port, (byte) 1, (byte) 0);
					}
					break;
				}
			} else {
				// Both values are capped at 0xF000 (61440); for example, minRestore 70000 becomes
				// 61440.
				if (minRestore > 0xF000) {
					minRestore = 0xF000;
				}
				if (secShutdown > 0xF000) {
					secShutdown = 0xF000;
				}
				if (p instanceof GPSER) {
					GPSER g = (GPSER) p;
					eventlog.commandRestoreOutput(1);
					g.asyncExecute(g.commandRestore(secShutdown, minRestore));
				}
				if (p instanceof SENTR) {
					SENTR s = (SENTR) p;
					eventlog.commandRestoreOutput(1);
					// SENTR receives the restart delay first, then the restore command with the
					// shutdown delay.
					s.asyncExecute(SENTR.setRestartDelay(minRestore));
					s.asyncExecute(SENTR.commandRestore(secShutdown));
				}
				if (p instanceof GPSER3) {
					GPSER3 g = (GPSER3) p;
					eventlog.commandRestoreOutput((port == 65 ? 9 : port - 48));
					g.asyncExecute(g.commandRestore(port, secShutdown, minRestore));
				}
				if (p instanceof IRSER) {
					IRSER i = (IRSER) p;
					port &= 0xF;
					eventlog.commandRestoreOutput(port);
					port = (byte) (port - 1);
					i.changeSocket(port, (byte) 0, (byte) 0);
				}
			}
		} catch (Exception e) {
			logger.error(null, e);
		}
	}

	/**
	 * IRSER ONLY!
	 */
	public static void commandReboot(byte port) {
		// Logs "switch input" here as well. Only an IRSER driver acts; for any other driver type,
		// nothing happens.
		logger.info("switch input");
		if (Expertsh.getBool("ups_commands_disable") == true) {
			logger.info("command disabled");
			return;
		}
		try {
			if (p instanceof IRSER) {
				// Uses the same port mapping as commandShutdownRestore: low nibble for the log,
				// minus one for the socket index.
				port &= 0xF;
				eventlog.commandRestoreOutput(port);
				port = (byte) (port - 1);
				IRSER irser = (IRSER) p;
				irser.resetSocket(port);
			}
		} catch (Exception ex) {
			logger.error(null, ex);
		}
	}

	public static void commandSwitchInput(byte input, byte output) {
		logger.info("switch input");
		if (Expertsh.getBool("ups_commands_disable") == true) {
			logger.info("command disabled");
			return;
		}
		try {
			// The cast is inside the try, so with any other driver type, the ClassCastException is
			// logged and nothing is sent.
			IRSER i = (IRSER) p;
			output &= 0xF;
			output = (byte) (output - 1);
			eventlog.commandSwitchInput();
			// The input letter becomes an index, so 'A' gives 0 and 'B' gives 1; output '2' (0x32)
			// becomes socket 1.
			i.changeSocket(output, (byte) (input - 'A'), (byte) 1);
		} catch (Exception e) {
			logger.error(null, e);
		}
	}

	public static void commandOff(char cabinet, char module) {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// The cast is outside the try, so if p is not a GPSER, ClassCastException reaches the
		// caller; cabinet and module are passed through unchanged.
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.commandOff(cabinet, module));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandPower(char cabinet, char module) {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// Same rule as commandOff: GPSER only, and the cast is outside the try.
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.commandPower(cabinet, module));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandTB() {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// GPSER only; the cast is outside the try.
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.testB());
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandTC() {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// GPSER only; the cast is outside the try.
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.testC());
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandDelete() {
		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		try {
			// Sent only for GPSER and SENTR; other drivers are ignored silently.
			if (p instanceof GPSER) {
				GPSER g = (GPSER) p;
				g.asyncExecute(g.commandDelete());
			}
			if (p instanceof SENTR) {
				SENTR s = (SENTR) p;
				s.asyncExecute(SENTR.commandDelete());
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public static void testBattery() {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// The event is logged before the command and whatever the driver type, even when no
		// command is then sent.
		if (Expertsh.getBool("log_test_battery") == true) {
			eventlog.processEvent(VUEvent.TEST_BATTERY, true);
		}
		try {
			if (p instanceof GPSER) {
				GPSER g = (GPSER) p;
				// GPSER gets the argument 5; SENTR's test takes no argument.
				g.asyncExecute(g.testBattery(5));
			}
			if (p instanceof SENTR) {
				SENTR s = (SENTR) p;
				s.asyncExecute(SENTR.testBattery());
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public static void testPanel() {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// GPSER only; other drivers are ignored.
		if (p instanceof GPSER) {
			GPSER g = (GPSER) p;
			try {
				g.asyncExecute(g.testPanel());
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}

	public static void commandOnBypass() {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// SENTR only; other drivers are ignored.
		if (p instanceof SENTR) {
			SENTR s = (SENTR) p;
			try {
				s.asyncExecute(s.commandOnBypass());
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}

	public static void commandOutputSwitch(int dev, int status) {

		if (Expertsh.getBool("ups_commands_disable") == true) {
			return;
		}
		// Status 1 switches the output on, and any other value switches it off; dev is truncated
		// to a byte.
		DriverOneWire.setOutput((byte) dev, (status == 1));
	}

	public static IRSER getIRSER() {
		return (IRSER) p;
	}

	/**
	 * The type predicates read the first configuration record; for example, "GPSER3..." has 'G' at
	 * index 0 and '3' at index 5.
	 */
	public static boolean isGPSER1() {
		return Configuration.dataUPSConf[0][5] == '1'
				&& (Configuration.dataUPSConf[0][0] == 'G'
				|| Configuration.dataUPSConf[0][0] == 'g');
	}

	public static boolean isATSSTS() {
		// GPSER3 devices split on UPSTYPE: '7' is treated as PDU and every other value as ATS/STS.
		return isGPSER3() && u.UPSTYPE != '7';
	}

	public static boolean isMPW() {
		return Configuration.dataUPSConf[0][5] == '5'
				&& (Configuration.dataUPSConf[0][0] == 'G'
				|| Configuration.dataUPSConf[0][0] == 'g');
	}

	public static boolean isPDU() {
		return isGPSER3() && u.UPSTYPE == '7';
	}

	public static boolean isGPSER3() {
		return Configuration.dataUPSConf[0][5] == '3'
				&& (Configuration.dataUPSConf[0][0] == 'G'
				|| Configuration.dataUPSConf[0][0] == 'g');
	}

	public static boolean isIRSER() {
		// A missing or empty record yields false instead of an exception.
		try {
			return Configuration.dataUPSConf[0][0] == 'I'
					|| Configuration.dataUPSConf[0][0] == 'i';
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isSISER() {
		try {
			// Tests the second character, so "SISER" matches ('I') while "IRSER" ('R') does not.
			return Configuration.dataUPSConf[0][1] == 'I'
					|| Configuration.dataUPSConf[0][1] == 'i';
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isSENTR() {
		try {
			// Only the first letter is tested, so any record starting with S passes, including one
			// starting "SISER".
			return Configuration.dataUPSConf[0][0] == 'S'
					|| Configuration.dataUPSConf[0][0] == 's';
		} catch (Exception e) {
			return false;
		}
	}
	

	public static boolean isSensors() {
		// True only while an IRSER driver has not finished initialising; p must be set for this
		// call.
		return isIRSER() && !p.isFinishedInit();
	}

	/** Possible status strings of the device */
	final static byte[][] stats = { "Unknown".getBytes(),
			"Stand-by                    ".getBytes(),
			"Load On Bypass              ".getBytes(),
			"Load On Inverter            ".getBytes(),
			"Battery Working             ".getBytes(),
			"---".getBytes(), "ECO-mode".getBytes(),
			"Phase shift                 ".getBytes(),
			"Normal operation            ".getBytes(),
			"Locked".getBytes(), "Fault".getBytes(), "Anomaly".getBytes(),
			"Load on source S1".getBytes(), "Load on source S2".getBytes(),
			"Manual bypass active".getBytes(), "Load off".getBytes(),
			"Shutdown active".getBytes(), "Shutdown imminent".getBytes(),
			"Source 1 bad".getBytes(), "Low input current".getBytes(),
			"Overload".getBytes(), "Power supply fault".getBytes(), };
	/**
	 * Holds a reference to one stats entry. getStatusColor compares with ==, so only arrays taken
	 * from stats match, and an equal copy would fall through to the default colour.
	 */
	public static byte[] status = stats[0];

	/**
	 * The first matching test wins. The S1/S2 alarm test sits before entries 14 to 21, so, for
	 * example, "Overload" with an S1 alarm gives orange rather than red. Entries 1, 3, 5, 6, 8, 12
	 * and 13 reach the default colour only when neither of those alarms is present.
	 */
	public static byte[] getStatusColor() {
		if (status == stats[0]) {
			return JSONwriter.colorGrigio;
		}

		if (status == stats[4]) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[7]) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[9]) {
			return JSONwriter.colorRosso;
		}
		if (status == stats[10]) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[11]) {
			return JSONwriter.colorBlu;
		}
		if (status == stats[2]) {
			return JSONwriter.colorBlu;
		}
		if (hasAlarm(VUEvent.S1_NOT_OK_A01) || hasAlarm(VUEvent.S2_NOT_OK_A02)) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[14]) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[15]) {
			return JSONwriter.colorGrigio;
		}
		if (status == stats[16]) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[17]) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[18]) {
			return JSONwriter.colorArancione;
		}
		if (status == stats[19]) {
			return JSONwriter.colorRosso;
		}
		if (status == stats[20]) {
			return JSONwriter.colorRosso;
		}
		if (status == stats[21]) {
			return JSONwriter.colorRosso;
		}
		return JSONwriter.colorAzzurro;
	}

	/**
	 * Communication text: index 0 is used normally, and index 1 once commLost is set.
	 */
	final static byte[][] cstats = { "OK   ".getBytes(), "Lost ".getBytes() };
	static byte[] comstatus = cstats[0];

	/**
	 * Resets both strings, then branches by driver type. Within a branch, later assignments
	 * override earlier ones, so the last matching test has the highest priority.
	 */
	public static void sstring() {
		status = stats[0];
		comstatus = cstats[0];
		if (NetMan.isGPSER3()) {
			// Starts at "Load on source S1", and switches to S2 when ONSOURCES1 is false.
			status = stats[12];
			if (!u.ONSOURCES1) {
				status = stats[13];
			}
			if (NetMan.isPDU()) {
				status = stats[8];
				// STATUSCODE positions 4 to 11 all equal to '0' give "Stand-by"; any alarm test
				// below still overrides it.
				if (u.STATUSCODE[4] == '0' &&
					u.STATUSCODE[5] == '0' &&
					u.STATUSCODE[6] == '0' &&
					u.STATUSCODE[7] == '0' &&
					u.STATUSCODE[8] == '0' &&
					u.STATUSCODE[9] == '0' &&
					u.STATUSCODE[10] == '0' &&
					u.STATUSCODE[11] == '0'
					)
					status = stats[1];
				if  (hasAlarm(VUEvent.SYNC_NOT_OK_A03)){
						status = stats[7];
				}
				if  (hasAlarm(VUEvent.LOW_INPUT_VOLTAGE_A01) || hasAlarm(VUEvent.HIGH_INPUT_VOLTAGE_A02)){
					status = stats[18];
			}
				if (DefaultCommStatus.mduManualBypass)
					status = stats[14];
				if (u.SHUTDOWNACTIVE)
					status = stats[16];
				if (u.SHUTDOWNIMMIN)
					status = stats[17];
				if (hasAlarm(VUEvent.LOW_INPUT_CURRENT_F09))
					status = stats[19];
				// The overload tests come last, so with SHUTDOWNIMMIN set and an F01 alarm active,
				// the result is "Overload".
				if (
						hasAlarm(VUEvent.OVERLOAD_LOCK1_L01) || 
						hasAlarm(VUEvent.OVERLOAD_LOCK2_L02) || 
						hasAlarm(VUEvent.OVERLOAD_LOCK3_L03) || 
						hasAlarm(VUEvent.OVERLOAD_LOCK4_L04) || 
						hasAlarm(VUEvent.OVERLOAD_LOCK5_L05) || 
						hasAlarm(VUEvent.OVERLOAD_LOCK6_L06) || 
						hasAlarm(VUEvent.OVERLOAD_LOCK7_L07) || 
						hasAlarm(VUEvent.OVERLOAD_LOCK8_L08))
					status = stats[9];
				if (
					    hasAlarm(VUEvent.OVERLOAD1_F01) || 
						hasAlarm(VUEvent.OVERLOAD2_F02) || 
						hasAlarm(VUEvent.OVERLOAD3_F03) || 
						hasAlarm(VUEvent.OVERLOAD4_F04) || 
						hasAlarm(VUEvent.OVERLOAD5_F05) || 
						hasAlarm(VUEvent.OVERLOAD6_F06) || 
						hasAlarm(VUEvent.OVERLOAD7_F07) || 
						hasAlarm(VUEvent.OVERLOAD8_F08))
					status = stats[20];
			} else {
				if (hasAlarm(VUEvent.SYNC_NOT_OK_A03))
				status = stats[7];
				// On non-PDU GPSER3, manual bypass is shown as "Load On Bypass" rather than
				// "Manual bypass active".
				if (DefaultCommStatus.mduManualBypass)
					status = stats[2];
				if (hasAlarm(VUEvent.POWERFAIL_AUX1_F11) || hasAlarm(VUEvent.POWERFAIL_AUX2_F12))
					status = stats[21];
				if (hasAlarm(VUEvent.OVERLOAD1_F01))
					status = stats[20];
			}
		} else if (isIRSER()) {
			status = stats[8];
			// A fault on input A or B takes precedence over a phase difference; all eight outputs
			// inactive then overrides both with "Stand-by".
			if (u.BLACKA || u.BLACKB) {
				status = stats[10];
			} else if (u.PHASEDIFF != 0)
				status = stats[7];
			boolean isOFF = true;
			for (int i = 0; i < 8; i++)
				if (!u.OUTNOTACTIVE[i])
					isOFF = false;
			if (isOFF)
				status = stats[1];
		} else {
			if (isGPSER1()) {
				if (u.BATTERYWORK) {
					if (u.BATTERYESTTIME < 0xFFF)
						status = stats[4];
					else
						status = stats[7];
				}
			}
			status = stats[0];
			// A set power-off timestamp (not -1) comes first, then ECO mode, battery operation and
			// bypass; if none applies, the load is on the inverter.
			if (DefaultCommStatus.timestampPoweredoff != -1)
				status = stats[1];
			else if (hasAlarm(VUEvent.ECO_MODE)) {
				status = stats[6];
			} else if (u.BATTERYWORK)
				status = stats[4];
			else if (u.ONBYPASS)
				status = stats[2];
			else
				status = stats[3];
		}
		// Applied after every branch, so lost communication always ends as "Unknown" with "Lost".
		if (commLost) {
			status = stats[0];
			comstatus = cstats[1];
		}
	}
}
