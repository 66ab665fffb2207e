/* Replacement of IBM's com.ibm.mqtt client library: the client calls the push service makes. */
package com.ibm.mqtt;

public interface IMqttClient {
    void connect(String clientId, boolean cleanStart, short keepAlive, String willTopic,
            int willQos, String willMessage, boolean willRetain) throws MqttException;

    void publish(String topic, byte[] message, int qos, boolean retained) throws MqttException;

    boolean isConnected();

    void disconnect() throws MqttPersistenceException;

    void registerSimpleHandler(MqttSimpleCallback handler);
}
