/*
 * Publishes or subscribes through a fresh asynchronous MQTT client on each call, and reports the
 * outcome as a DWMqttMessage that holds the action name and a success flag. The retain flag, QoS
 * and wait times come from the configuration singleton. Each method connects, performs one
 * operation, then disconnects in a finally block, so the connection is dropped even when the
 * operation throws.
 */
package com.drarenor.app.iot.mqtt.utils;

import com.drarenor.app.iot.mqtt.ClientType;
import com.drarenor.app.iot.mqtt.DWMqttClientFactory;
import com.drarenor.app.iot.mqtt.DWMqttConfiguration;
import com.drarenor.app.iot.mqtt.MqttActionType;
import com.drarenor.app.iot.mqtt.callback.DWMqttCallback;
import com.drarenor.app.iot.mqtt.model.DWMqttMessage;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttAsyncUtil {
    private static final Log _log = LogFactory.getLog(DWMqttAsyncUtil.class);

    private static long connectTimeout = 5000L;
    /**
     * Milliseconds slept before each of the three polls in subscribeMessage, so a subscribe waits
     * about 1500 ms for a message before returning without one.
     */
    private static int loopInterval = 500;

    public static long getConnectTimeout() {
        return connectTimeout;
    }

    public static void setConnectTimeout(long connectTimeout) {
        DWMqttAsyncUtil.connectTimeout = connectTimeout;
    }

    /**
     * The success flag comes from token.isComplete(), which is read in finally after
     * disconnecting. If publish or the wait throws, the exception propagates and no result is
     * returned. A null message fails at getBytes before any client is created.
     */
    public static Object publishMessage(String topic, String clientId, String message) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();

        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setRetained(clientFactory.isTopicRetained() );
        mqttMessage.setQos(clientFactory.getTopicQos());

        DWMqttMessage dwMqttMessage = new DWMqttMessage();
        dwMqttMessage.setAction( MqttActionType.PUBLISH.toString() );

        MqttDeliveryToken token = null;

        // Connecting happens before the try, so a failed connect throws without reaching the
        // disconnect in finally.
        IMqttAsyncClient mqttClient = (IMqttAsyncClient) clientFactory.createAndConnectClient(clientId, ClientType.ASYNC);
        try {
            _log.debug("mqtt client("+clientId+") Publishing to..."+topic+",payload="+message);
            token = (MqttDeliveryToken) mqttClient.publish(topic, mqttMessage);
            token.waitForCompletion(clientFactory.getWaitForCompletion());
            _log.debug("mqtt client("+clientId+") Published");
        } finally {
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                mqttClient.disconnect();
            }
            _log.debug("mqtt client("+clientId+",topic="+topic+") Disconnected...");

            if (token!=null) {
                dwMqttMessage.setActionSuccess( token.isComplete());
            }
        }

        return dwMqttMessage;
    }

    /**
     * The subscription is awaited with the factory's connect timeout. The message text is set only
     * if a message arrived, while the success flag is set to true in finally whether or not
     * anything was received.
     */
    public static Object subscribeMessage(String topic, String clientId) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();
        int qos = clientFactory.getTopicQos();
        DWMqttCallback dwMqttCallback = new DWMqttCallback(topic,qos);

        DWMqttMessage dwMqttMessage = new DWMqttMessage();
        dwMqttMessage.setAction( MqttActionType.SUBSCRIBE.toString());

        IMqttAsyncClient mqttClient = (IMqttAsyncClient) clientFactory.createAndConnectClient(clientId, ClientType.ASYNC, dwMqttCallback);
        try {
            _log.debug("mqtt client("+clientId+") Subscribing ... "+topic);
            mqttClient.subscribe(topic,qos).waitForCompletion(clientFactory.getConnectTimeout());

            MqttMessage mqttMessage = null;
            for(int i=0; i<3; i++) {
                // wait for message
                Thread.sleep(loopInterval);
                Map<String,Object> responseMessage = (Map<String, Object>) dwMqttCallback.getNextMessage();
                // An entry without a "message" key counts as empty and polling continues. The
                // payload bytes are decoded with the platform default charset.
                if ( responseMessage != null && responseMessage.containsKey("message")) {
                    String messageTopic = (String) responseMessage.get("topic");
                    mqttMessage = (MqttMessage) responseMessage.get("message");
                    String message = new String(mqttMessage.getPayload());
                    dwMqttMessage.setMessage(message);

                    _log.debug("-- mqtt("+i+")-- message topic="+messageTopic+", message="+message);
                    return dwMqttMessage;
                } else {
                    _log.debug("-- mqtt("+i+")--- message topic=null");
                }
            }
            return dwMqttMessage;
        } finally {
            dwMqttMessage.setActionSuccess(true);
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                mqttClient.disconnect();
            }
            _log.debug("mqtt client("+clientId+",topic="+topic+") Disconnected...");
        }
    }

}
