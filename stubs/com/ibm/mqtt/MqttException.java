/* Replacement of IBM's com.ibm.mqtt client library (no registry serves it): the exception its
 * calls throw, wrapping the Eclipse Paho error underneath. */
package com.ibm.mqtt;

public class MqttException extends Exception {
    public MqttException(String message) {
        super(message);
    }

    public MqttException(Throwable cause) {
        super(cause);
    }
}
