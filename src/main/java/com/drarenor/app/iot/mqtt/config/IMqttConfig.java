/*
 * Contract for MQTT client settings: broker URI, Paho connect options, client id, topic QoS and
 * retain flag, a connect wait time, and a copy of the default.
 */
package com.drarenor.app.iot.mqtt.config;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * 建立Mqtt 设定档
 * IMqttConfig
 */
public interface IMqttConfig {

    String getServerURI();
    void setServerURI(String serverURI);
    MqttConnectOptions getConnectOptions();
    Object getCopiedConfigFromDefault() throws Exception;
    boolean isTopicRetained();
    String getClientId();
    int getTopicQos();

    long getWaitForCompletion();

}
