/* Replacement of IBM's com.ibm.mqtt client library: thrown when the message store fails. */
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }
}
