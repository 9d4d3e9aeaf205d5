/*
 * Extends Paho's asynchronous MQTT client without changing its behaviour: both constructors and
 * both connect overrides pass straight to the superclass, so callers get a standard
 * MqttAsyncClient.
 */
package com.drarenor.app.iot.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class DWMqttAsyncClient extends MqttAsyncClient {

    /**
     * Paho's two-argument constructor supplies its default persistence.
     */
    public DWMqttAsyncClient(String serverURI, String clientId) throws MqttException {
        super(serverURI, clientId);
    }

    public DWMqttAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    @Override
    public IMqttToken connect(MqttConnectOptions options) throws MqttException {
        return super.connect(options);
    }

    @Override
    public IMqttToken connect() throws MqttException {
        return super.connect();
    }
}
