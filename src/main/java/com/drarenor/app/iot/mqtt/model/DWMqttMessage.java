/*
 * Mutable holder for an action result: the action name, whether it succeeded and a message text.
 */
package com.drarenor.app.iot.mqtt.model;

public class DWMqttMessage {

    private String action;
    /**
     * Stays false until setActionSuccess is called.
     */
    private boolean actionSuccess;
    private String message;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isActionSuccess() {
        return actionSuccess;
    }

    public void setActionSuccess(boolean actionSuccess) {
        this.actionSuccess = actionSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
