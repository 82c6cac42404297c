/*
 * Serves live UPS readings over SNMP and pushes alarm changes as traps. The constructor builds and
 * starts the agent and records itself as the static instance, which sendTrap and upTime check to
 * tell the daemon from a standalone caller. Scalars and tables store no values: each query runs a
 * supplier over NetMan.u or the alarms map, so answers are as fresh as NetMan.u. The event methods
 * all funnel into alarm(), which updates the alarms map under its lock and then sends the matching
 * trap outside it, through one shared trap session built on first use.
 */
package com.galberio.snmp;

import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.galberio.nsio.DefaultCommStatus.VUState;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.CommunityTarget;
import org.snmp4j.UserTarget;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.MOServerLookupListener;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The card's SNMP agent on UDP 161: the MIB-II system group and the UPS-MIB (RFC 1628) groups
 * identification, battery, input, output and alarms, read from NetMan.u. Each alarm the event
 * thread reports enters the UPS-MIB alarm table and goes out as a UPS-MIB trap to the receivers
 * of Configuration.dataSNMPTrap. SNMPv1/v2c with the communities of
 * Configuration.dataSNMPCommunity when snmpv1 is enabled, SNMPv3 (user snmpv3_user, SHA-256 and AES)
 * otherwise.
 */
public class SNMPv3 implements RielloServer {

	static final Logger logger = LoggerFactory.getLogger(SNMPv3.class);

	/** Last arc of sysObjectID, set per UPS model by the protocol drivers. */
	public static int SYS_OBJECT_ID = 0;

	/** sysObjectID is SYS_OBJECT_ID under this base (the IANA example enterprise). */
	static final OID SYS_OBJECT_ID_BASE = new OID("1.3.6.1.4.1.32473");

	/**
	 * Root of the UPS-MIB objects; scalar and table suffixes such as "2.3" are appended to it, and
	 * a scalar also gets the .0 instance arc.
	 */
	static final OID UPS_OBJECTS = new OID("1.3.6.1.2.1.33.1");
	/**
	 * An alarm's upsAlarmDescr is this OID with one of the constants below appended, e.g.
	 * ON_BATTERY gives WELL_KNOWN_ALARMS.2.
	 */
	static final OID WELL_KNOWN_ALARMS = new OID("1.3.6.1.2.1.33.1.6.3");
	/**
	 * Trap OIDs of the upsTraps group; sendTrap puts one of them in snmpTrapOID.
	 */
	static final OID TRAP_ON_BATTERY = new OID("1.3.6.1.2.1.33.2.1");
	static final OID TRAP_TEST_COMPLETED = new OID("1.3.6.1.2.1.33.2.2");
	static final OID TRAP_ALARM_ADDED = new OID("1.3.6.1.2.1.33.2.3");
	static final OID TRAP_ALARM_REMOVED = new OID("1.3.6.1.2.1.33.2.4");

	// upsWellKnownAlarms used here
	static final int BATTERY_BAD = 1;
	static final int ON_BATTERY = 2;
	static final int LOW_BATTERY = 3;
	static final int TEMP_BAD = 5;
	static final int INPUT_BAD = 6;
	static final int OUTPUT_OVERLOAD = 8;
	static final int ON_BYPASS = 9;
	static final int BYPASS_BAD = 10;
	static final int UPS_OUTPUT_OFF = 14;
	static final int GENERAL_FAULT = 18;
	static final int COMMUNICATIONS_LOST = 20;
	static final int AWAITING_POWER = 21;

	/**
	 * Set by the constructor before the agent starts, even if start-up then fails; null means no
	 * daemon runs in this JVM, so sendTrap loads the settings itself.
	 */
	private static SNMPv3 instance;
	/**
	 * Built on the first trap and reused by every later one; sendTrap is synchronized, so only one
	 * caller builds it.
	 */
	private static Snmp trapSession;

	final Agent agent;
	// present alarms by source: {upsAlarmId, well-known alarm, upsAlarmTime}
	private final Map<String, int[]> alarms = new LinkedHashMap<String, int[]>();
	/**
	 * upsAlarmId values count up from 1 and are never reused after removal, so each new entry gets
	 * a fresh index.
	 */
	private int nextAlarmId = 1;
	/**
	 * Wall-clock millis when the UPS went on battery, 0 when on line; upsSecondsOnBattery and
	 * upsOutputSource read it.
	 */
	private long onBatterySince = 0;

	/**
	 * BaseAgent needs init, finishInit and run in this order; an exception at any step is only
	 * logged, so alarms and traps still work without a listening agent.
	 */
	public SNMPv3() {
		agent = new Agent();
		instance = this;
		try {
			agent.init();
			agent.finishInit();
			agent.run();
			logger.info("SNMP agent listening on UDP 161");
		} catch (Exception e) {
			logger.error("SNMP agent not started", e);
		}
	}

	private static boolean isEnabledV1() {
		// snmpv1 counts as enabled only when this setting equals selectedYES; it selects
		// communities or the v3 user, both for the agent and for traps.
		return Configuration.dataAdditional[3].equals(Configuration.selectedYES);
	}

	private static String text(byte[] b) {
		// Decodes a fixed-size settings field with the default charset; trim drops leading and
		// trailing characters up to space, which includes NUL padding.
		return new String(b).trim();
	}

	/**
	 * The agent: VACM, communities and USM user from the settings, the UPS-MIB objects.
	 */
	class Agent extends BaseAgent {

		/**
		 * Holds only objects whose registration succeeded, so unregisterManagedObjects removes
		 * just what the server holds.
		 */
		private final List<ManagedObject<?>> objects = new ArrayList<ManagedObject<?>>();

		Agent() {
			// The file is where BaseAgent keeps the engine boots counter; no config file is given,
			// and the engine ID is the same one the trap session uses.
			super(new File("/home/ftproot/cfg/snmpboots"), null,
					new CommandProcessor(engineID()));
		}

		@Override
		protected void initTransportMappings() throws IOException {
			// Listens on UDP port 161 of every local interface.
			transportMappings = new DefaultUdpTransportMapping[] {new DefaultUdpTransportMapping(new UdpAddress("0.0.0.0/161"))};
		}

		@Override
		protected void registerManagedObjects() {
			// sysContact, sysName and sysLocation are read from the settings once, when the
			// objects are registered.
			snmpv2MIB.setContact(new OctetString(Configuration.dataMisc[2]));
			snmpv2MIB.setName(new OctetString(Configuration.dataMisc[3]));
			snmpv2MIB.setLocation(new OctetString(Configuration.dataMisc[4]));
			// sysObjectID follows SYS_OBJECT_ID, which the driver sets once it knows the model
			final MOScalar sysOID = (MOScalar) server.getManagedObject(SnmpConstants.sysObjectID, null);
			server.addLookupListener(new MOServerLookupListener() {
				public void lookupEvent(MOServerLookupEvent event) {
				}

				public void queryEvent(MOServerLookupEvent event) {
					// Recomputed on every query so a model set after start-up is reported; e.g.
					// SYS_OBJECT_ID 5 gives SYS_OBJECT_ID_BASE.5.
					sysOID.setValue(new OID(SYS_OBJECT_ID_BASE).append(SYS_OBJECT_ID));
				}
			}, sysOID);

			// upsIdent
			scalar("1.2", () -> new OctetString(text(NetMan.u.UPSMODEL)));
			scalar("1.3", () -> new OctetString(text(NetMan.u.UPSSWVERSION)));
			scalar("1.5", () -> new OctetString(Configuration.dataUPSConf[1]));
			// upsBattery
			scalar("2.1", () -> new Integer32(NetMan.commLost ? 1 : hasAlarm(LOW_BATTERY) ? 3 : 2));
			// Whole seconds since onBattery(), 0 when on line; e.g. 90,500 ms on battery reads 90.
			scalar("2.2", () -> new Integer32(onBatterySince == 0 ? 0
					: (int) ((System.currentTimeMillis() - onBatterySince) / 1000)));
			scalar("2.3", () -> new Integer32(NetMan.u.BATTERYESTTIME));
			scalar("2.4", () -> new Integer32(NetMan.u.BATTERYESTCHARG));
			scalar("2.5", () -> new Integer32(NetMan.u.BATTERYVOLTAGE));
			// A negative current reading is returned as null instead of a number; the input table
			// does the same for each line's current.
			scalar("2.6", () -> NetMan.u.BATTERYCURRENT < 0 ? null : new Integer32(NetMan.u.BATTERYCURRENT));
			scalar("2.7", () -> new Integer32(NetMan.u.BATTERYTEMPER));
			// upsInput: lines 1..upsInputNumLines, columns frequency, voltage, current
			scalar("3.2", () -> new Integer32(inputLines()));
			table("3.3.1", new int[] {2, 3, 4}, () -> {
				VirtualUps u = NetMan.u;
				int[] v = {u.INPUTVOLTAGE, u.INPUTVOLTAGE2, u.INPUTVOLTAGE3};
				int[] c = {u.INPUTCURRENT, u.INPUTCURRENT2, u.INPUTCURRENT3};
				// One row per line, indexed 1..n by table(); every row repeats the single input
				// frequency, and a single-input UPS gives only row 1 with the unsuffixed voltage
				// and current.
				Variable[][] rows = new Variable[inputLines()][];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = new Variable[] {new Integer32((int) u.INPUTFREQUENCY), new Integer32(v[i]),
							c[i] < 0 ? null : new Integer32(c[i])};
				}
				return rows;
			});
			// upsOutput: source, frequency, lines with voltage, current, power, load
			scalar("4.1", () -> new Integer32(NetMan.commLost ? 1 : hasAlarm(UPS_OUTPUT_OFF) ? 2
					: onBatterySince != 0 ? 5 : hasAlarm(ON_BYPASS) ? 4 : 3));
			scalar("4.2", () -> new Integer32((int) NetMan.u.OUTPUTFREQUENCY));
			scalar("4.3", () -> new Integer32(outputLines()));
			table("4.4.1", new int[] {2, 3, 4, 5}, () -> {
				VirtualUps u = NetMan.u;
				int[][] v = {{u.OUTPUTVOLTAGE, u.OUTPUTCURRENT, u.OUTPUTPOWER, u.OUTPUTLOAD},
						{u.OUTPUTVOLTAGE2, u.OUTPUTCURRENT2, u.OUTPUTPOWER2, u.OUTPUTLOAD2},
						{u.OUTPUTVOLTAGE3, u.OUTPUTCURRENT3, u.OUTPUTPOWER3, u.OUTPUTLOAD3}};
				// Only outputLines() of the three prepared rows are used, so a single output line
				// reports row 1 from the unsuffixed fields.
				Variable[][] rows = new Variable[outputLines()][];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = new Variable[] {new Integer32(v[i][0]), new Integer32(v[i][1]),
							new Integer32(v[i][2]), new Integer32(v[i][3])};
				}
				return rows;
			});
			// upsAlarm: upsAlarmsPresent and the table of present alarms indexed by upsAlarmId
			scalar("6.1", () -> {
				synchronized (alarms) {
					return new Gauge32(alarms.size());
				}
			});
			table("6.2.1", new int[] {2, 3}, () -> {
				// The lock keeps the row count and the iteration consistent with concurrent
				// alarm() calls.
				synchronized (alarms) {
					Variable[][] rows = new Variable[alarms.size()][];
					int i = 0;
					for (int[] a : alarms.values()) {
						// Each row starts with its upsAlarmId, which table() takes as the row
						// index and strips, leaving upsAlarmDescr as an OID under
						// WELL_KNOWN_ALARMS and upsAlarmTime as the sysUpTime recorded when the
						// alarm came up.
						rows[i++] = new Variable[] {new Integer32(a[0]), new OID(WELL_KNOWN_ALARMS).append(a[1]),
								new TimeTicks(a[2])};
					}
					return rows;
				}
			});
		}

		private void register(ManagedObject<?> mo) {
			try {
				// A duplicate OID is logged and skipped rather than thrown, so the remaining
				// objects still register.
				server.register(mo, null);
				objects.add(mo);
			} catch (DuplicateRegistrationException e) {
				logger.error("", e);
			}
		}

		private void scalar(String oid, final Supplier<Variable> supplier) {
			// The initial Integer32 is never served: getValue is overridden to call the supplier
			// on each read.
			register(new MOScalar<Variable>(new OID(UPS_OBJECTS).append(oid).append(0),
					MOAccessImpl.ACCESS_READ_ONLY, new Integer32(0)) {
				@Override
				public Variable getValue() {
					return supplier.get();
				}
			});
		}

		/**
		 * A table indexed 1..n (or by the first value of each row when rows carry their index, as
		 * the alarm table does), filled from rows on each lookup.
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		private void table(String entry, int[] columns, final Supplier<Variable[][]> rows) {
			// Only the alarm table, entry 6.2.1, carries its own index in the first row value.
			final boolean indexed = entry.startsWith("6.");
			MOColumn[] cols = new MOColumn[columns.length];
			for (int i = 0; i < cols.length; i++) {
				// Column numbers start at 2 because column 1 of each entry is the index, which the
				// table index supplies rather than a column.
				cols[i] = new MOColumn(columns[i], SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
			}
			final DefaultMOMutableTableModel model = new DefaultMOMutableTableModel();
			DefaultMOTable table = new DefaultMOTable(new OID(UPS_OBJECTS).append(entry),
					new MOTableIndex(new MOTableSubIndex[] {new MOTableSubIndex(SMIConstants.SYNTAX_INTEGER)}),
					cols, model);
			server.addLookupListener(new MOServerLookupListener() {
				public void lookupEvent(MOServerLookupEvent event) {
				}

				public void queryEvent(MOServerLookupEvent event) {
					// The model is cleared and rebuilt from the supplier on each query, so rows
					// that vanished disappear; e.g. alarm {7, 2, 1234} becomes row 7 holding
					// WELL_KNOWN_ALARMS.2 and 1234 ticks.
					Variable[][] r = rows.get();
					model.clear();
					for (int i = 0; i < r.length; i++) {
						Variable[] values = r[i];
						int index = i + 1;
						if (indexed) {
							index = ((Integer32) values[0]).getValue();
							values = java.util.Arrays.copyOfRange(values, 1, values.length);
						}
						model.addRow(new DefaultMOMutableRow2PC(new OID(new int[] {index}), values));
					}
				}
			}, table);
			register(table);
		}

		@Override
		protected void unregisterManagedObjects() {
			for (ManagedObject<?> mo : objects) {
				server.unregister(mo, null);
			}
		}

		@Override
		protected void addUsmUser(USM usm) {
			// With snmpv1 enabled no USM user is added to the agent.
			if (!isEnabledV1()) {
				usm.addUser(user());
			}
		}

		@Override
		protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
		}

		@Override
		protected void addViews(VacmMIB vacm) {
			// Group, read view and notify view all use the name "ups"; the community rows give
			// "ups" as their security name, which the v1 and v2c group mappings here match.
			OctetString group = new OctetString("ups");
			if (isEnabledV1()) {
				vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, group, group, StorageType.nonVolatile);
				vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, group, group, StorageType.nonVolatile);
				// v1/v2c requests need neither authentication nor privacy; the empty context name
				// must match exactly.
				vacm.addAccess(group, new OctetString(), SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV,
						MutableVACM.VACM_MATCH_EXACT, group, new OctetString(), group, StorageType.nonVolatile);
			} else {
				// The configured user name maps to the group; access requires authPriv, so a
				// request without both authentication and encryption gets no view.
				vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(ConfigDB.get("snmpv3_user")), group,
						StorageType.nonVolatile);
				vacm.addAccess(group, new OctetString(), SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_PRIV,
						MutableVACM.VACM_MATCH_EXACT, group, new OctetString(), group, StorageType.nonVolatile);
			}
			// read view: mib-2 (system group and UPS-MIB); nothing is writable
			vacm.addViewTreeFamily(group, new OID("1.3.6.1.2.1"), new OctetString(), VacmMIB.vacmViewIncluded,
					StorageType.nonVolatile);
		}

		/**
		 * The read and the write community (dataSNMPCommunity[0], [1]) both read; [2] is the trap
		 * community.
		 */
		@Override
		protected void addCommunities(SnmpCommunityMIB communityMIB) {
			if (!isEnabledV1()) {
				return;
			}
			// Only indexes 0 and 1 are read; an empty community is skipped, e.g. a blank write
			// community leaves the single row community0.
			for (int i = 0; i < 2; i++) {
				if (Configuration.dataSNMPCommunity[i].length == 0) {
					continue;
				}
				// Values in SnmpCommunityEntry column order: name, security name "ups" (mapped in
				// addViews), context engine ID, empty context name and transport tag, storage type
				// and row status.
				Variable[] row = {new OctetString(Configuration.dataSNMPCommunity[i]), new OctetString("ups"),
						getAgent().getContextEngineID(), new OctetString(), new OctetString(),
						new Integer32(StorageType.nonVolatile), new Integer32(RowStatus.active)};
				communityMIB.getSnmpCommunityEntry().addRow(communityMIB.getSnmpCommunityEntry()
						.createRow(new OctetString("community" + i).toSubIndex(true), row));
			}
		}

		@Override
		protected void finishInit() {
			super.finishInit();
		}

		TimeTicks upTime() {
			// Null until BaseAgent has created snmpv2MIB; the static upTime then uses the JVM
			// uptime instead.
			return snmpv2MIB != null ? snmpv2MIB.getUpTime() : null;
		}
	}

	private static UsmUser user() {
		// SHA-256 authentication and AES-128 privacy with passphrases from ConfigDB; the same user
		// serves the agent and the v3 traps.
		return new UsmUser(new OctetString(ConfigDB.get("snmpv3_user")), AuthHMAC192SHA256.ID,
				new OctetString(ConfigDB.get("snmpv3_authpass")), PrivAES128.ID,
				new OctetString(ConfigDB.get("snmpv3_privpass")));
	}

	/**
	 * The agent's sysUpTime; the JVM's uptime where no agent runs (the console) or it did not
	 * start.
	 */
	private static TimeTicks upTime() {
		TimeTicks t = instance != null ? instance.agent.upTime() : null;
		// JVM uptime in ms divided by 10 gives hundredths of a second, e.g. 12,345 ms gives 1234
		// ticks.
		return t != null ? t : new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10);
	}

	/**
	 * The same snmpEngineID on each start and in the console: SNMP4J's text format of the host
	 * name (80:00:13:70:04 followed by the name), so a trap receiver can know the user of the v3
	 * traps.
	 */
	private static OctetString engineID() {
		try {
			// If the host name cannot be read, falls back to SNMP4J's default local engine ID.
			return new OctetString(MPv3.createLocalEngineID(new OctetString(InetAddress.getLocalHost().getHostName())));
		} catch (Exception e) {
			logger.error("", e);
			return new OctetString(MPv3.createLocalEngineID());
		}
	}

	/**
	 * Row count of the input table and value of upsInputNumLines: 1 for a single-input UPS, else
	 * 3; outputLines below does the same for the output table.
	 */
	private static int inputLines() {
		return NetMan.u.isMonoInput() ? 1 : 3;
	}

	private static int outputLines() {
		return NetMan.u.isTriTri() ? 3 : 1;
	}

	/**
	 * Scans values, not keys, because several sources share GENERAL_FAULT, ON_BYPASS, INPUT_BAD or
	 * OUTPUT_OVERLOAD; true if any of them holds wellKnown.
	 */
	private boolean hasAlarm(int wellKnown) {
		synchronized (alarms) {
			for (int[] a : alarms.values()) {
				if (a[1] == wellKnown) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Sends a UPS-MIB trap to each receiver of Configuration.dataSNMPTrap ("host" or
	 * "host/port"): SNMPv2c with the trap community when snmpv1 is enabled, SNMPv3 otherwise.
	 * Outside the daemon (the console) the settings are loaded first.
	 */
	static synchronized void sendTrap(OID trap, VariableBinding... vbs) {
		try {
			if (instance == null) {
				// Settings are loaded here only when no daemon instance exists; the daemon already
				// has them.
				Configuration.decodeFlash(false);
			}
			boolean v1 = isEnabledV1();
			// Built once: the USM and its user follow the snmpv1 setting at that moment, and
			// listen() starts the UDP transport on a free local port.
			if (trapSession == null) {
				USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), engineID(), 0);
				if (!v1) {
					usm.addUser(user());
				}
				MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
				dispatcher.addMessageProcessingModel(new MPv2c());
				dispatcher.addMessageProcessingModel(new MPv3(usm));
				trapSession = new Snmp(dispatcher, new DefaultUdpTransportMapping());
				trapSession.listen();
			}
			// v3 needs a ScopedPDU; sysUpTime and snmpTrapOID go first, as SNMPv2 traps require,
			// then the caller's bindings.
			PDU pdu = v1 ? new PDU() : new ScopedPDU();
			pdu.setType(PDU.TRAP);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, upTime()));
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trap));
			for (VariableBinding vb : vbs) {
				pdu.add(vb);
			}
			for (byte[] receiver : Configuration.dataSNMPTrap) {
				String r = text(receiver);
				if (r.isEmpty()) {
					continue;
				}
				// A receiver without a port gets the standard trap port, e.g. "nms" becomes
				// "udp:nms/162" while "nms/1162" is kept as is.
				Address address = GenericAddress.parse("udp:" + r + (r.contains("/") ? "" : "/162"));
				Target<Address> target;
				if (v1) {
					// v1 mode sends SNMPv2c traps with the trap community dataSNMPCommunity[2].
					target = new CommunityTarget<Address>(address, new OctetString(Configuration.dataSNMPCommunity[2]));
					target.setVersion(SnmpConstants.version2c);
				} else {
					// Sent as the configured user at authPriv, matching the user added to the USM.
					target = new UserTarget<Address>(address, new OctetString(ConfigDB.get("snmpv3_user")),
							new byte[0], SecurityLevel.AUTH_PRIV);
					target.setVersion(SnmpConstants.version3);
				}
				trapSession.send(pdu, target);
				logger.info("SNMP trap {} sent to {}", trap, r);
			}
		} catch (Exception e) {
			// Errors are logged, never thrown, so callers on the event thread carry on.
			logger.error("SNMP trap not sent", e);
		}
	}

	/**
	 * upsTrapAlarmEntryAdded for alarm id, whose upsAlarmDescr is upsWellKnownAlarms.descr.
	 */
	public static void sendAlarmAdded(int id, int descr, int time) {
		sendTrap(TRAP_ALARM_ADDED, alarmEntry(id, descr, time));
	}

	public static void sendAlarmRemoved(int id, int descr, int time) {
		sendTrap(TRAP_ALARM_REMOVED, alarmEntry(id, descr, time));
	}

	private static VariableBinding[] alarmEntry(int id, int descr, int time) {
		// Bindings for columns 1 to 3 of upsAlarmEntry, indexed by id; e.g. id 4, descr 8 gives
		// UPS_OBJECTS.6.2.1.2.4 = WELL_KNOWN_ALARMS.8.
		OID entry = new OID(UPS_OBJECTS).append("6.2.1");
		return new VariableBinding[] {
				new VariableBinding(new OID(entry).append(1).append(id), new Integer32(id)),
				new VariableBinding(new OID(entry).append(2).append(id), new OID(WELL_KNOWN_ALARMS).append(descr)),
				new VariableBinding(new OID(entry).append(3).append(id), new TimeTicks(time))};
	}

	public void testCompleted() {
		// Carries only the two standard bindings, sysUpTime and snmpTrapOID.
		sendTrap(TRAP_TEST_COMPLETED);
	}

	/**
	 * Adds (status true) or removes the alarm of source to/from the alarm table, with its trap.
	 * The on-battery alarm has upsTrapOnBattery for its entry.
	 */
	private void alarm(String source, int wellKnown, boolean status) {
		int[] a;
		synchronized (alarms) {
			// Nothing changes, and no trap goes out, when adding a source already present or
			// removing one that is absent.
			if (status == alarms.containsKey(source)) {
				return;
			}
			if (status) {
				// The alarm time is sysUpTime in ticks, narrowed to int.
				a = new int[] {nextAlarmId++, wellKnown, (int) upTime().getValue()};
				alarms.put(source, a);
			} else {
				a = alarms.remove(source);
			}
		}
		// Traps are sent after the lock is released, so a slow send does not hold up readers of
		// the alarm table. The on-battery trap carries upsEstimatedMinutesRemaining and
		// upsSecondsOnBattery 0, and removing that alarm still sends upsTrapAlarmEntryRemoved.
		if (status && wellKnown == ON_BATTERY) {
			OID battery = new OID(UPS_OBJECTS).append(2);
			sendTrap(TRAP_ON_BATTERY,
					new VariableBinding(new OID(battery).append("3.0"), new Integer32(NetMan.u.BATTERYESTTIME)),
					new VariableBinding(new OID(battery).append("2.0"), new Integer32(0)));
		} else if (status) {
			sendAlarmAdded(a[0], a[1], a[2]);
		} else {
			sendAlarmRemoved(a[0], a[1], a[2]);
		}
	}

	public void onBattery() {
		// Set before the alarm, so upsSecondsOnBattery counts from now and upsOutputSource reads
		// battery (5).
		onBatterySince = System.currentTimeMillis();
		alarm("onBattery", ON_BATTERY, true);
	}

	public void onLine() {
		// Cleared, so upsSecondsOnBattery reads 0 and upsOutputSource falls back to bypass or
		// normal.
		onBatterySince = 0;
		alarm("onBattery", ON_BATTERY, false);
	}

	public void alarm(boolean status) {
		// Each source has its own key, so this and the other GENERAL_FAULT sources make separate
		// entries, each with its own id and traps.
		alarm("alarm", GENERAL_FAULT, status);
	}

	public void internalAlarm(boolean status) {
		alarm("internalAlarm", GENERAL_FAULT, status);
	}

	public void batteryBad(boolean status) {
		alarm("batteryBad", BATTERY_BAD, status);
	}

	public void lowBattery(boolean status) {
		alarm("lowBattery", LOW_BATTERY, status);
	}

	public void overtemperature(boolean status) {
		alarm("overtemperature", TEMP_BAD, status);
	}

	public void overLoad(boolean status) {
		alarm("overLoad", OUTPUT_OVERLOAD, status);
	}

	public void upsFail(boolean status) {
		alarm("upsFail", GENERAL_FAULT, status);
	}

	public void upsLock(boolean status) {
		alarm("upsLock", GENERAL_FAULT, status);
	}

	public void onBypass(boolean status) {
		alarm("onBypass", ON_BYPASS, status);
	}

	public void commLost(boolean status) {
		alarm("commLost", COMMUNICATIONS_LOST, status);
	}

	public void powerOFF(boolean status) {
		alarm("powerOFF", UPS_OUTPUT_OFF, status);
	}

	public void solWait(boolean status) {
		alarm("solWait", AWAITING_POWER, status);
	}

	public void solFault(boolean status) {
		alarm("solFault", GENERAL_FAULT, status);
	}

	public void solPermanentFault(boolean status) {
		alarm("solPermanentFault", GENERAL_FAULT, status);
	}

	public void syncroBad(boolean status) {
		alarm("syncroBad", BYPASS_BAD, status);
	}

	public void overloadT(boolean status) {
		alarm("overloadT", OUTPUT_OVERLOAD, status);
	}

	public void xtsFail(boolean status) {
		alarm("xtsFail", GENERAL_FAULT, status);
	}

	public void transAct(boolean status) {
		alarm("transAct", ON_BYPASS, status);
	}

	public void source1Bad(boolean status) {
		alarm("source1Bad", INPUT_BAD, status);
	}

	public void source2Bad(boolean status) {
		alarm("source2Bad", INPUT_BAD, status);
	}

	public void irmsBlackout(boolean status, int phase) {
		alarm("irmsBlackout", INPUT_BAD, status);
	}

	public void irmsOverload(boolean status, int phase) {
		alarm("irmsOverload", OUTPUT_OVERLOAD, status);
	}

	public void processEvent(VUEvent vuevent, boolean status) {
	}

	public void processState(VUState vustate, boolean status) {
	}
}
