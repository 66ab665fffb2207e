/* Plain stand-in of the push service's access point (the maker's MQTT push server), for runs and
 * tests on this machine only: it listens on 127.0.0.1, speaks MQTT 3.1 through netty-codec-mqtt,
 * accepts a client whose will is the verify message, answers register, bind (and reg_bind),
 * cancel_bind, reportInfo, reconnect2, uninstall and ping with acks computed from each request in
 * the wire format of com.netease.pushservice.utils.Utils, and records the acks of pushed messages.
 * It keeps each device's registered domains (with their register tags) and bound users by the
 * device's uuid, so a new connection of the device takes them back, and lets a run push a message
 * to the connected devices that registered a domain (where a user is named, that bound the user).
 * Runs inside the Android runtime (Robolectric), whose org.json it uses. */
package pushserver;

import com.netease.pushservice.core.MessageType;
import com.netease.pushservice.utils.Utils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer implements Closeable {
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel server;
    /** the devices by uuid */
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** open connections, each with the uuid of its device once a request named it ("" before) */
    private final Map<Channel, String> connections = new ConcurrentHashMap<>();
    private final List<JSONObject> acks = new CopyOnWriteArrayList<>();
    private final AtomicLong lastMsgId = new AtomicLong();

    /** Listens on 127.0.0.1:port; port 0 takes a free one. */
    public PushServer(int port) throws InterruptedException {
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // No idle handler sits in this pipeline, so a client that stops sending,
                        // pings included, is never dropped for its keep-alive, unlike an MQTT
                        // server, which closes the connection after one and a half keep-alive
                        // periods of silence.
                        ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, new Handler());
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    public int getPort() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    public int connectedDevices() {
        return connections.size();
    }

    /** The ack messages received, oldest first. */
    public List<JSONObject> getAcks() {
        return acks;
    }

    /**
     * Pushes a message of the kind (broadcast, attachment or specify) to every connected device
     * that registered the domain and, for a specify message or one naming a user, bound the user
     * there, naming the packageName and receiverClass of its register tags. Returns the msgId
     * given to it.
     */
    public String push(String domain, MessageType kind, String user, int type, JSONObject message)
            throws JSONException {
        String msgId = String.valueOf(lastMsgId.incrementAndGet());
        for (Map.Entry<Channel, String> connection : connections.entrySet()) {
            Device device = devices.get(connection.getValue());
            JSONObject tags = device == null ? null : device.tags.get(domain);
            if (tags == null || (kind == MessageType.specify || user != null)
                    && !device.users(domain).contains(user)) {
                continue;
            }
            JSONObject item = new JSONObject().put(Utils.MSG_ID, msgId).put(Utils.USER, user)
                    .put("timestamp", System.currentTimeMillis()).put("type", type)
                    .put("message", message);
            for (String tag : new String[] {"packageName", "receiverClass"}) {
                if (tags.has(tag)) {
                    item.put(tag, tags.getString(tag));
                }
            }
            publish(connection.getKey(), Utils.transformTopic(kind, domain), new JSONArray().put(item).toString());
        }
        return msgId;
    }

    /** Drops every device's connection, as a network failure would. */
    public void dropConnections() {
        for (Channel channel : connections.keySet()) {
            channel.close().syncUninterruptibly();
        }
    }

    @Override
    public void close() {
        server.close().syncUninterruptibly();
        dropConnections();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS).syncUninterruptibly();
    }

    private static void publish(Channel channel, String topic, String payload) {
        channel.writeAndFlush(new MqttPublishMessage(
                new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.AT_MOST_ONCE, false, 0),
                new MqttPublishVariableHeader(topic, -1),
                Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)));
    }

    /** 200 when the request has every named field non-empty, else 400. */
    private static String code(JSONObject request, String... fields) {
        for (String field : fields) {
            if (request.optString(field).isEmpty()) {
                return "400";
            }
        }
        return "200";
    }

    /** A device's registered domains with their register tags, and its bound users by domain. */
    private static class Device {
        final Map<String, JSONObject> tags = new ConcurrentHashMap<>();
        final Map<String, Set<String>> users = new ConcurrentHashMap<>();

        Set<String> users(String domain) {
            return users.computeIfAbsent(domain, d -> ConcurrentHashMap.newKeySet());
        }
    }

    private class Handler extends SimpleChannelInboundHandler<MqttMessage> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
            Channel channel = ctx.channel();
            if (msg.decoderResult().isFailure()) {
                channel.close();
                return;
            }
            switch (msg.fixedHeader().messageType()) {
            case CONNECT:
                MqttConnectMessage connect = (MqttConnectMessage) msg;
                boolean verified = connect.variableHeader().isWillFlag()
                        && MessageType.verify.toString().equals(connect.payload().willTopic())
                        && new JSONObject(new String(connect.payload().willMessageInBytes(),
                                StandardCharsets.UTF_8)).has(Utils.SDK_KEY);
                channel.writeAndFlush(MqttMessageBuilders.connAck().returnCode(verified
                        ? MqttConnectReturnCode.CONNECTION_ACCEPTED
                        : MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED).build());
                if (verified) {
                    // A second connection with the same client identifier is kept beside the
                    // first, and both get pushes once each has named the device's uuid, unlike an
                    // MQTT server, which disconnects the older client before accepting the new
                    // one.
                    connections.put(channel, "");
                } else {
                    channel.close();
                }
                break;
            case PUBLISH:
                MqttPublishMessage publish = (MqttPublishMessage) msg;
                // A QoS 2 publish gets no PUBREC and is answered at once, unlike an MQTT server,
                // which answers it with PUBREC.
                if (publish.fixedHeader().qosLevel() == MqttQoS.AT_LEAST_ONCE) {
                    channel.writeAndFlush(MqttMessageBuilders.pubAck()
                            .packetId(publish.variableHeader().packetId()).build());
                }
                answer(channel, publish.variableHeader().topicName(),
                        new JSONObject(publish.payload().toString(StandardCharsets.UTF_8)));
                break;
            case PINGREQ:
                channel.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP,
                        false, MqttQoS.AT_MOST_ONCE, false, 0)));
                break;
            case DISCONNECT:
                channel.close();
                break;
            // SUBSCRIBE and UNSUBSCRIBE land here unanswered, unlike an MQTT server, which answers
            // them with SUBACK and UNSUBACK; pushes go to each verified connection by its device's
            // registrations, whatever it subscribed.
            default:
                break;
            }
        }

        private void answer(Channel channel, String topic, JSONObject request) throws JSONException {
            int slash = topic.indexOf('/');
            String domain = topic.substring(0, Math.max(slash, 0));
            String msgId = request.optString(Utils.MSG_ID);
            String user = request.optString(Utils.USER);
            String uuid = request.optString(Utils.UUID_FIELD);
            if (!uuid.isEmpty() && connections.replace(channel, uuid) != null) {
                devices.putIfAbsent(uuid, new Device());
            }
            Device device = devices.get(connections.getOrDefault(channel, ""));
            String code;
            switch (MessageType.valueOf(topic.substring(slash + 1))) {
            case ping:
                publish(channel, MessageType.pong.toString(), "{}");
                break;
            case register:
                code = code(request, Utils.APP_KEY, Utils.UUID_FIELD);
                if (code.equals("200") && device != null) {
                    JSONObject tags = request.optJSONObject(Utils.TAGS);
                    device.tags.put(domain, tags != null ? tags : new JSONObject());
                }
                publish(channel, Utils.transformTopic(MessageType.registerack, domain),
                        Utils.transformJSONData(MessageType.registerack, null, null, msgId, code));
                break;
            case bind:
            case reg_bind:
                code = code(request, Utils.USER, Utils.SIGNATURE);
                if (code.equals("200") && device != null) {
                    device.users(domain).add(user);
                }
                publish(channel, Utils.transformTopic(MessageType.bindack, domain),
                        Utils.transformJSONData(MessageType.bindack, null, null, msgId, code, user));
                break;
            case cancel_bind:
                code = code(request, Utils.USER);
                if (code.equals("200") && device != null) {
                    device.users(domain).remove(user);
                }
                publish(channel, Utils.transformTopic(MessageType.cancel_bindack, domain),
                        Utils.transformJSONData(MessageType.cancel_bindack, null, null, msgId, code, user));
                break;
            case reconnect2:
                // users are domain:user:lastTime:signature; those whose bind is not held failed
                List<String> failed = new ArrayList<>();
                for (String entry : request.optString("users").split(";")) {
                    String[] parts = entry.split(":");
                    if (parts.length > 1 && (device == null || !device.users(parts[0]).contains(parts[1]))) {
                        failed.add(parts[0] + ":" + parts[1]);
                    }
                }
                publish(channel, MessageType.reconnect2_ack.toString(),
                        Utils.transformJSONData(MessageType.reconnect2_ack, null, null,
                                failed.isEmpty() ? "200" : "400",
                                device == null ? "" : String.join(";", device.tags.keySet()),
                                String.join(";", failed)));
                break;
            case uninstall:
                JSONArray domains = request.optJSONArray(Utils.DOMAINS);
                for (int i = 0; device != null && domains != null && i < domains.length(); i++) {
                    device.tags.remove(domains.getString(i));
                    device.users.remove(domains.getString(i));
                }
                publish(channel, MessageType.uninstallack.toString(), Utils.transformJSONData(
                        MessageType.uninstallack, null, null, code(request, Utils.UUID_FIELD)));
                break;
            case reportInfo:
                publish(channel, Utils.transformTopic(MessageType.reportInfoack, domain),
                        Utils.transformJSONData(MessageType.reportInfoack, null, null, msgId,
                                code(request, Utils.UUID_FIELD)));
                break;
            case ack:
                acks.add(request);
                break;
            default:
                break;
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            connections.remove(ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
