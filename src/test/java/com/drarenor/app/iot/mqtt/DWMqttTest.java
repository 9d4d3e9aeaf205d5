/*
 * Starts one embedded Moquette broker on a free local port for the whole class and publishes its
 * URI through the mqttSrvHost system property. The configuration, factories, util classes,
 * callback and listener all read that property, so every test below talks to this broker. Each
 * test uses a fresh random topic so that retained messages from one test cannot reach another.
 * After each test the property is put back and the configuration rebuilt, because several tests
 * overwrite the property or clear the cached factory. The reconnect test stops and restarts the
 * same broker object on the same port.
 */
package com.drarenor.app.iot.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.iot.mqtt.callback.DWMqttCallback;
import com.drarenor.app.iot.mqtt.callback.DWMqttMessageListener;
import com.drarenor.app.iot.mqtt.config.DWMqttConfig;
import com.drarenor.app.iot.mqtt.model.DWMqttMessage;
import com.drarenor.app.iot.mqtt.utils.DWMqttAsyncUtil;
import com.drarenor.app.iot.mqtt.utils.DWMqttSyncUtil;
import com.drarenor.app.iot.mqtt.utils.DWMqttUtil;
import com.drarenor.app.iot.mqtt.utils.DWMqttV2Util;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DWMqttTest {
    // the tests' own subscriptions use QoS 0: Moquette 0.17 breaks a session loop on a PUBACK sent after DISCONNECT
    private static final Server broker = new Server();
    /**
     * Set once in startBroker; startMoquette reuses port on a restart so that reconnecting clients
     * find the broker at the same address.
     */
    private static int port;
    private static String host;

    @BeforeClass
    public static void startBroker() throws Exception {
        port = freePort();
        host = "tcp://127.0.0.1:" + port;
        // Set before the broker starts and before any configuration is read, so factories built
        // later point at this broker.
        System.setProperty("mqttSrvHost", host);
        startMoquette();
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
        System.clearProperty("mqttSrvHost");
    }

    @After
    public void restoreSettings() throws Exception {
        // The property is restored first because reload and createDefault read it; reversing the
        // order would rebuild the defaults from whatever value the last test left behind.
        System.setProperty("mqttSrvHost", host);
        DWMqttConfiguration.reload();
        DWMqttConfig.createDefault();
    }

    private static void startMoquette() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        // Websockets are off so only the TCP port is opened, and persistence is off so broker
        // state lives in memory only.
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("immediate_buffer_flush", "true");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(config));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port; try-with-resources closes the socket so the
        // broker can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String topic() {
        // A random UUID suffix gives each test its own topic, so retained messages left by earlier
        // tests are never fetched.
        return "test/" + UUID.randomUUID();
    }

    private static String payload(Object message) {
        // Passes null through unchanged so callers can assertNull on a missing message; the bytes
        // are decoded with the platform default charset.
        return message == null ? null : new String(((MqttMessage) message).getPayload());
    }

    /**
     * Asks the callback up to five times and returns null if all five give nothing; each queued
     * entry is a map whose "message" key holds the MqttMessage.
     */
    private static String nextPayload(DWMqttCallback callback) {
        for (int i = 0; i < 5; i++) {
            Map<String, Object> next = (Map<String, Object>) callback.getNextMessage();
            if (next != null) return payload(next.get("message"));
        }
        return null;
    }

    @Test
    public void defaultInstanceAsFirstCallBuildsFactoryFromSettings() throws Exception {
        // Clearing the cached factory and disabling MQTT forces getDefaultInstance to build a new
        // factory from the settings. The asserts pin the defaults: retained, QoS 1, 5000
        // connection timeout, automatic reconnect and a non-empty client id.
        DWMqttConfiguration.setDWMqttClientFactory(null);
        DWMqttConfiguration.setMqttEnabled(false);
        DWMqttClientFactory factory = DWMqttConfiguration.getDefaultInstance();
        assertEquals(host, factory.getServerURI());
        assertTrue(factory.isTopicRetained());
        assertEquals(1, factory.getTopicQos());
        assertEquals(5000, factory.getConnectionOptions().getConnectionTimeout());
        assertTrue(factory.getConnectionOptions().isAutomaticReconnect());
        assertFalse(factory.getClientId().isEmpty());
    }

    @Test
    public void blankOrPlaceholderHostMeansNotConfigured() throws Exception {
        // Both the empty string and the unreplaced placeholder count as unset: both getters throw
        // DWArgumentException and the default config reports MQTT disabled.
        for (String unset : new String[] {"", "@mqttSrvHost@"}) {
            System.setProperty("mqttSrvHost", unset);
            assertThrows(DWArgumentException.class, DWMqttConfiguration::getInstance);
            // Cleared between the two calls so getDefaultInstance cannot return a factory cached
            // by an earlier test and must read the unset host itself.
            DWMqttConfiguration.setDWMqttClientFactory(null);
            assertThrows(DWArgumentException.class, DWMqttConfiguration::getDefaultInstance);
            assertFalse(DWMqttConfig.createDefault().isMqttEnabled());
        }
    }

    @Test
    public void reloadReadsChangedSettings() throws Exception {
        // Caches a factory before the host changes, so the asserts show that reload replaces it
        // rather than keeping the old URI.
        DWMqttConfiguration.getInstance();
        String changed = "tcp://localhost:" + port;
        System.setProperty("mqttSrvHost", changed);
        assertEquals(changed, DWMqttConfiguration.reload().getServerURI());
        assertEquals(changed, DWMqttConfiguration.getInstance().getServerURI());
        assertEquals(changed, DWMqttConfiguration.getDefaultInstance().getServerURI());
    }

    @Test
    public void copiesDoNotChangeTheDefaults() throws Exception {
        // Each getDefaultInstance call and each config copy must be independent; turning clean
        // session off on a copy must leave the defaults at true.
        DWMqttClientFactory factoryCopy = DWMqttConfiguration.getDefaultInstance();
        factoryCopy.getConnectionOptions().setCleanSession(false);
        assertTrue(DWMqttConfiguration.getDefaultInstance().getConnectionOptions().isCleanSession());

        DWMqttConfig configCopy = DWMqttConfig.getDefaultMqttConfig().getCopiedConfigFromDefault();
        configCopy.getConnectOptions().setCleanSession(false);
        assertTrue(DWMqttConfig.getDefaultMqttConfig().clone().getConnectOptions().isCleanSession());
    }

    @Test
    public void configWithSeveralHostsReachesFirstBrokerThatAnswers() throws Exception {
        // The first host is a port just freed with nothing listening, so connecting to it fails,
        // and the client must go on to the second, working broker.
        System.setProperty("mqttSrvHost", "tcp://127.0.0.1:" + freePort() + "," + host);
        DWMqttConfig config = DWMqttConfig.createDefault();
        assertTrue(config.isMqttEnabled());
        IMqttClient client = (IMqttClient) new DWMqttClientV2Factory(config).createAndConnectClient("multi-host", ClientType.SYNC);
        assertTrue(client.isConnected());
        client.disconnect();
    }

    @Test
    public void factoriesHandBackConnectedClientsWiredToCallback() throws Exception {
        String topic = topic();
        // Published before any client subscribes, so each client in the loop can only receive it
        // because the default factory marks messages retained.
        DWMqttUtil.sendMessage(topic, "wired");
        DWMqttClientFactory v1 = DWMqttConfiguration.getDefaultInstance();
        DWMqttClientV2Factory v2 = new DWMqttClientV2Factory();
        for (ClientType type : ClientType.values()) {
            // A new callback for every client keeps messages queued for one client from being read
            // when checking the next.
            DWMqttCallback callback = new DWMqttCallback(topic);
            assertReceives(type, v1.createAndConnectClient("v1-" + type, type, callback), callback, topic);
            callback = new DWMqttCallback(topic);
            assertReceives(type, v2.createAndConnectClient("v2-" + type, type, callback), callback, topic);
        }
    }

    private static void assertReceives(ClientType type, Object client, DWMqttCallback callback, String topic) throws Exception {
        // The sync subscribe blocks until done; the async one returns a token that is waited on
        // for up to 5000 ms before reading the callback.
        if (type == ClientType.SYNC) {
            ((IMqttClient) client).subscribe(topic, 0);
            assertEquals("wired", nextPayload(callback));
            ((IMqttClient) client).disconnect();
        } else {
            ((IMqttAsyncClient) client).subscribe(topic, 0).waitForCompletion(5000);
            assertEquals("wired", nextPayload(callback));
            ((IMqttAsyncClient) client).disconnect().waitForCompletion(5000);
        }
    }

    @Test
    public void mqttUtilSendsAndFetchesRetainedMessage() throws Exception {
        String topic = topic();
        DWMqttUtil.sendMessage(topic, "v1");
        // sendMessage must close its own client: the test waits up to 20 × 100 ms = 2 s for the
        // thread named after the default client id to end, then asserts it is gone.
        String senderThread = "MQTT Snd: " + DWMqttConfiguration.getDefaultInstance().getClientId();
        for (int i = 0; i < 20 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(senderThread)); i++) Thread.sleep(100);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(senderThread)));
        assertEquals("v1", payload(DWMqttUtil.fetchMessage(topic)));

        DWMqttClientFactory factory = DWMqttConfiguration.getDefaultInstance();
        // Repeats the round trip through the overloads that take an explicit factory.
        DWMqttUtil.sendMessage(topic, "v1 factory", factory);
        assertEquals("v1 factory", payload(DWMqttUtil.fetchMessageManually(topic, factory)));
    }

    @Test
    public void mqttV2UtilSendsAndFetchesRetainedMessage() throws Exception {
        String topic = topic();
        DWMqttV2Util.sendMessage(topic, "v2");
        assertEquals("v2", payload(DWMqttV2Util.fetchMessage(topic)));

        DWMqttClientV2Factory factory = new DWMqttClientV2Factory();
        // This overload also takes an explicit client id, here "v2-sender".
        DWMqttV2Util.sendMessage(topic, "v2 factory", "v2-sender", factory);
        assertEquals("v2 factory", payload(DWMqttV2Util.fetchMessageManually(topic, factory)));
    }

    @Test
    public void fetchOnSilentTopicGivesNothing() throws Exception {
        // The two calls use two different fresh topics. A subscribe that receives nothing still
        // reports success, with a null message.
        assertNull(DWMqttUtil.fetchMessage(topic()));
        DWMqttMessage subscribed = (DWMqttMessage) DWMqttSyncUtil.subscribeMessage(topic(), "silent");
        assertTrue(subscribed.isActionSuccess());
        assertNull(subscribed.getMessage());
    }

    @Test
    public void syncUtilPublishesAndSubscribes() throws Exception {
        String topic = topic();
        // Java evaluates arguments left to right, so the publish finishes before the subscribe
        // starts and the subscriber reads a message already on the topic.
        assertPublishedThenSubscribed("hello sync", DWMqttSyncUtil.publishMessage(topic, "sync-pub", "hello sync"),
                DWMqttSyncUtil.subscribeMessage(topic, "sync-sub"));
    }

    @Test
    public void asyncUtilPublishesAndSubscribes() throws Exception {
        String topic = topic();
        assertPublishedThenSubscribed("hello async", DWMqttAsyncUtil.publishMessage(topic, "async-pub", "hello async"),
                DWMqttAsyncUtil.subscribeMessage(topic, "async-sub"));
    }

    private static void assertPublishedThenSubscribed(String message, Object published, Object subscribed) {
        // Each result records which action ran and whether it succeeded; only the subscribe result
        // carries the message text.
        assertEquals("publish", ((DWMqttMessage) published).getAction());
        assertTrue(((DWMqttMessage) published).isActionSuccess());
        assertEquals("subscribe", ((DWMqttMessage) subscribed).getAction());
        assertTrue(((DWMqttMessage) subscribed).isActionSuccess());
        assertEquals(message, ((DWMqttMessage) subscribed).getMessage());
    }

    @Test
    public void callbackQueuesInOrderAndResubscribesAfterReconnect() throws Exception {
        String topic = topic();
        DWMqttClientFactory factory = DWMqttConfiguration.getDefaultInstance();
        // Both callbacks get the topic and 0, the QoS the subscriptions below use; after the
        // restart no new subscribe call is made, so the callbacks must restore the subscription
        // themselves.
        DWMqttCallback syncCallback = new DWMqttCallback(topic, 0);
        DWMqttCallback asyncCallback = new DWMqttCallback(topic, 0);
        IMqttClient syncClient = (IMqttClient) factory.createAndConnectClient("reconnecting-sync", ClientType.SYNC, syncCallback);
        IMqttAsyncClient asyncClient = (IMqttAsyncClient) factory.createAndConnectClient("reconnecting-async", ClientType.ASYNC, asyncCallback);
        syncClient.subscribe(topic, 0);
        asyncClient.subscribe(topic, 0).waitForCompletion(5000);
        DWMqttUtil.sendMessage(topic, "first");
        DWMqttUtil.sendMessage(topic, "second");
        // Each callback must hand out "first" before "second", the order they were sent.
        for (DWMqttCallback callback : new DWMqttCallback[] {syncCallback, asyncCallback}) {
            assertEquals("first", nextPayload(callback));
            assertEquals("second", nextPayload(callback));
        }

        // Restarting on the same port drops both connections; the loop then waits up to 100 × 100
        // ms = 10 s for automatic reconnect to bring both clients back.
        broker.stopServer();
        startMoquette();
        for (int i = 0; i < 100 && !(syncClient.isConnected() && asyncClient.isConnected()); i++) Thread.sleep(100);
        assertTrue(syncClient.isConnected() && asyncClient.isConnected());
        // Arrival of this message on both callbacks without a new subscribe shows each
        // subscription was re-established after reconnect.
        DWMqttUtil.sendMessage(topic, "after reconnect");
        assertEquals("after reconnect", nextPayload(syncCallback));
        assertEquals("after reconnect", nextPayload(asyncCallback));
        syncClient.disconnect();
        asyncClient.disconnect().waitForCompletion(5000);
    }

    @Test
    public void messageListenerHandsOutMessagesInOrderThenNull() throws Exception {
        String topic = topic();
        DWMqttMessageListener listener = new DWMqttMessageListener();
        IMqttClient client = (IMqttClient) DWMqttConfiguration.getDefaultInstance().createAndConnectClient("listening", ClientType.SYNC);
        // The listener is attached per subscription rather than as the client callback, and its
        // getNextMessage returns the MqttMessage itself.
        client.subscribe(topic, 0, listener);
        DWMqttUtil.sendMessage(topic, "one");
        DWMqttUtil.sendMessage(topic, "two");
        assertEquals("one", payload(listener.getNextMessage()));
        assertEquals("two", payload(listener.getNextMessage()));
        // Once both queued messages are taken the listener returns null instead of waiting for
        // more.
        assertNull(listener.getNextMessage());
        client.disconnect();
    }
}
