/*
 * Runs the MQTT link to the broker and sends values over it. run() loops forever: it builds one
 * shared client, reconnects every 5 s while disconnected, and announces the interface list on each
 * connect. The static publish methods then send through that same client and topic. These methods
 * send nothing until run() has built the topic and client and connected, because commEnabled stays
 * false until then. The callback and the loop's error path both clear commEnabled, so sends stop
 * from the moment the link drops until the next reconnect.
 */
package com.galberio.astarte;

import com.galberio.setup.ConfigDB;

import java.util.Date;
import java.util.HashMap;

import org.bson.BasicBSONEncoder;
import org.bson.BasicBSONObject;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The card as an Astarte device on MQTT (settings astarte_broker, astarte_realm,
 * astarte_device_id, astarte_token). It registers by connecting with its token as password and
 * declaring its interfaces on the topic realm/device_id; each value goes to
 * realm/device_id/interface/path as a BSON document {v: value, t: time}.
 */
public class AstarteCommClient implements Runnable {
    static final Logger logger = LoggerFactory.getLogger(AstarteCommClient.class);
    /**
     * The prefix ends in a dot so a path can follow it. For example, "Alarms/3" becomes
     * "com.galberio.netman.Alarms/3".
     */
    static final String INTERFACE = "com.galberio.netman.";
    /**
     * Lists four interfaces as name:major:minor entries separated by semicolons. It is published
     * on the bare device topic after every connect.
     */
    static final String INTROSPECTION = INTERFACE + "Alarms:1:0;" + INTERFACE + "DatalogTT:1:0;" + INTERFACE
            + "DatalogTM:1:0;" + INTERFACE + "DatalogMM:1:0";
    public static boolean started = false;
    /**
     * Starts true and stays true until the first successful connect.
     */
    public static boolean commError = true;
    public static boolean registered = false;
    /**
     * Gates publish(): while false, every send returns false without touching the client.
     */
    public static boolean commEnabled = false;
    /**
     * A fixed 29-byte buffer. A shorter setting leaves a zero tail, and a longer one is cut at 29
     * bytes.
     */
    static byte[] token = new byte[29];
    static MqttClient client;
    static String topic;

    public static byte[] getAstarteToken() {
        return token;
    }

    @Override
    public void run() {
        started = true;
        byte[] t = ConfigDB.getNotNull("astarte_token");
        System.arraycopy(t, 0, token, 0, Math.min(t.length, token.length));
        String device = ConfigDB.get("astarte_device_id");
        topic = ConfigDB.get("astarte_realm") + "/" + device;
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(device);
        // trim() removes the trailing zero bytes of the fixed buffer, because NUL is below the
        // space character.
        options.setPassword(new String(token).trim().toCharArray());
        while (true) {
            try {
                // The client is built once and reused for every reconnect. If construction throws,
                // it stays null and is retried on the next pass.
                if (client == null) {
                    client = new MqttClient(ConfigDB.get("astarte_broker"), device, new MemoryPersistence());
                    // Blocking client calls wait at most 10 s, so a silent broker cannot stall the
                    // loop indefinitely.
                    client.setTimeToWait(10000);
                    client.setCallback(new MqttCallback() {
                        public void connectionLost(Throwable cause) {
                            // Clearing commEnabled makes later sends fail fast until the loop
                            // reconnects.
                            commEnabled = false;
                            commError = true;
                            logger.warn("Astarte connection lost: {}", cause.toString());
                        }

                        public void messageArrived(String topic, MqttMessage message) {
                        }

                        public void deliveryComplete(IMqttDeliveryToken token) {
                        }
                    });
                }
                // connects again every 5 s until the broker takes it
                if (!client.isConnected()) {
                    client.connect(options);
                    // Sent with QoS 2 and not retained, so the broker gets the interface list
                    // again on every reconnect.
                    client.publish(topic, INTROSPECTION.getBytes(), 2, false);
                    registered = true;
                    commEnabled = true;
                    commError = false;
                    logger.info("Astarte device {} connected", topic);
                }
            } catch (Exception e) {
                // A failure to build, connect or announce leaves sends disabled. The loop retries
                // after the 5 s sleep.
                commEnabled = false;
                commError = true;
                logger.warn("Astarte: {}", e.toString());
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // An interrupt ends the thread and leaves the client in whatever state it was in.
                return;
            }
        }
    }

    /**
     * Holds the last successfully sent state for each alarm id, keyed by the id as a string. It is
     * only touched inside the synchronized addAlarm.
     */
    static HashMap<String, Boolean> latchAlarms = new HashMap<String, Boolean>();

    /**
     * Wraps the value as {v, t}, with t as a BSON date built from millis, and sends it at QoS 2.
     * For example, path "DatalogTT/datalog" goes to
     * realm/device/com.galberio.netman.DatalogTT/datalog. Returns false when sending is disabled
     * or the send throws.
     */
    static boolean publish(String path, Object value, long millis) {
        if (!commEnabled) {
            return false;
        }
        try {
            BasicBSONObject doc = new BasicBSONObject("v", value).append("t", new Date(millis));
            client.publish(topic + "/" + INTERFACE + path, new BasicBSONEncoder().encode(doc), 2, false);
            return true;
        } catch (Exception e) {
            logger.warn("Astarte publish {}: {}", path, e.toString());
            return false;
        }
    }

    public static void publishDatalogTT(HashMap<String, Object> payload) {
        // The result is ignored, so a datalog sent while disconnected is simply dropped.
        publish("DatalogTT/datalog", payload, System.currentTimeMillis());
    }

    public static void publishDatalogTM(HashMap<String, Object> payload) {
        publish("DatalogTM/datalog", payload, System.currentTimeMillis());
    }

    public static void publishDatalogMM(HashMap<String, Object> payload) {
        publish("DatalogMM/datalog", payload, System.currentTimeMillis());
    }

    /**
     * Publishes an alarm's state (timestamp in epoch seconds) unless it is the state last
     * published for that alarm.
     */
    public static synchronized void addAlarm(long timestamp, int id, boolean status) {
        String key = String.valueOf(id);
        // An id not seen before maps to null, which never equals a Boolean, so the first state for
        // each id is always sent. Calling addAlarm(t, 5, true) twice sends only once.
        if (Boolean.valueOf(status).equals(latchAlarms.get(key))) {
            return;
        }
        // Seconds become milliseconds here, for example 1700000000 becomes 1700000000000. The
        // latch is updated only when the send succeeds, so a failed state is tried again on the
        // next call with the same state.
        if (publish("Alarms/" + id, status, timestamp * 1000)) {
            latchAlarms.put(key, status);
        }
    }
}
