/* Replacement of IBM's com.ibm.mqtt client library: thrown when a publish finds no connection. */
package com.ibm.mqtt;

public class MqttNotConnectedException extends MqttException {
    public MqttNotConnectedException(Throwable cause) {
        super(cause);
    }
}
