/*
 * Adds a client-id getter and an asynchronous create-and-connect variant to the generic client
 * factory.
 */
package com.drarenor.app.iot.mqtt;

import com.drarenor.app.iot.DWIoTClientFactory;

public interface DWMqttDefaultClientFactory extends DWIoTClientFactory,Cloneable {

    String getClientId();

    Object createAndConnectAsyncClient(String clientId) throws Exception;

    @Override
    Object createAndConnectClient(String clientId, ClientType clientSyncType) throws Exception;
}
