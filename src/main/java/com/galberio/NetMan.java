/*
 * Starts and ties together the UPS monitoring process. main sets up remote syslog, takes the
 * serial device paths from its two arguments, loads the stored configuration and calls run, then
 * keeps polling for a restart request file. run creates the shared VirtualUps model and comm
 * status that drivers and services receive, starts the data source chosen by serial(), and starts
 * each network service enabled in ConfigDB or Configuration, registering many of them in the
 * shared servers list. The static command methods pass shutdown, restore, test and mode requests
 * to the active protocol driver p after checking or casting its concrete type. sstring, iString
 * and getStatusColor turn the model, comm state and active alarms into an entry of the stats
 * table, its index and a display color.
 */
package com.galberio;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SyslogAppender;

import com.fenlavan.slush.Slush;
import com.fenlavan.system.DaemonPlus;
import com.fenlavan.system.TINIOS;
import com.galberio.OneWire.DriverOneWire;
import com.galberio.astarte.AstarteCommClient;
import com.galberio.bacnet.Bacnet;
import com.galberio.data.VirtualUps;
import com.galberio.esxi.ESXiManager;
import com.galberio.esxi.ESXiPeriodicTestLogin;
import com.galberio.esxi.SynetoManager;
import com.galberio.esxi.SynetoPeriodicTestLogin;
import com.galberio.http.JSONwriter;
import com.galberio.jsontrap.JSONTrapPusher;
import com.galberio.nsio.BMS;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.GPSER;
import com.galberio.nsio.GPSER3;
import com.galberio.nsio.IRSER;
import com.galberio.nsio.Protocol;
import com.galberio.nsio.SENTR;
import com.galberio.nsio.SISER;
import com.galberio.nsio.Serial;
import com.galberio.nsio.SharedMCMultimetro;
import com.galberio.nsio.SharedMemoryConsumer;
import com.galberio.nsio.Synchable;
import com.galberio.nsio.VirtualGPSER;
import com.galberio.nutanix.NutanixManager;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;
import com.galberio.setup.Setup;
import com.galberio.sms.SmsMessager;
import com.galberio.snmp.SNMPv3;
import com.galberio.sshclient.SshClient;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state here is static and shared by every thread started below; the single instance built in
 * main serves only to call run.
 */
public class NetMan {

	/**
	 * Compile-time switches, all false here; ENABLE_MYHOME gates a branch in run, which is
	 * therefore not reached.
	 */
	public static final boolean DEBUG = false;
	public static final boolean ENABLE_LOGMEM = false;
	public static final boolean ETERNAL_DEBUG = false;
	public static final boolean DEBUG_COMM = false;

	public static final boolean DEBUGPIN = false;
	public static final boolean ENABLE_VIRTUALGPSER = false;
	public static final boolean ENABLE_TEST1W = false;
	public static final boolean ENABLE_MYHOME = false;

	public static final boolean HTTP_LOGIN_SKODA = false;

	public static final boolean CAGLIA_TCPSTRETTO = false;

	/**
	 * Default device paths for the two serial lines; main replaces serial only when the first
	 * argument starts with /dev, and always replaces serial2 with the second argument.
	 */
	public static String serial = "/dev/ttyAPP2";
	public static String serial2 = "/dev/ttyAPP1";

	public static PrintStream debugOut;

	public static RandomAccessFile eternalDebugOut;

	public static boolean slave_bms_enable = false;

	public static boolean email_event_send_ucom = false;

	public static boolean isVendorRiello = false;

	/**
	 * When true, sstring and iString force the Unknown status (index 0) whatever the device state,
	 * and sstring also switches comstatus to Lost.
	 */
	public static boolean commLost;

	/**
	 * Returns without printing while debugOut is null, so callers need no check of their own.
	 */
	public static void debugPrint(String s) {
		if (NetMan.debugOut == null) {
			return;
		}
		NetMan.debugOut.println(s);
	}

	public static boolean restartComm = false;

	/**
	 * Active serial protocol driver, assigned only by the protocol selection thread in serial().
	 * It is null until that thread has matched a device prefix, and it stays null in the
	 * shared-memory modes; command methods test or cast its type before use.
	 */
	public static Protocol p;
	/**
	 * Shared device model created first in run; the drivers and services started afterwards all
	 * receive this instance, and the status methods below read it.
	 */
	public static VirtualUps u;

	public static DefaultCommStatus cs;

	public static byte[] prtkBytes;

	public static Thread udp;

	/**
	 * Services are added from several startup threads; the copy-on-write list lets readers iterate
	 * while additions happen, without locking.
	 */
	public static CopyOnWriteArrayList<RielloServer> servers = new CopyOnWriteArrayList<RielloServer>();

	/**
	 * Set from inside the thread started by enableSNMP, so it stays null until that thread has
	 * built the SNMPv3 service.
	 */
	public static RielloServer snmp;

	public static EventLog eventlog;

	public static LEDDriver ledDriver;

	static VirtualGPSER gs;

	public static String OVERRIDE_SERIAL;

	/**
	 * Captured once, when the class is initialized, and never updated.
	 */
	public static final long startTime = System.currentTimeMillis();

	public static final Logger logger = LoggerFactory.getLogger(NetMan.class);

	public static void main(String args[]) {
		logger.info("Netman started");

		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		SyslogAppender appender = (SyslogAppender) lc.getLogger("root")
				.getAppender("SYSLOG");

		// The appender is stopped unconditionally, so nothing reaches a remote syslog unless the
		// checks below pass and start it again.
		appender.stop();
		if (ConfigDB.getBool("syslog_enable")) {

			try {
				String syslogServer = ConfigDB.get("syslog_server");
				int syslogPort = ConfigDB.getInt("syslog_port");
				// A null or empty host, or a port below 5, disables remote syslog: port 514
				// passes, port 3 is rejected and only an error is logged.
				if (syslogServer == null || syslogServer.length() < 1
						|| syslogPort < 5) {
					logger.error("Remote syslog server or port invalid, service disabled");
				} else {
					appender.setSyslogHost(syslogServer);
					appender.setPort(syslogPort);
					appender.start();
					logger.info("SYSLOG started");
				}
			} catch (Exception e) {
				logger.error(null, e);
			}
		}

		// The vendor flag depends only on whether this file exists, not on its contents.
		isVendorRiello = new File("/root/vendor").exists();

		slave_bms_enable = ConfigDB.getBool("slave_bms_enable");
		email_event_send_ucom = ConfigDB.getBool("email_event_send_ucom");
		// Both arguments are required; with fewer than two, this indexing throws before the try
		// below, so main ends without starting anything.
		if (args[0].startsWith("/dev")) {
			serial = args[0];
		}
		serial2 = args[1];

		try {
			// Startup order is version query, stored configuration load, then run, which starts
			// all services and returns; this thread then stays in the restart loop for the life of
			// the process.
			Slush.getSystemVersion();
			load();
			NetMan netMan = new NetMan();

			netMan.run();

			// The main thread polls once a second for this lock file; when it appears, both lock
			// files are removed, a configuration-change event is logged and end() exits the
			// process.
			final File f = new File("/var/lock/RESTART_NETMAN_NOW");
			while (true) {
				try {
					Thread.sleep(1000);
					if (f.exists()) {
						f.delete();
						new File("/var/lock/RESTART_NETMAN").delete();
						eventlog.processEvent(DefaultCommStatus.VUEvent.CHANGE_CONFIG, true);
						end();
					}
				} catch (InterruptedException ex) {
					logger.error("", ex);
				}
			}
		} catch (Exception e) {
			// An exception from the version query or load ends main here, before run and the
			// restart watch are reached.
			logger.error("", e);
		}
	}

	/**
	 * Exits with status 1 whatever the reason, including the restart request handled in main.
	 */
	public static void end() {
		System.exit(1);
	}

	public static void load() {
		// load super stored configuration
		Setup.readFlash(true);
	}

	/**
	 * The model is built first because the comm status, event log, sensor driver and later
	 * services take u, and the event log becomes the first entry of servers. Services start in a
	 * fixed order; an exception from any step skips all later steps and leaves the threads already
	 * started running.
	 */
	public void run() {

		try {
			u = new VirtualUps();

			cs = new DefaultCommStatus(u);

			eventlog = new EventLog();

			servers.add(eventlog);
			logger.info("EventLog started");

			if (Configuration.isEnabled1Wire()) {
				// With device_json set, data comes from the shared-memory consumer started in
				// serial, so the sensor driver stays off.
				if (!ConfigDB.getBool("device_json")) {
					logger.info("Starting sensors...");
					DriverOneWire d = new DriverOneWire(u);
					new Thread(d).start();
				} else {
					logger.error("1-Wire sensors inhibited because GMI mode is enabled!");
				}
			}

			OVERRIDE_SERIAL = ConfigDB.get("override_serial");

			// serial returns as soon as its worker thread is started, so p can still be null while
			// the services below are being started.
			serial();

			ledDriver = new LEDDriver();
			new Thread(ledDriver).start();

			new Thread(new DaemonPlus()).start();

			Slush.initializeNetwork();

			checkEnableSNMP();
			
			// isMPW reads the configured device code directly, so the UDP server and the email
			// service are skipped for that device class without waiting for communication.
			if(!isMPW())
				checkEnableUDP();
			
			checkEnableHTTP();
			
			if(!isMPW())
				checkEnableEmail();
			
			checkEnableMODBus();
			checkEnableBacnet();
			checkEnableSMS();
			checkEnableJSONTrap();
			checkEnableSSHClient();
			checkEnableESXiClient();
			checkEnableSynetoClient();
			checkEnableNutanixClient();
			
			checkEnableAstarte();

			if (ENABLE_MYHOME) {
				enableMyHome();
			}

			if (slave_bms_enable) {
				new Thread(new BMS()).start();
			}

			SqliteSocketListen skserver = new SqliteSocketListen(1234);
			skserver.start();
			
			new Thread(new Viewer(u)).start();
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	/**
	 * Picks the data source: shared memory when device_json is set, the SharedMCMultimetro
	 * consumer when multimetr_enable is set, otherwise a thread that selects a serial protocol
	 * driver from the configured device code. Only this last path assigns p.
	 */
	public static void serial() throws Exception{
		if (ConfigDB.getBool("device_json")) {
			SharedMemoryConsumer sm = new SharedMemoryConsumer();
			new Thread(sm).start();

		} else if (ConfigDB.getBool("multimetr_enable")) {
			SharedMCMultimetro sharedM = new SharedMCMultimetro();
			new Thread(sharedM).start();
			
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						//PRTK
						prtkBytes = Configuration.dataUPSConf[0];
						// Bytes 6 and 7 of the code must be ASCII digits forming a two-digit
						// speed, so '1' and '9' give 1*10+9 = 19. A code shorter than 8 bytes
						// throws here; the catch below logs it, p stays null and no watchdog
						// thread starts.
						int speed = (prtkBytes[6] - '0') * 10
								+ (prtkBytes[7] - '0');
						// Uppercasing lets a lowercase code select the same driver; the uppercased
						// text is also stored in u.PRTK.
						final String prtk = new String(prtkBytes)
								.toUpperCase();
						u.PRTK = prtk;

						// Prefixes are tested in order and the first match wins. Each branch
						// queues its commands on the driver before startComm is called. GPSER1 and
						// GPSER5 both use the GPSER class and differ only in the commands queued.
						if (prtk.startsWith("GPSER1")) {// is UPS model GPSER1

							GPSER g = new GPSER(serial, System.out, u,
									speed);
							g.scheduleCommand(g.getIdentification(), Serial.INIT_COMMAND);
							g.scheduleCommand(g.getNominal(), Serial.INIT_COMMAND);
							g.scheduleCommand(g.requestCode(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestPeak(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestExtended(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.debugStatus(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.debugExtended(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestStatus(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestModular(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestPanel(), Serial.SCHEDULED_COMMAND);
							p = g;

						} else if (prtk.startsWith("GPSER5")) {// is UPS model
																						// GPSER5
							GPSER g = new GPSER(serial, System.out, u,
									speed);

							g.scheduleCommand(g.getIdentification(), Serial.INIT_COMMAND);
							g.scheduleCommand(g.getNominal(), Serial.INIT_COMMAND);

							g.scheduleCommand(g.requestExtended(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestStatus(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestModular(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestUnit(), Serial.SCHEDULED_COMMAND);
							g.scheduleCommand(g.requestPanel(), Serial.SCHEDULED_COMMAND);
							p = g;

						} else if (prtk.startsWith("GPSER3")) {// is UPS model
																						// GPSER3
							GPSER3 gs3 = new GPSER3(serial, System.out,
									u, speed);
							gs3.scheduleCommand(gs3.getIdentification(), Serial.INIT_COMMAND);
							gs3.scheduleCommand(gs3.getNominal(), Serial.INIT_COMMAND);
							gs3.scheduleCommand(gs3.requestStatus(), Serial.SCHEDULED_COMMAND);
							
							p = gs3;

						} else if (prtk.startsWith("SENTR")) {// is UPS model SENTR

							SENTR s = new SENTR(serial, System.out, u,
									speed);

							s.scheduleCommand(s.binaryMessage(), Serial.INIT_COMMAND);
							p = s;
						} else if (prtk.startsWith("IRSER")) {// is UPS model IRSER

							IRSER i = new IRSER(serial, System.out, u,
									speed);

							i.scheduleCommand(i.releaseVersion(0), Serial.INIT_COMMAND);
							i.scheduleCommand(i.realTime(0), Serial.SCHEDULED_COMMAND);
							i.scheduleCommand(i.status(0), Serial.SCHEDULED_COMMAND);

							p = i;
						} else if (prtk.startsWith("SISER")) {// is UPS model SISER

							SISER i = new SISER(serial, System.out, u,
									speed);

							i.scheduleCommand(i.reRegistration(), Serial.INIT_COMMAND);
							i.scheduleCommand(i.offlineEnquiry(), Serial.INIT_COMMAND);
							i.scheduleCommand(i.sendAddress(), Serial.INIT_COMMAND);
							i.scheduleCommand(i.readOnlyDescription(), Serial.SCHEDULED_COMMAND);
							i.scheduleCommand(i.readID(), Serial.SCHEDULED_COMMAND);

							p = i;

							// For this device the shared model's software version is set to 12
							// spaces.
							u.UPSSWVERSION = "            ".getBytes();
						}

						// startComm runs only after the command queues are filled; the clock
						// service that follows does nothing for drivers that are not Synchable.
						if (p != null) {
							p.startComm();
							// start clock utility service
							initSyncClockService();

						} else {
							logger
									.info("Protocol absent, therefore NOT started");
							// protocol not handled: keep feeding the device
							// watchdog

							new Thread(new Runnable() {
								public void run() {
									while (true) {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException ex) {
											logger.error(null, ex);
										}

										TINIOS.feedDeviceCommWatchdog();

									}
								}
							}).start();
						}

					} catch (Exception e) {
						logger.error(null, e);
					}
				}

			}).start();
		}
	}

	/**
	 * Once a day at 00:30 synchronizes the UPS clock with the Netman clock,
	 * if the NTP test succeeds.
	 */
	private static void initSyncClockService() {
		// Drivers that do not implement Synchable get no clock thread at all.
		if (!(p instanceof Synchable))
			return;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Date d = null;

				while (true) {
					d = new Date();
					try {
						// The wait first sleeps whole hours until the local hour reads 0, then
						// steps one minute at a time until the minute reads 30.
						while (d.getHours() != 0)
						{
							Thread.sleep(60000 * 60);
							d.setTime(System.currentTimeMillis());
						}
						while (d.getMinutes() != 30) {
							Thread.sleep(60000);
							d.setTime(System.currentTimeMillis());
						}

						// waitFor blocks this thread until the script ends; only exit code 0
						// triggers the sync, and any other code skips this cycle.
						Process pr = Runtime
								.getRuntime()
								.exec("/run/netman/extra/bin/testNTP.sh");

						pr.waitFor();
						if (pr.exitValue() == 0) {

							// ntp reachable
							logger.info("Synched Netman and UPS clocks");
							// The date is refreshed so the driver receives the time after the
							// script ran, not the time at which the wait ended.
							d.setTime(System.currentTimeMillis());
							((Synchable) p).syncUpsClock(d);

						}

						// Sleeping an hour moves past minute 30, so the same minute cannot trigger
						// a second sync.
						Thread.sleep(60000 * 60);

					} catch (Exception ex) {
						// Any failure, including a script that cannot be launched, is logged and
						// the loop starts over with a fresh date.
						logger.error("", ex);
					}

				}
			}
		});
		t.start();

	}


	public static void checkEnableSNMP() {
		if (Configuration.isEnabledSNMP()) {
			enableSNMP();
		}
	}

	public static void enableSNMP() {
		// The SNMP service is built on its own thread, so snmp and its servers entry appear only
		// after that thread runs; code that reads them right after enableSNMP returns may still
		// see null.
		Thread t = new Thread(new Runnable() {

			public void run() {
				SNMPv3 snmpv3 = new SNMPv3();
				snmp = snmpv3;
				servers.add(snmpv3);
			}
		});
		t.start();

	}

	public static void checkEnableUDP() {

		if (Configuration.isEnabledUDP()) {
			enableUDP();

		}
	}

	public static void enableUDP() {
		// The thread is named UDP and kept in udp so that isEnabledUDP can report whether it is
		// still alive.
		udp = new Thread(new Runnable() {

			public void run() {
				logger.info("Starting UDP server");
				final UdpLegacyServer uls = new UdpLegacyServer();
				uls.startserver();
			}
		}, "UDP");
		udp.start();
	}

	public static boolean isEnabledUDP() {
		// False before enableUDP has been called, and again once the server thread has returned.
		return udp != null && udp.isAlive();
	}

	public static void checkEnableHTTP() {
		if (Configuration.isEnabledHTTP()) {
			enableHTTP();

		}
	}

	public static void enableHTTP() {
		System.out.print("[        Starting HTTP server...        ]\r\n");
		// The loop repeats, with no limit on attempts, until creating and starting the writer
		// thread completes without an exception.
		boolean retry = true;

		while (retry) {
			try {
				new Thread(new JSONwriter(u)).start();
				retry = false;
			} catch (Exception e) {
				logger.error("", e);
			}

		}

		try {
			// The start script is launched but not awaited; a failure to launch is only logged,
			// and the success message below is still written.
			Runtime.getRuntime().exec(
					"/run/netman/extra/script/starthttp.sh");
		} catch (IOException e) {
			logger.error("", e);
		}
		logger.info("HTTP server started");
	}

	
	public static void checkEnableMODBus() {
		try {
			if(!ConfigDB.getBool("modbus_enable"))
				return;
			
				// The Modbus variant follows the device type, with IRSER checked first. Anything
				// unmatched gets the generic server. GPSER3 tells its type ('7' = PDU) in its
				// identification answer: wait up to 10 s for it.
				for (int i = 0; i < 100 && isGPSER3() && u.UPSTYPE == '?'; i++)
					Thread.sleep(100);
				// If UPSTYPE is still '?' after the wait, isATSSTS returns true because '?' is not
				// '7', so the ModbusSTS server is chosen.
				if (isIRSER()) {
					new Thread(new ModbusIRMS(u)).start();
				}
				else if(isATSSTS())
				{
					new Thread(new ModbusSTS(u)).start();
				}
				else if (isPDU())
				{
					new Thread(new ModbusPDU(u)).start();
				}
				else {
					new Thread(new Modbus()).start();
				}

		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void checkEnableBacnet() {
		if (ConfigDB.getBool("bacnet_enable") == true) {
			try {
				logger.info("Starting BACNET");
				new Thread(new Bacnet()).start();
			} catch (Exception ex) {
				logger.error("", ex);
			}
		}
	}

	public static void checkEnableJSONTrap()
	{
		if(ConfigDB.getBool("jsontrap_enable")){
			logger.info("Starting JSONTrap");
			// The pusher is only registered in servers; no thread is started for it here.
			servers.add(new JSONTrapPusher());
		}
	}

	public static void checkEnableSSHClient() {

		// This method and the two manager checks after it have no try; an exception while starting
		// a client reaches the catch in run and skips every service after it.
		if (ConfigDB.getBool("ssh_client_enabled")) {
			logger.info("Starting SSH client");

			SshClient service = SshClient.start();
			servers.add(service);

			new Thread(new CredentialsTester()).start();
		}

	}

	public static void checkEnableESXiClient() {

		if (ConfigDB.getBool("esxi_client_enable")) {
			logger.info("Starting ESXi client");

			// The manager runs on its own thread and is also registered in servers; a separate
			// periodic login test thread starts beside it.
			ESXiManager service = new ESXiManager(true);
			new Thread(service).start();
			servers.add(service);
			
			ESXiPeriodicTestLogin test = new ESXiPeriodicTestLogin();
			new Thread(test).start();
		}

	}
	
	public static void checkEnableSynetoClient() {

		if (ConfigDB.getBool("syneto_client_enable")) {
			logger.info("Starting Syneto client");

			SynetoManager service = new SynetoManager(true);
			new Thread(service).start();
			servers.add(service);
			
			SynetoPeriodicTestLogin test = new SynetoPeriodicTestLogin();
			new Thread(test).start();
		}

	}
	
	public static void checkEnableNutanixClient(){
		if (ConfigDB.getBool("nutanix_client_enable")) {
			logger.info("Starting Nutanix client");

			// Unlike the two clients above, no periodic login test is started here.
			NutanixManager service = new NutanixManager();
			new Thread(service).start();
			servers.add(service);
			
		}
	}
	
	public static void checkEnableAstarte() {

		if (ConfigDB.getBool("astarte_enable")) {

			logger.info("Starting Astarte client");

			try {
				// A failure while building the client is logged and startup continues with the
				// next step.
				AstarteCommClient astarte = new AstarteCommClient();
				new Thread(astarte).start();
			} catch (Exception ex) {
				logger.error("", ex);
			}

		}

	}
	


	public static void checkEnableSMS() {
		if (Configuration.isEnabledSMS()) {
			enableSMS();

		}
	}

	public static void enableSMS() {
		logger.info("Starting SMS service");
		servers.add(new SmsMessager());
	}

	public static void checkEnableEmail() {

		if (Configuration.isEnabledEmail()) {
			enableEmail();
		}
	}

	public static void enableEmail() {
		logger.info("Starting Email service");
		servers.add(new Emailer2(Configuration.isEnabledSPAMmail()));
	}

	public static void enableMyHome() {
		System.out.print("[      Starting MyHome service...       ]\r\n");

		new Thread(new MyHomeServer(u)).start();
	}

	public static void commandShutdownRestore(int secShutdown, int minRestore,
			byte port1) {
		// This command is gated by ups_shutdown_disable, not by ups_commands_disable as the other
		// commands are. The log backup script is launched first and not awaited.
		if (ConfigDB.getBool("ups_shutdown_disable")) {
			return;
		}
		try {

			Runtime.getRuntime().exec("/run/netman/extra/script/backupLogs.sh");

			if (minRestore == '\uFFFF') {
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
					// GPSER3 ports arrive as ASCII: 'A' (0x41) is logged as output 9 and a digit
					// such as '3' as 3, while the raw byte goes to the driver unchanged.
					eventlog.commandShutdownOutput((port1 == 0x41 /* A */) ? 9
							: port1 - '0');
					g.asyncExecute(g.commandShutdown(port1, secShutdown));
				}
				if (p instanceof IRSER) {
					IRSER i = (IRSER) p;
					// IRSER ports are ASCII digits: '3' (0x33) & 0xf gives 3, which is logged as
					// output 3 and then decremented to the zero-based socket 2 for the driver.
					port1 &= 0xf;
					eventlog.commandShutdownOutput(port1);
					port1--;
					i.changeSocket(port1, (byte) 1, (byte) 0);
				}
			} else {
				// Both delays are capped at 0xf000 (61440): 70000 becomes 61440, while 100 passes
				// unchanged.
				if (minRestore > 0xf000) {
					minRestore = 0xf000;
				}
				if (secShutdown > 0xf000) {
					secShutdown = 0xf000;
				}
				if (p instanceof GPSER) {
					GPSER g = (GPSER) p;

					eventlog.commandRestoreOutput(1);
					g.asyncExecute(g.commandRestore(secShutdown, minRestore));
				}
				if (p instanceof SENTR) {
					SENTR s = (SENTR) p;

					eventlog.commandRestoreOutput(1);
					// For this driver the restart delay is sent as a separate command, ahead of
					// the restore command.
					s.asyncExecute(SENTR.setRestartDelay(minRestore));
					s.asyncExecute(SENTR.commandRestore(secShutdown));
				}
				if (p instanceof GPSER3) {
					GPSER3 g = (GPSER3) p;

					eventlog.commandRestoreOutput((port1 == 0x41 /* A */) ? 9
							: port1 - '0');
					g.asyncExecute(g.commandRestore(port1, secShutdown,
							minRestore));
				}
				if (p instanceof IRSER) {
					IRSER i = (IRSER) p;
					port1 &= 0xf;
					eventlog.commandRestoreOutput(port1);
					port1--;
					i.changeSocket(port1, (byte) 0, (byte) 0);
				}

			}
		} catch (Exception e) {
			logger.error(null, e);
		}
	}

	public static void commandReboot(byte port2) {
		logger.info("switch input");
		if (ConfigDB.getBool("ups_commands_disable")) {
			logger.info("command disabled");
			return;

		}
		try {
			// Only an IRSER driver reacts. The port is converted as in commandShutdownRestore, so
			// '2' is logged as 2 and socket 1 is reset.
			if (p instanceof IRSER) {
				port2 &= 0xf;
				eventlog.commandRestoreOutput(port2);
				port2--;
				((IRSER) p).resetSocket(port2);
			}
		} catch (Exception ex) {
			logger.error(null, ex);
		}
	}

	public static void commandSwitchInput(byte sourceInput, byte port3) {
		logger.info("switch input");
		if (ConfigDB.getBool("ups_commands_disable")) {
			logger.info("command disabled");
			return;

		}

		try {
			// The cast is unchecked: with another driver, or none, the cast or the call throws and
			// the exception is only logged. sourceInput is a letter, so 'A' gives 0 and 'B' gives
			// 1.
			IRSER i = (IRSER) p;
			port3 &= 0xf;
			port3--;
			eventlog.commandSwitchInput();

			i.changeSocket(port3, (byte) (sourceInput - 'A'), (byte) 1);

		} catch (Exception e) {
			logger.error(null, e);
		}
	}

	public static void commandOff(char cabinet, char module) {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		// The GPSER commands that follow share this pattern: the cast sits outside the try, so a
		// driver of another type throws ClassCastException to the caller, while a null p passes
		// the cast and then fails inside the try, where it is logged.
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.commandOff(cabinet, module));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandPower(char cabinet, char module) {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.commandPower(cabinet, module));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandMode(char high, char low) {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;
		}

		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.commandMode(high, low));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	/**
	 * Overload that takes a cabinet, a module and a parameter; it logs the request before sending
	 * it.
	 */
	public static void commandMode(char cabinet, char module, final int par) {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;
		}

		logger.info("Changing command mode {} {} {}", cabinet, module, par);
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.commandMode(cabinet, module, par));
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandTB() {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.testB());
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandTC() {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		GPSER g = (GPSER) p;
		try {
			g.asyncExecute(g.testC());
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void commandDelete() {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}

		try {
			// Only GPSER and SENTR drivers get a delete command; any other driver ignores the
			// call.
			if (p instanceof GPSER) {
				GPSER g = (GPSER) p;
				g.asyncExecute(g.commandDelete());
			}

			if (p instanceof SENTR) {
				SENTR s = (SENTR) p;
				s.asyncExecute(SENTR.commandDelete());

			}

		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	/**
	 * These two battery test commands are not gated by ups_commands_disable and act only on a
	 * SENTR driver.
	 */
	public static void testBatteryIll() {

		try {

			if (p instanceof SENTR) {
				SENTR s = (SENTR) p;
				s.asyncExecute(SENTR.testBatteryIll());
			}

		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void testBatteryIllStop() {

		try {

			if (p instanceof SENTR) {
				SENTR s = (SENTR) p;
				s.asyncExecute(SENTR.testBatteryIllStop());
			}

		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void testBattery() {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		// The event is logged before the command is sent, so it is recorded even if sending fails.
		if (ConfigDB.getBool("log_test_battery")) {
			eventlog.processEvent(DefaultCommStatus.VUEvent.TEST_BATTERY, true);
		}

		try {
			if (p instanceof GPSER) {
				GPSER g = (GPSER) p;
				g.asyncExecute(g.testBattery((byte) 5));
			}
			if (p instanceof SENTR) {
				SENTR s = (SENTR) p;
				s.asyncExecute(SENTR.testBattery());
			}
		} catch (Exception ex) {
			logger.error("", ex);
		}
	}

	public static void testPanel() {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		if (p instanceof GPSER) {
			GPSER g = (GPSER) p;
			try {
				g.asyncExecute(g.testPanel());
			} catch (Exception ex) {
				logger.error("", ex);
			}
		}
	}
	
	public static void commandOnBypass() {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		if (p instanceof SENTR) {
			SENTR s = (SENTR) p;

			try {
				s.asyncExecute(s.commandOnBypass());
			} catch (Exception ex) {
				logger.error("", ex);
			}
		}
	}

	public static void commandOutputSwitch(int output, int value) {
		if (ConfigDB.getBool("ups_commands_disable")) {
			return;

		}
		// A value of 1 passes true; any other value, 0 included, passes false.
		DriverOneWire.setOutput((byte) output, value == 1);
	}

	public static IRSER getIRSER() {
		return (IRSER) p;
	}

	public static boolean isGPSER1() {
		// The family tests read the configured code: an uppercase 'G' first selects the family by
		// the digit at index 5, so "GPSER3" matches only isGPSER3. A lowercase 'g' first makes
		// isGPSER1, isMPW and isGPSER3 all true at once.
		return (Configuration.dataUPSConf[0][5] == '1' && Configuration.dataUPSConf[0][0] == 'G')
				|| Configuration.dataUPSConf[0][0] == 'g';
	}

	public static boolean isATSSTS() {
		// u.UPSTYPE is '?' until the device type is known, and during that time this returns true
		// for any GPSER3 device.
		return isGPSER3() && u.UPSTYPE != '7';
	}

	/**
	 * Read once, at class initialization, from the length of Configuration.accessMask;
	 * grantAccessFor loops over this count.
	 */
	static int fireSize = com.galberio.setup.Configuration.accessMask.length;

	/**
	 * Check if "address" can be granted to have access.
	 */
	public static boolean grantAccessFor(byte[] address) {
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

	/**
	 * Only the first four bytes are compared; because -1 is the wildcard, a mask cannot require
	 * the value 255 without accepting every other value in that position too.
	 */
	private static boolean isAccessListGranted(byte[] address, byte[] access) {
		// an access byte of -1 (255) matches any value in that position
		if (((address[0] == access[0]) || (access[0]) == -1) && ((address[1] == (access[1]) || access[1] == -1)) && ((address[2] == (access[2]) || access[2] == -1)) && ((address[3] == (access[3]) || access[3] == -1)))
			return true;
		return false;
	}

	public static boolean isMPW() {
		// True for codes with 'G' first and '5' at index 5, the same position that isGPSER1 and
		// isGPSER3 test.
		return (Configuration.dataUPSConf[0][5] == '5' && Configuration.dataUPSConf[0][0] == 'G')
				|| Configuration.dataUPSConf[0][0] == 'g';
	}

	public static boolean isPDU() {
		return isGPSER3() && u.UPSTYPE == '7';
	}

	public static boolean isGPSER3() {
		return (Configuration.dataUPSConf[0][5] == '3' && Configuration.dataUPSConf[0][0] == 'G')
				|| Configuration.dataUPSConf[0][0] == 'g';
	}

	public static boolean isIRSER() {
		// An exception while reading the code, for example from a missing or empty entry, yields
		// false.
		try {
			return Configuration.dataUPSConf[0][0] == 'I' || Configuration.dataUPSConf[0][0] == 'i';

		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isSISER() {
		try {
			return Configuration.dataUPSConf[0][1] == 'I' || Configuration.dataUPSConf[0][1] == 'i';

		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isSENTR() {
		try {
			// Matches codes starting with SEN in any letter case; isSensors below differs only in
			// its third letter, S.
			if ((Configuration.dataUPSConf[0][0] == 'S' || Configuration.dataUPSConf[0][0] == 's')
					&& (Configuration.dataUPSConf[0][1] == 'E' || Configuration.dataUPSConf[0][1] == 'e')
					&& (Configuration.dataUPSConf[0][2] == 'N' || Configuration.dataUPSConf[0][2] == 'n'))

				return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static boolean isSensors() {
		try {
			if ((Configuration.dataUPSConf[0][0] == 'S' || Configuration.dataUPSConf[0][0] == 's')
					&& (Configuration.dataUPSConf[0][1] == 'E' || Configuration.dataUPSConf[0][1] == 'e')
					&& (Configuration.dataUPSConf[0][2] == 'S' || Configuration.dataUPSConf[0][2] == 's'))
				return true;
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Status texts indexed 0 to 21. iString returns these indices and sstring stores the entry
	 * itself, so the order must not change. Some entries carry trailing spaces and others do not.
	 */
	static final byte[][] stats = { "Unknown".getBytes(),// 0
			"Stand-by                    ".getBytes(), "Load On Bypass              ".getBytes(), // 2
			"Load On Inverter            ".getBytes(), // 3
			"Battery Working             ".getBytes(), "---".getBytes(), // 5
			"ECO-mode".getBytes(), // 6
			"Phase shift                 ".getBytes(), // 7
			"Normal operation            ".getBytes(), // 8
			"Locked".getBytes(), "Fault".getBytes(), "Anomaly".getBytes(), // 11
			"Load on source S1".getBytes(), // 12
			"Load on source S2".getBytes(), "Manual bypass active".getBytes(),
			"Load off".getBytes(), // 15
			"Shutdown active".getBytes(), // 16
			"Shutdown imminent".getBytes(), "Source 1 bad".getBytes(),
			"Low input current".getBytes(),
			"Overload".getBytes(), "Power supply fault".getBytes() };
	/**
	 * getStatusColor compares this by reference with the stats entries, so it must hold an entry
	 * of stats itself; an equal copy would fall through to the default color.
	 */
	public static byte status[] = stats[0];

	/**
	 * Communication status texts: index 0 is OK and index 1 is Lost.
	 */
	static final byte[][] cstats = { "OK   ".getBytes(),//0
			"Lost ".getBytes() };

	/**
	 * Starts as OK; sstring switches it to Lost whenever commLost is set.
	 */
	static byte comstatus[] = cstats[0];

	public static byte[] getStatusColor() {
		
		// Checks run top to bottom and the first match wins. The S1/S2 alarm check comes before
		// indices 14 to 21, so those statuses take its color while either alarm is active:
		// Overload (20) with S1_NOT_OK_A01 raised returns colorArancione rather than colorRosso.
		// Statuses with no branch of their own, such as 3 or 8, get colorAzzurro unless one of
		// those alarms is active.
		byte colorRosso[] =JSONwriter.colorRosso;
		byte colorArancione[] =JSONwriter.colorArancione;
		byte colorAzzurro[] =JSONwriter.colorAzzurro;
		byte colorGrigio[] =JSONwriter.colorGrigio;
		byte colorBlu[] =JSONwriter.colorBlu;
		if(status==stats[0]){
			return colorGrigio;
		}
		else if(status==stats[4]||status==stats[7]){
			return colorArancione;
		}
		else if(status==stats[9]){
			return colorRosso;
		}else if(status==stats[10]){
			return colorArancione;
		}
		else if(status==stats[11]){
			return colorBlu;
		}
		else if(status==stats[2]){
			return colorBlu;
		}
		else if(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.S1_NOT_OK_A01)||
				DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.S2_NOT_OK_A02)){
			return colorArancione;
		}
		else if(status==stats[14]){
			return colorArancione;
		}
		else if(status==stats[15]){
			return colorGrigio;
		}
		else if(status==stats[16]){
			return colorArancione;
		}
		else if(status==stats[17]){
			return colorArancione;
		}
		else if(status==stats[18]){
			return colorArancione;
		}
		else if(status==stats[19]){
			return colorRosso;
		}
		else if(status==stats[20]){
			return colorRosso;
		}
		else if(status==stats[21]){
			return colorRosso;
		}
		else{		
			return colorAzzurro;				
		}		
	}
	
	
	public static void sstring() {

		// Each test below may overwrite status, so within a branch the last matching condition
		// wins: for a PDU, an overload alarm gives Overload (20) even when a lock alarm has
		// already set Locked (9). iString repeats this logic with indices and must be kept in
		// step.
		if (isGPSER3()) {

			// A GPSER3 device starts from load on S1 or S2 according to u.ONSOURCES1; a PDU
			// replaces that with Normal operation.
			status = stats[12];

			if (!u.ONSOURCES1) {
				status = stats[13];
			}

			if (isPDU()) {
				status = stats[8];
				// Stand-by needs all eight status code bytes at indices 4 to 11 to be ASCII '0'
				// (0x30), so STATUSCODE must hold at least 12 bytes.
				if ((u.STATUSCODE[4] == 0x30)
						&& (u.STATUSCODE[5] == 0x30)
						&& (u.STATUSCODE[6] == 0x30)
						&& (u.STATUSCODE[7] == 0x30)
						&& (u.STATUSCODE[8] == 0x30)
						&& (u.STATUSCODE[9] == 0x30)
						&& (u.STATUSCODE[10] == 0x30)
						&& (u.STATUSCODE[11] == 0x30)) {
					status = stats[1];
				}
				
				
				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03)) {
					status = stats[7];
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01) || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_VOLTAGE_A02)) {
					status = stats[18];
				}
				
				if (DefaultCommStatus.mduManualBypass) {
					status = stats[14];
				}

				if (u.SHUTDOWNACTIVE) {
					status = stats[16];
				}

				if(u.SHUTDOWNIMMIN)
				{
					status = stats[17];
				}
				
				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_CURRENT_F09)) {
					status = stats[19]; // Low input current
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK1_L01)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK2_L02)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK3_L03)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK4_L04)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK5_L05)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK6_L06)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK7_L07)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK8_L08)) {
				
					status = stats[9]; // Locked
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD1_F01) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD2_F02) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD3_F03) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD4_F04) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD5_F05) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD6_F06) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD7_F07) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD8_F08)){

					status = stats[20]; // Overload
				}

				
			} else {

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03)) {
					status = stats[7];
				}

				if (DefaultCommStatus.mduManualBypass) {
					// Here manual bypass maps to Load On Bypass (2), not to entry 14 as it does
					// for a PDU.
					status = stats[2];
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX1_F11) || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX2_F12)) {
					status = stats[21]; // Power supply fault
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD1_F01)){
					status = stats[20];
				}

			}
		} else if (isIRSER()) {
			status = stats[8];

			// Fault when either BLACKA or BLACKB is set; otherwise a nonzero PHASEDIFF gives Phase
			// shift.
			if (u.BLACKA || u.BLACKB) {
				status = stats[10];
			} else {
				if (u.PHASEDIFF != 0) {
					status = stats[7];
				}

			}

			boolean isOFF = true;
			for (int i = 0; i < 8; i++) {
				if (!u.OUTNOTACTIVE[i]) {
					isOFF = false;
				}
			}
			// Stand-by overrides the result above only when all eight outputs report not active; a
			// single active output keeps the earlier status.
			if (isOFF) {
				status = stats[1];
			}
		} else {

			if (isGPSER1()) {
				if (u.BATTERYWORK) {
					if (u.BATTERYESTTIME < 4095) {
						status = stats[4];
					} else {
						status = stats[7];
					}
				}
			}

			status = stats[0];

			// The chain below decides the status for these devices in priority order: a
			// powered-off timestamp other than -1, then ECO mode, battery work and bypass, and
			// otherwise Load On Inverter.
			if (DefaultCommStatus.timestampPoweredoff != -1) {
				status = stats[1];
			} else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE)) {
				status = stats[6];
			} else if (u.BATTERYWORK) {
				status = stats[4];
			} else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)) {
				status = stats[2];
			} else {
				status = stats[3];
			}
		}
		// Lost communication overrides whatever was derived above.
		if (commLost) {
			status = stats[0];
			comstatus = cstats[1];
		}
	}

	public static int iString() {
		// Returns the index into stats that sstring would choose, without touching status or
		// comstatus. A GPSER3 device that is not a PDU, not on source S1 and with no alarms gives
		// 13.
		int i = 0;

		if (isGPSER3()) {

			i = 12;

			if (!u.ONSOURCES1) {
				i = 13;
			}

			if (isPDU()) {
				i = 8;
				if ((u.STATUSCODE[4] == 0x30)
						&& (u.STATUSCODE[5] == 0x30)
						&& (u.STATUSCODE[6] == 0x30)
						&& (u.STATUSCODE[7] == 0x30)
						&& (u.STATUSCODE[8] == 0x30)
						&& (u.STATUSCODE[9] == 0x30)
						&& (u.STATUSCODE[10] == 0x30)
						&& (u.STATUSCODE[11] == 0x30)) {
					i = 1;
				}
				
				
				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03)) {
					i = 7;
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01) || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.HIGH_INPUT_VOLTAGE_A02)) {
					i = 18;
				}
				
				if (DefaultCommStatus.mduManualBypass) {
					i = 14;
				}

				if (u.SHUTDOWNACTIVE) {
					i = 16;
				}

				if(u.SHUTDOWNIMMIN)
				{
					i = 17;
				}
				
				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_CURRENT_F09)) {
					i = 19; // Low input current
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK1_L01)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK2_L02)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK3_L03)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK4_L04)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK5_L05)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK6_L06)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK7_L07)||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK8_L08)) {
				
					i = 9; // Locked
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD1_F01) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD2_F02) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD3_F03) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD4_F04) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD5_F05) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD6_F06) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD7_F07) ||
					DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD8_F08)){

					i = 20; // Overload
				}

				
			} else {

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03)) {
					i = 7;
				}

				if (DefaultCommStatus.mduManualBypass) {
					i = 2;
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX1_F11) || DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.POWERFAIL_AUX2_F12)) {
					i = 21; // Power supply fault
				}

				if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD1_F01)){
					i = 20;
				}

			}
		} else if (isIRSER()) {
			i = 8;

			if (u.BLACKA || u.BLACKB) {
				i = 10;
			} else {
				if (u.PHASEDIFF != 0) {
					i = 7;
				}

			}

			boolean isOFF = true;
			for (int x = 0; x < 8; x++) {
				if (!u.OUTNOTACTIVE[x]) {
					isOFF = false;
				}
			}
			if (isOFF) {
				i = 1;
			}
		} else {

			if (isGPSER1()) {
				if (u.BATTERYWORK) {
					if (u.BATTERYESTTIME < 4095) {
						i = 4;
					} else {
						i = 7;
					}
				}
			}

			i = 0;

			if (DefaultCommStatus.timestampPoweredoff != -1) {
				i = 1;
			} else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE)) {
				i = 6;
			} else if (u.BATTERYWORK) {
				i = 4;
			} else if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)) {
				i = 2;
			} else {
				i = 3;
			}
		}
		// As in sstring, lost communication forces 0, but comstatus is not changed here.
		if (commLost) {
			i = 0;
		}

		return i;
	}
}
