/*
 * Builds and connects Paho MQTT clients the way DWMqttClientFactory does, but reads server URI,
 * connect options and wait time from an IMqttConfig on every call. Because of that, changes to the
 * config affect the next client created. The connect paths pass the client and callback through
 * beforeConnect before connecting, and the async path then waits on the connect token. Unlike the
 * other factory, its no-callback entry points pass null, so no callback is attached. The
 * persistence field starts null and becomes a shared MemoryPersistence after the first async
 * connect.
 */
package com.drarenor.app.iot.mqtt;

import com.drarenor.app.iot.mqtt.callback.DWMqttCallback;
import com.drarenor.app.iot.mqtt.config.DWMqttConfig;
import com.drarenor.app.iot.mqtt.config.IMqttConfig;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class DWMqttClientV2Factory implements DWMqttDefaultClientFactory {

    private MqttClientPersistence persistence;
    private IMqttConfig mqttConfig;

    public DWMqttClientV2Factory() throws Exception {
        // Uses the clone() of the shared default config rather than the default object itself.
        this.mqttConfig = DWMqttConfig.getDefaultMqttConfig().clone();
    }

    public DWMqttClientV2Factory(IMqttConfig dwMqttConfig) throws Exception {
        // Stores the given config by reference; if it is null, every method that reads the config
        // throws NullPointerException on first use.
        this.mqttConfig = dwMqttConfig;
    }

    /**
     *  create an iMqttClient or iMqttAsyncClient based on clientSyncType.
     * @param clientId mqtt client id.
     * @param clientSyncType sync or async
     * @param mqttCallback mqtt callback
     * @return client
     * @throws Exception if the client cannot be created or connected.
     */
    public Object createAndConnectClient(String clientId, ClientType clientSyncType, MqttCallback mqttCallback) throws Exception {
        Object result;
        // Same dispatch as the other factory: only a lowercased toString of "async" picks the
        // async client, and any other type yields a synchronous one.
        switch (StringUtils.lowerCase(clientSyncType.toString())) {
            case "async":
                result = createAndConnectAsyncClient(clientId, mqttCallback);
                break;
            default:
                result = createAndConnectMqttClient(clientId, mqttCallback);
                break;
        }
        return result;
    }

    /**
     *  create a new one without maintaining mqtt client cache
     * @param clientId mqtt client id
     * @param persistence mqtt client persistence
     */
    public IMqttClient createAndConnectMqttClient(String clientId, MqttClientPersistence persistence, MqttCallback callback) throws Exception {

        // Uses the persistence argument rather than the field; options are read from the config on
        // each call, and null options fall back to Paho's default connect().
        String serverURI = this.mqttConfig.getServerURI();
        MqttConnectOptions connectionOptions = this.mqttConfig.getConnectOptions();
        IMqttClient mqttClient = new DWMqttClient(serverURI, clientId, persistence);
        this.beforeConnect(mqttClient, callback);
        if(connectionOptions != null) {
            mqttClient.connect(connectionOptions);
        }else {
            mqttClient.connect();
        }
        return mqttClient;
    }


    /**
     *  create and connect a new one without callback
     * @param clientId mqtt client id
     * @return IMqttClient
     */
    public IMqttClient createAndConnectMqttClient(String clientId) throws Exception {
        // Passes the persistence field, which stays null until an async connect has stored a
        // MemoryPersistence there.
        return createAndConnectMqttClient(clientId, persistence, null);
    }

    /**
     *  create a new one without maintaining mqtt client cache
     */
    public IMqttAsyncClient createAsyncMqttClient(String serverURI, String clientId) throws Exception {
        return new DWMqttAsyncClient(serverURI, clientId);
    }

    /**
     *   do not maintaining mqtt client cache(Async)
     * @param clientId mqtt client id
     * @return IMqttAsyncClient
     */
    @Override
    public IMqttAsyncClient createAndConnectAsyncClient(String clientId) throws Exception {
        // With a null callback, beforeConnect returns early and the client connects with no
        // callback set.
        return (IMqttAsyncClient)this.createAndConnectAsyncClient(clientId, null);
    }

    public IMqttAsyncClient createMqttAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence) throws Exception {
        return new DWMqttAsyncClient(serverURI, clientId, persistence);
    }

    public IMqttAsyncClient createMqttAsyncClient(String clientId, MqttClientPersistence persistence) throws Exception {
        String serverURI = this.mqttConfig.getServerURI();
        return createMqttAsyncClient(serverURI, clientId, persistence);
    }

    public IMqttAsyncClient createMqttAsyncClient(String clientId) throws Exception {
        String serverURI = this.mqttConfig.getServerURI();
        return createMqttAsyncClient(serverURI, clientId, this.persistence);
    }

    @Override
    @Deprecated
    public String getClientId() {
        // Returns the config's client id, which the create methods here do not use; they always
        // take the clientId argument instead.
        return mqttConfig.getClientId();
    }

    @Override
    public Object createAndConnectClient(String clientId, ClientType clientSyncType) throws Exception {
        // Passes a null callback, so clients from this entry point get none attached.
        return createAndConnectClient(clientId, clientSyncType, null);
    }

    /**
     *  create an IMqttAsyncClient , use class DWMqttAsyncClient
     * @param clientId mqtt client id.
     * @return a new one without maintaining mqtt client cache.
     */
    public Object createAndConnectAsyncClient(String clientId, MqttCallback mqttCallback) throws Exception {
        // Lazily assigns in-memory persistence to the field, so later sync and async clients built
        // from this.persistence share it.
        if (persistence == null) {
            persistence = new MemoryPersistence();
        }
        String serverURI = this.mqttConfig.getServerURI();
        DWMqttAsyncClient mqttClient = new DWMqttAsyncClient(serverURI, clientId, this.persistence);
        this.beforeConnect(mqttClient, mqttCallback);


        MqttConnectOptions connectionOptions = this.mqttConfig.getConnectOptions();
        // Read on each call, so a config change takes effect on the next connect; values of 0 or
        // less skip the wait.
        long waitForCompletion = this.mqttConfig.getWaitForCompletion();

        IMqttToken connectedMqttToken=null;
        if(connectionOptions != null) {
            connectedMqttToken = mqttClient.connect(connectionOptions);
        }else{
            connectedMqttToken = mqttClient.connect();
        }

        if(connectedMqttToken != null) {
            // Example: a configured wait of 5000 blocks this thread for up to 5 seconds; with 0
            // the client is returned while it may still be connecting.
            if(waitForCompletion>0) connectedMqttToken.waitForCompletion(waitForCompletion);
        }
        return mqttClient;
    }


    /**
     *  create an IMqttClient
     * @param clientId mqtt client id.
     * @return a new one without maintaining mqtt client cache.
     */
    public IMqttClient createAndConnectMqttClient(String clientId, MqttCallback mqttCallback) throws Exception {
        String serverURI = this.mqttConfig.getServerURI();
        // Persistence comes from the field, so it may be null or the MemoryPersistence left behind
        // by an earlier async connect.
        IMqttClient mqttClient = new DWMqttClient(serverURI, clientId, this.persistence);
        this.beforeConnect(mqttClient, mqttCallback);

        MqttConnectOptions connectionOptions = this.mqttConfig.getConnectOptions();
        if(connectionOptions != null) {
            mqttClient.connect(connectionOptions);
        }else {
            mqttClient.connect();
        }
        return mqttClient;
    }

    public void beforeConnect(Object mqttClient, MqttCallback mqttCallback) {
        // Same rules as in DWMqttClientFactory: skip on null, hand the client to a DWMqttCallback
        // first, then register through the async interface if it matches, otherwise the sync one.
        if(mqttCallback == null || mqttClient == null ) return;

        if (mqttCallback instanceof DWMqttCallback) {
            DWMqttCallback dwMqttCallback = (DWMqttCallback)mqttCallback;
            dwMqttCallback.setMqttClient(mqttClient);
        }

        if( mqttClient instanceof IMqttAsyncClient ) {
            IMqttAsyncClient iMqttAsyncClient = (IMqttAsyncClient)mqttClient;
            iMqttAsyncClient.setCallback(mqttCallback);
        }else if(mqttClient instanceof IMqttClient) {
            IMqttClient iMqttClient = (IMqttClient)mqttClient;
            iMqttClient.setCallback(mqttCallback);
        }
    }

    public DWMqttConfig getMqttConfig() {
        // The cast throws ClassCastException if the factory was built with an IMqttConfig of
        // another class.
        return (DWMqttConfig)mqttConfig;
    }

    public void setMqttConfig(DWMqttConfig mqttConfig) {
        this.mqttConfig = mqttConfig;
    }

}
