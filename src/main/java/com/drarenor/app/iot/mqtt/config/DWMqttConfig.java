/*
 * Builds and holds MQTT client settings. createDefault reads DWMqttProperties into a static
 * default instance and checks the comma-separated host list. Only when that list is valid does it
 * fill in the client id, topic QoS and retain flag, wait time, and the Paho MqttConnectOptions.
 * getDefaultMqttConfig creates that default on first use and returns the same instance afterwards.
 * getCopiedConfigFromDefault clones an instance and gives the copy the result of
 * DWMqttConnOptsUtil.cloneMqttConnectionOpts applied to the static default's connect options.
 */
package com.drarenor.app.iot.mqtt.config;

import com.drarenor.app.iot.mqtt.DWMqttProperties;
import com.drarenor.app.iot.mqtt.utils.DWMqttConnOptsUtil;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class DWMqttConfig implements IMqttConfig ,Cloneable, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log _log = LogFactory.getLog(DWMqttConfig.class);
    private static final String _CLASSTAG = "[DWMqttConfig] ";

    private String serverURI;
    /**
     * Stays "dummy" when the host list is invalid, because createDefault only replaces it in the
     * valid branch.
     */
    private String clientId = "dummy";
    private int topicQos = 1;         //预设qos为1
    private boolean topicRetained = true;  //预设主题retain都为true
    /**
     * Wait time used while connecting; 10000 unless createDefault takes a value from the
     * properties.
     */
    private long waitForCompletion = 10000; //预设连线时,连线等待时间  1000*10s
    /**
     * Only createDefault sets this to true, and only after every host entry passes configValid.
     */
    private boolean mqttEnabled = false; //mqtt enabled flag

    private MqttCallback mqttCallback;
    private MqttConnectOptions connectOptions;
    private MqttClientPersistence persistence;

    /**
     * Shared default instance; each createDefault call replaces it, and clone reads its connect
     * options.
     */
    private static DWMqttConfig dwDefaultMqttConfig; //预设值


    /**
     * 从properties建立默认的mqttConfig ( 预设mqttConfig )
     */
    public static DWMqttConfig createDefault(){

        String[] serverURIList = null;

        // The static field is replaced before validation, so a blank or invalid host still leaves
        // a disabled default in place.
        dwDefaultMqttConfig  = new DWMqttConfig();

        DWMqttProperties properties = DWMqttProperties.getProperties();

        String serverURI = properties.getHost();
        boolean valided = false;

        if(StringUtils.isNotBlank(serverURI)){

            serverURIList = serverURI.split(",");
            // Set before validation, so even a disabled default reports the first entry.
            dwDefaultMqttConfig.setServerURI(serverURIList[0]);

            valided = configValid(serverURIList);
        }

       //config valid
        if(valided){
            dwDefaultMqttConfig.setMqttEnabled(valided);

             String clientId = properties.getClientId();
             if(StringUtils.isBlank(clientId)){
                // A blank configured id falls back to a random UUID, so each createDefault call
                // then yields a different id.
                clientId = UUID.randomUUID().toString();
             }
            dwDefaultMqttConfig.setClientId(clientId);

            dwDefaultMqttConfig.setTopicRetained(properties.getTopicRetained());
            dwDefaultMqttConfig.setTopicQos(properties.getTopicQos());
            dwDefaultMqttConfig.setWaitForCompletion(properties.getWaitForCompletion());

            //MQTT connection options
            MqttConnectOptions connectionOptions = new MqttConnectOptions();

            // A single host is carried only by serverURI; the list goes onto the options only when
            // there are two or more entries.
            if(serverURIList.length>1){
                connectionOptions.setServerURIs(serverURIList);
            }

            String username = properties.getUsername();
            if(StringUtils.isNotBlank(username)){
                connectionOptions.setUserName(username);
            }

            String password = properties.getPassword();
            if(StringUtils.isNotBlank(password)){
                connectionOptions.setPassword(password.toCharArray());
            }

            connectionOptions.setCleanSession(properties.getCleanSession());
            connectionOptions.setAutomaticReconnect(properties.getAutoReconnect());
            connectionOptions.setConnectionTimeout(properties.getConnectTimeout());
            dwDefaultMqttConfig.setConnectOptions(connectionOptions);

        }


        return dwDefaultMqttConfig;
    }


    @Override
    public DWMqttConfig getCopiedConfigFromDefault() throws Exception {
        return this.clone();
    }

    /**
     * Returns false if any entry is blank or starts and ends with "@" (the pattern needs at least
     * three characters), logging each rejected entry at debug level; an empty array yields true.
     */
    private static boolean configValid(String ... serverURIs){

        boolean isMqttEnabled = true; //预设enabled=true;

        for(String mqttServerHost: serverURIs) {
            if (StringUtils.isBlank(mqttServerHost) || mqttServerHost.matches("^@(.*).@$") ) {
                isMqttEnabled = false;
                _log.debug(_CLASSTAG+" platform.properties:mqttSrvHost:"+mqttServerHost+", mqtt enabled="+isMqttEnabled);
            }
        }

        return isMqttEnabled;
    }

    @Override
    public DWMqttConfig clone() throws CloneNotSupportedException {

        // DeepClone
        DWMqttConfig dwMqttConfig = (DWMqttConfig) super.clone();

        // Options come from the static default, not from this instance, so createDefault must have
        // run before any clone, since this line reads dwDefaultMqttConfig.
        MqttConnectOptions mqttConnectionOptions = dwDefaultMqttConfig.getConnectOptions();
        dwMqttConfig.setConnectOptions(DWMqttConnOptsUtil.cloneMqttConnectionOpts(mqttConnectionOptions));

        return dwMqttConfig;
    }


    /**
     * paho mqtt serverURI
     */
    @Override
    public String getServerURI() {
        return serverURI;
    }

    /**
     * paho mqtt serverURI
     */
    @Override
    public void setServerURI(String serverURI) {
        this.serverURI = serverURI;
    }


    @Override
    public boolean isTopicRetained() {
        return topicRetained;
    }

    public void setTopicRetained(boolean topicRetained) {
        this.topicRetained = topicRetained;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public int getTopicQos() {
        return topicQos;
    }

    public void setTopicQos(int topicQos) {
        this.topicQos = topicQos;
    }

    @Override
    public long getWaitForCompletion() {
        return waitForCompletion;
    }

    public void setWaitForCompletion(long waitForCompletion) {
        this.waitForCompletion = waitForCompletion;
    }

    public boolean isMqttEnabled() {
        return mqttEnabled;
    }

    public void setMqttEnabled(boolean mqttEnabled) {
        this.mqttEnabled = mqttEnabled;
    }

    public static DWMqttConfig getDefaultMqttConfig() throws CloneNotSupportedException {
        // Lazy creation on the first call; later calls return the same instance without re-reading
        // the properties.
        if(Objects.isNull(dwDefaultMqttConfig)){
            return createDefault();
        }else{
            return dwDefaultMqttConfig;
        }
    }

    public MqttCallback getMqttCallback() {
        return mqttCallback;
    }

    public void setMqttCallback(MqttCallback mqttCallback) {
        this.mqttCallback = mqttCallback;
    }

    @Override
    public MqttConnectOptions getConnectOptions() {
        return connectOptions;
    }

    public void setConnectOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }


    public MqttClientPersistence getPersistence() {
        return persistence;
    }

    public void setPersistence(MqttClientPersistence persistence) {
        this.persistence = persistence;
    }
}
