/*
 * Performs one-shot blocking MQTT publish and subscribe calls, each on a new synchronous client
 * from the shared DWMqttConfiguration factory, disconnected before the method ends. Both return a
 * DWMqttMessage whose action names the operation. Subscribe attaches a DWMqttCallback to the
 * client and polls it a fixed number of times for the first delivered message.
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
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttSyncUtil {
    private static final Log _log = LogFactory.getLog(DWMqttSyncUtil.class);

    /**
     * Milliseconds slept before each of the three polls in subscribeMessage, so a subscribe waits
     * about 3 × 500 = 1500 ms at most.
     */
    private static int loopInterval = 500;

    public static Object publishMessage(String topic, String clientId, String message) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();

        // getBytes uses the platform default charset, and subscribeMessage decodes payloads the
        // same way.
        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setRetained(clientFactory.isTopicRetained() );
        mqttMessage.setQos(clientFactory.getTopicQos());

        DWMqttMessage dwMqttMessage = new DWMqttMessage();
        dwMqttMessage.setAction( MqttActionType.PUBLISH.toString() );

        // The factory connects the client before returning it, so publish can be called straight
        // away.
        IMqttClient mqttClient = (IMqttClient) clientFactory.createAndConnectClient(clientId, ClientType.SYNC);
        try {
            _log.debug("mqtt client("+clientId+") Publishing to..."+topic+",payload="+message);
            mqttClient.publish(topic, mqttMessage);
            _log.debug("mqtt client("+clientId+") Published");
        } finally {
            if ( mqttClient.isConnected() ) {
                mqttClient.disconnect();
            }
            // If publish throws, the client is still disconnected and the exception propagates, so
            // the flagged result is never returned.
            dwMqttMessage.setActionSuccess(true);
        }

        return dwMqttMessage;
    }

    public static Object subscribeMessage(String topic, String clientId) throws Exception {
        DWMqttClientFactory clientFactory = DWMqttConfiguration.getInstance();
        int qos = clientFactory.getTopicQos();
        // The callback buffers delivered messages, and getNextMessage hands them out as maps with
        // "topic" and "message" keys.
        DWMqttCallback dwMqttCallback = new DWMqttCallback(topic,qos);

        DWMqttMessage dwMqttMessage = new DWMqttMessage();
        dwMqttMessage.setAction( MqttActionType.SUBSCRIBE.toString());

        IMqttClient mqttClient = (IMqttClient) clientFactory.createAndConnectClient(clientId, ClientType.SYNC, dwMqttCallback);
        try {
            _log.debug("mqtt client("+clientId+") Subscribing ... "+topic);
            mqttClient.subscribe(topic, clientFactory.getTopicQos());

            MqttMessage mqttMessage = null;
            // For example, a message arriving 700 ms after subscribing is picked up on the second
            // poll (i=1), after 1000 ms of sleep.
            for(int i=0; i<3; i++) {
                // wait for message
                Thread.sleep(loopInterval);
                Map<String, Object> responseMessage = (Map<String, Object>) dwMqttCallback.getNextMessage();
                if ( responseMessage != null && responseMessage.containsKey("message")) {
                    String messageTopic = (String) responseMessage.get("topic");
                    mqttMessage = (MqttMessage) responseMessage.get("message");
                    String message = new String(mqttMessage.getPayload());
                    dwMqttMessage.setMessage(message);

                    _log.debug("-- mqtt("+i+")-- message topic="+messageTopic+", message="+message);
                    break;
                } else  {
                    _log.debug("-- mqtt("+i+")--- message topic=null");
                }
            }
            // Success is set even when no message arrived within the polls; the message field then
            // stays unset.
            dwMqttMessage.setActionSuccess(true);
        } finally {
            if ( mqttClient!=null && mqttClient.isConnected() ) {
                mqttClient.disconnect();
            }
            _log.debug("mqtt client("+clientId+",topic="+topic+") Disconnected...");
        }

        return dwMqttMessage;
    }
}
