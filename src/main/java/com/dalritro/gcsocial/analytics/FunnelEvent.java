/*
 * Analytics event of type "funnel" recording a funnel name, step name and step number in its
 * payload.
 */
package com.dalritro.gcsocial.analytics;

public class FunnelEvent extends Event {
	private EventPayload eventPayload;

	public FunnelEvent(Session session, String funnelName, String stepName, Integer stepNumber) {
		super(session, "funnel");
		this.eventPayload = this.new EventPayload(funnelName, stepName, stepNumber);
	}
}
