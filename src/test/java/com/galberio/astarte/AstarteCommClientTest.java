package com.galberio.astarte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.EventLog;
import com.galberio.NetMan;
import com.galberio.Programs;
import com.galberio.Settings;
import com.galberio.data.DataLogTest;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.BasicBSONDecoder;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Astarte client against a mosquitto broker on loopback that takes only the card's token.
 */
public class AstarteCommClientTest {

	/**
	 * reconnects() kills this process and starts a new one, so stop() ends whichever instance is
	 * current.
	 */
	static Process broker;
	/**
	 * Paho's callback thread adds to the list while test threads read it and stream over it.
	 */
	static List<String> received = new CopyOnWriteArrayList<>();

	static void startBroker() throws Exception {
		broker = new ProcessBuilder("mosquitto", "-c", "/tmp/astarte-broker.conf").inheritIO().start();
		// A fixed half-second pause gives the broker time to listen; nothing checks that it is
		// ready.
		Thread.sleep(500);
	}

	// the platform's side: every message of the device, its values decoded
	static void listen() throws Exception {
		MqttClient platform = new MqttClient("tcp://127.0.0.1:18883", "platform", new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		o.setUserName("card1");
		o.setPassword("token-of-card1".toCharArray());
		platform.connect(o);
		// A message on test/card1 itself is kept as plain text, the introspection; one on an
		// interface path is a BSON document whose field v holds the value.
		platform.subscribe("test/#", (topic, m) -> {
			String v = topic.endsWith("card1") ? new String(m.getPayload())
					: String.valueOf(new BasicBSONDecoder().readObject(m.getPayload()).get("v"));
			received.add(topic + " " + v);
		});
	}

	@BeforeClass
	public static void start() throws Exception {
		Files.write(Paths.get("/tmp/astarte-broker.conf"),
				"listener 18883 127.0.0.1\nallow_anonymous false\npassword_file /tmp/astarte-broker.pw\n".getBytes());
		// -c creates the password file and -b takes the password from the command line; waitFor
		// makes sure the file exists before the broker starts.
		new ProcessBuilder("mosquitto_passwd", "-c", "-b", "/tmp/astarte-broker.pw", "card1", "token-of-card1").start().waitFor();
		startBroker();
		Settings.reset("astarte_enable", "true", "astarte_broker", "tcp://127.0.0.1:18883", "astarte_realm", "test",
				"astarte_device_id", "card1", "astarte_token", "token-of-card1", "datalog_enable", "true");
		listen();
		NetMan.checkEnableAstarte();
		// The tests run only after the client reports commEnabled.
		assertTrue(Programs.waitFor(() -> AstarteCommClient.commEnabled));
	}

	@AfterClass
	public static void stop() {
		broker.destroy();
	}

	// the device registers with its interfaces; an alarm's state goes out once per change
	@Test
	public void eventsPublishedAsAlarms() throws Exception {
		// EventLog opens /tmp/EVENTFIFO; removing it keeps EventLog from blocking on a FIFO with
		// no reader.
		new File("/tmp/EVENTFIFO").delete();
		EventLog log = new EventLog();
		log.onBattery();
		// The repeated onBattery sends nothing: with onLine, Alarms/1 gets exactly two messages,
		// false before true.
		log.onBattery();
		log.onLine();
		assertTrue(Programs.waitFor(() -> received.contains("test/card1/com.galberio.netman.Alarms/1 true")));
		assertTrue(received.contains("test/card1 " + AstarteCommClient.INTROSPECTION));
		assertEquals(2, received.stream().filter(s -> s.startsWith("test/card1/com.galberio.netman.Alarms/1 ")).count());
		assertTrue(received.indexOf("test/card1/com.galberio.netman.Alarms/1 false") < received
				.indexOf("test/card1/com.galberio.netman.Alarms/1 true"));
	}

	// the hourly data record goes to the data-log interface of the UPS's phases
	@Test
	public void datalogPublished() throws Exception {
		Configuration.dataUPSConf[0] = "GPSER19601RU".getBytes();
		VirtualUps u = new VirtualUps();
		u.INPUTVOLTAGE = 230;
		u.IOCONFIGURATION = '1';
		// logAtTheHour fixes the clock at 10:00, so a single sample writes the hourly record at
		// once.
		DataLogTest.logAtTheHour(u);
		// received is the failure message, so a miss shows what did arrive.
		assertTrue(received.toString(), Programs.waitFor(() -> received.stream()
				.anyMatch(s -> s.startsWith("test/card1/com.galberio.netman.DatalogMM/datalog ") && s.contains("vi1=230"))));
	}

	// a broker that goes away sets commError; the client connects again when it is back
	@Test
	public void reconnects() throws Exception {
		broker.destroy();
		assertTrue(Programs.waitFor(() -> AstarteCommClient.commError));
		// The old listener lost its connection with the broker, so a new one subscribes again
		// before the client is expected to clear commError.
		startBroker();
		listen();
		assertTrue(Programs.waitFor(() -> !AstarteCommClient.commError && AstarteCommClient.commEnabled));
	}
}
