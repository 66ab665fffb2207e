/*
 * Defines the calls an app makes on the push service through a binder, and both ends of their
 * transport. A caller passes the service's IBinder to Stub.asInterface. In the same process it
 * gets back the Stub itself, so calls are plain method calls. Otherwise it gets a Proxy, whose
 * methods all funnel into call. call parcels the arguments in one fixed layout and sends them with
 * a transaction code. Stub.onTransact reads that layout back, dispatches on the code and writes a
 * boolean reply. The write order in call and the read order in onTransact must stay the same.
 */
package com.netease.pushservice.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * The push service's binder interface, written by hand in the form the AIDL tool would give it:
 * Stub is what the service implements, and asInterface gives a binder's caller either that Stub
 * (same process) or a Proxy that sends each call across processes.
 */
public interface IMessageService extends IInterface {

	void register(String requestId, String domain, String appkey,
			String secretKey, Map map) throws RemoteException;

	boolean isRegistered(String domain) throws RemoteException;

	void bindAccount(String requestId, String account, String domain,
			String algorithm, String secretKey, String signature,
			String timestamp, String expireTime, boolean replace, Map map)
			throws RemoteException;

	void cancelBind(String requestId, String domain, String account)
			throws RemoteException;

	void sendMessage(String requestId, String domain, Map map)
			throws RemoteException;

	void reportInfo(String requestId, String domain, Map map)
			throws RemoteException;

	boolean isConnected() throws RemoteException;

	abstract class Stub extends Binder implements IMessageService {
		private static final String DESCRIPTOR = "com.netease.pushservice.core.IMessageService";
		/**
		 * The codes run one after another from FIRST_CALL_TRANSACTION, and onTransact claims the
		 * span from REGISTER to IS_CONNECTED, so a new call needs the next number and must become
		 * the new upper bound.
		 */
		static final int REGISTER = FIRST_CALL_TRANSACTION;
		static final int IS_REGISTERED = FIRST_CALL_TRANSACTION + 1;
		static final int BIND_ACCOUNT = FIRST_CALL_TRANSACTION + 2;
		static final int CANCEL_BIND = FIRST_CALL_TRANSACTION + 3;
		static final int SEND_MESSAGE = FIRST_CALL_TRANSACTION + 4;
		static final int REPORT_INFO = FIRST_CALL_TRANSACTION + 5;
		static final int IS_CONNECTED = FIRST_CALL_TRANSACTION + 6;

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface hand it back to callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IMessageService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Across processes the binder is a proxy whose queryLocalInterface finds nothing, so
			// control falls through to wrapping it in a Proxy.
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMessageService) {
				return (IMessageService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		// Every call carries its strings as one array, then a flag and a map.
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Codes outside the span, such as the framework's own interface queries, go to
			// Binder's handling.
			if (code < REGISTER || code > IS_CONNECTED) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws a SecurityException when the caller did not write the same descriptor token
			// first.
			data.enforceInterface(DESCRIPTOR);
			String[] args = data.createStringArray();
			// Only bindAccount uses the flag, as its replace argument; the other calls send false.
			boolean flag = data.readInt() != 0;
			Map map = data.readHashMap(getClass().getClassLoader());
			boolean result = false;
			// args positions follow the order each Proxy method passes its strings; for example
			// bindAccount sends requestId, account, domain, algorithm, secretKey, signature,
			// timestamp and expireTime as args[0] to args[7].
			switch (code) {
			case REGISTER:
				register(args[0], args[1], args[2], args[3], map);
				break;
			case IS_REGISTERED:
				result = isRegistered(args[0]);
				break;
			case BIND_ACCOUNT:
				bindAccount(args[0], args[1], args[2], args[3], args[4], args[5], args[6],
						args[7], flag, map);
				break;
			case CANCEL_BIND:
				cancelBind(args[0], args[1], args[2]);
				break;
			case SEND_MESSAGE:
				sendMessage(args[0], args[1], map);
				break;
			case REPORT_INFO:
				reportInfo(args[0], args[1], map);
				break;
			default:
				result = isConnected();
			}
			// The void calls still reply with 0, so every transaction has the same reply layout:
			// exception header, then one int.
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}

		private static class Proxy implements IMessageService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private boolean call(int code, boolean flag, Map map, String... args)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStringArray(args);
					data.writeInt(flag ? 1 : 0);
					data.writeMap(map);
					// Flags 0 make this a two-way call, so the thread blocks until the service's
					// onTransact has returned.
					remote.transact(code, data, reply, 0);
					// Rethrows on this side an exception the service wrote into the reply in place
					// of the no-exception header.
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					// Both parcels go back to the pool whether the call succeeds or throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void register(String requestId, String domain, String appkey,
					String secretKey, Map map) throws RemoteException {
				call(REGISTER, false, map, requestId, domain, appkey, secretKey);
			}

			@Override
			public boolean isRegistered(String domain) throws RemoteException {
				return call(IS_REGISTERED, false, null, domain);
			}

			@Override
			public void bindAccount(String requestId, String account, String domain,
					String algorithm, String secretKey, String signature,
					String timestamp, String expireTime, boolean replace, Map map)
					throws RemoteException {
				call(BIND_ACCOUNT, replace, map, requestId, account, domain, algorithm,
						secretKey, signature, timestamp, expireTime);
			}

			@Override
			public void cancelBind(String requestId, String domain, String account)
					throws RemoteException {
				call(CANCEL_BIND, false, null, requestId, domain, account);
			}

			@Override
			public void sendMessage(String requestId, String domain, Map map)
					throws RemoteException {
				call(SEND_MESSAGE, false, map, requestId, domain);
			}

			@Override
			public void reportInfo(String requestId, String domain, Map map)
					throws RemoteException {
				call(REPORT_INFO, false, map, requestId, domain);
			}

			@Override
			public boolean isConnected() throws RemoteException {
				return call(IS_CONNECTED, false, null);
			}
		}
	}
}
