/*
 * Builds a fresh Paho MqttConnectOptions from another, copying server URIs, user name, password,
 * clean-session, automatic reconnect and connection timeout; every other setting keeps the new
 * object's defaults.
 */
package com.drarenor.app.iot.mqtt.utils;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class DWMqttConnOptsUtil {

    public static MqttConnectOptions cloneMqttConnectionOpts(MqttConnectOptions mqttConnectionOptions) {
        MqttConnectOptions newConnectionOptions = new MqttConnectOptions();

        // A null source gives default options instead of an exception.
        if (mqttConnectionOptions==null) {
            return newConnectionOptions;
        }

        String[] serverURIs = mqttConnectionOptions.getServerURIs();
        // Null server URIs and null password are skipped, so the new object keeps its defaults for
        // them.
        if (serverURIs!=null)  {
            newConnectionOptions.setServerURIs(serverURIs);
        }

        newConnectionOptions.setUserName(mqttConnectionOptions.getUserName());

        char[] password = mqttConnectionOptions.getPassword();
        if (password!=null) {
            newConnectionOptions.setPassword(mqttConnectionOptions.getPassword());
        }

        newConnectionOptions.setCleanSession(mqttConnectionOptions.isCleanSession());
        newConnectionOptions.setAutomaticReconnect(mqttConnectionOptions.isAutomaticReconnect());
        newConnectionOptions.setConnectionTimeout(mqttConnectionOptions.getConnectionTimeout());

        return newConnectionOptions;
    }
}
