/*
 * Declares one method that creates and connects a client by id and ClientType.
 */
package com.drarenor.app.iot;

import com.drarenor.app.iot.mqtt.ClientType;

public interface DWIoTClientFactory {
    Object createAndConnectClient(String clientId, ClientType clientSyncType) throws Exception;
}
