/*
 * Builds Paho MQTT clients from settings held in this factory's fields: server URI, connect
 * options, persistence, callback and wait time. Clients are either synchronous DWMqttClient or
 * asynchronous DWMqttAsyncClient. The create* methods only construct a client. The
 * createAndConnect* methods construct a client, pass it and a callback through beforeConnect, then
 * connect, so the callback is in place before any connection exists. Async connects then block on
 * the connect token for up to waitForCompletion milliseconds. The persistence field is shared
 * state: the first async connect with none set installs a MemoryPersistence that later clients
 * from the same factory reuse.
 */
package com.drarenor.app.iot.mqtt;

import com.drarenor.app.iot.mqtt.callback.DWMqttCallback;
import com.drarenor.app.iot.mqtt.utils.DWMqttConnOptsUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class DWMqttClientFactory implements DWMqttDefaultClientFactory, Cloneable {

    /**
     * Used by the createAndConnect* paths and by createMqttClient(serverURI, clientId); when null,
     * the sync connect paths fall back to Paho's no-argument connect().
     */
    private MqttConnectOptions connectionOptions = new MqttConnectOptions();
    /**
     * Null until it is set, or until the first createAndConnectAsyncClient call replaces null with
     * a MemoryPersistence that is kept for later calls.
     */
    private MqttClientPersistence persistence;
    private String serverURI;
    private boolean topicRetained;
    /**
     * Default QoS 1; in this class it is only stored and returned by its getter, not used when
     * creating clients.
     */
    private int topicQos = 1;
    private String clientId;
    private long connectTimeout = 3000L;
    private MqttCallback callback;
    /**
     * Maximum number of milliseconds an async connect blocks on its token; a value of 0 or less
     * skips the wait entirely.
     */
    private long waitForCompletion = 10000L;
    private DWMqttClientFactory dwMqttClientFactory;

    public MqttConnectOptions getConnectionOptions() {
        return connectionOptions;
    }

    public void setConnectionOptions(MqttConnectOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    public MqttClientPersistence getPersistence() {
        return persistence;
    }

    public void setPersistence(MqttClientPersistence persistence) {
        this.persistence = persistence;
    }

    public String getServerURI() {
        return serverURI;
    }

    public void setServerURI(String serverURI) {
        this.serverURI = serverURI;
    }

    /**
     * Uses the two-argument DWMqttClient constructor, so neither this factory's persistence nor
     * its connection options are passed to the client.
     */
    public IMqttClient createMqttClient(String clientId) throws Exception {
        return new DWMqttClient(serverURI, clientId);
    }

    /**
     *  create a new one without maintaining mqtt client cache
     */
    public IMqttClient createMqttClient(String serverURI, String clientId) throws Exception {
        return new DWMqttClient(serverURI, clientId, this.connectionOptions);
    }

    public IMqttClient createMqttClient(String clientId, MqttClientPersistence persistence) throws Exception {
        return createMqttClient(serverURI, clientId, persistence);
    }

    /**
     * Takes persistence from the argument and always attaches the factory's own callback field
     * before connecting.
     */
    public IMqttClient createAndConnectMqttClient(String clientId, MqttClientPersistence persistence) throws Exception {
        IMqttClient mqttClient = new DWMqttClient(serverURI, clientId, persistence);
        this.beforeConnect(mqttClient, this.callback);
        if(this.connectionOptions != null) {
            mqttClient.connect(this.connectionOptions);
        }else {
            mqttClient.connect();
        }
        return mqttClient;
    }

    /**
     * Delegates with the factory's persistence field, which may still be null if no async client
     * has been connected yet.
     */
    public IMqttClient createAndConnectMqttClient(String clientId) throws Exception {
        return createAndConnectMqttClient(clientId, persistence);
    }

    /**
     *  不做实例化缓存维护
     */
    public IMqttClient createMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws Exception {
        return new DWMqttClient(serverURI, clientId, persistence);
    }

    /**
     *  create a new one without maintaining mqtt client cache
     */
    public IMqttAsyncClient createAsyncMqttClient(String serverURI, String clientId) throws Exception {
        return new DWMqttAsyncClient(serverURI, clientId);
    }

    @Override
    public IMqttAsyncClient createAndConnectAsyncClient(String clientId) throws Exception {
        // Passes the factory's callback, so every async client built here shares that same
        // callback instance; the cast holds because the delegate returns a DWMqttAsyncClient.
        return (IMqttAsyncClient)this.createAndConnectAsyncClient(clientId, this.callback);
    }

    public IMqttAsyncClient createMqttAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence) throws Exception {
        return new DWMqttAsyncClient(serverURI, clientId, persistence);
    }

    public IMqttAsyncClient createMqttAsyncClient(String clientId, MqttClientPersistence persistence) throws Exception {
        return createMqttAsyncClient(this.serverURI, clientId, persistence);
    }

    public IMqttAsyncClient createMqttAsyncClient(String clientId) throws Exception {
        return createMqttAsyncClient(this.serverURI, clientId, this.persistence);
    }

    public boolean isTopicRetained() {
        return topicRetained;
    }

    public void setTopicRetained(boolean topicRetained) {
        this.topicRetained = topicRetained;
    }

    public int getTopicQos() {
        return topicQos;
    }

    public void setTopicQos(int topicQos) {
        this.topicQos = topicQos;
    }


    @Override
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public MqttCallback getCallback() {
        return callback;
    }

    /**
     * Casts at once, so a value that is not an MqttCallback throws ClassCastException here rather
     * than at connect time; null is stored as null.
     */
    public void setCallback(Object callback) {
        this.callback = (MqttCallback)callback;
    }

    public long getWaitForCompletion() {
        return waitForCompletion;
    }

    public void setWaitForCompletion(long waitForCompletion) {
        this.waitForCompletion = waitForCompletion;
    }

    @Override
    public Object createAndConnectClient(String clientId, ClientType clientSyncType) throws Exception {
        return createAndConnectClient(clientId, clientSyncType, callback);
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
        // Lowercases the type's toString, so a value printing as "ASYNC" or "Async" selects the
        // async path and any other value falls to the synchronous default. A null clientSyncType
        // throws NullPointerException from toString() before the switch runs.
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
     *  create an IMqttAsyncClient , use class DWMqttAsyncClient
     * @param clientId mqtt client id.
     * @return a new one without maintaining mqtt client cache.
     */
    public Object createAndConnectAsyncClient(String clientId, MqttCallback mqttCallback) throws Exception {
        // Hands over the factory's current connectionOptions reference, so later changes to that
        // object affect subsequent connects.
        return createAndConnectAsyncClient(clientId,this.connectionOptions, mqttCallback);
    }

    /**
     *  create an IMqttAsyncClient , use class DWMqttAsyncClient
     * @param clientId mqtt client id.
     * @param connectionOptions connect options
     * @return a new one without maintaining mqtt client cache.
     */
    public Object createAndConnectAsyncClient(String clientId, MqttConnectOptions connectionOptions, MqttCallback mqttCallback) throws Exception {
        // The MemoryPersistence is stored on the factory, not the client, so every later client
        // built from this.persistence shares it, sync ones included.
        if (persistence == null) {
            persistence = new MemoryPersistence();
        }
        DWMqttAsyncClient mqttClient = new DWMqttAsyncClient(this.serverURI, clientId, this.persistence);
        // The callback is attached before connect so that it is registered from the moment the
        // connection starts producing events.
        this.beforeConnect(mqttClient, mqttCallback);

        IMqttToken connectedMqttToken=null;
        if(connectionOptions != null) {
            connectedMqttToken = mqttClient.connect(connectionOptions);
        }else{
            connectedMqttToken = mqttClient.connect();
        }

        // Example: with the default 10000, this blocks up to 10 seconds for the connect to finish;
        // with 0 it returns at once and the caller gets a client that may still be connecting.
        if(connectedMqttToken != null) {
            if(this.waitForCompletion>0) connectedMqttToken.waitForCompletion(this.waitForCompletion);
        }
        return mqttClient;
    }


    /**
     *  create an IMqttClient
     * @param clientId mqtt client id.
     * @return a new one without maintaining mqtt client cache.
     */
    public IMqttClient createAndConnectMqttClient(String clientId, MqttCallback mqttCallback) throws Exception {
        // Paho's synchronous connect blocks until it succeeds or fails, so no token wait is needed
        // here; persistence may be null if it was never set.
        IMqttClient mqttClient = new DWMqttClient(this.serverURI, clientId, this.persistence);
        this.beforeConnect(mqttClient, mqttCallback);
        if(this.connectionOptions != null) {
            mqttClient.connect(this.connectionOptions);
        }else {
            mqttClient.connect();
        }
        return mqttClient;
    }

    public void beforeConnect(Object mqttClient, MqttCallback mqttCallback) {
        // Nothing is attached when either argument is null, so a client created without a callback
        // gets no setCallback call at all.
        if(mqttCallback == null || mqttClient == null ) return;

        // A DWMqttCallback is given a reference to the client it will serve before it is
        // registered on that client.
        if (mqttCallback instanceof DWMqttCallback) {
            DWMqttCallback dwMqttCallback = (DWMqttCallback)mqttCallback;
            dwMqttCallback.setMqttClient(mqttClient);
        }

        // The async interface is tested first, so an object implementing both interfaces is
        // registered through IMqttAsyncClient; objects of neither type are skipped without error.
        if( mqttClient instanceof IMqttAsyncClient ) {
            IMqttAsyncClient iMqttAsyncClient = (IMqttAsyncClient)mqttClient;
            iMqttAsyncClient.setCallback(mqttCallback);
        }else if(mqttClient instanceof IMqttClient) {
            IMqttClient iMqttClient = (IMqttClient)mqttClient;
            iMqttClient.setCallback(mqttCallback);
        }
    }

    @Override
    public DWMqttClientFactory clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so persistence, callback and the other references
        // are shared with the original. Only the connection options are replaced, with the object
        // DWMqttConnOptsUtil returns for the original's options.
        DWMqttClientFactory dwMqttClientFactoryCloned = (DWMqttClientFactory)super.clone();
        MqttConnectOptions orgConnectOpts = dwMqttClientFactoryCloned.getConnectionOptions();
        dwMqttClientFactoryCloned.setConnectionOptions(DWMqttConnOptsUtil.cloneMqttConnectionOpts(orgConnectOpts));
        return dwMqttClientFactoryCloned;
    }
}
