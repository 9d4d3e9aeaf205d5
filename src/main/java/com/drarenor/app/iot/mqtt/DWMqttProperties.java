/*
 * Loads MQTT settings from platform.properties on the classpath and exposes them through typed
 * getters, where a JVM system property with the same key overrides the file. Instances come from
 * getProperties; a missing or unreadable file only logs a warning and leaves the set empty, so
 * later lookups fall back to system properties alone.
 */
package com.drarenor.app.iot.mqtt;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWMqttProperties {
    private static final Log _log = LogFactory.getLog(DWMqttProperties.class);
    private static final String _CLASSTAG = "[DWMqttProperties]";
    private static final String PROPERTIES_FILE = "platform.properties";

    private final Properties properties = new Properties();

    public static DWMqttProperties getProperties() {
        DWMqttProperties mqttProperties = new DWMqttProperties();
        // Try-with-resources closes the stream whether loading succeeds or fails.
        try (InputStream in = DWMqttProperties.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            if (in != null) {
                mqttProperties.properties.load(in);
            } else {
                _log.warn(_CLASSTAG + " " + PROPERTIES_FILE + " not found on the classpath");
            }
        } catch (Exception e) {
            _log.warn(_CLASSTAG + " cannot read " + PROPERTIES_FILE, e);
        }
        return mqttProperties;
    }

    private String get(String key) {
        // The file value is only the default, so "-DmqttSrvHost=x" wins over the file; the result
        // is null when neither defines the key.
        return System.getProperty(key, properties.getProperty(key));
    }

    public String getHost() {
        return get("mqttSrvHost");
    }

    public String getUsername() {
        return get("mqttUsername");
    }

    public String getPassword() {
        return get("mqttPassword");
    }

    public boolean getCleanSession() {
        // Boolean.parseBoolean yields false for null or any text other than "true", ignoring case.
        return Boolean.parseBoolean(get("mqttCleanSession"));
    }

    public boolean getAutoReconnect() {
        return Boolean.parseBoolean(get("mqttAutoReconnect"));
    }

    public int getConnectTimeout() {
        // Integer.parseInt throws NumberFormatException when the key is undefined or not numeric.
        return Integer.parseInt(get("mqttConnectTimeout"));
    }

    public boolean getTopicRetained() {
        return Boolean.parseBoolean(get("mqttTopicRetained"));
    }

    public String getClientId() {
        return get("mqttClientId");
    }

    public int getTopicQos() {
        return Integer.parseInt(get("mqttTopicQos"));
    }

    public long getWaitForCompletion() {
        return Long.parseLong(get("mqttWaitForCompletion"));
    }
}
