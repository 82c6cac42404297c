/*
 * Runs the SNMP agent against a local SNMP4J manager on UDP port 161 in three cases: a v2c read of
 * system and UPS values, an alarm going out as a trap, and v1 being refused while v3 still
 * answers. Each test calls start with its own settings, which puts a fresh virtual UPS reporting
 * 231 V into NetMan before the agent is built. The @After method stop then unregisters and stops
 * that agent.
 */
package com.galberio.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galberio.NetMan;
import com.galberio.Settings;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Setup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPv3Test {

	static final Address AGENT = GenericAddress.parse("udp:127.0.0.1/161");
	static final OID OUTPUT_VOLTAGE_1 = new OID("1.3.6.1.2.1.33.1.4.4.1.2.1");
	static final OID UPS_IDENT_MODEL = new OID("1.3.6.1.2.1.33.1.1.2.0");

	private SNMPv3 snmp;

	/**
	 * Settings are given as alternating key and value strings. The agent is created last, so these
	 * settings and this UPS are already in place when it starts.
	 */
	private void start(String... settings) throws Exception {
		Settings.reset(settings);
		Setup.readFlash(false);
		NetMan.u = new VirtualUps();
		NetMan.u.OUTPUTVOLTAGE = 231;
		snmp = new SNMPv3();
	}

	@After
	public void stop() {
		// Unregistering keeps later tests' alarms from reaching this agent, and stopping it lets
		// the next test's agent bind port 161 again.
		NetMan.servers.remove(snmp);
		snmp.agent.stop();
	}

	/**
	 * Adds one empty binding per OID to the given PDU and sends a blocking GET with a one-second
	 * timeout. The result is null when no response arrives in time, and the refused v1 request
	 * relies on that.
	 */
	private static PDU get(Snmp client, Target<Address> target, PDU pdu, OID... oids) throws Exception {
		for (OID oid : oids) {
			pdu.add(new VariableBinding(oid));
		}
		target.setTimeout(1000);
		return client.get(pdu, target).getResponse();
	}

	@Test
	public void managerReadsSystemGroupAndUpsValues() throws Exception {
		start("snmpv1_enable", "true", "snmp_community1", "public", "snmp_sysname", "card");
		// With SYS_OBJECT_ID set to 402, sysObjectID is expected back as 1.3.6.1.4.1.32473.402.
		SNMPv3.SYS_OBJECT_ID = 402;
		// The model has trailing spaces, and the agent is expected to trim them, so it reads back
		// as SENTINEL TEST.
		NetMan.u.UPSMODEL = "SENTINEL TEST   ".getBytes();
		Snmp client = new Snmp(new DefaultUdpTransportMapping());
		client.listen();
		CommunityTarget<Address> target = new CommunityTarget<Address>(AGENT, new OctetString("public"));
		target.setVersion(SnmpConstants.version2c);
		PDU r = get(client, target, new PDU(), SnmpConstants.sysName, SnmpConstants.sysObjectID, OUTPUT_VOLTAGE_1,
				UPS_IDENT_MODEL);
		client.close();
		assertEquals("card", r.get(0).getVariable().toString());
		assertEquals(new OID("1.3.6.1.4.1.32473.402"), r.get(1).getVariable());
		assertEquals(231, r.get(2).getVariable().toInt());
		assertEquals("SENTINEL TEST", r.get(3).getVariable().toString());
	}

	@Test
	public void alarmRaisedOnCommStatusGoesOutAsTrap() throws Exception {
		start("snmpv1_enable", "true", "snmp_community3", "traps", "snmp_trap1", "127.0.0.1/16162");
		Snmp receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/16162")));
		BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
		receiver.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				// For v1 and v2c the security name is the community, so only traps sent with
				// community3 are queued.
				if ("traps".equals(new String(e.getSecurityName()))) {
					traps.add(e.getPDU());
				}
			}
		});
		receiver.listen();
		// Registering the agent in NetMan.servers is what lets the raised alarm reach it as a
		// trap.
		NetMan.servers.add(snmp);
		new DefaultCommStatus(NetMan.u).upsOverload();
		// Waits up to ten seconds. poll returns null if no trap arrived in that time.
		PDU trap = traps.poll(10, TimeUnit.SECONDS);
		receiver.close();
		assertEquals(SNMPv3.TRAP_ALARM_ADDED, trap.getVariable(SnmpConstants.snmpTrapOID));
		// The fourth binding is expected to carry the OID of the raised overload alarm.
		assertEquals(new OID("1.3.6.1.2.1.33.1.6.3.8"), trap.get(3).getVariable());
	}

	@Test
	public void v1RefusedWhenSnmpv1Disabled() throws Exception {
		start("snmpv1_enable", "false", "snmp_community1", "public", "snmpv3_user", "manager",
				"snmpv3_authpass", "authsecret", "snmpv3_privpass", "privsecret");
		// The manager's own USM uses the default protocols, a local engine ID built from the
		// string test, and zero engine boots. The user must match snmpv3_user and its two
		// passwords, with SHA-256 authentication and AES-128 privacy, for the agent to answer.
		USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(),
				new OctetString(MPv3.createLocalEngineID(new OctetString("test"))), 0);
		usm.addUser(new UsmUser(new OctetString("manager"), AuthHMAC192SHA256.ID, new OctetString("authsecret"),
				PrivAES128.ID, new OctetString("privsecret")));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		Snmp client = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		client.listen();
		CommunityTarget<Address> v1 = new CommunityTarget<Address>(AGENT, new OctetString("public"));
		// With snmpv1_enable false the v1 request gets no answer, so get times out and returns
		// null.
		assertNull(get(client, v1, new PDU(), OUTPUT_VOLTAGE_1));
		UserTarget<Address> v3 = new UserTarget<Address>(AGENT, new OctetString("manager"), new byte[0],
				SecurityLevel.AUTH_PRIV);
		v3.setVersion(SnmpConstants.version3);
		PDU r = get(client, v3, new ScopedPDU(), OUTPUT_VOLTAGE_1);
		client.close();
		assertEquals(231, r.get(0).getVariable().toInt());
	}
}
