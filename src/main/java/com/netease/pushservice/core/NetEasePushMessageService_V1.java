/*
 * Keeps one background MQTT session to a push server alive and relays traffic between that session
 * and client apps on the device. Start intents, whether from callers or from the service's own
 * alarms, are routed by their extras in prepareStart to uninstall, ack, reconnect-data, unbind,
 * heartbeat, heartbeat-timeout or reconnect-timer handling. The first plain start runs start on
 * its own thread; it waits for any host lookup, then tryToConnect opens the session, schedules
 * heartbeats and replays per-domain reconnect state. Inbound publishes go through publishArrived,
 * which deduplicates, updates the reconnect map and rebroadcasts them as intents, while bound apps
 * use the binder to register, bind and send. The client is shared across threads under a
 * read-write lock, and every loss of connection ends in doConnectionLostWork plus a backoff alarm.
 */
package com.netease.pushservice.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.netease.pushservice.utils.DeviceInfo;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetEasePushMessageService_V1 extends Service implements
		MqttSimpleCallback {

	private static final String LOGTAG = LogUtil
			.makeLogTag(NetEasePushMessageService_V1.class);

	/**
	 * Per-domain states kept in serviceMap. register only sends when the state lies between
	 * CONNECTED and REGISTER_FAILED, so a failed registration can be retried but a registered
	 * domain cannot.
	 */
	private static final int DISCONNECTED = 0;
	private static final int CONNECTED = 1;
	private static final int REGISTER_FAILED = 2;
	private static final int REGISTERED = 3;

	private SharedPreferences sharedPrefs;

	/**
	 * Static, so it outlives a service instance. It is filled lazily by getStatus, cleared on
	 * every connection loss and loses entries for uninstalled domains.
	 */
	private static Hashtable<String, Integer> serviceMap = new Hashtable<String, Integer>();
	// the interval for sending heart beats
	private static long heart_beat_interval = 1000 * 60;

	private String host;
	private int port;
	private String clientId;
	/**
	 * Counts reconnect alarm firings. It is raised before each retry and reset to 0 after a
	 * successful connect, which restarts the backoff in tryToReconnect.
	 */
	private int retry;
	/**
	 * Last backoff delay chosen by tryToReconnect, kept so that a retry count above 5 reuses the
	 * fixed delay.
	 */
	private int waitTime;
	private boolean isStarted;
	/**
	 * Set before a reconnect or connect is scheduled so that connection loss, heartbeat timeout
	 * and network changes do not queue overlapping attempts; cleared by a successful connect and
	 * by doConnectionLostWork.
	 */
	private boolean isReconnected;
	/**
	 * Set by prepareStart and cleared by disconnectFromBroker, so onCreate on old releases starts
	 * the service itself only once per connection lifetime.
	 */
	private boolean isPrepared;
	/**
	 * Set when the client is missing or a larger version service takes over; the next plain start
	 * then re-runs onCreate to rebuild fields and the client before connecting.
	 */
	private boolean isStopped;
	private String sdkVersion;
	private String sdkKey;
	private int android_version;
	/**
	 * Heartbeats sent since the interval last changed; sendHeartBeat doubles the interval when it
	 * reaches 5.
	 */
	private int heartbeat_times;
	// last time received information
	private long lastReceivedAttachmentTime;
	private long lastReceivedBroadcastTime;
	private long lastReceivedSpecifyTime;
	private String uuid;
	/**
	 * Candidate server addresses. saveLocalIP loads them from disk, HttpGetResult may replace
	 * them, and checkDomain compares resolved host addresses against them.
	 */
	private String[] storeIPs;

	/**
	 * Gate for specify messages from domains not in availableDomains. It is closed at every
	 * connect attempt and opened when reconnect data is replayed or after three refusals.
	 */
	private boolean canReceiveMessage;
	/**
	 * Counts refused specify messages; the third refusal opens the gate for all domains.
	 */
	private int refuseTimes;

	// network change listener
	private NetworkConnectionIntentReceiver netReceiver;

	// connect to server client

	private IMqttClient client;

	/**
	 * Domains read from uninstall.dat after connecting, sent once by sendUninstallMessage and then
	 * dropped.
	 */
	private Set<String> uninstallSet;

	/**
	 * Listens for the start broadcast that start() itself sends, so a newer service on the device
	 * can make this one step down.
	 */
	private ServiceStartReceiver startReceiver;

	// read-write lock for protect multi-thread operation client
	private ReadWriteLock clientRWLock = new ReentrantReadWriteLock();

	// wake lock an approach to prevent device from sleeping
	private PowerManager.WakeLock wakeLock = null;

	// message cache queue
	private ConcurrentLinkedQueue<Message> messageQueue = new ConcurrentLinkedQueue<Message>();

	// maps domain to reconnect users and signatures
	private Map<String, ReconnectData> reconnectMap = null;

	// contains domains which can be used to connect to server.
	private List<String> availableDomains = null;

	/**
	 * Accounts of one hard-coded domain that had a non-empty signature in replayed reconnect data.
	 * reconnect2_ack compares failed users against this list and then clears it.
	 */
	private List<String> reconnectUsers = new ArrayList<String>();

	// the lookup of the default host's address, started at creation
	private volatile FutureTask<String> hostLookup;

	@Override
	public void onCreate() {
		// Connection settings come from private preferences, with built-in defaults when nothing
		// is stored.
		sharedPrefs = getSharedPreferences("NetEasePushService", MODE_PRIVATE);
		host = sharedPrefs.getString("NETEASE_POMELO_HOST", "mqtt.example");
		port = sharedPrefs.getInt("NETEASE_POMELO_PORT", 6002);
		sdkVersion = sharedPrefs.getString("NETEASE_SDK_VERSION", "0.1.0");
		sdkKey = sharedPrefs.getString("NETEASE_SDK_KEY", "error");
		saveLocalIP();
		generateClientId();
		uuid = Utils.generateUUID(this);
		// resolve the server address when the default host is configured;
		// the connecting thread waits for it (see start)
		if (host.equals("mqtt.example")) {
			// Host resolution may block on DNS and HTTP, so it runs on its own thread; the
			// connecting thread in start waits for the result.
			FutureTask<String> future = new FutureTask<String>(
					new HttpGetResult());
			new Thread(future).start();
			// Published only after the thread is started; the field is volatile so the connecting
			// thread sees it.
			hostLookup = future;
		}
		// The client is built now with the configured host; when a lookup is pending, start
		// rebuilds it with the resolved host.
		init(host, port);
		try {
			// Major version from the release string, so "4.4.2" gives 4. Any parse failure falls
			// back to 5, which selects the newer code path.
			android_version = Integer.parseInt(Build.VERSION.RELEASE
					.split("\\.")[0]);
		} catch (Exception e) {
			android_version = 5;
		}
		// On releases below 4 the service starts itself here with startId 1 and the default
		// intent, because onStart below ignores intents without a control extra.
		if (android_version < 4 && !isPrepared) {
			prepareStart(null, 1);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// On releases below 4 only intents that carry one of the listed control extras are
		// handled; a null intent or a plain start is dropped because onCreate already started the
		// service.
		LogUtil.d(LOGTAG, "onStart()...");
		// version less than 4
		if (android_version < 4) {
			if (intent == null) {
				return;
			}
			if (!(intent.hasExtra("pomelo_uninstall")
					|| intent.hasExtra("pomelo_ack_message")
					|| intent.hasExtra("pomelo_reconnect_message")
					|| intent.hasExtra("com.netease.pomelo.cancle_bind_G7")
					|| intent.hasExtra("com.netease.pomelo.heartbeat_G7")
					|| intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G7") || intent
						.hasExtra("com.netease.pomelo.reconnect_G7"))) {
				return;
			}
		}
		prepareStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the same filter as onStart. It always returns START_STICKY, and a failure in
		// prepareStart is logged so it cannot crash the service.
		LogUtil.d(LOGTAG, "onStartCommand()...");
		if (android_version < 4) {
			if (intent == null) {
				LogUtil.e(LOGTAG, "intent is null.");
				return Service.START_STICKY;
			}
			if (!(intent.hasExtra("pomelo_uninstall")
					|| intent.hasExtra("pomelo_ack_message")
					|| intent.hasExtra("pomelo_reconnect_message")
					|| intent.hasExtra("com.netease.pomelo.cancle_bind_G7")
					|| intent.hasExtra("com.netease.pomelo.heartbeat_G7")
					|| intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G7") || intent
						.hasExtra("com.netease.pomelo.reconnect_G7"))) {
				LogUtil.e(LOGTAG, "intent has well know extra data.");
				return Service.START_STICKY;
			}
		}
		try {
			prepareStart(intent, startId);
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "prepare start failed", e);
		}
		return Service.START_STICKY;
	}

	/**
	 * Handles control extras first, and most of them return early, so only a plain start or the
	 * reconnect timer reaches the connection logic at the end. The order matters: the uninstall
	 * extra does not return and falls through to the start logic.
	 */
	private void prepareStart(Intent intent, int startId) {
		LogUtil.d(LOGTAG, "prepareStart()...");
		isPrepared = true;
		if (intent == null) {
			// A null intent becomes the default action intent with no extras, so it falls through
			// to the connect logic.
			intent = this.getIntent();
		}
		if (startReceiver == null) {
			LogUtil.i(LOGTAG, "register start service listener.");
			startReceiver = new ServiceStartReceiver();
			registerReceiver(startReceiver, new IntentFilter(
					"com.netease.pomelo.startservice_G7"));
		}
		// The log level can be changed by any start intent before the other extras are handled.
		if (intent.hasExtra("logLevel")) {
			LogUtil.setLevel(intent.getIntExtra("logLevel", Log.DEBUG));
		}
		// Another service with a larger version exists and this one has not connected yet, so it
		// releases everything and stops.
		if (intent.hasExtra("pomelo_has_service") && !isStarted) {
			LogUtil.d(LOGTAG,
					"device has another larger version service, no need this service");
			onDestroy();
			stopSelf();
			return;
		}
		// Drops the domain's reconnect data and appends the domain to uninstall.dat;
		// sendUninstallMessage tells the server after the next connect, and the file is deleted
		// only when uninstallack arrives.
		if (intent.hasExtra("pomelo_uninstall")) {
			LogUtil.d(LOGTAG, "receive uninstall message");
			String domain = intent.getStringExtra("pomelo_uninstall");
			setReconnectData(domain, MessageType.uninstall, null, null);
			FileUtil.writeValue("uninstall.dat", domain);
		}
		// Specify messages handed back by an app for acknowledgement; see ackMessage.
		if (intent.hasExtra("pomelo_ack_domain")
				&& intent.hasExtra("pomelo_ack_message")) {
			LogUtil.d(LOGTAG, "receive ack message extra");
			ackMessage(intent.getStringExtra("pomelo_ack_domain"),
					intent.getStringExtra("pomelo_ack_message"));
			return;
		}
		if (intent.hasExtra("pomelo_reconnect_message")
				&& intent.hasExtra("pomelo_reconnect_domain")) {
			LogUtil.d(LOGTAG, "receive reconnect message");
			// Reconnect data supplied by an app is merged into reconnectMap. The data is then sent
			// as one reconnect2 message, with each missing extra as an empty string, on the
			// executor so the caller is not blocked by send's lock.
			transformDataToReconnectMap(
					intent.getStringExtra("pomelo_reconnect_domain"),
					intent.getStringExtra("pomelo_reconnect_message"));
			String lastReceiveBroadcast = intent
					.getStringExtra("pomelo_reconnect_broadcast");
			String lastReceiveAttachment = intent
					.getStringExtra("pomelo_reconnect_attachment");
			String networkType = intent
					.getStringExtra("pomelo_reconnect_mobile");
			String userString = intent
					.getStringExtra("pomelo_reconnect_users");
			String ip = intent.getStringExtra("pomelo_reconnect_ip");

			if (lastReceiveBroadcast == null) {
				lastReceiveBroadcast = "";
			}
			if (lastReceiveAttachment == null) {
				lastReceiveAttachment = "";
			}
			if (networkType == null) {
				networkType = "";
			}
			if (userString == null) {
				userString = "";
			}
			if (ip == null) {
				ip = "";
			}
			final String reconnectInfo = Utils.transformJSONData(
					MessageType.reconnect2, null, null, uuid,
					lastReceiveBroadcast, lastReceiveAttachment, userString,
					networkType, ip);

			Utils.getExecutorService().execute(new Runnable() {
				public void run() {
					send(MessageType.reconnect2, null, reconnectInfo);
				}
			});
			return;
		}
		if (intent.hasExtra("com.netease.pomelo.cancle_bind_G7")) {
			LogUtil.d(LOGTAG, "receive cancel bind message");
			String domainAndUser = intent.getStringExtra("com.netease.pomelo.cancle_bind_G7");
			// The value must be "domain:account". For example "d:alice" stores an empty signature
			// for alice under d, and gives her a last time of "0" when she is unknown. Values
			// without a colon or without an account part are ignored.
			if (!domainAndUser.contains(":")) {
				return;
			}
			if (domainAndUser.split(":").length < 2) {
				return;
			}
			setReconnectData(domainAndUser.split(":")[0], MessageType.bind,
					domainAndUser.split(":")[1], "");
			return;
		}
		// Fired by the heartbeat alarm (id 0); the ping is sent off the calling thread.
		if (intent.hasExtra("com.netease.pomelo.heartbeat_G7")) {
			LogUtil.d(LOGTAG, "Heartbeat receiver is running...");
			Utils.getExecutorService().execute(new Runnable() {
				public void run() {
					sendHeartBeat();
				}
			});
			return;
		}
		// Fired when no pong cancelled the 20 second timeout alarm (id 1). The session is torn
		// down and a reconnect is scheduled unless one is already pending.
		if (intent.hasExtra("com.netease.pomelo.heartbeat.timeout_G7")) {
			LogUtil.d(LOGTAG, "Heartbeat timeout task is running...");
			Utils.getExecutorService().execute(new Runnable() {
				public void run() {
					doConnectionLostWork();
				}
			});
			if (!isReconnected) {
				LogUtil.d(LOGTAG, "heart beat is timeout and try to reconnect");
				isReconnected = true;
				tryToReconnect();
			}
			return;
		}
		// After a stop caused by a missing client or a newer service, fields and the client are
		// rebuilt through onCreate before connecting again.
		if (isStopped) {
			isStopped = false;
			onCreate();
			connect(intent, startId);
			isStarted = true;
			return;
		}
		// First start of this instance. It returns without connecting when Utils.getServiceVersion
		// reports a value above 1.
		if (!isStarted) {
			if (Utils.getServiceVersion(this) > 1) {
				return;
			}
			connect(intent, startId);
			isStarted = true;
		}
		// Fired by the reconnect alarm (id 2). retry is raised before connecting, so a further
		// failure makes tryToReconnect choose a longer wait.
		if (intent.hasExtra("com.netease.pomelo.reconnect_G7")) {
			LogUtil.d(LOGTAG, "Reconnect time receiver is running...");
			retry++;
			if (!isConnected()) {
				Utils.getExecutorService().execute(new Runnable() {
					public void run() {
						LogUtil.i(LOGTAG, "try to connect.");
						tryToConnect();
					}
				});
			}
		}

	}

	/**
	 * Gets a domain's state and fills serviceMap lazily. A stored DISCONNECTED becomes CONNECTED
	 * when the client is connected now; other stored states are returned as they are even while
	 * offline. An unknown domain is recorded with the current connection state.
	 */
	private Integer getStatus(String domain) {
		LogUtil.d(LOGTAG, "getStatus()...");
		Integer result = DISCONNECTED;
		if (serviceMap.containsKey(domain)) {
			Integer status = serviceMap.get(domain);
			if (status == DISCONNECTED) {
				if (isConnected()) {
					serviceMap.put(domain, CONNECTED);
					result = CONNECTED;
				} else {
					result = status;
				}
			} else {
				result = status;
			}
		} else {
			if (isConnected()) {
				result = CONNECTED;
			} else {
				result = DISCONNECTED;
			}
			serviceMap.put(domain, result);
		}
		return result;
	}

	/**
	 * Action intent used as the default start intent; the alarms in setAlarm use the same action.
	 */
	public static Intent getIntent() {
		LogUtil.d(LOGTAG, "getIntent()...");
		return new Intent("netease.pomelo.push.dl.new.messageservice_V1");
	}

	// pomelo lose connection to brokers
	@Override
	public void connectionLost() throws Exception {
		LogUtil.d(LOGTAG, "connectionLost()...");
		if (!isNetworkOpened()) {
			LogUtil.i(LOGTAG,
					"network is not available now, service will wait.");
			broadcastSystemInfo(MessageType.service_disconnect, 500);
		} else if (!isConnected()) {
			doConnectionLostWork();
			broadcastSystemInfo(MessageType.service_disconnect, 510);
			if (!isReconnected) {
				LogUtil.d(LOGTAG, "connection is lost and try to reconnect");
				isReconnected = true;
				tryToReconnect();
			}

		}
	}

	// the method is called when the message comes from server.
	@Override
	public void publishArrived(String topic, byte[] msgBytes, int qos,
			boolean retained) {
		LogUtil.d(LOGTAG, "publishArrived()...");
		// Decoded with the platform default charset.
		String message = new String(msgBytes);
		LogUtil.d(LOGTAG, "topic : " + topic + " message: " + message);
		// it is a system information
		if (!topic.contains("/")) {
			MessageType type = MessageType.valueOf(topic);
			switch (type) {
			case pong:
				LogUtil.d(LOGTAG, "it is a heartbeat ack message");
				// Uses the same extra and request code as the timeout set in sendHeartBeat, so
				// this cancels that alarm.
				cancelAlarm("com.netease.pomelo.heartbeat.timeout_G7", 1);
				break;
			case uninstallack:
				LogUtil.d(LOGTAG, "it is a uninstallack message.");
				// no matter whether it succeeds, the uninstall message will be
				// deleted.
				FileUtil.deleteFile("uninstall.dat");
				break;
			// Domains are recorded even when the code is not 400; failed users are only processed
			// on code 400.
			case reconnect2_ack:
				getDomains(message);

				if (!isSuccess(message, 400)) {
					break;
				}

				Map<String, List<String>> users = getFailedUsers(message);
				String failedUserList = "";
				for (String domain : users.keySet()) {
					if (users.containsKey(domain)) {

						// For the hard-coded domain, failed users that were replayed with a
						// signature are joined with ";" and reported on a separate action after
						// the loop. For example failed [a, b] with reconnectUsers {b} gives "b".
						if (domain.equals("note.youdao.com")) {
							List<String> currentUserList = users.get(domain);
							for (int i = 0; i < currentUserList.size(); i++) {
								if (reconnectUsers.contains(currentUserList
										.get(i))) {
									failedUserList += currentUserList.get(i);
									if (i != currentUserList.size() - 1) {
										failedUserList += ";";
									}
								}
							}
							reconnectUsers.clear();
						}
						// Every failed user of every domain is dropped from the reconnect data,
						// and apps are told through a cancel_bindack on the domain's _S7 action.
						for (String user : users.get(domain)) {
							setReconnectData(domain,
									MessageType.cancel_bindack, user, null);

							broadcastServiceMessage(domain,
									MessageType.cancel_bindack.toString(),
									domain + ":" + user, "_S7");
						}
					}
				}

				if (!failedUserList.equals("")) {
					broadcastServiceMessage("note.youdao.com", "failedUsers",
							failedUserList, "_G7");

				}
				break;
			default:
				break;
			}
		} else {
			String[] arr = topic.split("/");
			if (arr.length != 2) {
				LogUtil.i(LOGTAG, "message arrived is missing information.");
				return;
			}
			String domain = arr[0];
			String type = arr[1];
			LogUtil.d(LOGTAG, "domain: " + domain + " type: " + type);
			MessageType msgType = MessageType.valueOf(type);
			LogUtil.d(LOGTAG, "it is a " + msgType + " message.");
			switch (msgType) {
			case broadcast:
			case attachment:
			case specify:
				// A specify message is accepted only when the gate is open or its domain was bound
				// or listed in reconnect2_ack. Accepted messages are deduplicated but not cached,
				// because ackMessage caches them later.
				if (msgType == MessageType.specify) {
					if (canReceiveMessage || (availableDomains != null
							&& availableDomains.contains(domain))) {
						JSONArray specifyAckMessage = addReceivedMessageToStore(
								topic, message, true);
						if (specifyAckMessage.length() != 0) {
							broadcastReceivedMessage(msgType, domain, topic,
									specifyAckMessage.toString());
						}
					} else {
						LogUtil.d(LOGTAG,
								"domain is not verified, cannot receive message.");
						refuseTimes++;
						if (refuseTimes == 3) {
							canReceiveMessage = true;
						}
					}
				} else {
					// Broadcast and attachment messages are deduplicated and cached, and only new
					// ones are passed on.
					JSONArray newMessages = addReceivedMessageToStore(topic,
							message, false);
					if (newMessages.length() != 0) {
						broadcastReceivedMessage(msgType, domain, topic,
								newMessages.toString());
					}
				}

				break;
			case bindack:
			case ordinaryack:
			case reportInfoack:
				broadcastReceivedMessage(msgType, domain, topic, message);
				break;
			case cancel_bindack:
			case registerack:
				// Code 200 counts as success. A registerack marks the domain REGISTERED, and a
				// cancel_bindack drops the account from reconnect data and notifies apps. A failed
				// registerack marks REGISTER_FAILED, which lets register try again.
				if (isSuccess(message, 200)) {
					if (msgType == MessageType.registerack) {
						serviceMap.put(domain, REGISTERED);
					} else if (msgType == MessageType.cancel_bindack) {
						String account = extractUser(message);
						setReconnectData(domain, MessageType.cancel_bindack,
								account, null);
						broadcastServiceMessage(domain,
								MessageType.cancel_bindack.toString(), domain
										+ ":" + account, "_S7");
					}
					broadcastReceivedMessage(msgType, domain, topic, message);
				} else {
					if (msgType == MessageType.registerack) {
						serviceMap.put(domain, REGISTER_FAILED);
					}
					broadcastReceivedMessage(msgType, domain, topic, message);
				}
				break;
			default:
				LogUtil.i(LOGTAG, "the message is error format.");
			}
		}
	}

	/**
	 * A missing or unparsable "code" counts as 0, so the result is false for any nonzero expected
	 * code.
	 */
	private boolean isSuccess(String message, int code) {
		LogUtil.d(LOGTAG, "isSuccess()...");
		int statusCode = 0;
		try {
			JSONObject json = new JSONObject(message);
			statusCode = json.getInt("code");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG, "get message code failed --> JSON exception", e);
		}
		return statusCode == code;
	}

	/**
	 * Appends the ";"-separated "domains" value to availableDomains, so "a;b" adds a and b, and
	 * duplicates are kept. tryToConnect resets the list to null on every attempt.
	 */
	private void getDomains(String message) {
		LogUtil.d(LOGTAG, "getDomains()...");
		if (availableDomains == null) {
			availableDomains = new ArrayList<String>();
		}
		try {
			JSONObject json = new JSONObject(message);
			String domains = json.getString("domains");
			if (domains != null && !domains.equals("")) {
				if (!domains.contains(";")) {
					availableDomains.add(domains);
				} else {
					for (String domain : domains.split(";")) {
						availableDomains.add(domain);
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception",
					e);
		}
	}

	/**
	 * Groups the "users" entries of the form domain:account. For example "d1:u1;d1:u2;d2:u3" gives
	 * {d1:[u1,u2], d2:[u3]}. An empty result is returned when the key is missing or the JSON does
	 * not parse.
	 */
	private Map<String, List<String>> getFailedUsers(String message) {
		LogUtil.d(LOGTAG, "getFailedUsers()...");
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		List<String> list;
		String domain;
		String account;
		try {
			JSONObject json = new JSONObject(message);
			String users = json.getString("users");
			if (users != null && !users.equals("")) {
				for (String domainAccount : users.split(";")) {
					domain = domainAccount.split(":")[0];
					account = domainAccount.split(":")[1];
					if (!result.containsKey(domain)) {
						list = new ArrayList<String>();
					} else {
						list = result.get(domain);
					}
					list.add(account);
					result.put(domain, list);
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "get message domains failed --> JSON exception",
					e);
		}
		return result;
	}

	/**
	 * Returns null when the message has no "user" field or does not parse.
	 */
	private String extractUser(String message) {
		LogUtil.d(LOGTAG, "extractUser()...");
		String user = null;
		try {
			JSONObject messageJson = new JSONObject(message);
			user = messageJson.getString("user");
		} catch (JSONException e) {
			LogUtil.d(LOGTAG, "get message user failed --> JSON exception", e);
		}
		return user;
	}

	/**
	 * Creates the MQTT client for the given host and port.
	 */
	private void init(String host, int port) {
		// The client is created and registered under the write lock, so no reader sees a partly
		// set up client. On failure client stays null, and later paths treat that as a reason to
		// stop.
		String connectionUrl = "tcp://" + host + "@" + port;
		clientRWLock.writeLock().lock();
		try {
			client = MqttClient.createMqttClient(connectionUrl, null);
			client.registerSimpleHandler(this);
		} catch (MqttException e) {
			client = null;
			LogUtil.e(LOGTAG, "create client failed --> mqtt exception", e);
		}
		clientRWLock.writeLock().unlock();
	}

	/**
	 * start may wait for the host lookup and for the network connect, so it runs on its own named
	 * thread instead of the caller's thread.
	 */
	private void connect(final Intent intent, final int startId) {
		LogUtil.d(LOGTAG, "connect()...");
		LogUtil.d(LOGTAG, "client is connect to host: " + host + ", port: "
				+ port);
		new Thread(new Runnable() {
			public void run() {
				LogUtil.i(LOGTAG, "start to connect the server.");
				start(intent, startId);
			}
		}, "ServiceConnection").start();
	}

	/**
	 * Synchronized together with send, so a publish cannot interleave with start-up.
	 */
	synchronized void start(Intent intent, final int startId) {
		LogUtil.d(LOGTAG, "start()...");
		if (hostLookup != null) {
			FutureTask<String> future = hostLookup;
			// Loops until the lookup task is done. An interruption is logged and the wait repeats.
			// A failed lookup leaves the configured host in place, because get throws before the
			// assignment.
			do {
				try {
					host = future.get();
				} catch (InterruptedException e) {
					LogUtil.e(LOGTAG,
							"Http get request thread failed --> iterrupted exception",
							e);
				} catch (ExecutionException e) {
					LogUtil.e(LOGTAG,
							"Http get request thread failed --> excution exception",
							e);
				}
			} while (!future.isDone());
			hostLookup = null;
			// Rebuilds the client for the resolved host, replacing the one made in onCreate.
			init(host, port);
		}
		// A null client means the client could not be created, so the service stops.
		if (isClientNull()) {
			LogUtil.i(LOGTAG, "client is null, stop service.");
			onDestroy();
			stopSelf();
			return;
		}
		// Also received by this service's own ServiceStartReceiver, which steps down if a larger
		// version service exists.
		broadcastServiceAction("com.netease.pomelo.startservice_G7");
		// Without network the connect waits for the connectivity receiver registered below.
		if (isNetworkOpened()) {
			tryToConnect();
		}
		if (netReceiver == null) {
			LogUtil.i(LOGTAG, "register network listener.");
			netReceiver = new NetworkConnectionIntentReceiver();
			registerReceiver(netReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private void broadcastServiceAction(String action) {
		LogUtil.d(LOGTAG, "broadcastServiceAction()...");
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * Synchronized, so publishes never overlap. The topic is the bare type when domain is null
	 * (for example "ping"), otherwise the form Utils.transformTopic builds. Messages are published
	 * with QoS 1 and not retained. Failures are reported by broadcast, with a different code for
	 * each exception type, and are not rethrown.
	 */
	synchronized void send(final MessageType messageType, String domain,
			final String message) {
		LogUtil.d(LOGTAG, "send()...");
		// if domain is null, the topic is equal to type. If not, change the
		// topic format: domain/type
		String topic = domain == null ? messageType.toString() : Utils
				.transformTopic(messageType, domain);
		LogUtil.d(LOGTAG, "send topic: " + topic + " domain: " + domain
				+ " message : " + message);
		if (isClientNull()) {
			onDestroy();
			return;
		}
		// The wake lock keeps the CPU awake during the publish; it is released in the finally
		// block.
		acquireWakeLock();
		clientRWLock.readLock().lock();
		// Checked again under the lock because destroyClient, which runs on the executor, may
		// clear client after the isClientNull check.
		if (client == null) {
			clientRWLock.readLock().unlock();
			releaseWakeLock();
			return;
		}
		try {
			client.publish(topic, message.getBytes(), 1, false);
		} catch (MqttNotConnectedException e) {
			LogUtil.e(LOGTAG, "send message failed --> connection is broken ",
					e);
			broadcastSystemInfo(MessageType.service_send_failed, 530);
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "send message failed --> persistence exception ",
					e);
			broadcastSystemInfo(MessageType.service_send_failed, 540);
		} catch (IllegalArgumentException e) {
			LogUtil.e(LOGTAG,
					"send message failed --> illegalArgument exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed, 550);
		} catch (MqttException e) {
			LogUtil.e(LOGTAG, "send message failed --> mqtt exception ", e);
			broadcastSystemInfo(MessageType.service_send_failed, 560);
		} finally {
			clientRWLock.readLock().unlock();
			releaseWakeLock();
		}
	}

	/**
	 * Ack types go to the domain's "/sys" action with the _G7 suffix. Data types are parsed as an
	 * array; the last element's timestamp is saved into reconnect data and announced on the
	 * domain's _S7 action, and then every element is delivered separately.
	 */
	private void broadcastReceivedMessage(MessageType msgType, String domain,
			String topic, String dataText) {
		LogUtil.d(LOGTAG, "broadcastReceivedMessage()...");
		switch (msgType) {
		case registerack:
		case cancel_bindack:
		case bindack:
		case ordinaryack:
		case reportInfoack:
			broadcastServiceMessage(domain + "/sys", topic, dataText, "_G7");
			break;
		case broadcast:
		case attachment:
		case specify:
			JSONArray dataArray = null;
			try {
				dataArray = new JSONArray(dataText);
				JSONObject lastMessageJson = dataArray.getJSONObject(dataArray
						.length() - 1);
				if (msgType == MessageType.broadcast) {
					lastReceivedBroadcastTime = lastMessageJson
							.getLong("timestamp");
					setReconnectData(domain, MessageType.broadcast, null,
							String.valueOf(lastReceivedBroadcastTime));
					broadcastServiceMessage(domain,
							MessageType.broadcast.toString(),
							String.valueOf(lastReceivedBroadcastTime), "_S7");
				} else if (msgType == MessageType.attachment) {
					lastReceivedAttachmentTime = lastMessageJson
							.getLong("timestamp");
					setReconnectData(domain, MessageType.attachment, null,
							String.valueOf(lastReceivedAttachmentTime));
					broadcastServiceMessage(domain,
							MessageType.attachment.toString(),
							String.valueOf(lastReceivedAttachmentTime), "_S7");
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG, "new JSONObject failed --> JSON exception ",
						e);
			}
			// Runs even when parsing failed; a null array is skipped inside broadcastMessage.
			broadcastMessage(domain, topic, dataArray);
			break;
		default:
			LogUtil.e(LOGTAG,
					"broadcast message is error format --> Message is error.");
		}
	}

	/**
	 * Wraps each element in its own one-element array. When an element lists packageName and
	 * receiverClass values separated by ";", one explicit intent is sent per index pair, so
	 * "p1;p2" with "r1;r2" goes to (p1,r1) and (p2,r2). Otherwise the message goes out as an
	 * action broadcast.
	 */
	private void broadcastMessage(String domain, String topic,
			JSONArray dataArray) {
		if (dataArray != null) {
			int length = dataArray.length();
			for (int i = 0; i < length; i++) {
				JSONArray array = new JSONArray();
				try {
					JSONObject object = dataArray.getJSONObject(i);
					array.put(object);
					if (object.has("packageName")
							&& object.has("receiverClass")) {
						String packageName = object.getString("packageName");
						String receiverClass = object
								.getString("receiverClass");

						if (packageName == null || packageName.isEmpty()
								|| receiverClass == null
								|| receiverClass.isEmpty()) {
							broadcastAppMessage(domain, topic, array.toString(),
									"_G7", "", "");
						} else {
							String[] packageNameContainer = packageName
									.split(";");
							String[] receiverClassContainer = receiverClass
									.split(";");
							for (int j = 0; j < packageNameContainer.length; j++) {
								String singlePackageName = packageNameContainer[j];
								String singleReceiverClass = receiverClassContainer[j];
								broadcastAppMessage(domain, topic,
										array.toString(), "_G7",
										singlePackageName, singleReceiverClass);
							}
						}
					} else {
						broadcastAppMessage(domain, topic, array.toString(),
								"_G7", "", "");
					}
				} catch (JSONException e) {
					LogUtil.e(LOGTAG, "get message failed --> JSON exception.",
							e);
				}

			}
		}
	}

	/**
	 * Taken under the read lock so it never sees a client that destroyClient is tearing down.
	 */
	protected boolean isConnected() {
		LogUtil.d(LOGTAG, "isConnected()...");
		clientRWLock.readLock().lock();
		boolean result = client != null && client.isConnected();
		clientRWLock.readLock().unlock();
		return result;
	}

	protected boolean isClientNull() {
		boolean result;
		clientRWLock.readLock().lock();
		result = client == null;
		clientRWLock.readLock().unlock();
		return result;
	}

	/**
	 * The write lock waits for any publish or connect that holds the read lock. client is set to
	 * null in the finally block even if the disconnect throws.
	 */
	protected void destroyClient() {
		clientRWLock.writeLock().lock();
		try {
			if (client != null) {
				LogUtil.i(LOGTAG, "disconnect from server.");
				client.disconnect();
			}
		} catch (MqttPersistenceException e) {
			LogUtil.e(LOGTAG, "disconnect failed --> persistence exception", e);
		} finally {
			client = null;
		}
		clientRWLock.writeLock().unlock();
	}

	/**
	 * Any failure while querying connectivity is treated as no network.
	 */
	private boolean isNetworkOpened() {
		LogUtil.d(LOGTAG, "isNetworkOpened()...");
		try {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr.getActiveNetworkInfo() != null) {
				if (connMgr.getActiveNetworkInfo().isAvailable()
						&& connMgr.getActiveNetworkInfo().isConnected()) {
					LogUtil.d(LOGTAG, "network is available.");
					return true;
				} else {
					LogUtil.d(LOGTAG, "network is unavailable.");
				}
			} else {
				LogUtil.d(LOGTAG, "network is unavailable.");
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * Connects with the client id and passes the verify topic with a JSON payload carrying sdkKey.
	 * The read lock is held for the whole blocking connect, so destroyClient waits until it
	 * returns.
	 */
	private boolean connectInternal() {
		String verifyMessage = Utils.transformJSONData(MessageType.verify,
				null, null, sdkKey, String.valueOf(6002));
		clientRWLock.readLock().lock();
		if (client != null) {
			try {
				client.connect(clientId, false, (short) 32767,
						MessageType.verify.toString(), 1, verifyMessage, false);
			} catch (MqttException e) {
				LogUtil.e(LOGTAG, "connect to the server failed --> mqtt exception ", e);
				clientRWLock.readLock().unlock();
				return false;
			}
		} else {
			clientRWLock.readLock().unlock();
			return false;
		}
		clientRWLock.readLock().unlock();
		return true;
	}

	/**
	 * Runs one connect attempt and, on success, starts the session: heartbeat alarm,
	 * reconnect-data replay, pending uninstalls, then a 200 status broadcast. On failure it tears
	 * down and schedules a backoff reconnect.
	 */
	private boolean tryToConnect() {
		LogUtil.d(LOGTAG, "tryToConnect()...");
		// Without a client the service tears itself down, schedules the reconnect alarm and marks
		// isStopped, so the alarm's start rebuilds everything through onCreate.
		if (isClientNull()) {
			onDestroy();
			stopSelf();
			LogUtil.i(LOGTAG, "client is null, begin to reconnect.");
			tryToReconnect();
			isStopped = true;
			return false;
		}
		acquireWakeLock();
		// Each attempt starts with the specify gate closed and no known domains until reconnect
		// data or a reconnect2_ack supplies them.
		canReceiveMessage = false;
		availableDomains = null;
		// On this path the wake lock is not released here; the executor task in
		// doConnectionLostWork releases it.
		if (!connectInternal()) {
			broadcastSystemInfo(MessageType.service_connect_failed, 520);
			doConnectionLostWork();
			tryToReconnect();
			return false;
		}
		releaseWakeLock();
		// send next heart beat after heart beat interval.
		setAlarm("com.netease.pomelo.heartbeat_G7", 0, heart_beat_interval);
		isReconnected = false;
		retry = 0;
		// With no stored reconnect data, apps are asked over a broadcast to send theirs back as a
		// start intent with reconnect extras. Otherwise the stored data is replayed directly and
		// the specify gate opens.
		if (reconnectMap == null) {
			broadcastServiceMessage("com.netease.pomelo.pushservice.reconnect",
					MessageType.reconnect.toString(), "", "_S7");
		} else {
			canReceiveMessage = true;
			String reconnectData = getReconnectData();
			send(MessageType.reconnect2, null, reconnectData);
		}
		// Uninstall notices saved while offline are sent as soon as the session is up.
		if (FileUtil.dataFileExists("uninstall.dat")) {
			uninstallSet = FileUtil.getValues("uninstall.dat");
			sendUninstallMessage();
		}
		broadcastSystemInfo(MessageType.service_connect, 200);
		return true;
	}

	/**
	 * Chooses the delay before the next connect attempt and sets a one-shot alarm (id 2). With
	 * retry 0, Utils.randomWaitTime is given 30 s. With retry 1 to 5 it is given retry minutes, so
	 * retry 3 passes 180000 ms. Above 5 the delay is a fixed five minutes.
	 */
	private void tryToReconnect() {
		LogUtil.d(LOGTAG, "tryToReconnect()...");
		if (retry == 0) {
			waitTime = Utils.randomWaitTime(30 * 1000);
			LogUtil.d(LOGTAG, "first time to reconnect and sleep " + waitTime
					+ "ms");
		} else {
			LogUtil.d(LOGTAG, "now it has retried " + retry
					+ " times to connect to the server");
			if (retry <= 5) {
				waitTime = Utils.randomWaitTime(retry * 60 * 1000);
			}
			if (retry > 5) {
				waitTime = 5 * 60 * 1000;
			}
			LogUtil.d(LOGTAG, "now wait " + waitTime + "ms");
		}

		setAlarm("com.netease.pomelo.reconnect_G7", 2, waitTime);
	}

	/**
	 * Built once per instance: the millisecond time followed by the ANDROID_ID, cut to 22
	 * characters. For example a 13-digit time plus a 16-character id gives 29 characters, of which
	 * the first 22 are kept.
	 */
	private void generateClientId() {
		LogUtil.d(LOGTAG, "generateClientId()...");
		if (clientId == null) {
			String timeString = "" + new Date().getTime();
			clientId = timeString
					+ Settings.System.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID);
			if (clientId.length() > 22) {
				clientId = clientId.substring(0, 22);
			}
			LogUtil.i(LOGTAG, "client id is: " + clientId);
		}
	}

	/**
	 * Returns only the elements of the JSON array message that are not already in messageQueue.
	 * The queue drops its head whenever it holds more than 100 entries, so it stays near 101.
	 * Specify messages are not cached when isSpecify is true. A message that does not parse gives
	 * an empty array.
	 */
	private JSONArray addReceivedMessageToStore(String topic, String message,
			boolean isSpecify) {
		LogUtil.d(LOGTAG, "addReceivedMessageToStore()...");
		JSONArray ackJSONArray = new JSONArray();
		try {
			JSONArray messages = new JSONArray(message);
			for (int i = 0; i < messages.length(); i++) {
				JSONObject msgjson = messages.getJSONObject(i);
				Message msg = new Message(topic, msgjson);
				boolean isExisted = messageQueue.contains(msg);
				if (isExisted) {
					LogUtil.d(LOGTAG,
							"message is duplicated and will be threw away.");
				}
				if (messageQueue.size() > 100) {
					messageQueue.poll();
				}
				if (!isExisted) {
					// only messages that are not specify messages are kept in
					// the cache queue.
					if (!isSpecify) {
						LogUtil.d(LOGTAG,
								"it is not a specify message, so add into cache queue.");
						messageQueue.add(msg);
					}
					ackJSONArray.put(msg.getMsg());
					LogUtil.i(LOGTAG,
							"add message to cache queue and prepare to broadcast."
									+ " Right now the queue size is "
									+ messageQueue.size());
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "new JSONArray failed --> JSON exception", e);
		}
		return ackJSONArray;
	}

	/**
	 * Unregisters both receivers, destroys the client and clears isStarted and isPrepared, so the
	 * next start connects from scratch.
	 */
	private void disconnectFromBroker() {
		LogUtil.d(LOGTAG, "disconnectFromBroker()...");
		try {
			if (netReceiver != null) {
				LogUtil.i(LOGTAG, "unregister NetworkConnectionIntentReceiver.");
				unregisterReceiver(netReceiver);
				netReceiver = null;
			}
			if (startReceiver != null) {
				LogUtil.i(LOGTAG, "unregister ServiceStartReceiver.");
				unregisterReceiver(startReceiver);
				startReceiver = null;
			}
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "unregister failed", e);
		}
		destroyClient();
		isStarted = false;
		isPrepared = false;
	}

	/**
	 * Sends every pending domain in one uninstall message and forgets their states. uninstall.dat
	 * is left for uninstallack to delete.
	 */
	private void sendUninstallMessage() {
		LogUtil.d(LOGTAG, "sendUninstallMessage()...");
		if (uninstallSet != null && uninstallSet.size() > 0) {
			String data = Utils.transformJSONData(MessageType.uninstall, null,
					uninstallSet, uuid);
			for (String domain : uninstallSet) {
				serviceMap.remove(domain);
			}
			send(MessageType.uninstall, null, data);
			uninstallSet = null;
		}
	}

	/**
	 * The action is prefix plus suffix, so ("d", "broadcast", "123", "_S7") broadcasts action
	 * "d_S7" with those topic and message extras.
	 */
	private void broadcastServiceMessage(String actionPrefix, String topic,
			String message, String actionSuffix) {
		LogUtil.d(LOGTAG, "broadcastServiceMessage()...");
		Intent intent = new Intent();
		// also deliver to stopped packages
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction(actionPrefix + actionSuffix);
		intent.putExtra("topic", topic);
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}

	/**
	 * An empty or null package or receiver class gives an action broadcast like
	 * broadcastServiceMessage; otherwise the intent goes explicitly to that component.
	 */
	private void broadcastAppMessage(String actionPrefix, String topic,
			String message, String actionSuffix, String customPackageName,
			String customReceiverClass) {
		LogUtil.d(
				LOGTAG,
				"broadcastServiceMessage, action : " + actionPrefix + ", topic"
						+ " : " + topic + ", postfix : " + actionSuffix
						+ ", packageName : " + customPackageName
						+ ", receiveClass : " + customReceiverClass);
		Intent intent = new Intent();

		if (customPackageName == null || customPackageName.isEmpty()
				|| customReceiverClass == null || customReceiverClass.isEmpty()) {
			// also deliver to stopped packages
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.setAction(actionPrefix + actionSuffix);
			intent.putExtra("topic", topic);
			intent.putExtra("message", message);
			sendBroadcast(intent);
		} else {
			intent.setComponent(new ComponentName(customPackageName,
					customReceiverClass));
			intent.putExtra("topic", topic);
			intent.putExtra("message", message);
			sendBroadcast(intent);
		}
	}

	/**
	 * Wraps the type and numeric code as JSON and broadcasts it on the service's fixed status
	 * action with the _G7 suffix.
	 */
	private void broadcastSystemInfo(MessageType type, int code) {
		LogUtil.d(LOGTAG, "broadcastSystemInfo()...");
		String data = Utils.transformJSONData(type, null, null,
				String.valueOf(code));
		broadcastServiceMessage("com.netease.pushservice.core.NetEasePushMessageService_V",
				type.toString(), data, "_G7");
	}

	/**
	 * Resets heartbeat state and per-domain statuses and cancels both heartbeat alarms, using the
	 * same ids as setAlarm so the pending intents match. The client is destroyed on the executor
	 * so the caller does not block on the write lock. No reconnect is scheduled here; callers do
	 * that.
	 */
	private void doConnectionLostWork() {
		LogUtil.d(LOGTAG, "doConnectionLostWork()...");
		heartbeat_times = 0;
		heart_beat_interval = 60 * 1000;
		serviceMap.clear();
		isReconnected = false;
		// cancel heart beats in order to cancel ping timeout
		cancelAlarm("com.netease.pomelo.heartbeat.timeout_G7", 1);
		// cancel send heart beats
		cancelAlarm("com.netease.pomelo.heartbeat_G7", 0);
		Utils.getExecutorService().execute(new Runnable() {
			public void run() {
				destroyClient();
				releaseWakeLock();
			}
		});
		LogUtil.i(LOGTAG,
				"reset heart beat and now the heart beat interval is "
						+ heart_beat_interval + "ms");
	}

	/**
	 * The stored value is "&"-separated, so "a&b" gives [a, b]. When nothing is stored, a built-in
	 * default address is written and used.
	 */
	private void saveLocalIP() {
		LogUtil.d(LOGTAG, "saveLocalIP()...");
		String localIp = FileUtil.getProperty("local_ip.dat", "serverIP");
		if (localIp != null) {
			if (localIp.indexOf("&") != -1) {
				storeIPs = localIp.split("&");
			} else {
				storeIPs = new String[1];
				storeIPs[0] = localIp;
			}
		} else {
			FileUtil.writeProperty("local_ip.dat", "serverIP", "203.0.113.10");
			storeIPs = new String[1];
			storeIPs[0] = "203.0.113.10";
		}
	}

	/**
	 * Resolves the host by DNS and returns true when any resolved address equals a stored IP. A
	 * resolution failure returns false.
	 */
	private boolean checkDomain(String domain) {
		LogUtil.d(LOGTAG, "checkDomain()...");
		InetAddress[] ipAddress = null;
		try {
			ipAddress = InetAddress.getAllByName(domain);
		} catch (UnknownHostException e) {
			LogUtil.e(LOGTAG, "get ip address error");
		}
		if (ipAddress != null && storeIPs != null) {
			for (String store_ip : storeIPs) {
				for (InetAddress inetAddress : ipAddress) {
					if (store_ip.equals(inetAddress.getHostAddress())) {
						return true;
					}
				}

			}
		}
		return false;
	}

	/**
	 * Takes specify messages handed back by an app and deduplicates them, so repeated acks stop
	 * here. The last new element supplies the user and timestamp. The stored last time is sent
	 * with the ack only when it is older than the message's lastTime: stored 100 and lastTime 150
	 * send "100", otherwise null is sent. The ack is published on its own thread, then reconnect
	 * data is updated and announced.
	 */
	private void ackMessage(String domain, String message) {
		LogUtil.d(LOGTAG, "ackMessage()...");
		LogUtil.d(LOGTAG, "receive ack message : " + message);
		String user;
		String lastReceiveTime = null;
		try {
			JSONArray ackJSONArray = addReceivedMessageToStore(domain + "/"
					+ MessageType.specify.toString(), message, false);
			if (ackJSONArray.length() == 0) {
				LogUtil.d(LOGTAG, "ack message is duplicated");
				return;
			}
			JSONObject lastReceiveJson = ackJSONArray.getJSONObject(ackJSONArray
					.length() - 1);
			user = lastReceiveJson.getString("user");
			String lastReceiveText = null;
			if (lastReceiveJson.has("lastTime")) {
				lastReceiveText = lastReceiveJson.getString("lastTime");
			}
			if (reconnectMap != null) {
				ReconnectData reconnectData = reconnectMap.get(domain);
				if (reconnectData != null) {
					String previousLastReceiveTime = reconnectData
							.getUsers().get(user);
					if (lastReceiveText != null
							&& previousLastReceiveTime != null
							&& Long.parseLong(previousLastReceiveTime) < Long
									.parseLong(lastReceiveText)) {
						// Long.parseLong throws NumberFormatException on non-numeric text; that is
						// not caught here.
						lastReceiveTime = previousLastReceiveTime;
					}
				}

			}
			// ack the message
			AckThread ackThread = new AckThread(domain, ackJSONArray,
					lastReceiveTime);
			ackThread.start();
			lastReceivedSpecifyTime = lastReceiveJson.getLong("timestamp");
			setReconnectData(domain, MessageType.specify, user,
					String.valueOf(lastReceivedSpecifyTime));
			broadcastServiceMessage(domain, MessageType.specify.toString(),
					domain + ":" + user + "/"
							+ String.valueOf(lastReceivedSpecifyTime),
					"_S7");
			LogUtil.i(LOGTAG, "last received specify message timestamp: "
					+ lastReceivedSpecifyTime);
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "ack message is error format.", e);
		}
	}

	/**
	 * Also called directly from other paths to release receivers, client, alarms and the wake lock
	 * without the system stopping the service.
	 */
	@Override
	public void onDestroy() {
		LogUtil.d(LOGTAG, "onDestroy()...");
		disconnectFromBroker();
		doConnectionLostWork();
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.d(LOGTAG, "onBind()...");
		return mBinder;
	}

	/**
	 * Returning false means onRebind is not requested when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.d(LOGTAG, "onUnBind()...");
		return false;
	}

	private IMessageService.Stub mBinder = new IMessageService.Stub() {

		@Override
		public void register(final String requestId, final String domain,
				final String appkey, final String secretKey, Map map)
				throws RemoteException {
			LogUtil.d(LOGTAG, "register()...");
			// Unknown domains get their state from getStatus. DISCONNECTED replies with code 530
			// and REGISTERED with code 440; both replies are delivered to the app as if a
			// registerack had arrived.
			Integer result = getStatus(domain);

			if (!(result >= CONNECTED && result <= REGISTER_FAILED)) {
				JSONObject responseMap = new JSONObject();
				if (result == DISCONNECTED) {
					LogUtil.i(LOGTAG, "service is not connected.");
					try {
						responseMap.put("msgId", requestId);
						responseMap.put("code", 530);
					} catch (JSONException e) {
						LogUtil.e(LOGTAG,
								"send register request put json error");
					}
				} else {
					try {
						responseMap.put("msgId", requestId);
						responseMap.put("code", 440);
					} catch (JSONException e) {
						LogUtil.e(LOGTAG,
								"send register request put json error");
					}
					LogUtil.i(LOGTAG, domain + " has registered before.");
				}
				broadcastReceivedMessage(MessageType.registerack, domain, domain
						+ "/" + MessageType.registerack, responseMap.toString());
			} else {
				// Only CONNECTED or REGISTER_FAILED domains reach here; the register message is
				// sent on the executor.
				final String data = Utils.transformJSONData(
						MessageType.register, map, null, uuid, Build.MODEL,
						Build.VERSION.RELEASE, sdkVersion, secretKey, appkey,
						requestId);
				Utils.getExecutorService().execute(new Runnable() {
					public void run() {
						send(MessageType.register, domain, data);
					}
				});

				LogUtil.i(LOGTAG, "send register message, domain is " + domain);
			}

		}

		@Override
		public boolean isRegistered(String domain) throws RemoteException {
			LogUtil.d(LOGTAG, "isRegistered()...");
			// Reads serviceMap directly, so a domain not yet seen by getStatus counts as not
			// registered.
			Integer status = serviceMap.get(domain);
			if (status != null && status == REGISTERED) {
				LogUtil.i(LOGTAG, domain + " is registered before.");
				return true;
			} else {
				LogUtil.i(LOGTAG, domain + " is not registered before.");
				return false;
			}
		}

		@Override
		public void bindAccount(final String requestId, final String account,
				final String domain, final String algorithm,
				final String secretKey, final String signature, String timestamp,
				String expireTime, boolean replace, Map map)
				throws RemoteException {
			LogUtil.d(LOGTAG, "bindAccount()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				JSONObject responseMap = new JSONObject();
				try {
					responseMap.put("msgId", requestId);
					responseMap.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG,
							"send bind account request put json error");
				}
				broadcastReceivedMessage(MessageType.bindack, domain, domain
						+ "/" + MessageType.bindack, responseMap.toString());
			} else {
				// userStatus is the account's last received specify time from reconnect data, or
				// "0" when the account is unknown.
				String userStatus = "0";
				if (reconnectMap != null) {
					if (reconnectMap.containsKey(domain)) {
						Map<String, String> userMap = reconnectMap.get(domain)
								.getUsers();
						if (userMap != null && userMap.containsKey(account)) {
							userStatus = userMap.get(account);
						}
					}
				}

				if (availableDomains == null) {
					availableDomains = new ArrayList<String>();
				}
				// Binding makes the domain pass the specify gate and stores the signature for
				// later reconnect replay before anything is sent.
				availableDomains.add(domain);
				setReconnectData(domain, MessageType.bind, account, signature);
				if (isRegistered(domain)) {
					LogUtil.i(
							LOGTAG,
							domain + " is registered and is binding account: "
									+ account);
					final String data = Utils.transformJSONData(
							MessageType.reg_bind, map, null, replace ? "yes"
									: "no", account, uuid, userStatus,
							requestId, signature, algorithm, timestamp,
							expireTime);
					Utils.getExecutorService().execute(new Runnable() {
						public void run() {
							send(MessageType.reg_bind, domain, data);
						}
					});
					LogUtil.i(LOGTAG, "send a reg_bind message and domain is "
							+ domain + " account is " + account);
					return;
				} else {
					LogUtil.i(LOGTAG, domain + " is unregister and "
							+ "is binding account: " + account);
					String data = Utils.transformJSONData(MessageType.bind,
							map, null, uuid, Build.MODEL,
							Build.VERSION.RELEASE, sdkVersion, secretKey,
							algorithm, requestId, account, userStatus,
							signature, timestamp, expireTime);
					// Unlike reg_bind, this path sends synchronously on the binder thread.
					send(MessageType.bind, domain, data);
					LogUtil.i(LOGTAG, "send a bind message and domain is "
							+ domain + " account is " + account);
				}
			}

		}

		@Override
		public void cancelBind(final String requestId, final String domain,
				final String account) throws RemoteException {
			LogUtil.d(LOGTAG, "cancelBind()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				JSONObject responseMap = new JSONObject();
				try {
					responseMap.put("msgId", requestId);
					responseMap.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG,
							"send cancel bind request put json error");
				}
				broadcastReceivedMessage(MessageType.cancel_bindack, domain,
						domain + "/" + MessageType.cancel_bindack,
						responseMap.toString());
				return;
			}
			// Reconnect data is not changed here; that happens when a successful cancel_bindack
			// arrives.
			final String data = Utils.transformJSONData(
					MessageType.cancel_bind, null, null, account, requestId,
					uuid);
			Utils.getExecutorService().execute(new Runnable() {
				public void run() {
					send(MessageType.cancel_bind, domain, data);
				}
			});
			LogUtil.i(LOGTAG, "send a cancel_bind message and domain is "
					+ domain + " account is " + account);
		}

		@Override
		public void sendMessage(final String requestId, final String domain,
				Map map) throws RemoteException {
			LogUtil.d(LOGTAG, "sendMessage()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				JSONObject responseMap = new JSONObject();
				try {
					responseMap.put("msgId", requestId);
					responseMap.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG, "send ordinary request put json error");
				}
				broadcastReceivedMessage(MessageType.ordinaryack, domain,
						domain + "/" + MessageType.ordinaryack,
						responseMap.toString());
				return;
			}
			String data = Utils.transformJSONData(MessageType.ordinary, map,
					null, requestId, domain, uuid);
			// Sent synchronously on the binder thread, so the caller waits for send's lock.
			send(MessageType.ordinary, domain, data);
			LogUtil.i(LOGTAG, "send an ordinary message and domain is "
					+ domain);
		}

		@Override
		public void reportInfo(String requestId, String domain, Map map)
				throws RemoteException {
			LogUtil.d(LOGTAG, "reportInfo()...");
			if (getStatus(domain) == DISCONNECTED) {
				LogUtil.i(LOGTAG, "service is not connected.");
				JSONObject responseMap = new JSONObject();
				try {
					responseMap.put("msgId", requestId);
					responseMap.put("code", 530);
				} catch (JSONException e) {
					LogUtil.e(LOGTAG, "send report info request put json error");
				}
				broadcastReceivedMessage(MessageType.reportInfoack, domain,
						domain + "/" + MessageType.reportInfoack,
						responseMap.toString());
				return;
			}
			String data = Utils.transformJSONData(MessageType.reportInfo, map,
					null, requestId, domain, uuid);
			send(MessageType.reportInfo, domain, data);
			LogUtil.i(LOGTAG,
					"send an report information message and domain is " + domain);
		}

		@Override
		public boolean isConnected() throws RemoteException {
			LogUtil.d(LOGTAG, "isConnected()...");
			clientRWLock.readLock().lock();
			// Same check as the outer isConnected, under the same read lock.
			boolean isConnect = client != null && client.isConnected();
			clientRWLock.readLock().unlock();
			return isConnect;
		}

	};

	/**
	 * Handles connectivity changes. When the network drops it tears down and broadcasts 500. When
	 * the network is up without a session it sets the heartbeat interval to two minutes on Wi-Fi
	 * and one minute otherwise, then connects on the executor unless an attempt is pending.
	 */
	private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

		private final String LOGTAG = LogUtil
				.makeLogTag(NetworkConnectionIntentReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(LOGTAG, "NetworkConnectionIntentReceiver onReceive()...");
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			if (!isNetworkOpened()) {
				doConnectionLostWork();
				LogUtil.i(LOGTAG,
						"network is not available now, service will wait.");
				broadcastSystemInfo(MessageType.service_disconnect, 500);
			} else if (isNetworkOpened() && !isConnected()) {
				LogUtil.d(LOGTAG,
						"network is ok and try to connect to the server.");
				if (networkInfo != null && networkInfo.isConnected()) {

					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						heart_beat_interval = 120 * 1000;
						LogUtil.d(LOGTAG,
								"wifi network is connected "
										+ "and set heart beat is "
										+ heart_beat_interval + "ms");
					} else {
						heart_beat_interval = 60 * 1000;
						LogUtil.d(LOGTAG,
								"mobile network is connected "
										+ "and set heart beat is "
										+ heart_beat_interval + "ms");
					}
				}
				if (!isReconnected) {
					LogUtil.d(LOGTAG, "network is changed and try to connect");
					isReconnected = true;
					Utils.getExecutorService().execute(new Runnable() {
						public void run() {
							LogUtil.i(LOGTAG, "try to connect.");
							tryToConnect();
						}
					});
				}
			}
		}

	}

	/**
	 * Hears start broadcasts, including this service's own. When Utils.hasLargerVersionService
	 * reports a newer service, this one stops, releases everything and marks isStopped.
	 */
	private class ServiceStartReceiver extends BroadcastReceiver {

		private final String LOGTAG = LogUtil
				.makeLogTag(ServiceStartReceiver.class);

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(LOGTAG, "ServiceStartReceiver onReceive()...");
			if (Utils.hasLargerVersionService(context)) {
				LogUtil.d(
						LOGTAG,
						"there is larger version service in device then stop self");
				stopSelf();
				onDestroy();
				isStopped = true;
			}
		}

	}

	/**
	 * Resolves the host to connect to. If DNS for host matches a stored IP, the built-in default
	 * host name is returned unchanged. Otherwise a public IP list {"publicIps":[...]} is fetched,
	 * saved "&"-joined to local_ip.dat and becomes storeIPs, and one entry is picked at random. If
	 * the fetch yields nothing, the pick comes from the IPs already stored.
	 */
	private class HttpGetResult implements Callable<String> {

		String result = "mqtt.example";

		@Override
		public String call() throws Exception {
			LogUtil.d(LOGTAG, "begin future task...");
			if (!checkDomain(host)) {
				LogUtil.d(LOGTAG,
						"domain cannot be mapped to local ips");
				String connectionUrl = "http://lookup.example/dns/publicIps?domain=mqtt.example";
				String response = Utils.getHttpResponse(connectionUrl);
				if (!response.equals("") && response != null) {
					String output = "";
					try {
						JSONObject responseJson = new JSONObject(response);
						JSONArray ips = responseJson.getJSONArray("publicIps");
						if (ips.length() != 0) {
							// An empty list leaves the stored IPs in place.
							storeIPs = new String[ips.length()];
						}
						for (int i = 0; i < ips.length(); i++) {
							storeIPs[i] = ips.getString(i);
							output += ips.getString(i);
							if (i != ips.length() - 1) {
								output += "&";
							}
						}
					} catch (JSONException e) {
						LogUtil.e(LOGTAG,
								"public ips parse error --> JSON exception");
					}
					if (!output.equals("")) {
						FileUtil.writeProperty("local_ip.dat", "serverIP",
								output);
					}
				}
				if (storeIPs.length != 0) {
					result = storeIPs[Utils.getRandomNum(storeIPs.length)];
				}
			}
			return result;
		}

	}

	/**
	 * Applies one event to a domain's reconnect record, creating it if absent. bind stores the
	 * signature and starts an unknown account at "0". cancel_bindack removes the account.
	 * broadcast and attachment only move forward, so "200" replaces "150" but not the reverse.
	 * specify only raises the time of an account that already exists. uninstall removes the domain
	 * and returns before the put.
	 */
	private void setReconnectData(String domain, MessageType type,
			String account, String data) {
		LogUtil.d(LOGTAG, "setReconnectData()...");
		ReconnectData reconnectData;
		if (reconnectMap == null) {
			reconnectMap = new HashMap<String, ReconnectData>();
		}
		if (reconnectMap.containsKey(domain)) {
			reconnectData = reconnectMap.get(domain);
		} else {
			reconnectData = new ReconnectData();
		}
		switch (type) {
		case cancel_bindack:
			Map<String, String> signatureData = reconnectData.getSignatures();
			if (signatureData.containsKey(account)) {
				signatureData.remove(account);
			}
			Map<String, String> userMap = reconnectData.getUsers();
			if (userMap.containsKey(account)) {
				userMap.remove(account);
			}
			reconnectData.setUsers(userMap);
			reconnectData.setSignatures(signatureData);
			break;
		case bind:
			Map<String, String> signatures = reconnectData.getSignatures();
			signatures.put(account, data);
			reconnectData.setSignatures(signatures);
			if (!reconnectData.getUsers().containsKey(account)) {
				reconnectData.getUsers().put(account, "0");
			}
			break;
		case attachment:
			if (Long.parseLong(data) > Long.parseLong(reconnectData
					.getAttachment())) {
				reconnectData.setAttachment(data);
			}
			break;
		case broadcast:
			if (Long.parseLong(data) > Long.parseLong(reconnectData
					.getBroadcast())) {
				reconnectData.setBroadcast(data);
			}
			break;
		case specify:
			Map<String, String> users = reconnectData.getUsers();
			if (users.get(account) != null
					&& (Long.parseLong(data) > Long.parseLong(users
							.get(account)))) {
				users.put(account, data);
				reconnectData.setUsers(users);
			}
			break;
		case uninstall:
			if (reconnectMap.containsKey(domain)) {
				reconnectMap.remove(domain);
			}
			return;
		default:
			break;
		}
		reconnectMap.put(domain, reconnectData);

	}

	/**
	 * Flattens reconnectMap into one reconnect2 payload; the caller makes sure the map is
	 * non-null. A domain d with user u at time 5 with signature s, broadcast 7 and attachment 9
	 * gives users "d:u:5:s", broadcasts "d:7" and attachments "d:9". Several entries are joined by
	 * ";" without a trailing one. Accounts of the hard-coded domain that have a signature are
	 * noted in reconnectUsers.
	 */
	private String getReconnectData() {
		LogUtil.d(LOGTAG, "getReconnectData()...");
		ReconnectData reconnectData;
		String users = "";
		String lastBroadcasts = "";
		String lastAttachment = "";
		for (String domain : reconnectMap.keySet()) {
			if (!reconnectMap.containsKey(domain)) {
				LogUtil.d(LOGTAG, domain + " reconnect map is null.");
				continue;
			}
			reconnectData = reconnectMap.get(domain);
			Map<String, String> userMap = reconnectData.getUsers();
			Map<String, String> signatureMap = reconnectData.getSignatures();
			for (String account : userMap.keySet()) {
				String lastTime = userMap.get(account) != null ? userMap
						.get(account) : "0";
				String signature = signatureMap.get(account) != null ? signatureMap
						.get(account) : "";
				if (domain.equals("note.youdao.com")) {
					if (!signature.equals("") && signature != null) {
						if (!reconnectUsers.contains(account)) {
							reconnectUsers.add(account);
						}
					}
				}
				users += domain + ":" + account + ":" + lastTime + ":"
						+ signature + ";";
			}
			lastBroadcasts += domain + ":" + reconnectData.getBroadcast() + ";";
			lastAttachment += domain + ":" + reconnectData.getAttachment()
					+ ";";

		}
		if (!users.equals("")) {
			users = users.substring(0, users.length() - 1);
		}
		if (!lastBroadcasts.equals("")) {
			lastBroadcasts = lastBroadcasts.substring(0,
					lastBroadcasts.length() - 1);
		}
		if (!lastAttachment.equals("")) {
			lastAttachment = lastAttachment.substring(0,
					lastAttachment.length() - 1);
		}
		String networkType = DeviceInfo.getNetworkType(getApplicationContext());
		String ip = DeviceInfo.getIp(getApplicationContext());

		return Utils.transformJSONData(MessageType.reconnect2, null, null,
				uuid, lastBroadcasts, lastAttachment, users, networkType, ip);
	}

	/**
	 * Merges the reconnect information of a domain into the reconnect map.
	 *
	 * @param domain
	 * @param reconnectMessage
	 *            a JSON object with optional "broadcast", "attachment" and
	 *            "users" entries; users are separated by ";" and each one is
	 *            written as domain:user:lastTime:signature
	 */
	private void transformDataToReconnectMap(String domain,
			String reconnectMessage) {
		// Every "domain:" prefix is stripped, so "d:u:5:s" for domain d stores u with time 5 and
		// signature s. An entry that does not split into exactly three parts stops the merge.
		// Changes already made to an existing record stay, but a new record is not stored.
		LogUtil.d(LOGTAG, "transformDataToReconnectMap()...");
		ReconnectData reconnectData;
		if (reconnectMap == null) {
			reconnectMap = new HashMap<String, ReconnectData>();
		}
		if (reconnectMap.containsKey(domain)) {
			reconnectData = reconnectMap.get(domain);
		} else {
			reconnectData = new ReconnectData();
		}
		try {
			JSONObject responseData = new JSONObject(reconnectMessage);
			if (responseData.has("broadcast")) {
				String broadcast = responseData.getString("broadcast");
				if (broadcast.contains(domain + ":")) {
					broadcast = broadcast.replace(domain + ":", "");
					reconnectData.setBroadcast(broadcast);
				}
			}
			if (responseData.has("attachment")) {
				String attachment = responseData.getString("attachment");
				if (attachment.contains(domain + ":")) {
					attachment = attachment.replace(domain + ":", "");
					reconnectData.setAttachment(attachment);
				}
			}
			if (responseData.has("users")) {
				String users = responseData.getString("users");
				String[] userInfoData = null;
				if (users.contains(";")) {
					userInfoData = users.split(";");
				} else {
					userInfoData = new String[] { users };
				}
				for (String userInfo : userInfoData) {
					if (userInfo.contains(domain + ":")) {
						userInfo = userInfo.replace(domain + ":", "");
					}
					String[] userAndData = null;
					if (userInfo.contains(":")) {
						userAndData = userInfo.split(":");
					}
					if (userAndData == null || userAndData.length != 3) {
						LogUtil.d(LOGTAG, "reconnect data is error format.");
						return;
					}
					String account = userAndData[0];
					reconnectData.getUsers().put(account, userAndData[1]);
					reconnectData.getSignatures().put(account, userAndData[2]);

					if (domain.equals("note.youdao.com")
							&& userAndData[2] != null
							&& !userAndData[2].equals("")) {
						if (!reconnectUsers.contains(account)) {
							reconnectUsers.add(account);
						}
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.e(LOGTAG, "transform data failed --> JSON exception", e);
		}
		reconnectMap.put(domain, reconnectData);

	}

	/**
	 * Schedules a one-shot RTC alarm that restarts this service with the given extra set to true.
	 * RTC alarms do not wake a sleeping device. The request code keeps the alarms apart: 0 is the
	 * heartbeat, 1 the heartbeat timeout, 2 the reconnect.
	 */
	private void setAlarm(String extraName, int id, long delay) {
		LogUtil.d(LOGTAG, "setAlarm()...");
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("netease.pomelo.push.dl.new.messageservice_V1");
		intent.setPackage(getPackageName());
		intent.putExtra(extraName, true);
		PendingIntent pendingIntent = PendingIntent.getService(this, id,
				intent, PendingIntent.FLAG_ONE_SHOT);
		alarmMgr.set(AlarmManager.RTC,
				System.currentTimeMillis() + delay, pendingIntent);
	}

	/**
	 * Builds the same action, package and request code as setAlarm. Pending intents are matched
	 * without their extras, so the id alone tells the alarms apart.
	 */
	private void cancelAlarm(String extraName, int id) {
		LogUtil.d(LOGTAG, "cancelAlarm()...");
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("netease.pomelo.push.dl.new.messageservice_V1");
		intent.setPackage(getPackageName());
		intent.putExtra(extraName, true);
		PendingIntent pendingIntent = PendingIntent.getService(this, id,
				intent, PendingIntent.FLAG_ONE_SHOT);
		alarmMgr.cancel(pendingIntent);
	}

	/**
	 * Sets the 20 second timeout alarm before the ping, so a pong that arrives quickly can cancel
	 * it. The interval doubles every sixth call, with heartbeat_times running 0 to 5, and is
	 * capped at ten minutes: 60 s, 120 s, 240 s, 480 s, then 600 s. Then the next heartbeat is
	 * scheduled.
	 */
	private void sendHeartBeat() {
		LogUtil.d(LOGTAG, "sendHeartBeat()...");
		LogUtil.d(LOGTAG, "send heat beat message to server.");
		if (isClientNull()) {
			onDestroy();
			return;
		}
		// schedule a timeout that fires when no pong arrives in time
		setAlarm("com.netease.pomelo.heartbeat.timeout_G7", 1, 1000 * 20);
		send(MessageType.ping, null, "{}");
		if (heartbeat_times >= 5) {
			heart_beat_interval = 2 * heart_beat_interval;
			if (heart_beat_interval > 600 * 1000) {
				heart_beat_interval = 600 * 1000;
			}
			LogUtil.i(LOGTAG, "heart beat interval is now: "
					+ heart_beat_interval + "ms");
			heartbeat_times = 0;
		} else {
			heartbeat_times++;
		}
		// send next heart beat
		setAlarm("com.netease.pomelo.heartbeat_G7", 0, heart_beat_interval);
		LogUtil.d(LOGTAG, "heat beat has sent " + heartbeat_times
				+ " round normally, heartbeat interval is now: "
				+ heart_beat_interval + "ms");
	}

	/**
	 * One partial wake lock is shared by all callers and made only when none is held. Whichever
	 * caller releases it first ends it for everyone.
	 */
	private void acquireWakeLock() {
		LogUtil.d(LOGTAG, "acquireWakeLock()...");
		if (wakeLock == null) {
			LogUtil.d(LOGTAG, "Acquiring wake lock...");
			try {
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
						.getClass().getCanonicalName());
				wakeLock.acquire();
			} catch (Throwable e) {
				LogUtil.e(LOGTAG, "Acquiring wake lock fail...");
			}
		}
	}

	private void releaseWakeLock() {
		LogUtil.d(LOGTAG, "releaseWakeLock()...");
		try {
			if ((wakeLock != null) && (wakeLock.isHeld())) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Acknowledges a batch of specify messages. The msgIds are collected into a set, the types are
	 * joined with ";" (a missing type leaves an empty slot), and the user comes from the last
	 * element that parsed. The ack is sent to the domain together with the optional previous
	 * receive time.
	 */
	private class AckThread extends Thread {
		private String domain;
		private JSONArray ackMessages;
		private String lastReceiveTime;

		private final String LOGTAG = LogUtil.makeLogTag(AckThread.class);

		public AckThread(String domain, JSONArray ackMessages,
				String lastReceiveTime) {
			this.domain = domain;
			this.ackMessages = ackMessages;
			this.lastReceiveTime = lastReceiveTime;
		}

		public void run() {
			LogUtil.d(LOGTAG, "AckThread run()...");
			String user = null;
			String types = "";
			Set<String> jsonSet = new HashSet<String>();
			// send ack message to server
			if (ackMessages == null) {
				LogUtil.d(LOGTAG, "ack message is null.");
				return;
			}
			for (int i = 0; i < ackMessages.length(); i++) {
				try {
					JSONObject jsonObject = ackMessages.getJSONObject(i);
					user = jsonObject.getString("user");
					jsonSet.add(jsonObject.getString("msgId"));
					if (jsonObject.has("type")) {
						types += jsonObject.getString("type");
					}
					if (i != ackMessages.length() - 1) {
						types += ";";
					}
				} catch (JSONException e) {
					LogUtil.e(LOGTAG,
							"resolve specify message failed --> JSON exception ",
							e);
				}
			}
			LogUtil.i(LOGTAG, "ack user:" + user);
			String data = Utils.transformJSONData(MessageType.ack, null,
					jsonSet, user, types, lastReceiveTime);
			send(MessageType.ack, domain, data);
		}
	}
}
