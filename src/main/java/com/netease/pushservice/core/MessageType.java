/*
 * Each constant's name is sent as text through transformTopic and generateMsgId, so renaming one
 * changes what goes over the wire.
 */
package com.netease.pushservice.core;

/**
 * The topics the service and the push server exchange. A topic is the type alone for system
 * messages, or "domain/type" (see Utils.transformTopic) for a domain's messages.
 */
public enum MessageType {
	verify, ping, pong, reconnect, reconnect2, reconnect2_ack, uninstall, uninstallack,
	register, registerack, bind, reg_bind, bindack, cancel_bind, cancel_bindack,
	ordinary, ordinaryack, reportInfo, reportInfoack, ack,
	broadcast, attachment, specify,
	service_connect, service_disconnect, service_connect_failed, service_send_failed
}
