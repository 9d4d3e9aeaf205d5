/*
 * Collects messages delivered by a Paho MQTT client into a shared FIFO list that a consumer thread
 * can poll, and subscribes the configured topic again after an automatic reconnect. messageArrived
 * wraps each message with its topic, appends it under the list's lock and wakes waiters.
 * getNextMessage waits briefly when the list is empty and then removes the oldest entry.
 * Resubscribing only works once a sync or async Paho client has been supplied through the
 * constructor or setMqttClient; otherwise a reconnect is just logged.
 */
package com.drarenor.app.iot.mqtt.callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttCallback implements MqttCallbackExtended {
    private static final Log _log = LogFactory.getLog(DWMqttCallback.class);
    private static final String _CLASSTAG = "[" + DWMqttCallback.class.getSimpleName() + "]";

    /**
     * Held as Object so either an IMqttClient or an IMqttAsyncClient can be stored;
     * connectComplete picks the branch with instanceof and does nothing for null or any other
     * type.
     */
    private Object mqttClient;
    private String topic;
    private int qos = 1;
    /**
     * Passed straight to Object.wait, which counts milliseconds, so the default 1000 waits up to
     * one second.
     */
    private int messageWaitTimeInMicroSecond = 1000;
    /**
     * Shared between the client's callback thread and consumer threads; every access synchronizes
     * on this list, which is also the monitor for wait and notifyAll.
     */
    private ArrayList<Object> messages = new ArrayList<Object>();

    public DWMqttCallback() {
    }

    public DWMqttCallback(String topic) {
        this.topic = topic;
    }

    public DWMqttCallback(String topic,int qos) {
        this.topic = topic;
        this.qos = qos;
    }

    public DWMqttCallback(String topic,int qos,Object mqttClient) {
        this.topic = topic;
        this.qos = qos;
        this.mqttClient = mqttClient;
    }


    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        _log.debug(_CLASSTAG+" topic("+topic+"),Qos("+message.getQos()+"),message:" +new String(message.getPayload()));
        // Each entry is a map with the keys "topic" and "message", the latter holding the raw
        // MqttMessage, so consumers must cast the Object from getNextMessage to Map.
        Map<String,Object> mqttMessageResult = new HashMap<String, Object>();
        mqttMessageResult.put("topic",topic);
        mqttMessageResult.put("message",message);

        synchronized (messages) {
            messages.add(mqttMessageResult);
            // Wakes any consumer blocked in getNextMessage.
            messages.notifyAll();
        }
    }

    /**
     * Returns the oldest entry, or null if nothing arrives within one wait; it never waits more
     * than once per call.
     */
    public Object getNextMessage() {
        synchronized (messages) {
            if (messages.size() == 0) {
                try {
                    // wait releases the lock so messageArrived can add; the size is checked again
                    // afterwards because wait can end by timeout or spurious wakeup, or another
                    // consumer may have taken the entry first.
                    messages.wait(messageWaitTimeInMicroSecond);
                }
                catch (InterruptedException e) {
                    _log.warn("Interrupted!", e);
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                }
            }
            if (messages.size() == 0) {
                return null;
            }
            else {
                // Removing index 0 keeps arrival order.
                return messages.remove(0);
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        String message = _CLASSTAG + " client connectionLost with subscribe topic("+ topic +")";

        try {
            if(cause!=null && cause.getMessage()!=null){
                _log.info(message + ":"+ cause.getMessage());
            }else{
                _log.info(message);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token)  {
        _log.debug(_CLASSTAG+" deliveryComplete in topic("+topic+") !");

    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        _log.info(_CLASSTAG+" connectComplete with "+serverURI);
        // Subscribing happens only on reconnect; the subscription for the first connection is not
        // made here.
        if(reconnect){
            try {
                if(mqttClient instanceof IMqttClient){
                    IMqttClient syncMqttClient = (IMqttClient) mqttClient;
                    if(syncMqttClient.isConnected()){
                        syncMqttClient.subscribe(topic,qos);
                        _log.info(_CLASSTAG+"[successful] re-subscribe topic("+topic+","+qos+")");
                    }

                }else if(mqttClient instanceof IMqttAsyncClient){
                    IMqttAsyncClient asyncMqttClient = (IMqttAsyncClient) mqttClient;
                    if(asyncMqttClient.isConnected()){
                        // The async subscribe returns without waiting for the broker, so the
                        // success log below only means the request was issued.
                        asyncMqttClient.subscribe(topic,qos);
                        _log.info(_CLASSTAG+"[successful] re-subscribe topic("+topic+")");
                    }

                }
            } catch (Exception e) {
                _log.info(_CLASSTAG+"[failed] connectComplete and subscribe topic("+topic+")");
                e.printStackTrace();
            }
        }
    }

    public Object getMqttClient() {
        return mqttClient;
    }

    /**
     * Setters return this for chaining, e.g. new
     * DWMqttCallback("t").setQos(0).setMqttClient(client).
     */
    public DWMqttCallback setMqttClient(Object mqttClient) {
        this.mqttClient = mqttClient;
        return this;
    }

    public int getMessageWaitTimeInMicroSecond() {
        return messageWaitTimeInMicroSecond;
    }

    public DWMqttCallback setMessageWaitTimeInMicroSecond(int messageWaitTimeInMicroSecond) {
        this.messageWaitTimeInMicroSecond = messageWaitTimeInMicroSecond;
        return this;
    }

    public String getTopic() {
        return topic;
    }

    public DWMqttCallback setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public int getQos() {
        return qos;
    }

    public DWMqttCallback setQos(int qos) {
        this.qos = qos;
        return this;
    }
}
