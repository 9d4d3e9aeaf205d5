/*
 * Extends Paho's blocking MQTT client and keeps session state in memory unless a persistence is
 * passed in; each constructor delegates to the superclass.
 */
package com.drarenor.app.iot.mqtt;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class DWMqttClient extends MqttClient {

    /**
     * MemoryPersistence holds in-flight message state only while this process runs, so it is lost
     * on restart.
     */
    public DWMqttClient(String serverURI, String clientId) throws MqttException {
        super(serverURI, clientId, new MemoryPersistence());
    }
    public DWMqttClient(String serverURI, String clientId, MqttConnectOptions connectionOptions) throws MqttException {
        super(serverURI, clientId, new MemoryPersistence());
    }

    /**
     * Lets the caller choose where session state is kept.
     */
    public DWMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException  {
        super(serverURI, clientId, persistence);
    }
    
}
