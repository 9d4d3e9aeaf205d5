/*
 * Two constants that choose whether a factory hands back a blocking or token-based client.
 */
package com.drarenor.app.iot.mqtt;

public enum ClientType {
    SYNC,
    ASYNC
}
