/*
 * Called with each Event from SystemMessageReceiver or Utils.processEvent.
 */
package com.netease.pushservice.event;

public interface EventHandler {
	void processEvent(Event event);
}
