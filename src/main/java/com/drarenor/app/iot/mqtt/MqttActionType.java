/*
 * Names the two MQTT actions; toString gives the lowercase word rather than the constant name.
 */
package com.drarenor.app.iot.mqtt;

public enum MqttActionType {
    /**
     * mqtt action publish
     */
    PUBLISH("publish"),
    /**
     * mqtt action subscribe
     */
    SUBSCRIBE("subscribe");
    private final String value;

    private MqttActionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
