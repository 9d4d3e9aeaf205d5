/*
 * Publishes and reads single MQTT messages, opening a fresh client for every call and
 * disconnecting it before returning. Each sendMessage overload settles on a config and a client
 * id, then connects an async client through DWMqttClientV2Factory. It publishes with that config's
 * retained flag and QoS, and waits on the delivery token until the config's timeout. Each fetch
 * overload connects with a DWMqttCallback bound to the topic and subscribes. It then polls the
 * callback's queue a fixed number of times and returns the first MqttMessage or null. The class
 * holds no client state between calls; the only static state is the logger and the poll interval.
 */
package com.drarenor.app.iot.mqtt.utils;

import com.drarenor.app.iot.mqtt.ClientType;
import com.drarenor.app.iot.mqtt.DWMqttClientV2Factory;
import com.drarenor.app.iot.mqtt.callback.DWMqttCallback;
import com.drarenor.app.iot.mqtt.config.DWMqttConfig;
import com.drarenor.app.iot.mqtt.config.IMqttConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttV2Util {

    private static final Log _log = LogFactory.getLog(DWMqttV2Util.class);

    /**
     * Milliseconds to sleep before each poll of the callback queue; with three polls, a fetch that
     * receives nothing waits about 3 × 500 = 1500 ms before it returns null.
     */
    private static int loopInterval = 500;//500毫秒

    public static Object sendMessage(String topic, String message) throws Exception {
        // The default config is cloned before use, so this call reads from the copy and not from
        // the instance that getDefaultMqttConfig returns.
        DWMqttConfig dwMqttConfig = DWMqttConfig.getDefaultMqttConfig().clone();
        return sendMessage(topic, message, dwMqttConfig);
    }

    public static Object sendMessage(String topic, String message, String clientId) throws Exception {
        DWMqttConfig dwMqttConfig = DWMqttConfig.getDefaultMqttConfig().clone();
        // A null, empty or whitespace-only clientId keeps the default config's client id; the
        // override is set on the clone only.
        if (StringUtils.isNotBlank(clientId)) {
            dwMqttConfig.setClientId(clientId);
        }
        return sendMessage(topic, message, dwMqttConfig);
    }

    /**
     * Resolves the config and factory, then publishes once and returns the IMqttDeliveryToken
     * after waiting on it; exceptions from connect, publish or the wait propagate after the
     * finally block runs.
     */
    public static Object sendMessage(String topic, String message, IMqttConfig dwMqttConfig) throws Exception {
        DWMqttClientV2Factory clientFactory;
        // With a null config the factory's own config takes its place, so retained, QoS, timeout
        // and client id all come from the factory.
        if (dwMqttConfig == null) {
            clientFactory = new DWMqttClientV2Factory();
            dwMqttConfig = clientFactory.getMqttConfig();
        } else {
            clientFactory = new DWMqttClientV2Factory(dwMqttConfig);
        }

        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setRetained(dwMqttConfig.isTopicRetained());//是否要保留
        mqttMessage.setQos(dwMqttConfig.getTopicQos());
        IMqttAsyncClient mqttClient = null;

        IMqttDeliveryToken token = null;
        try {
            String clientId = dwMqttConfig.getClientId();
            // The factory is asked for an ASYNC client, which is why the cast to IMqttAsyncClient
            // is made.
            mqttClient = (IMqttAsyncClient)clientFactory.createAndConnectClient(clientId, ClientType.ASYNC, null);
            token = mqttClient.publish(topic, mqttMessage);
            // Blocks until delivery completes or the config's timeout expires, so the token
            // returned below has already been waited on.
            token.waitForCompletion(dwMqttConfig.getWaitForCompletion());
            _log.debug(clientId + " publishing to..." + topic + ",payload=" + message);
        } finally {
            // If connecting threw, mqttClient is still null and nothing is disconnected; the
            // isConnected check also skips a client that has already dropped.
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
                _log.debug(" -- mqtt disconnect");
            }
        }
        return token;
    }

    /**
     * Retained flag, QoS and timeout come from the given factory's config, but the connection uses
     * the clientId passed in, which may differ from the config's.
     */
    public static Object sendMessage(String topic, String message, String clientId, DWMqttClientV2Factory clientFactory) throws Exception {

        DWMqttConfig dwMqttConfig = clientFactory.getMqttConfig();
        MqttMessage mqttMessage = new MqttMessage(message.getBytes());
        mqttMessage.setRetained(dwMqttConfig.isTopicRetained());//是否要保留
        mqttMessage.setQos(dwMqttConfig.getTopicQos());
        IMqttAsyncClient mqttClient = null;

        IMqttDeliveryToken token = null;
        try {
            mqttClient = (IMqttAsyncClient)clientFactory.createAndConnectClient(clientId, ClientType.ASYNC, null);
            token = mqttClient.publish(topic, mqttMessage);
            token.waitForCompletion(dwMqttConfig.getWaitForCompletion());
            _log.debug(clientId + " publishing to..." + topic + ",payload=" + message);
        } finally {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
                _log.debug(" -- mqtt disconnect");
            }
        }
        return token;
    }

    /**
     * 使用默认配置文件获取mqtt client获取mqtt消息
     * @param topic
     * @return
     * @throws Exception
     */
    public static Object fetchMessage(String topic) throws Exception {
        // A factory is built here only to read the default client id; the overload called builds
        // its own factory again.
        DWMqttClientV2Factory clientFactory = new DWMqttClientV2Factory();
        return fetchMessage(topic, clientFactory.getMqttConfig().getClientId());
    }

    /**
     * 使用默认配置的clientId获取mqtt消息，传入的回调函数不会被使用
     * @param topic
     * @param dwMqttCallback
     * @return
     * @throws Exception
     */
    public static Object fetchMessage(String topic, DWMqttCallback dwMqttCallback) throws Exception {
        DWMqttClientV2Factory clientFactory = new DWMqttClientV2Factory();
        return fetchMessage(topic, clientFactory.getMqttConfig().getClientId());
    }

    /**
     * 获取指定ClientId的消息
     * @param topic
     * @param clientId mqtt client id
     * @return
     * @throws Exception
     */
    public static Object fetchMessage(String topic, String clientId) throws Exception {
        // Always uses a new default factory; the clientId argument changes only the id the client
        // connects with, not the config used for QoS or timeout.
        DWMqttClientV2Factory clientFactory = new DWMqttClientV2Factory();
        DWMqttConfig dwMqttConfig = clientFactory.getMqttConfig();
        IMqttAsyncClient mqttClient = null;
        MqttMessage mqttMessage = null;
        try {
            // The callback is created per call and passed to the connect step, so it sees only
            // messages arriving on this client.
            DWMqttCallback dwMqttCallback = new DWMqttCallback(topic);//需要指定当前的Topic
            mqttClient = (IMqttAsyncClient)clientFactory.createAndConnectAsyncClient(clientId, dwMqttCallback);
            //非同步订阅
            mqttClient.subscribe(topic, dwMqttConfig.getTopicQos()).waitForCompletion(dwMqttConfig.getWaitForCompletion());//订阅特定的topic
            // Each poll sleeps first and then takes one queued entry; the first non-null entry
            // returns at once, and the finally block then disconnects the client.
            for (int i = 0; i < 3; i++) {//从消息队列中获取消息
                Thread.sleep(loopInterval);
                // Each queue entry is a map holding the MqttMessage under "message" and its topic
                // under "topic".
                Map<String, Object> responseMessage = (Map<String, Object>)dwMqttCallback.getNextMessage();
                if (responseMessage != null) {//已收到消息
                    mqttMessage = (MqttMessage)responseMessage.get("message");
                    String messageTopic = (String)responseMessage.get("topic");
                    // The payload is decoded with the platform default charset and used only for
                    // the debug log.
                    String message = new String(mqttMessage.getPayload());
                    _log.debug("-- mqtt(" + i + ")-- message topic=" + messageTopic + ", message=" + message);
                    return mqttMessage;
                } else {//没收到消息
                    _log.debug("-- mqtt(" + i + ")--- message topic=null");
                }
            }
        } finally {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
                _log.debug(" +- mqtt disconnect");
            }
        }
        // Reached only when all three polls found nothing, so the value is still null.
        return mqttMessage;
    }

    /**
     * 获取指定ClientId的消息
     * @param topic
     * @param clientFactory
     * @return
     */
    public static Object fetchMessage(String topic, DWMqttClientV2Factory clientFactory) throws Exception {
        // Like the clientId overload, but the config and the client id both come from the caller's
        // factory.
        DWMqttConfig dwMqttConfig = clientFactory.getMqttConfig();
        String clientId = dwMqttConfig.getClientId();
        IMqttAsyncClient mqttClient = null;
        MqttMessage mqttMessage = null;
        try {
            DWMqttCallback dwMqttCallback = new DWMqttCallback(topic);//需要指定当前的Topic
            mqttClient = (IMqttAsyncClient)clientFactory.createAndConnectAsyncClient(clientId, dwMqttCallback);
            //非同步订阅
            mqttClient.subscribe(topic, dwMqttConfig.getTopicQos()).waitForCompletion(dwMqttConfig.getWaitForCompletion());//订阅特定的topic
            // For example, a message queued 700 ms after subscribing is missed at the 500 ms poll
            // and returned at the 1000 ms poll.
            for (int i = 0; i < 3; i++) {//如果没有接收到消息，会等待3次，每次500毫秒
                Thread.sleep(loopInterval);
                Map<String, Object> responseMessage = (Map<String, Object>)dwMqttCallback.getNextMessage();
                if (responseMessage != null) {//已收到消息
                    mqttMessage = (MqttMessage)responseMessage.get("message");
                    String messageTopic = (String)responseMessage.get("topic");
                    String message = new String(mqttMessage.getPayload());
                    _log.debug("-- mqtt(" + i + ")-- message topic=" + messageTopic + ", message=" + message);
                    return mqttMessage;
                } else {//没收到消息
                    _log.debug("-- mqtt(" + i + ")--- message topic=null");
                }
            }
        } finally {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
                _log.debug(" +- mqtt disconnect");
            }
        }
        return mqttMessage;
    }

    /**
     * 获取指定ClientId的消息
     * @param topic
     * @param clientFactory
     * @return
     */
    public static Object fetchMessageManually(String topic, DWMqttClientV2Factory clientFactory) throws Exception {
        // Takes the same steps as fetchMessage(String, DWMqttClientV2Factory): one subscribe and
        // up to three timed polls, then a disconnect.
        DWMqttConfig dwMqttConfig = clientFactory.getMqttConfig();
        String clientId = dwMqttConfig.getClientId();
        IMqttAsyncClient mqttClient = null;
        MqttMessage mqttMessage = null;
        try {
            DWMqttCallback dwMqttCallback = new DWMqttCallback(topic);//需要指定当前的Topic
            mqttClient = (IMqttAsyncClient)clientFactory.createAndConnectAsyncClient(clientId, dwMqttCallback);
            //非同步订阅
            mqttClient.subscribe(topic, dwMqttConfig.getTopicQos()).waitForCompletion(dwMqttConfig.getWaitForCompletion());//订阅特定的topic
            for (int i = 0; i < 3; i++) {//从消息队列中获取消息
                Thread.sleep(loopInterval);
                Map<String, Object> responseMessage = (Map<String, Object>)dwMqttCallback.getNextMessage();
                if (responseMessage != null) {//已收到消息
                    mqttMessage = (MqttMessage)responseMessage.get("message");
                    String messageTopic = (String)responseMessage.get("topic");
                    String message = new String(mqttMessage.getPayload());
                    _log.debug("-- mqtt(" + i + ")-- message topic=" + messageTopic + ", message=" + message);
                    return mqttMessage;
                } else {//没收到消息
                    _log.debug("-- mqtt(" + i + ")--- message topic=null");
                }
            }

        } finally {
            // Disconnects on every exit path, including the early return from inside the loop.
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
                _log.debug(" +- mqtt disconnect");
            }
        }
        // Null here means no message arrived in the three polls.
        return mqttMessage;
    }
}
