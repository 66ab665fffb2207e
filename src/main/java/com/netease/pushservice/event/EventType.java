/*
 * SystemMessageReceiver compares a type's name with the broadcast topic ignoring case, so
 * SERVICE_CONNECT matches the topic service_connect.
 */
package com.netease.pushservice.event;

/**
 * What an EventHandler waits for. The SERVICE_* types of the connection match the service's
 * system broadcasts, whose topics are the same names in lower case.
 */
public enum EventType {
	SERVICE_BIND, SERVICE_UNBOUND, SERVICE_CONNECT, SERVICE_DISCONNECT,
	SERVICE_CONNECT_FAILED, SERVICE_SEND_FAILED, SERVICE_HEARTBEAT_FAILED,
	REGISTER, BIND_ACCOUNT, CANCEL_BIND_ACCOUNT, SEND_MESSAGE, REPORT_INFORMATION,
	OFFLINE_MESSAGE
}
