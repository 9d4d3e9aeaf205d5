/*
 * Builds the process-wide DWMqttClientFactory from DWMqttProperties and hands out copies of it.
 * getInstance checks the host, then either clones the cached template or, on first use, builds a
 * factory, stores a clone of it as the template and returns the built one. getDefaultInstance
 * triggers that build when no factory is held, then returns a fresh clone of the template on each
 * call. reload clears the template so the properties are read again.
 */
package com.drarenor.app.iot.mqtt;

import com.drarenor.app.container.exceptions.DWArgumentException;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class DWMqttConfiguration {
    private static final Log _log = LogFactory.getLog(DWMqttConfiguration.class);
    private final static String _CLASSTAG = "[DWMqttConfiguration]";
    private static DWMqttClientFactory dwMqttClientFactory;
    private static DWMqttClientFactory defaultDWMqttClientFactory;
    private static boolean mqttEnabled = false;

    public static DWMqttClientFactory getInstance() throws Exception {
        DWMqttProperties properties = DWMqttProperties.getProperties();
        String host = properties.getHost();

        // Recomputed on every call, so isMqttEnabled reflects the host seen by the most recent
        // getInstance.
        mqttEnabled = configValid(host);

        if(!mqttEnabled) throw new DWArgumentException("DWMqttConfiguration", "mqtt enabled is false");

        // Once the template exists, each call gets its own clone and the property settings below
        // are not applied again.
        if(defaultDWMqttClientFactory!=null){return defaultDWMqttClientFactory.clone();}

        dwMqttClientFactory = new DWMqttClientFactory();

        MqttConnectOptions connectionOptions = new MqttConnectOptions();
        // set mqtt username
        String username = properties.getUsername();
        if(StringUtils.isNotBlank(username)) {
            connectionOptions.setUserName(username);
        }
        //set mqtt password
        String password = properties.getPassword();
        if(StringUtils.isNotBlank(password)) {
            connectionOptions.setPassword(password.toCharArray());
        }
        // set cleanSession
        connectionOptions.setCleanSession(properties.getCleanSession());
        connectionOptions.setAutomaticReconnect(properties.getAutoReconnect());
        // set mqtt host properties
        dwMqttClientFactory.setServerURI(host);
        int mqttConnectTimeout = properties.getConnectTimeout();
        // Paho reads this option as seconds; the same number is also copied into the factory's
        // connectTimeout field.
        connectionOptions.setConnectionTimeout(mqttConnectTimeout);
        dwMqttClientFactory.setConnectTimeout(mqttConnectTimeout);
        dwMqttClientFactory.setTopicRetained(properties.getTopicRetained());
        // get clientId ,if isBlank: create clientId dynamically.
        String clientId = properties.getClientId();
        // A random UUID is generated only while the template is being built, so all later clones
        // carry that same id until reload.
        if(StringUtils.isBlank(clientId)){
            clientId = UUID.randomUUID().toString();
        }
        dwMqttClientFactory.setClientId(clientId);
        dwMqttClientFactory.setTopicQos(properties.getTopicQos());
        // set waitForCompletion
        dwMqttClientFactory.setWaitForCompletion(properties.getWaitForCompletion());
        dwMqttClientFactory.setConnectionOptions(connectionOptions);
        // The template is cloned after every setting is applied. The returned factory is the
        // original, which is also kept in dwMqttClientFactory, so later field changes on it do not
        // reach the template.
        defaultDWMqttClientFactory = dwMqttClientFactory.clone();
        return dwMqttClientFactory;
    }

    /**
     *  get dw mqtt client factory , if there no mqtt client factory yet, create
     *  a new one by calling getInstance() method.
     */
    public static DWMqttClientFactory getDefaultInstance() throws Exception {

        // double-check DWMqttConfiguration.dwMqttClientFactory=null
        if(dwMqttClientFactory == null) {
            // The return value is discarded; the call is made only to populate the static fields.
            DWMqttConfiguration.getInstance();
        }

        if(!mqttEnabled) throw new DWArgumentException("DWMqttConfiguration", "mqtt enabled is false");

        // Each caller gets a separate clone, so settings changed on one copy stay local to it.
        return defaultDWMqttClientFactory.clone();
    }

    /**
     *  重新加载一次
     */
    public static DWMqttClientFactory reload() throws Exception {
        // Clearing the template forces getInstance to rebuild from the current properties,
        // including a new random client id when none is configured.
        defaultDWMqttClientFactory = null;
        dwMqttClientFactory = DWMqttConfiguration.getInstance();
        return dwMqttClientFactory;
    }

    private static boolean configValid(String... property) {
        String mqttServerHost = property[0];
        boolean isMqttEnabled = false;
        if(StringUtils.isNotBlank(mqttServerHost) && !mqttServerHost.matches("^@(.*).@$")){//an unresolved placeholder wrapped in '@' counts as not configured
            isMqttEnabled = true;
        }
        _log.info(_CLASSTAG+" platform.properties:mqttSrvHost:" + mqttServerHost + ", mqtt enabled="+isMqttEnabled);
        return isMqttEnabled;
    }

    public static boolean isMqttEnabled() {
        return mqttEnabled;
    }

    /**
     * The value set here is overwritten by the next getInstance call, which recomputes it from the
     * host.
     */
    public static void setMqttEnabled(boolean mqttEnabled) {
        DWMqttConfiguration.mqttEnabled = mqttEnabled;
    }

    /**
     * A non-null factory set here stops getDefaultInstance from calling getInstance.
     */
    public static void setDWMqttClientFactory(DWMqttClientFactory dwMqttClientFactory) {
        DWMqttConfiguration.dwMqttClientFactory = dwMqttClientFactory;
    }
}
