/*
 * Publishes one message through DWMqttUtil and then fetches it back from the same topic, printing
 * both steps. The topic and text come from the first two arguments, with defaults when absent.
 */
package com.drarenor.app.iot.mqtt.example;

import com.drarenor.app.iot.mqtt.utils.DWMqttUtil;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttExample {

    public static void main(String[] args) throws Exception {
        String topic = args.length > 0 ? args[0] : "drarenor/example";
        String message = args.length > 1 ? args[1] : "hello";

        DWMqttUtil.sendMessage(topic, message);
        System.out.println("published to " + topic + ": " + message);

        // Null here means no message came back from the topic.
        MqttMessage fetched = (MqttMessage) DWMqttUtil.fetchMessage(topic);
        System.out.println(fetched == null ? "nothing came back from " + topic
                : "fetched from " + topic + ": " + new String(fetched.getPayload()));
    }
}
