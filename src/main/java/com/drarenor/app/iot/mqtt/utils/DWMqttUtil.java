/*
 * Sends and fetches MQTT messages with short-lived asynchronous clients, each built from a
 * DWMqttClientFactory that is either the configuration singleton or one the caller passes in. A
 * send builds an MqttMessage with the factory's retain flag and QoS, publishes it, waits on the
 * delivery token, then disconnects and closes the client and returns the token. A fetch connects
 * with a DWMqttCallback, waits for the subscription, then polls the callback up to three times at
 * loopInterval. It returns the first MqttMessage found or null, and disconnects in finally without
 * closing. The overloads that take neither a client id nor a factory look up the configured client
 * id and delegate.
 */
package com.drarenor.app.iot.mqtt.utils;

import com.drarenor.app.iot.mqtt.DWMqttClientFactory;
import com.drarenor.app.iot.mqtt.DWMqttConfiguration;
import com.drarenor.app.iot.mqtt.callback.DWMqttCallback;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttUtil {
    private static final Log _log = LogFactory.getLog(DWMqttUtil.class);

    /**
     * Pause in milliseconds before each of the three polls, so a fetch that finds nothing spends
     * about 1500 ms sleeping before it returns null.
     */
    private static int loopInterval = 500;

    /** 發送訊息 */
    public static Object sendMessage(String topic, String message) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();
        String clientId = clientFactory.getClientId();
        return DWMqttUtil.sendMessage(topic, message, clientId);
    }

    /**
     * The client is created inside the try, so a failed connect still reaches finally, where
     * mqttClient is null and nothing is released. The return value is the Paho delivery token, not
     * a DWMqttMessage as in the asynchronous helper.
     */
    public static Object sendMessage(String topic, String message, String clientId) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();

        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setRetained(clientFactory.isTopicRetained() );
        mqttMessage.setQos(clientFactory.getTopicQos());

        IMqttAsyncClient mqttClient = null;
        IMqttDeliveryToken token = null;
        try {
            mqttClient = clientFactory.createAndConnectAsyncClient(clientId);

            token = mqttClient.publish(topic, mqttMessage);
            token.waitForCompletion(clientFactory.getWaitForCompletion());

            _log.debug(clientId+" publishing to..."+topic+",payload="+message);
        } finally {
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                // Paho refuses close() on a client that is still connected, so the disconnect
                // token is waited on first.
                mqttClient.disconnect().waitForCompletion();
                mqttClient.close();
                _log.debug(" -- mqtt disconnect");
            }
        }

        return token;
    }

    /**
     * Same publish, wait, disconnect and close sequence as the overload above. Here the supplied
     * factory provides the settings, the connection and the client id, which lets a caller publish
     * with a configuration other than the singleton.
     */
    public static Object sendMessage(String topic, String message, DWMqttClientFactory clientFactory) throws Exception {

        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setRetained(clientFactory.isTopicRetained() );
        mqttMessage.setQos(clientFactory.getTopicQos());

        String clientId = clientFactory.getClientId();

        IMqttAsyncClient mqttClient = null;
        IMqttDeliveryToken token = null;
        try {
            mqttClient = clientFactory.createAndConnectAsyncClient(clientId);

            token = mqttClient.publish(topic, mqttMessage);
            token.waitForCompletion(clientFactory.getWaitForCompletion());

            _log.debug(clientId+" publishing to..."+topic+",payload="+message);
        } finally {
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                mqttClient.disconnect().waitForCompletion();
                mqttClient.close();
                _log.debug(" -- mqtt disconnect");
            }
        }

        return token;
    }

    /** 取得訊息 */
    public static Object fetchMessage(String topic) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();
        return DWMqttUtil.fetchMessage(topic, clientFactory.getClientId());
    }

    /**
     * A new callback is created on each call and handed to the client, and it is the object polled
     * below. The subscribe token is awaited with the factory's wait time before polling starts.
     */
    public static Object fetchMessage(String topic, String clientId) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();

        IMqttAsyncClient mqttClient = null;
        MqttMessage mqttMessage = null;
        try {
            DWMqttCallback dwMqttCallback = new DWMqttCallback(topic);

            mqttClient = (IMqttAsyncClient) clientFactory.createAndConnectAsyncClient(clientId, dwMqttCallback);
            mqttClient.subscribe(topic, clientFactory.getTopicQos())
                    .waitForCompletion(clientFactory.getWaitForCompletion());

            for(int i=0; i<3; i++) {
                // wait for message
                Thread.sleep(loopInterval);
                Map<String, Object> responseMessage = (Map<String, Object>) dwMqttCallback.getNextMessage();
                // The first non-null entry ends the loop. After three empty polls mqttMessage is
                // still null and null is returned. The decoded payload is used only for logging.
                if ( responseMessage != null ) {
                    mqttMessage = (MqttMessage) responseMessage.get("message");
                    String messageTopic = (String) responseMessage.get("topic");
                    String message = new String(mqttMessage.getPayload());
                    _log.debug("-- mqtt("+i+")-- message topic="+messageTopic+", message="+message);
                    break;
                } else  {
                    _log.debug("-- mqtt("+i+")--- message topic=null");
                    continue;
                }
            }
        } finally {
            // Only disconnects here, without waiting and without close(), unlike the send methods.
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                mqttClient.disconnect();
                _log.debug(" +- mqtt disconnect");
            }
        }

        return mqttMessage;
    }

    /**
     * Polls the callback held by the supplied factory instead of creating one per call. The
     * factory must therefore hold a DWMqttCallback, or the cast throws a ClassCastException before
     * any client is created.
     */
    public static Object fetchMessage(String topic, DWMqttClientFactory clientFactory) throws Exception {

        String clientId = clientFactory.getClientId();

        IMqttAsyncClient mqttClient = null;
        MqttMessage mqttMessage = null;
        try {
            DWMqttCallback dwMqttCallback = (DWMqttCallback) clientFactory.getCallback();

            mqttClient = (IMqttAsyncClient) clientFactory.createAndConnectAsyncClient(clientId, dwMqttCallback);
            mqttClient.subscribe(topic, clientFactory.getTopicQos())
                    .waitForCompletion(clientFactory.getWaitForCompletion());

            for(int i=0; i<3; i++) {
                // wait for message
                Thread.sleep(loopInterval);
                Map<String, Object> responseMessage = (Map<String, Object>) dwMqttCallback.getNextMessage();
                if ( responseMessage != null ) {
                    mqttMessage = (MqttMessage) responseMessage.get("message");
                    String messageTopic = (String) responseMessage.get("topic");
                    String message = new String(mqttMessage.getPayload());
                    _log.debug("-- mqtt("+i+")-- message topic="+messageTopic+", message="+message);
                    break;
                } else  {
                    _log.debug("-- mqtt("+i+")--- message topic=null");
                    continue;
                }
            }
        } finally {
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                mqttClient.disconnect();
                _log.debug(" +- mqtt disconnect");
            }
        }

        return mqttMessage;
    }

    /**
     * Runs the same steps as fetchMessage(topic, clientId), with a new callback on each call, but
     * the settings and the client id come from the supplied factory rather than the singleton.
     */
    public static Object fetchMessageManually(String topic, DWMqttClientFactory clientFactory) throws Exception {
        String clientId = clientFactory.getClientId();

        IMqttAsyncClient mqttClient = null;
        MqttMessage mqttMessage = null;
        try {
            DWMqttCallback dwMqttCallback = new DWMqttCallback(topic);

            mqttClient = (IMqttAsyncClient) clientFactory.createAndConnectAsyncClient(clientId, dwMqttCallback);
            mqttClient.subscribe(topic, clientFactory.getTopicQos())
                    .waitForCompletion(clientFactory.getWaitForCompletion());

            for(int i=0; i<3; i++) {
                // wait for message
                Thread.sleep(loopInterval);
                Map<String, Object> responseMessage = (Map<String, Object>) dwMqttCallback.getNextMessage();
                if ( responseMessage != null ) {
                    mqttMessage = (MqttMessage) responseMessage.get("message");
                    String messageTopic = (String) responseMessage.get("topic");
                    String message = new String(mqttMessage.getPayload());
                    _log.debug("-- mqtt("+i+")-- message topic="+messageTopic+", message="+message);
                    break;
                } else  {
                    _log.debug("-- mqtt("+i+")--- message topic=null");
                    continue;
                }
            }
        } finally {
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                mqttClient.disconnect();
                _log.debug(" +- mqtt disconnect");
            }
        }

        return mqttMessage;
    }
}
