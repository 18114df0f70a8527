/*
 * Analytics event of type "count" whose payload carries a key list and an integer value.
 */
package com.dalritro.gcsocial.analytics;

import java.util.List;

public class CountEvent extends Event {
	private EventPayload eventPayload;

	public CountEvent(Session session, List<String> key, Integer value) {
		super(session, "count");
		this.eventPayload = new EventPayload(key, value);
	}
}
