/*
 * Buffers messages from a per-subscription Paho listener in a FIFO list so a consumer thread can
 * poll them; unlike DWMqttCallback it keeps only the bare MqttMessage, not its topic.
 * messageArrived appends under the list's lock and notifies, and getNextMessage waits up to one
 * second when empty before returning the oldest message or null.
 */
package com.drarenor.app.iot.mqtt.callback;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DWMqttMessageListener implements IMqttMessageListener {
    private static final Log _log = LogFactory.getLog(DWMqttMessageListener.class);

    /**
     * Package-private and shared across threads; all access synchronizes on this list.
     */
    ArrayList<MqttMessage> messages = new ArrayList<MqttMessage>();

    public DWMqttMessageListener() {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        _log.debug(" -- MqttCallback -- 接收訊息的主題 : "+topic+",Qos : "+message.getQos()+",message : " +new String(message.getPayload()));

        synchronized (messages) {
            messages.add(message);
            messages.notifyAll();
        }

    }

    public MqttMessage getNextMessage() {
        synchronized (messages) {
            if (messages.size() == 0) {
                try {
                    // Fixed wait of 1 * 1000 milliseconds, one second; the size check after it
                    // covers a timeout or another consumer taking the message.
                    messages.wait(1 * 1000);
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
                return messages.remove(0);
            }
        }
    }

}
