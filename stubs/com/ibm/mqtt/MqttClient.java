/* Replacement of IBM's com.ibm.mqtt client library (no registry serves it): an MQTT 3.1 client
 * over Eclipse Paho 1.2.5 with the members the push service calls. Every publish the server
 * sends goes to the registered MqttSimpleCallback, subscribed or not. */
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

public class MqttClient implements IMqttClient {
    private final String serverUri;
    private volatile org.eclipse.paho.client.mqttv3.MqttClient client;
    private volatile MqttSimpleCallback handler;

    private MqttClient(String serverUri) {
        this.serverUri = serverUri;
    }

    /**
     * connection is "tcp://host@port"; persistence is not used (messages in flight are kept in
     * memory), callers pass null.
     */
    public static IMqttClient createMqttClient(String connection, Object persistence)
            throws MqttException {
        int at = connection.lastIndexOf('@');
        if (!connection.startsWith("tcp://") || at < 0) {
            throw new MqttException("connection must be tcp://host@port: " + connection);
        }
        return new MqttClient(connection.substring(0, at) + ":" + connection.substring(at + 1));
    }

    @Override
    public synchronized void connect(String clientId, boolean cleanStart, short keepAlive,
            String willTopic, int willQos, String willMessage, boolean willRetain)
            throws MqttException {
        close();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
        options.setCleanSession(cleanStart);
        options.setKeepAliveInterval(keepAlive);
        if (willTopic != null) {
            options.setWill(willTopic, willMessage.getBytes(StandardCharsets.UTF_8), willQos,
                    willRetain);
        }
        try {
            client = new org.eclipse.paho.client.mqttv3.MqttClient(serverUri, clientId,
                    new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    try {
                        handler.connectionLost();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    handler.publishArrived(topic, message.getPayload(), message.getQos(),
                            message.isRetained());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            client.connect(options);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            close();
            throw new MqttException(e);
        }
    }

    @Override
    public void publish(String topic, byte[] message, int qos, boolean retained)
            throws MqttException {
        org.eclipse.paho.client.mqttv3.MqttClient c = client;
        try {
            if (c == null) {
                throw new org.eclipse.paho.client.mqttv3.MqttException(
                        org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            }
            c.publish(topic, message, qos, retained);
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            int reason = e.getReasonCode();
            if (reason == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_NOT_CONNECTED
                    || reason == org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CONNECTION_LOST) {
                throw new MqttNotConnectedException(e);
            }
            throw new MqttException(e);
        }
    }

    @Override
    public boolean isConnected() {
        org.eclipse.paho.client.mqttv3.MqttClient c = client;
        return c != null && c.isConnected();
    }

    @Override
    public synchronized void disconnect() throws MqttPersistenceException {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            // the connection is already gone: closing below is all that is left to do
        } finally {
            close();
        }
    }

    @Override
    public void registerSimpleHandler(MqttSimpleCallback handler) {
        this.handler = handler;
    }

    private void close() {
        if (client != null) {
            try {
                client.close(true);
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                // nothing is left open after a forced close
            }
            client = null;
        }
    }
}
