/*
 * Client-side singleton that starts, binds and talks to a push message service over the
 * IMessageService binder, holding requests until the binder is usable. One of the init overloads
 * must run first. startService either starts the service and binds once a SERVICE_CONNECT
 * broadcast arrives, or binds at once when a service version is already found. register,
 * bindAccount, sendMessage and similar calls build a message id, register a SystemMessageReceiver
 * keyed by that id, then pass through processHandler, which calls rpcInvoke at once or parks it as
 * a SERVICE_BIND or SERVICE_CONNECT handler. The ServiceConnection callbacks drain the bind and
 * unbind handler maps, and removeEventHandler undoes everything registered for a context.
 */
package com.netease.pushservice.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;
import com.netease.pushservice.receiver.SystemMessageReceiver;
import com.netease.pushservice.utils.ConfigManager;
import com.netease.pushservice.utils.FileUtil;
import com.netease.pushservice.utils.LogUtil;
import com.netease.pushservice.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
	private ConfigManager config;
	private IMessageService service;
	/**
	 * Set only when the connection reports a disconnect and cleared on connect; processHandler
	 * starts a rebind only while it is true.
	 */
	private boolean isServiceLost;
	/**
	 * Suffix of the action used by bindService; starts at 1 and is replaced by
	 * Utils.getServiceVersion when hasService finds a version of at least 1, or by checkService.
	 */
	private int serviceVersion = 1;
	private boolean isInited;
	private static ServiceManager serviceManager;
	/**
	 * Log level handed to a newly started service as the logLevel extra; set through
	 * setLoggerLevel or setDebugModel.
	 */
	private static int level;
	private static final String LOGTAG = LogUtil
			.makeLogTag(ServiceManager.class);

	/**
	 * Handlers run once on the next onServiceConnected, grouped by the context that added them.
	 */
	private Map<Context, List<EventHandler>> serviceBindMap;
	/**
	 * Handlers run once on the next onServiceDisconnected, grouped by the context that added them.
	 */
	private Map<Context, List<EventHandler>> serviceUnBindMap;
	/**
	 * Every receiver registered per context, kept so removeEventHandler can unregister them.
	 */
	private Map<Context, List<SystemMessageReceiver>> receiverMap;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			LogUtil.i(LOGTAG,
					"onServiceConnected() --> Service is binded successfully.");
			// The field is set before the queued SERVICE_BIND handlers run, because those handlers
			// call rpcInvoke, which returns without doing anything while service is null.
			ServiceManager.this.service = IMessageService.Stub.asInterface(service);
			isServiceLost = false;
			Utils.processEvent(serviceBindMap, EventType.SERVICE_BIND);
			// Clearing makes each deferred call fire only once; a later bind will not replay it.
			serviceBindMap.clear();
		}

		public void onServiceDisconnected(ComponentName className) {
			LogUtil.i(LOGTAG, "onServiceDisconnected() --> Service is disconnect.");
			// With the binder nulled, processHandler takes its last branch and queues work on
			// SERVICE_BIND rather than calling a dead binder.
			service = null;
			isServiceLost = true;
			Utils.processEvent(serviceUnBindMap, EventType.SERVICE_UNBOUND);
			serviceUnBindMap.clear();
		}
	};

	private ServiceManager() {
		LogUtil.d(LOGTAG, "ServiceManager()...");
		serviceBindMap = new ConcurrentHashMap<Context, List<EventHandler>>();
		serviceUnBindMap = new ConcurrentHashMap<Context, List<EventHandler>>();
		receiverMap = new ConcurrentHashMap<Context, List<SystemMessageReceiver>>();
	}

	/**
	 * Lazily creates the single shared instance on first call; later calls return the same object,
	 * so config and the handler maps are shared by every caller.
	 */
	public static ServiceManager getInstance() {
		LogUtil.d(LOGTAG, "getInstance()...");
		if (null != serviceManager) {
			return serviceManager;
		}
		serviceManager = new ServiceManager();
		return serviceManager;
	}

	/**
	 * An init overload must run before startService, getProperty or processHandler, which
	 * otherwise log and return nothing; calling again replaces the config.
	 */
	public void init(Context context) {
		LogUtil.d(LOGTAG, "init()...");
		config = new ConfigManager(context);
		isInited = true;
	}

	/**
	 * Same as init(Context), but the ConfigManager gets an explicit host and port.
	 */
	public void init(final String host, final int port,
			final Context context) {
		LogUtil.d(LOGTAG, "init()...");
		config = new ConfigManager(host, port, context);
		isInited = true;
	}

	public void startService(final Context context) {
		LogUtil.d(LOGTAG, "startService()...");
		if (!isInited) {
			LogUtil.i(LOGTAG, "service manager is not inited.");
			return;
		}
		// No service version found: start the service asynchronously and bind only after it
		// broadcasts SERVICE_CONNECT; otherwise bind at once.
		if (!hasService(context)) {
			LogUtil.d(LOGTAG, "start service directly");
			// The listener is registered before the start request is queued on the executor, so it
			// is in place before the service can broadcast SERVICE_CONNECT.
			this.addBindServiceListener(context);
			LogUtil.i(LOGTAG, "startService() --> Create a new service.");
			Utils.getExecutorService().execute(new Runnable() {

				public void run() {
					LogUtil.d(LOGTAG,
							"startService() --> Start a push message service.");
					Intent intent = new Intent();
					// Fixed version 1 action, limited to this app's own package.
					intent.setAction("netease.pomelo.push.dl.new.messageservice_V1");
					intent.setPackage(context.getPackageName());
					intent.putExtra("logLevel", level);
					// Start failures are only logged; the SERVICE_CONNECT receiver added above
					// stays registered in receiverMap.
					try {
						context.startService(intent);
					} catch (SecurityException e) {
						LogUtil.e(LOGTAG,
								"start service error because of security Exception.");
					} catch (Exception e) {
						LogUtil.e(LOGTAG, "start service error.");
					}
				}
			});
		} else {
			LogUtil.d(LOGTAG, "bind service directly");
			bindService(context);
		}

	}

	private void addBindServiceListener(final Context context) {
		LogUtil.d(LOGTAG, "addBindServiceListener()...");
		this.addEventHandler(context, EventType.SERVICE_CONNECT,
				new EventHandler() {

					public void processEvent(Event event) {
						LogUtil.i(LOGTAG,
								"processEvent() --> Bind a push message service.");
						bindService(context);
					}
				});
	}

	private void bindService(final Context context) {
		LogUtil.d(LOGTAG, "bindService()...");
		// Action suffix comes from serviceVersion; for example, version 2 gives an action ending
		// in _V2.
		String action = "netease.pomelo.push.dl.new.messageservice_V"
				+ serviceVersion;
		Intent intent = new Intent();
		intent.setAction(action);
		// Prefer the package reported by Utils.getPackageName, falling back to this app's own
		// package.
		if (Utils.getPackageName(context) != null)
			intent.setPackage(Utils.getPackageName(context));
		else
			intent.setPackage(context.getPackageName());
		LogUtil.d(LOGTAG, "bind service is : " + action);
		// If Utils can turn the implicit intent into an explicit one, that intent is bound;
		// otherwise the implicit one is used. Binding goes through the application context, which
		// is also where unboundService unbinds.
		Intent explicitIntent = Utils.createExplicitFromImplicitIntent(context, intent);
		try {
			if (null == explicitIntent) {
				context.getApplicationContext().bindService(intent, connection,
						Context.BIND_AUTO_CREATE);
			} else {
				context.getApplicationContext().bindService(explicitIntent,
						connection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getProperty(String key) {
		LogUtil.d(LOGTAG, "getProperty()...");
		if (!isInited) {
			LogUtil.i(LOGTAG, "service manager is not inited.");
			return null;
		}
		return config.getProperty(key);
	}

	/**
	 * Treats any version of 1 or more as an installed service and records it in serviceVersion as
	 * a side effect; 0 or below means none.
	 */
	private boolean hasService(Context context) {
		LogUtil.d(LOGTAG, "hasService()...");
		int version = Utils.getServiceVersion(context);
		if (version < 1) {
			LogUtil.d(LOGTAG, "try to start new service");
			return false;
		} else {
			LogUtil.d(LOGTAG, "no need to start new service");
			this.serviceVersion = version;
			return true;
		}
	}

	/**
	 * Copies the current version whenever it differs, including values below 1, unlike hasService.
	 */
	private void checkService(final Context context) {
		LogUtil.d(LOGTAG, "checkService()...");
		int version = Utils.getServiceVersion(context);
		if (this.serviceVersion != version) {
			this.serviceVersion = version;
		}
	}

	/**
	 * Sets both the local log level and the level forwarded to a service started afterwards.
	 */
	public static void setLoggerLevel(int loggerLevel) {
		LogUtil.setLevel(loggerLevel);
		ServiceManager.level = loggerLevel;
	}

	/**
	 * Only turns debug on; passing false leaves the current level unchanged.
	 */
	public static void setDebugModel(boolean isDebug) {
		if (isDebug) {
			LogUtil.setLevel(Log.DEBUG);
			ServiceManager.level = Log.DEBUG;
		}
	}

	public void unboundService(final Context context) {
		LogUtil.d(LOGTAG, "unboundService()...");
		context.getApplicationContext().unbindService(connection);
	}

	/**
	 * System events share one fixed action for all connection-state events. Other receivers listen
	 * on the domain property followed by /sys_G7, which needs init to have run. A null receiver is
	 * never registered.
	 */
	private void registerReceiver(final Context context,
			SystemMessageReceiver receiver, boolean isSystemEvent) {
		LogUtil.d(LOGTAG, "registerReceiver()...");
		IntentFilter intentFilter = new IntentFilter();
		if (isSystemEvent) {
			intentFilter.addAction(
					"com.netease.pushservice.core.NetEasePushMessageService_V_G7");
		} else {
			intentFilter.addAction(getDomain() + "/sys_G7");
		}
		if (null != receiver) {
			context.registerReceiver(receiver, intentFilter);
		}
	}

	public String getDomain() {
		LogUtil.d(LOGTAG, "getDomain()...");
		return this.getProperty("NETEASE_DOMAIN");
	}

	/**
	 * SERVICE_BIND and SERVICE_UNBOUND handlers are kept in memory for the connection callbacks.
	 * Connection-state types instead get their own broadcast receiver, tagged with the type name.
	 * Any other type is only logged, and any exception is logged and dropped.
	 */
	public void addEventHandler(Context context, EventType type,
			EventHandler handler) {
		LogUtil.d(LOGTAG, "addEventHandler()...");
		try {
			switch (type) {
			case SERVICE_BIND:
				Utils.addEvent(serviceBindMap, context, handler);
				break;
			case SERVICE_UNBOUND:
				Utils.addEvent(serviceUnBindMap, context, handler);
				break;
			case SERVICE_CONNECT:
			case SERVICE_DISCONNECT:
			case SERVICE_CONNECT_FAILED:
			case SERVICE_SEND_FAILED:
			case SERVICE_HEARTBEAT_FAILED:
				generateReceiver(context, handler, true, type.toString());
				break;
			default:
				LogUtil.d(LOGTAG, "there is no such event type.");
			}
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "error occurs when addEventHandler...");
		}
	}

	/**
	 * The receiver is tagged by message id for request replies or by event type for system events.
	 * It is then registered and appended to the context's list so it can be unregistered later.
	 */
	private void generateReceiver(Context context, EventHandler handler,
			boolean isSystemEvent, String value) {
		LogUtil.d(LOGTAG, "generateReceiver()...");
		SystemMessageReceiver receiver = new SystemMessageReceiver();
		receiver.setHandler(handler);
		if (!isSystemEvent) {
			receiver.setId(value);
		} else {
			receiver.setType(value);
		}
		registerReceiver(context, receiver, isSystemEvent);
		List<SystemMessageReceiver> handlers;
		// Both paths put the list back, so a new context gets a fresh one-element list and an
		// existing list grows by one.
		if (!receiverMap.containsKey(context)) {
			handlers = new ArrayList<SystemMessageReceiver>();
		} else {
			handlers = receiverMap.get(context);
		}
		handlers.add(receiver);
		receiverMap.put(context, handlers);
	}

	/**
	 * Unregisters every receiver this context added and drops its pending bind and unbind
	 * handlers, so calls still queued through processHandler for this context are discarded.
	 */
	public void removeEventHandler(Context context) {
		LogUtil.d(LOGTAG, "removeEventHandler()...");
		List<SystemMessageReceiver> handlerlist = receiverMap.get(context);
		if (null != handlerlist) {
			for (SystemMessageReceiver receiver : handlerlist) {
				context.unregisterReceiver(receiver);
			}
			receiverMap.remove(context);
		}

		serviceBindMap.remove(context);
		serviceUnBindMap.remove(context);
	}

	/**
	 * Records the domain under the package name in register_domain.dat, then sends REGISTER with
	 * args id, domain, appKey and secretKey, in the order rpcInvoke reads them.
	 */
	public void register(Context context, String domain, String appKey,
			String secretKey, Map<String, String> tags,
			EventHandler handler) {
		LogUtil.d(LOGTAG, "register()...");
		FileUtil.writeProperty("register_domain.dat",
				getPackageName(context), domain);
		String id = Utils.generateMsgId(MessageType.register);
		try {
			this.processHandler(context, handler, EventType.REGISTER, tags,
					false, id, domain, appKey, secretKey);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "register failed --> remote exception");
		}
	}

	public void bindAccount(final Context context, final String account,
			final String domain, final String algorithm, final String secretKey,
			final String signature, final String timestamp, final String expireTime,
			boolean replace, final Map<String, String> tags,
			final EventHandler handler) {
		LogUtil.d(LOGTAG, "bindAccount()...");
		// The signature is stored per domain:account key. A timestamp of 0 is seeded when the
		// stored value reads back as the value-not-exist marker.
		config.setProperty(
				"com.netase.pomelo.signature_G7" + domain + ":" + account,
				signature);
		if (config
				.getProperty("com.netase.pomelo.timestamp_G7" + domain + ":"
						+ account).equals("value not exist.")) {
			config.setProperty("com.netase.pomelo.timestamp_G7" + domain
					+ ":" + account, "0");
		}
		FileUtil.writeProperty("register_domain.dat",
				getPackageName(context), domain);
		// Argument order id, account, domain, algorithm, secretKey, signature, timestamp,
		// expireTime must match the eight indices read in rpcInvoke.
		String id = Utils.generateMsgId(MessageType.bind);
		try {
			this.processHandler(context, handler, EventType.BIND_ACCOUNT, tags,
					replace, id, account, domain, algorithm, secretKey,
					signature, timestamp, expireTime);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "bind failed --> remote exception");
		}
	}

	public void cancelBind(Context context, String domain, String account,
			EventHandler handler) {
		LogUtil.d(LOGTAG, "cancelBind()...");
		// Clears the stored signature, tells the service directly by intent, then also queues a
		// CANCEL_BIND_ACCOUNT binder call with id, domain and account.
		config.setProperty("com.netase.pomelo.signature_G7" + domain + ":"
				+ account, "");
		sendCancelBindToService(context, domain, account);
		String id = Utils.generateMsgId(MessageType.cancel_bind);
		try {
			this.processHandler(context, handler, EventType.CANCEL_BIND_ACCOUNT, null,
					false, id, domain, account);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "cancel bind account failed --> remote exception");
		}
	}

	public void sendMessage(Context context, String message, Map<String, String> tags,
			EventHandler handler) {
		LogUtil.d(LOGTAG, "sendMessage()...");
		// The id and the message become args 0 and 1 of the binder sendMessage call.
		String id = Utils.generateMsgId(MessageType.ordinary);
		try {
			this.processHandler(context, handler, EventType.SEND_MESSAGE, tags,
					false, id, message);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "send ordinary message failed --> remote exception");
		}
	}

	public void reportInfo(Context context, String information, Map<String, String> tags,
			EventHandler handler) {
		LogUtil.d(LOGTAG, "reportInfo()...");
		// The id and the information become args 0 and 1 of the binder reportInfo call.
		String id = Utils.generateMsgId(MessageType.reportInfo);
		try {
			this.processHandler(context, handler, EventType.REPORT_INFORMATION, tags,
					false, id, information);
		} catch (RemoteException e) {
			LogUtil.e(LOGTAG, "report information failed --> remote exception");
		}
	}

	/**
	 * Delivers the acknowledgement by a startService intent rather than the binder, so it does not
	 * wait for a bind. A null or empty domain or message stops it before anything is sent.
	 */
	public void ackMessage(Context context, String domain, String message) {
		int version = Utils.getServiceVersion(context);
		Intent intent = new Intent();
		intent.setAction("netease.pomelo.push.dl.new.messageservice_V"
				+ version);
		if (domain == null || domain.equals("") || message == null
				|| message.equals("")) {
			LogUtil.e(LOGTAG, "ack message parameter is error.");
			return;
		}
		intent.putExtra("pomelo_ack_domain", domain);
		intent.putExtra("pomelo_ack_message", message);
		if (Utils.getPackageName(context) != null)
			intent.setPackage(Utils.getPackageName(context));
		else
			intent.setPackage(context.getPackageName());
		try {
			context.startService(intent);
		} catch (SecurityException e) {
			LogUtil.e(LOGTAG,
					"start service error because of security Exception.");
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "start service error.");
		}
	}

	/**
	 * args[0] is always the generated message id, which keys the reply receiver; OFFLINE_MESSAGE
	 * is the one type that gets none. A connected binder is called now, a bound but unconnected
	 * binder defers the call, and no binder queues it for the next bind.
	 */
	private void processHandler(final Context context, final EventHandler handler,
			final EventType type, final Map<String, String> tags, final boolean replace,
			final String... args) throws RemoteException {
		LogUtil.d(LOGTAG, "processHandler()...");
		if (!isInited) {
			LogUtil.i(LOGTAG, "service manager is not inited.");
			return;
		}
		if (type != EventType.OFFLINE_MESSAGE) {
			this.generateReceiver(context, handler, false, args[0]);
		}
		// Invoke now if connected; otherwise defer the call until the service is bound or connected
		if (null != service && service.isConnected()) {
			rpcInvoke(type, tags, replace, args);
		} else if (null != service) {
			// When a service version above 1 is found, the call waits for a fresh bind; otherwise
			// it waits for the SERVICE_CONNECT broadcast.
			if (this.hasService(context) && this.serviceVersion != 1) {
				this.addEventHandler(context, EventType.SERVICE_BIND,
						new EventHandler() {
							public void processEvent(Event event) {
								try {
									ServiceManager.this.rpcInvoke(type, tags,
											replace, args);
								} catch (RemoteException e) {
									LogUtil.d(LOGTAG,
											"rpc invoke failed --> remote exception");
								}
							}
						});
				bindService(context);
			} else {
				this.addEventHandler(context, EventType.SERVICE_CONNECT,
						new EventHandler() {
							@Override
							public void processEvent(Event event) {
								// The broadcast handler hands the binder call to the executor
								// instead of making it inline.
								Utils.getExecutorService().execute(
										new Runnable() {
											@Override
											public void run() {
												try {
													ServiceManager.this
															.rpcInvoke(type,
																	tags,
																	replace,
																	args);
												} catch (RemoteException e) {
													LogUtil.d(LOGTAG,
															"rpc invoke failed --> remote exception");
												}
											}
										});
							}
						});
			}
		} else {
			// The handler is queued before any rebind so that the rebind's onServiceConnected runs
			// it. A rebind starts only after a lost connection; otherwise the call waits for
			// whichever bind comes next.
			this.addEventHandler(context, EventType.SERVICE_BIND,
					new EventHandler() {
						public void processEvent(Event event) {
							try {
								ServiceManager.this.rpcInvoke(type, tags,
										replace, args);
							} catch (RemoteException e) {
								LogUtil.d(LOGTAG,
										"rpc invoke failed --> remote exception");
							}
						}
					});
			if (isServiceLost) {
				this.checkService(context);
				bindService(context);
			}
		}
	}

	/**
	 * Dispatches by type to the matching binder method using positional args. It returns without
	 * calling if the binder is gone, which can happen between queueing and running, and
	 * RuntimeExceptions from the call are dropped.
	 */
	private void rpcInvoke(EventType type, Map<String, String> tags, boolean replace,
			String... args) throws RemoteException {
		LogUtil.d(LOGTAG, "rpcInvoke()...");
		if (null == service) {
			return;
		}

		try {
			// For BIND_ACCOUNT, args[0] is the message id and args[1] through args[7] are account
			// through expireTime, followed by replace and tags.
			switch (type) {
			case REGISTER:
				service.register(args[0], args[1], args[2], args[3], tags);
				break;
			case BIND_ACCOUNT:
				service.bindAccount(args[0], args[1], args[2], args[3],
						args[4], args[5], args[6], args[7], replace, tags);
				break;
			case CANCEL_BIND_ACCOUNT:
				service.cancelBind(args[0], args[1], args[2]);
				break;
			case SEND_MESSAGE:
				service.sendMessage(args[0], args[1], tags);
				break;
			case REPORT_INFORMATION:
				service.reportInfo(args[0], args[1], tags);
				break;
			default:
				break;
			}
		} catch (RuntimeException e) {
		}
	}

	/**
	 * Looks up this context's own package through PackageManager; register and bindAccount use the
	 * result as the key in register_domain.dat.
	 */
	private String getPackageName(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e(LOGTAG,
					"get package name failed --> package name not found exception",
					e);
		}
		LogUtil.i(LOGTAG, info.packageName);
		return info.packageName;
	}

	/**
	 * Sends domain:account as a cancel extra to the versioned service action; for example, domain
	 * d and account a give the value d:a.
	 */
	private void sendCancelBindToService(Context context, String domain, String account) {
		int version = Utils.getServiceVersion(context);
		Intent intent = new Intent();
		intent.setAction("netease.pomelo.push.dl.new.messageservice_V"
				+ version);
		if (Utils.getPackageName(context) != null)
			intent.setPackage(Utils.getPackageName(context));
		else
			intent.setPackage(context.getPackageName());
		intent.putExtra("com.netease.pomelo.cancle_bind_G7", domain + ":"
				+ account);
		try {
			context.startService(intent);
		} catch (SecurityException e) {
			LogUtil.e(LOGTAG,
					"start service error because of security Exception.");
		} catch (Exception e) {
			LogUtil.e(LOGTAG, "start service error.");
		}
	}
}
