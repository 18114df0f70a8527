/*
 * Analytics event of type "custom" whose payload holds the event name and a string-to-string map
 * as data.
 */
package com.dalritro.gcsocial.analytics;

import java.util.HashMap;

public class CustomEvent extends Event {
	private EventPayload eventPayload;

	public CustomEvent(Session session, String eventName, HashMap<String, String> customPayload) {
		super(session, "custom");
		this.eventPayload = new EventPayload(eventName, customPayload);
	}
}
