/* Replacement of IBM's com.ibm.mqtt client library: the handler a client hands the connection's
 * loss and every publish the server sends, whether or not the client subscribed to its topic. */
package com.ibm.mqtt;

public interface MqttSimpleCallback {
    void connectionLost() throws Exception;

    void publishArrived(String topic, byte[] payload, int qos, boolean retained) throws Exception;
}
